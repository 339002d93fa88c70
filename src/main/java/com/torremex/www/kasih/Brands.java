/*
 * Shows one brand's cover image, description and social links for the brand id passed in the
 * launching intent. onCreate first asks AppState.userStore for a cached copy stored under the
 * brand-details URL. The ApiCallback method onSuccess draws any cached JSON and then always sends
 * the Retrofit request. BranchCategoriesCallback draws the fresh BrandDetails and writes it back
 * to the store under the same key, so a later visit can draw from cache before the network
 * answers. The brandDetails field is shared by both paths and by the link click listeners.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.branches.Branches;
import com.torremex.www.kasih.items.BrandDetails;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;

/**
 * Implements ApiCallback so the user store can hand back cached data; only onSuccess does any
 * work, and the other three callbacks have empty bodies.
 */
public class Brands extends AppCompatActivity implements ApiCallback

{
    /**
     * title becomes the action bar title, brandId is used both in the cache key and in the network
     * request, and launchUrl holds the last link opened by a social row.
     */
    private String title, brandId, launchUrl;

    private Type brandType;

    /**
     * Set from cached JSON in onSuccess and again from the network in BranchCategoriesCallback;
     * the link rows only become visible after it is set, so their click listeners can read it.
     */
    private BrandDetails brandDetails;

    private Toolbar toolbar;

    /**
     * A single callback instance serves every brand-details request made by this screen.
     */
    private BranchCategoriesCallback callback = new BranchCategoriesCallback();

    private ImageView notificationIcon, coverImage, snapImage, facebookImage, instagramImage, youtubeImage;

    private com.balysv.materialmenu.MaterialMenuDrawable materialMenu;

    private LinearLayout snapLayout, facebookLayout, instagramLayout, youtubeLayout;

    private TextView descriptionText;

    /**
     * Supplies the url and token passed to both the cache read in onCreate and the cache write in
     * the callback.
     */
    private ApiHelper requestState;

    private RelativeLayout branchesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setupToolbar, because setupToolbar puts title on the action bar.
        readIntentExtras();

        AppUtils.prepareActivity(this);

        // Also sets the content view and binds the views, so it must come before
        // setupClickListeners, which attaches listeners to the bound layouts.
        setupToolbar();

        // Created here because the cache read that follows needs its url and token.
        requestState = new ApiHelper(this);

        // Deliver any cached brand details first; the network request follows in onResponse
        AppState.userStore.loadData(ApiClient.baseUrl + "Brand/GetBrandDetails?brandId="+brandId,0,this,requestState.url,
                requestState.token);

        setupClickListeners();

    }


    // region [Methods]

    private void requestBrandDetails () {

        // Results arrive in callback.onResponse; its onFailure does nothing, so any content
        // already drawn from the cache stays on screen.
        ApiClient.getInstance(this)
                .getService()
                .getBrandDetails(brandId,AppState.cachedId,AppState.languageId)
                .enqueue(callback);
    }

    private void readIntentExtras () {

        Intent myIntent = getIntent();

        // Title and id are the only extras kept in fields.
        title = myIntent.getExtras().getString("Title");

        brandId = myIntent.getExtras().getString("id");

        int position = myIntent.getExtras().getInt("position");

        String isMostPopular = myIntent.getExtras().getString("IsMostPopular");

        String branchName = myIntent.getExtras().getString("selectedBrandName");

        String branchId = myIntent.getExtras().getString("selectedBrandId");

        String headerText = myIntent.getExtras().getString("HeaderText");
    }

    private void bindViews () {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        notificationIcon = (ImageView) findViewById(R.id.notification);

        coverImage = (ImageView) findViewById(R.id.CoverImage);

        descriptionText = (TextView) findViewById(R.id.description);

        branchesLayout = (RelativeLayout) findViewById(R.id.ourBranches);

        snapImage = (ImageView) findViewById(R.id.snapImage);
        facebookImage = (ImageView) findViewById(R.id.facebookImage);
        instagramImage = (ImageView) findViewById(R.id.instagramImage);
        youtubeImage = (ImageView) findViewById(R.id.youtubeImage);

        snapLayout = (LinearLayout) findViewById(R.id.snapLayout);
        facebookLayout = (LinearLayout) findViewById(R.id.facebookLayout);
        instagramLayout = (LinearLayout) findViewById(R.id.instagramLayout);
        youtubeLayout = (LinearLayout) findViewById(R.id.youtubeLayout);

        // The branches button starts INVISIBLE so it keeps its space in the layout, while the four
        // link rows stay GONE until showBrandDetails finds a URL for each one.
        branchesLayout.setVisibility(View.INVISIBLE);

        snapLayout.setVisibility(View.GONE);
        facebookLayout.setVisibility(View.GONE);
        instagramLayout.setVisibility(View.GONE);
        youtubeLayout.setVisibility(View.GONE);
    }

    private void setupToolbar () {

        // Entry slide animation; onPause sets the same pair of animations again.
        overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);

        // Installs a process-wide handler for uncaught exceptions on every thread, tagged with
        // this screen's class and name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Brands.class, "Brands"));

        // The content view must be set before bindViews, otherwise findViewById finds nothing.
        setContentView(R.layout.brands_layout);

        bindViews();

        materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.primaryBlue, com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);

        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(materialMenu);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // "ar" enables right-to-left drawing of the arrow and "en" disables it; null or any other
        // value leaves the drawable's default.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (AppState.cachedPhone.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }

        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle(title);
        }

        notificationIcon.setVisibility(View.GONE);

        descriptionText.setMovementMethod(new ScrollingMovementMethod());
    }

    private void setupClickListeners () {

        snapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A space is appended before parsing; the other three link rows build their URL
                // the same way from their own getter.
                launchUrl = brandDetails.getWebSiteUrl() + " ";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(launchUrl));
                startActivity(browserIntent);

            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUrl = brandDetails.getFaceBookUrl() + " ";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(launchUrl));
                startActivity(browserIntent);

            }
        });

        instagramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUrl = brandDetails.getInstagramUrl() + " ";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(launchUrl));
                startActivity(browserIntent);

            }
        });

        youtubeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUrl = brandDetails.getTiwtterUrl() + " ";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(launchUrl));
                startActivity(browserIntent);

            }
        });

        // REORDER_TO_FRONT brings an existing Branches screen forward instead of stacking a new
        // one; the brand id is sent under the key "Id".
        branchesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Brands.this, Branches.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myIntent.putExtra("Id",brandId);
                startActivity(myIntent);
            }
        });

    }

    private void showBrandDetails () {

        // fit() scales the image to coverImage's measured size.
        RequestCreator request = Picasso.get()
                .load(brandDetails.getImageUrl());
        request.fit();
        request.into(coverImage);

        descriptionText.setText(brandDetails.getDescription() + " ");

        // Each reveal waits 500 ms and then animates; this method can run twice (once for cached
        // data, once for network data), so a fade can replay on a view that is already visible.
        branchesLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                branchesLayout.setVisibility(View.VISIBLE);
                com.daimajia.androidanimations.library.YoYo.with(Techniques.FadeInDown).playOn(branchesLayout);
            }
        },500);

        // A row appears only when its URL is non-null, so an empty string still shows the row.
        if (brandDetails.getWebSiteUrl() != null) {

            snapLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    snapLayout.setVisibility(View.VISIBLE);
                    com.daimajia.androidanimations.library.YoYo.with(Techniques.FadeInUp).playOn(snapLayout);
                }
            },500);
        }

        if (brandDetails.getFaceBookUrl() != null) {

            facebookLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facebookLayout.setVisibility(View.VISIBLE);
                    com.daimajia.androidanimations.library.YoYo.with(Techniques.FadeInUp).playOn(facebookLayout);
                }
            },500);
        }

        if (brandDetails.getInstagramUrl() != null) {

            instagramLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    instagramLayout.setVisibility(View.VISIBLE);
                    com.daimajia.androidanimations.library.YoYo.with(Techniques.FadeInUp).playOn(instagramLayout);
                }
            },500);
        }

        if (brandDetails.getTiwtterUrl() != null) {

            youtubeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    youtubeLayout.setVisibility(View.VISIBLE);
                    com.daimajia.androidanimations.library.YoYo.with(Techniques.FadeInUp).playOn(youtubeLayout);
                }
            },500);
        }

    }

    // endregion


    // region [Events]

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that layout inflation goes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Applies the exit slide after super finishes the activity.
        ActivityTransitions.overrideSlideTransition(this);
    }

    // endregion


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDataSaved(String requestName, int requestCode) {

    }

    @Override
    public void onSuccess(String requestName, String response, int requestCode) {

        // The store passes null when nothing is cached; either way a fresh request follows, so
        // cached content is drawn first and then replaced by the network result.
        if (response != null) {

            brandType = new TypeToken<BrandDetails>() {
            }.getType();

            // Parsed with the shared AppState.jsonHelper, using a TypeToken for BrandDetails.
            brandDetails = AppState.jsonHelper.fromJson(response, brandType);

            showBrandDetails();

            requestBrandDetails();
        } else {

            requestBrandDetails();
        }

    }

    @Override
    public void onDataChanged(String requestName, String errorMessage, int requestCode) {

    }

    @Override
    public void onError(String requestName, int requestCode) {

    }

    // region [Private class]

    private class BranchCategoriesCallback implements Callback<BrandDetails>
    {
        @Override
        public void onResponse(Call<BrandDetails> call, Response<BrandDetails> response) {

            // Only a non-null body is drawn and cached; an error response leaves the screen as it
            // is.
            if (response.body() != null) {

                brandDetails = response.body();

                if (brandDetails != null) {

                    showBrandDetails();

                    Gson jsonParser = new Gson();

                    // Serialised back with Gson so that onSuccess can later parse the same shape
                    // from the store.
                    String json = jsonParser.toJson(response.body());

                    // This key must stay identical to the one read in onCreate, or a later visit
                    // never finds the cached entry.
                    AppState.userStore.saveData(ApiClient.baseUrl + "Brand/GetBrandDetails?brandId="+brandId, json, 0, null,
                            requestState.url,requestState.token);

                }
            }
        }

        @Override
        public void onFailure(Call<BrandDetails> call, Throwable t) {


        }
    }

    // endregion
}
