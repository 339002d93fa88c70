package com.torremex.www.kasih.branches;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.NetworkUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Response;

import java.lang.reflect.Type;

/**
 * This file helps to fetch Branches available for specific brand and set them in screen
 */

public class Branches extends AppCompatActivity implements  ApiCallback,
		AdapterView.OnItemClickListener{
	private ListView listView;
	private ProgressBar progressBar;

	private BranchesResponse branchesResponse;
	private BranchesResponse nextPageResponse;
	private Type responseType;
	private BranchesAdapter adapter;

	private ApiHelper authParams;

	private FirstPageCallback firstPageCallback = new FirstPageCallback();
	private NextPageCallback nextPageCallback = new NextPageCallback();
	private Intent detailsIntent;

	private Toolbar toolbar;
	private com.balysv.materialmenu.MaterialMenuDrawable materialMenu;

	private ImageView notificationIcon;

	/**
	 * Branches are always loaded for brand "1". pageNumber counts the pages already requested,
	 * starting with the first.
	 */
	private String brandId = "1";
	private int pageNumber = 1;
	private boolean isLoading;


	// **** to manage view way more than server response
	private Handler handler = new Handler();
	// runnable to hide progress bar after some time
	private Runnable hideProgressRunnable = new Runnable() {
		@Override public void run() {
			if (progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
		}
	};



	@Override protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * fetch branches data from server for the given brandID
	 */
	private void loadBranches() {

		// Always asks for page "1", independent of pageNumber.
		ApiClient.getInstance(Branches.this).getService()
				.getBranchesByBrandId(brandId, "1", AppState.cachedId, AppState.languageId)
				.enqueue(firstPageCallback);
	}

	/**
	 * show fetched data
	 */
	private void showBranches() {
		// The adapter is created once. Refreshes and later pages only pass the list on to
		// updateBranches.
		if (adapter == null){
			adapter = new BranchesAdapter(Branches.this,
					R.layout.branches_items, branchesResponse.getBranches(), Branches.this);

			listView.setAdapter(adapter);
		}else{
			adapter.updateBranches(branchesResponse.getBranches());
		}
	}

    /**
     * show next set of data
     */
    public void loadNextPage() {

        // isLoading is set before each request and cleared when a page brings at least one
        // branch or when the page can't be fetched. An empty page therefore stops all further paging.
        if (isLoading){
            return;
        }
            isLoading = true;
            pageNumber++;

            if (NetworkUtils.isConnected(Branches.this)){
                progressBar.setVisibility(View.VISIBLE);
                //  to manage view way more than server response
                handler.postDelayed(hideProgressRunnable, 7000);

				ApiClient.getInstance(Branches.this).getService()
						.getBranchesByBrandId(brandId, pageNumber+"", AppState.cachedId, AppState.languageId)
						.enqueue(nextPageCallback);
            }else{
                isLoading = false;
                pageNumber--;
            }

    }

	/**
	 * customize onBack press on the device
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		ActivityTransitions.overrideSlideTransition(Branches.this);
	}

	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// to handle fatal error crash
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashHandler(Branches.this, Branches.class, "Branches"));

		setContentView(R.layout.branches);

		authParams = new ApiHelper(this);

		listView = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		progressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
		progressBar.setVisibility(View.VISIBLE);

		// to manage view way more than server response
		handler.postDelayed(hideProgressRunnable, 7000);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		notificationIcon = (ImageView) findViewById(R.id.notification);

		// sets drawable for toolbar back button and its listener
		materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.primaryBlue,
				com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);

		materialMenu
				.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);

		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(materialMenu);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Branches.this.finish();

			}
		});

		//set the direction of back button according to the selected language
		String lang = AppState.cachedPhone;
		if (lang != null){
			if (lang.equals("ar")){
				materialMenu.setRTLEnabled(true);
			}else if (AppState.cachedPhone.equals("en")) {
				materialMenu.setRTLEnabled(false);
			}
		}

		// set toolbar title
		if ( getSupportActionBar() != null){
			getSupportActionBar().setTitle(getResources().getString(R.string.OurBranches_st));
		}

		// hide notification icon in branches page
		notificationIcon.setVisibility(View.GONE);


		// trying to fetch saved branches from cache
		AppState.userStore.loadData(ApiClient.baseUrl+"Branch/GetBranchesByBrandId?brandId="
				+brandId+"&pageNumber=1", 0, Branches.this, authParams.url, authParams.token);

		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes branchesResponse.getBranches(), the list the adapter shows. "Title" and
		// "id" are the keys BranchDetails reads.
		detailsIntent = new Intent(Branches.this, BranchDetails.class);
		detailsIntent.putExtra("Title",
				branchesResponse.getBranches().get(position).getName());
		detailsIntent.putExtra("id",
				branchesResponse.getBranches().get(position).getId()+ "");
		startActivity(detailsIntent);

	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
	}


	/**
	 * to get branches data from server
	 */
	private class FirstPageCallback implements retrofit2.Callback<BranchesResponse>{

		@Override
		public void onResponse(retrofit2.Call<BranchesResponse> call, Response<BranchesResponse> response) {
			// to manage view way more than server response
			handler.removeCallbacks(hideProgressRunnable);

			progressBar.setVisibility(View.GONE);

			if (response.body() != null){
				branchesResponse = response.body();

				if (branchesResponse != null){
					showBranches();

					// cache json response
					com.google.gson.Gson jsonParser = new com.google.gson.Gson();
					String jsonResponse = jsonParser.toJson(response.body());
					// This key must match the one passed to loadData in onCreate, or the
					// cached first page is never found.
					AppState.userStore.saveData(ApiClient.baseUrl+"Branch/GetBranchesByBrandId?brandId="
							+brandId+"&pageNumber=1", jsonResponse, 0, null,
							authParams.url, authParams.token);
				}
			}
		}

		@Override public void onFailure(retrofit2.Call<BranchesResponse> call, Throwable t) {
		}
	}


	/**
	 * to get next set of data from server
	 */
	private class NextPageCallback implements retrofit2.Callback<BranchesResponse>{

		@Override
		public void onResponse(retrofit2.Call<BranchesResponse> call, Response<BranchesResponse> response) {
			// to manage view way more than server response
			handler.removeCallbacks(hideProgressRunnable);

			if (response.body() != null){
				nextPageResponse = response.body();

				if (nextPageResponse != null){

					if (nextPageResponse.getBranches() != null && nextPageResponse.getBranches().size() >= 1){
						isLoading = false;

						// Appends to the current first-page list, so branchesResponse must already
						// be set before a next page arrives.
						branchesResponse.getBranches().addAll(nextPageResponse.getBranches());
						showBranches();
					}else{
						isLoading = true;
					}

					// The progress bar is hidden for every reply.
					progressBar.setVisibility(View.GONE);
				}
			}else{
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				pageNumber--;
			}
		}

		@Override public void onFailure(retrofit2.Call<BranchesResponse> call, Throwable t) {
			handler.removeCallbacks(hideProgressRunnable);
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			pageNumber--;
		}

	}


	@Override
	public void onSuccess(String url, String response, int requestCode) {
		if (response != null){
			// Cached JSON is shown at once, then loadBranches refreshes it from the server.
			// Without a cached response only the server fetch runs.
			responseType = new com.google.gson.reflect.TypeToken<BranchesResponse>(){}.getType();
			branchesResponse = AppState.jsonHelper.fromJson(response, responseType);

			showBranches();

			loadBranches();
		}else{
			loadBranches();
		}
	}

	@Override
	public void onDataChanged(String url, String message, int requestCode) {}

	@Override
	public void onDataSaved(String url, int code) {

	}

	@Override
	public void onError(String url, int code) {

	}


}
