package com.torremex.www.kasih.branches;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Response;


/**
 * This file helps to fetch  Branch data from server for the given data and set the details data into UI
 */
public class BranchDetails extends AppCompatActivity {
	private String branchId;
	private BranchModel branch;
	private String title;

	private TextView titleText;
	private TextView descriptionText;
	private TextView openingText;
	private TextView addressText;
	private ProgressBar progressBar;

	// branch details icons
	private ImageView notificationIcon;
	private ImageView locationIcon;
	private ImageView callIcon;

	// header photos
	private RtlViewPager imagePager;
	private ImageView rightArrow;
	private ImageView leftArrow;

	private Toolbar toolbar;
	private com.balysv.materialmenu.MaterialMenuDrawable materialMenu;

	private BranchImagePagerAdapter imageAdapter;

	private BranchCallback branchCallback = new BranchCallback();


	@Override protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * method to customize the back press on the device
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		ActivityTransitions.overrideSlideTransition(BranchDetails.this);
	}

	/**
	 * read to intent data passed from previous activity
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		// Both "Title" and "id" extras must be present, since getExtras() is used without a check.
		// Branches.onItemClick sets exactly these two keys.
		title = intent.getExtras().getString("Title");
		branchId = intent.getExtras().getString("id");
	}

	/**
	 * call find view by id to all screen fields
	 */
	private void bindViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		notificationIcon = (ImageView) findViewById(R.id.notification);
		locationIcon = (ImageView) findViewById(R.id.LocationImage);
		callIcon = (ImageView) findViewById(R.id.CallImage);


		titleText = (TextView) findViewById(R.id.txtTitle);
		descriptionText = (TextView) findViewById(R.id.txtDescription);
		openingText = (TextView) findViewById(R.id.OpeningText);
		addressText = (TextView) findViewById(R.id.AddressText);

		// header photos
		imagePager = (RtlViewPager) findViewById(R.id.pager);
		rightArrow = (ImageView) findViewById(R.id.rightArrow);
		leftArrow = (ImageView) findViewById(R.id.leftArrow);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * method responsible for setting toolbar properties|
	 * */
	@SuppressWarnings("deprecation")
	private void setupToolbar() {

		// to handle fatal error crash
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashHandler(BranchDetails.this, BranchDetails.class, "BranchDetails"));

		// The layout is set here, so setupToolbar must run before any other view access in
		// onCreate. bindViews depends on it.
		setContentView(R.layout.activity_branch_details);

		bindViews();

		// sets drawable for toolbar back button and its listener
		materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.primaryBlue,
				com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);

		materialMenu
				.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);

		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(materialMenu);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				BranchDetails.this.finish();
			}
		});

		//set the direction of back button according to the selected language
		String lang = AppState.cachedPhone;
		// Only "ar" and "en" change the menu. Any other value in AppState.cachedPhone leaves it as
		// constructed.
		if (lang != null){
			if (lang.equals("ar")){
				materialMenu.setRTLEnabled(true);
			}else if (AppState.cachedPhone.equals("en")) {
				materialMenu.setRTLEnabled(false);
			}
		}

		// set toolbar title
		if ( getSupportActionBar() != null){
			getSupportActionBar().setTitle(title);
		}

		// Location and call icons are INVISIBLE rather than GONE, so their space is kept until
		// they fade in after the data arrives. The notification icon stays hidden on this screen.
		notificationIcon.setVisibility(View.GONE);
		locationIcon.setVisibility(View.INVISIBLE);
		callIcon.setVisibility(View.INVISIBLE);

		// setting header photos component visibility to gone before receiving data from server
		rightArrow.setVisibility(View.GONE);
		leftArrow.setVisibility(View.GONE);

		// set arrow colors and sides
		String currentLanguage = AppState.cachedPhone;
		// For "ar" the drawables are swapped between the two arrows, but their click actions are
		// not. Right still goes to the next page and left to the previous one.
		if (currentLanguage != null && currentLanguage.equals("ar")){
			AppUtils.setTintedDrawable(leftArrow, getResources().getDrawable(R.drawable.right_arrow), Color.WHITE);
			AppUtils.setTintedDrawable(rightArrow, getResources().getDrawable(R.drawable.left_arrow), Color.WHITE);

		}else{
			AppUtils.setTintedDrawable(leftArrow, getResources().getDrawable(R.drawable.left_arrow), Color.WHITE);
			AppUtils.setTintedDrawable(rightArrow, getResources().getDrawable(R.drawable.right_arrow), Color.WHITE);
		}

		progressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

	}

	/**
	 * show received data from server to screen fields
	 */
	private void showBranchDetails() {

		// header photos
		if (branch.getImages() != null && branch.getImages().size() > 0 ){
			imageAdapter = new BranchImagePagerAdapter(BranchDetails.this);
			imagePager.setAdapter(imageAdapter);
		}

		if (branch.getImages() != null && branch.getImages().size() > 1){
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
		}

		titleText.setText(branch.getName());
		descriptionText.setVisibility(View.VISIBLE);
		descriptionText.setText(branch.getDescription());
		openingText.setText(branch.getOpeningHours());
		addressText.setText(branch.getAddress());

		// open google maps with selected branch location
		locationIcon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				// Latitude and longitude are boxed, so a missing value turns into the text "null".
				// For example, 24.7, 46.6 and the name "Main" give the query "loc:24.7,46.6
				// (Main)".
				String lat = branch.getLatitude()+"";
				String lng = branch.getLongitude()+"";
				String url = "http://maps.google.com/maps?q=loc:"+lat+","+lng+" ("+branch.getName()+")";



				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				BranchDetails.this.startActivity(intent);

			}
		});

		// call branch mobile number
		callIcon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is needed. Nothing happens when the branch has no mobile.
				if (branch.getMobile() != null){

					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"+branch.getMobile()));
					BranchDetails.this.startActivity(callIntent);
				}
			}
		});


		// ************** make icons to appear in timeLine
		locationIcon.postDelayed(new Runnable() {
			@Override public void run() {
				locationIcon.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.FadeInRight).playOn(locationIcon);
			}
		}, 500);

		callIcon.postDelayed(new Runnable() {
			@Override public void run() {
				callIcon.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.FadeInLeft).playOn(callIcon);
			}
		}, 500);

	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// reading to created intent extras
		readIntentExtras();

		// managing screen window and statusBar colors
		AppUtils.prepareActivity(BranchDetails.this);

        setupToolbar();

		// The progress bar is hidden only in BranchCallback. If ensureInternet fails, no request
		// is made and it stays visible.
		progressBar.setVisibility(View.VISIBLE);

		if (DialogUtils.ensureInternet(BranchDetails.this, true)){
			ApiClient.getInstance(getApplicationContext()).getService()
					.getBranchDetails(branchId, AppState.cachedId, AppState.languageId )
					.enqueue(branchCallback);
		}

		// on click right arrow of header photo slider to show next page
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				int currentPage = imagePager.getCurrentItem();
				imagePager.setCurrentItem(currentPage+1);
			}
		});

		// on click left arrow of header photo slider to show previous page
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				int currentPage = imagePager.getCurrentItem();
				imagePager.setCurrentItem(currentPage-1);
			}
		});

	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
	}


	/**
	 * This class is responsible for show header photos slider and getting above images
	 */
	class BranchImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		Context context;
		LayoutInflater inflater;
		/**
		 * These fields are overwritten by each instantiateItem call and refer only to the last page inflated.
		 */
		ImageView pageImage;
		ProgressBar pageProgress;

		public BranchImagePagerAdapter(Context context){
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The pager_item root must be a RelativeLayout, since destroyItem and isViewFromObject cast
			// the object that instantiateItem returns.
			container.removeView((RelativeLayout) object);
		}


		@Override
		public int getCount() {

			return branch.getImages().size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Already know view is RelativeLayout
			return view == ((RelativeLayout) object);
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflate a new layout from our resources
			View view = inflater.inflate(R.layout.pager_item, container, false);

			pageImage = (ImageView) view.findViewById(R.id.imageView);

			pageProgress = (ProgressBar) view.findViewById(R.id.progressBar);
			pageProgress.getIndeterminateDrawable().setColorFilter(
					getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

			Picasso.get().load(branch.getImages()
					.get(position).getImageUrl()).into(pageImage);

			// Add the newly created View to the ViewPager
			container.addView(view);

			// Return the View
			return view;
		}

	}



// to get branch data from server
	class BranchCallback implements retrofit2.Callback<BranchModel>{

		@Override public void onResponse(retrofit2.Call<BranchModel> call, Response<BranchModel> response) {

			// The progress bar is hidden for every reply. The details are filled in only when the
			// body is not null.
			progressBar.setVisibility(View.GONE);

			if (response.body() != null){
				branch = response.body();

				if (branch != null){
					showBranchDetails();
				}
			}else{
				AppUtils.showMessage(BranchDetails.this, getResources().getString(R.string.SomeWrong_st));
			}
		}

		@Override public void onFailure(retrofit2.Call<BranchModel> call, Throwable t) {

			progressBar.setVisibility(View.GONE);
			AppUtils.showMessage(BranchDetails.this, getResources().getString(R.string.SomeWrong_st));
		}
	}



}
