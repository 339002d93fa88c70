/*
 * Shows a category's children as swipeable tabs, each tab a fragment built by
 * ProductsPagerAdapter, and keeps a basket badge and footer total in step with the stored basket.
 * onCreate reads the intent extras, builds the toolbar and buttons, then fetches page 1 of
 * categories. If that reply holds fewer entries than its reported total, loadNextPage fetches
 * further pages into the same categories object, and the adapter is set only when paging ends.
 * Every categories request shares one Handler and timeoutRunnable, which limit the loading dialog
 * to 15 seconds. refreshBasket runs on each onResume, so the badge and footer are reloaded
 * whenever the screen returns to the front.
 */
package com.torremex.www.kasih.products;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.items.CategoriesItems;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.BadgeView;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.NetworkUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseBlackActivity {

    /**
     * Both page requests post timeoutRunnable here, and every reply removes the same instance, so
     * removeCallbacks always matches what was posted.
     */
    private Handler handler = new Handler();
    // Closes the loading dialog if the request takes too long
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // loadingDialog is replaced for each page, so this closes whichever dialog belongs to
            // the request still pending.
            if (loadingDialog!= null) {
                loadingDialog.dismiss();
                AppUtils.showMessage(PagerActivity.this, "Something went wrong please try again later");
            }
        }
    };

    /**
     * Set up in bindViews; it gets its adapter only after the full category list is known.
     */
    private RtlViewPager viewPager;
    private SmartTabLayout tabLayout;
    private ImageView notificationIcon, basketIcon;
    private String categoryId;
    private String selectedBrandId;
    private String selectedBrandName;
    private String title;
    private int initialPosition;
    /**
     * categories holds page 1 and grows as later pages are appended to it; extraCategories holds
     * only the most recent page reply.
     */
    private CategoriesItems categories, extraCategories;
    /**
     * Replaced by each page request; the reply callbacks and onDestroy dismiss the current one.
     */
    private MaterialDialog loadingDialog;
    private RelativeLayout cartButton;
    private TextView footerPriceView, footerQuantityView;
    /**
     * Supplies the url and token that refreshBasket passes to the basket load.
     */
    private ApiHelper basketRepository;
    /**
     * Null until the first non-empty basket load; a new badge over basketIcon is built on each
     * such load.
     */
    private BadgeView badgeView;
    private int basketCount = 0;
    /**
     * Blocks overlapping loadNextPage calls; it is true while a page is in flight and stays true
     * once paging has ended.
     */
    private boolean loadingMore;
    /**
     * Page 1 is fetched in onCreate, so loadNextPage increments before its first request and asks
     * for page 2.
     */
    private int pageNumber = 1;

    public PagerActivity() {
    }

    /**
     * Must run before setupViews, which passes title to the toolbar. getExtras() must be non-null
     * here; a missing "position" reads as 0, so the first tab is selected.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        title = intent.getExtras().getString("Title");
        categoryId = intent.getExtras().getString("id");
        initialPosition = intent.getExtras().getInt("position");
        selectedBrandName = intent.getExtras().getString("selectedBrandName");
        selectedBrandId = intent.getExtras().getString("selectedBrandId");
    }

    /**
     * Must run after setContentView in setupViews, since these ids belong to the activity_pager
     * layout.
     */
    private void bindViews() {
        toolbar      = (Toolbar)         findViewById(R.id.toolbar);
        notificationIcon  = (ImageView)   findViewById(R.id.notification);
        basketIcon = (ImageView)           findViewById(R.id.basket);
        viewPager    = (RtlViewPager)    findViewById(R.id.viewpager);
        tabLayout    = (SmartTabLayout)  findViewById(R.id.sliding_tabs);
        cartButton = (RelativeLayout) findViewById(R.id.viewCartButton);
        footerPriceView = (TextView) findViewById(R.id.priceFooter);
        footerQuantityView = (TextView) findViewById(R.id.quantityFooter);
    }

    private void setupViews() {
        // Installed before the layout is inflated, so a crash during setup already reaches
        // CrashHandler; the default handler applies to every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler
                (new CrashHandler(getApplicationContext(),
                        PagerActivity.class, "ItemsListActivity"));
        setContentView(R.layout.activity_pager);
        bindViews();
        materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.menuIconColor, com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);
        // Only "ar" turns right-to-left on and only "en" turns it off; a null or any other value
        // keeps the drawable's default direction.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals(("ar"))) {
                materialMenu.setRTLEnabled(true);
            } else if (AppState.cachedPhone.equals(("en"))) {
                materialMenu.setRTLEnabled(false);
            }
        }
        // Shown as a back arrow, and the navigation click below just finishes the activity.
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        setupToolbar(getResources(), 0, title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                PagerActivity.this.finish();
            }
        });
        // The notification icon is hidden; the basket icon and the footer cart button both open
        // CheckOutOrder.
        notificationIcon.setVisibility(View.GONE);
        basketIcon.setVisibility(View.VISIBLE);
        basketIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(PagerActivity.this, CheckOutOrder.class);
                PagerActivity.this.startActivity(intent);
            }
        });

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(PagerActivity.this, CheckOutOrder.class);
                PagerActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Hides the footer, then loads the stored "Basket" record through AppState.userStore. A
     * non-empty BasketItems array gives a new badge with the item count, and each item's total
     * price is summed, rounded to two places and shown in the footer. For example, items with
     * totals "10.25" and "4.5" sum to 14.75, shown as the first item's unit followed by 14.75. An
     * empty array or a null payload hides any existing badge, and a JSONException leaves the views
     * as they are.
     */
    private void refreshBasket() {
        if (cartButton != null) {
            cartButton.setVisibility(View.GONE);
        }
        AppState.userStore.loadData("Basket", 0, new ApiCallback() {
            @Override
            public void onSuccess(String tag, String data, int code) {
                if (data != null) {
                    // Only code 0 updates anything; for other codes the footer stays hidden from
                    // the start of the method.
                    if (code == 0) {
                        try {
                            JSONObject jObj = new JSONObject(data);
                            JSONArray detailsArray = jObj.getJSONArray("BasketItems");
                            if (detailsArray != null) {
                                if (detailsArray.length() > 0) {
                                    // Clear the previous data and update with the new data :)
                                    basketCount = 0;
                                    // A new BadgeView is built below on every load, so the old one
                                    // is hidden first and only one stays visible on basketIcon.
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        cartButton.setVisibility(View.GONE);
                                    }
                                    // The count is the number of entries in BasketItems, not the
                                    // sum of their quantities.
                                    basketCount = detailsArray.length();
                                    if (basketCount > 0) {
                                        badgeView = new BadgeView(PagerActivity.this, basketIcon);
                                        badgeView.setText("" + basketCount);
                                        footerQuantityView.setText("" + basketCount);
                                        badgeView.show(true);
                                        badgeView.setVisibility(View.VISIBLE);

                                        // The same JSON is parsed a second time through
                                        // AppState.jsonHelper into Basket, to read typed prices;
                                        // the JSONObject pass above only counts entries.
                                        Type collectionType = new com.google.gson.reflect.TypeToken<Basket>() {
                                        }.getType();
                                        Basket res = AppState.jsonHelper.fromJson(data, collectionType);
                                        double totalPrice = 0.0;
                                        if (res.getBasketItems() != null && res.getBasketItems().size() > 0) {
                                            for (int i = 0 ;i < res.getBasketItems().size(); i++) {
                                                // Each item's total arrives as a string and is
                                                // parsed to a double before it is added.
                                                totalPrice += Double.parseDouble(res.getBasketItems().get(i).getItemTotalPrice());
                                            }

                                            totalPrice = AppUtils.round(totalPrice, 2);
                                            // The first item's unit labels the whole total.
                                            footerPriceView.setText(res.getBasketItems().get(0).getItemPriceUnit() + " " + totalPrice);
                                        }
                                        cartButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                else {
                                    // Empty basket: the count resets, and any existing badge and
                                    // the footer button are hidden.
                                    basketCount = 0;
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        cartButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }

                    }
                }
                else {
                    // With no payload, only an existing badge is hidden; the footer was already
                    // hidden at the start of the method.
                    if (badgeView != null) {
                        badgeView.hide(false);
                        badgeView.setVisibility(View.GONE);
                        cartButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onDataSaved(String tag, int code) {
            }

            @Override
            public void onDataChanged(String tag, String data, int code) {
            }

            @Override
            public void onError(String tag, int code) {
            }
        }, basketRepository.url, basketRepository.token);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so its inflation interceptors apply to the views
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the slide transition applies to the exit that super
        // has just started.
        ActivityTransitions.overrideSlideTransition(PagerActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else in onCreate, since refreshBasket, which runs in onResume,
        // reads its url and token.
        basketRepository = new ApiHelper(getApplicationContext());

        // Retrieve all data sent with the intent
        readIntentExtras();

        AppUtils.prepareActivity(PagerActivity.this);
        setupViews();

        // Display a progressDialog until all done
        if (DialogUtils.ensureInternet(PagerActivity.this, true)) {
            // Reached only when ensureInternet reports a connection; otherwise no categories
            // request is made from here.
            loadingDialog = DialogUtils.showLoadingDialog(PagerActivity.this);
            loadingDialog.show();
            // If no reply arrives within 15000 ms, timeoutRunnable closes the dialog and shows the
            // error message; a reply removes it first.
            handler.postDelayed(timeoutRunnable, 15000);

            // Load the first page of categories; each category becomes a tab of the SmartTabLayout
            ApiClient.getInstance(getApplicationContext()).getService().getCategories(categoryId, "1", AppState.cachedId, AppState.languageId)
                    .enqueue(new Callback<CategoriesItems>() {
                        @Override
                        public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                            // When we receive a successful reply from the server we need to format our data and bind it
                            if (isDestroyed()) return;
                            // Removed before the dialog closes, so a late timeout cannot show the
                            // error after a successful reply.
                            handler.removeCallbacks(timeoutRunnable);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (response.body() != null) {
                                categories = response.body();

                                // With a null list the pager gets no adapter and the page listener
                                // falls back to the app name.
                                if (categories.getCategoryModel() == null) {
                                    return;
                                }
                                // Fewer categories than the reported total means more pages are
                                // fetched first. E.g. 10 of 25 received: page 2 brings 20, page 3
                                // brings 25, and only then is the adapter set.
                                if (categories.getCategoryModel().size() < categories.getTotalNumberofResult()) {
                                    loadNextPage();
                                    return;
                                }

                                // The adapter shares the categories object, and initialPosition
                                // then selects the tab the caller asked for.
                                viewPager.setAdapter(new ProductsPagerAdapter(getSupportFragmentManager(), PagerActivity.this, categories, selectedBrandName, selectedBrandId));
                                tabLayout.setViewPager(viewPager);
                                viewPager.setCurrentItem(initialPosition);
                            }
                        }

                        @Override
                        public void onFailure(Call<CategoriesItems> call, Throwable t) {
                            // When the request fails, notify the user and close the screen
                            handler.removeCallbacks(timeoutRunnable);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            AppUtils.showMessage(PagerActivity.this, "Something went wrong please try again later");
                            // Without categories no tabs can be built, so the screen is closed
                            // after the message.
                            PagerActivity.this.finish();
                        }
                    });
        }

        // Registered whether or not a request was sent; each selected page sets the toolbar title
        // to that category's name.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // categories may still be null, or the position out of range; any exception falls
                // back to the app name as the title.
                try {
                    getSupportActionBar().setTitle("" + categories.getCategoryModel().get(position).getName());
                }
                catch (Exception e) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the badge and footer
        // are reloaded each time the screen comes back.
        refreshBasket();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply that comes after this is dropped, and the timeout finds no dialog to close.
        handler.removeCallbacks(timeoutRunnable);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Appends the next page to categories and calls itself until the count reaches the reported
     * total. Only then, or after an empty page, is the adapter set.
     */
    public void loadNextPage() {

        // A call while a page is pending, or after paging has ended, does nothing.
        if (loadingMore) return;
        loadingMore = true;
        // The page number advances even when offline. loadingMore then stays true, so later calls
        // return at once, and the no-internet dialog closes the screen, as in onCreate.
        pageNumber++;
        if (DialogUtils.ensureInternet(PagerActivity.this, true)) {
            // A new dialog replaces loadingDialog; the one before it was dismissed by the previous
            // reply.
            loadingDialog = DialogUtils.showLoadingDialog(PagerActivity.this);
            loadingDialog.show();
            // Same 15000 ms limit as the first page; the reply or failure below removes it.
            handler.postDelayed(timeoutRunnable, 15000);
            // Code for including the next page
            ApiClient.getInstance(PagerActivity.this).getService().getCategories(categoryId, "" + pageNumber, AppState.cachedId, AppState.languageId).enqueue(new Callback<CategoriesItems>() {

                @Override
                public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                    // Once the activity is destroyed the reply is dropped; onDestroy has already
                    // closed the dialog.
                    if (isDestroyed()) return;
                    handler.removeCallbacks(timeoutRunnable);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (response.body() != null) {
                        extraCategories = response.body();
                        if (extraCategories != null) {
                            // An empty page stops paging, and the adapter is set from the categories
                            // that came so far.
                            if (extraCategories.getCategoryModel() == null || extraCategories.getCategoryModel().size() < 1) {
                                loadingMore = true;
                                viewPager.setAdapter(new ProductsPagerAdapter(getSupportFragmentManager(), PagerActivity.this, categories, selectedBrandName, selectedBrandId));
                                tabLayout.setViewPager(viewPager);
                                viewPager.setCurrentItem(initialPosition);
                                return;
                            }
                            // Cleared before the recursive call below, so that call is not stopped
                            // by the guard at the top of this method.
                            loadingMore = false;
                            // Appended in place to the page 1 list, which is the object the
                            // adapter will read.
                            categories.getCategoryModel().addAll(extraCategories.getCategoryModel());
                            if (categories != null && categories.getCategoryModel() != null && categories.getCategoryModel().size() > 0) {
                                // Paging goes on until the running size reaches the reported
                                // total; the page that reaches it ends the chain here.
                                if (categories.getCategoryModel().size() < categories.getTotalNumberofResult()) {
                                    loadNextPage();
                                    return;
                                }
                                viewPager.setAdapter(new ProductsPagerAdapter(getSupportFragmentManager(), PagerActivity.this, categories, selectedBrandName, selectedBrandId));
                                tabLayout.setViewPager(viewPager);
                                viewPager.setCurrentItem(initialPosition);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<CategoriesItems> call, Throwable t) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    // As when the first page fails: notify the user and close the screen
                    AppUtils.showMessage(PagerActivity.this, "Something went wrong please try again later");
                    // loadingMore stays true, but the activity is finishing, so no further page is
                    // asked for.
                    PagerActivity.this.finish();
                }
            });

        }
    }
}
