/*
 * Runs the app's main screen: a toolbar and drawer, an auto-advancing slider fetched from the
 * server, a two-page tab pager, and notification and basket badges refreshed on every resume.
 * onCreate applies the stored language, builds the views, tabs and slider, acts on push extras in
 * the launch intent and asks for fine location. A grant leads through requestLocation to
 * BranchesCallback, which checks in at once, lists branches or offers a visit dialog. Rating
 * dialogs for branches, orders and the app post through the shared ApiClient service with
 * AppState.cachedId and AppState.languageId.
 */
package com.torremex.www.kasih;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torremex.www.kasih.adapters.AllBranchesAdapter;
import com.torremex.www.kasih.adapters.SliderAdapter;
import com.torremex.www.kasih.adapters.WithinRangeAdapter;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.branches.BranchDetails;
import com.torremex.www.kasih.items.BranchesLocation;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.items.SliderItems;
import com.torremex.www.kasih.items.UnreadNotificationModel;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.ordering.Home;
import com.torremex.www.kasih.ordering.OrderDetails;
import com.torremex.www.kasih.ordering.OrderHistory;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.BadgeView;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;
import com.torremex.www.kasih.utils.GPSTracker;
import com.torremex.www.kasih.utils.NetworkUtils;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.rd.PageIndicatorView;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Master extends AppCompatActivity implements ApiCallback {

    /**
     * Unread notification count from the last successful onResume query. It is zeroed locally when
     * the notification icon is tapped and replaced by the server value on the next resume.
     */
    private int notificationCount = 0;


    /**
     * Widgets of whichever rating dialog was shown last. showRateOrderDialog and showRateUsDialog
     * both rebind them after showing their dialog, and the send callbacks read ratingBar and
     * feedbackEdit from these fields when Send is pressed.
     */
    private TextView rateUsDesc;
    private EditText feedbackEdit;
    private LinearLayout rateUsContainer;


    /**
     * Points at this activity from onCreate and each onResume, and is set back to null in onPause,
     * in onDestroy and when back finally closes the activity, so outside code sees it only while
     * the screen is in front.
     */
    public static Master instance;
    /**
     * Rebound by both showCheckInDialog and showThankYouDialog, since they inflate the same
     * checkin_dialogs layout.
     */
    private TextView descriptionText, branchNameText;
    private TextView okText, cancelText;
    /** OneSignal holds subscription observers only weakly, so the one waiting for the player id is kept here. */
    private OSSubscriptionObserver playerIdObserver;


    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Branch being rated. showRateUsDialog stores its id argument here and buildRatingBody reads
     * it back when the user presses Send.
     */
    private String branchId;
    private RatingBar ratingBar;

    private TextView stateText, stateDescText;
    private Button sendButton;

    private SliderItems sliderItems;
    private RtlViewPager sliderPager;
    private SliderAdapter sliderAdapter;
    private PageIndicatorView pageIndicator;
    /**
     * Index of the next page the slider timer will show. onPageSelected keeps it one past the
     * visible page, and the timer wraps it to 0 when it reaches the item count.
     */
    private int sliderPosition = 0;
    /**
     * The slider's timer, cancelled when the activity is destroyed.
     */
    private Timer sliderTimer;
    /**
     * Push payload copied from the launch intent's "GCM", "GCMID" and "GCMBody" extras by
     * handleLaunchIntent. gcm chooses the action, gcmId names the order or branch, and gcmBody is
     * prepended to the rate-us text.
     */
    private String gcmBody;
    private String gcm = "",
            gcmId = "";
    private Intent launchIntent;
    private Handler delayHandler;

    /**
     * Screen width drives the slider height: onCreate sets sliderHeight to 60 percent of
     * screenWidth, which loadSlider then applies to the slider container.
     */
    private Point screenSize;
    private int screenWidth;

    private LinearLayout eventsDialogLayout;

    private View networkLayout;
    private ImageView networkImage;
    private RelativeLayout networkCircle;

    /**
     * Number of basket items from the last loadBasketCount reply, shown in basketBadge when above
     * zero.
     */
    private int basketCount = 0;

    private View homeTabView;
    private View branchesTabView;

    private ImageView basketIcon;

    /**
     * A new BadgeView is made each time a count above zero arrives; the previous badge is hidden
     * first so that only the latest stays visible.
     */
    private BadgeView basketBadge;
    private BadgeView notificationBadge;
    private Intent startIntent;
    private RelativeLayout sliderContainer;
    private int sliderHeight;

    private ImageView notificationIcon;


    private GPSTracker gpsTracker;

    private LinearLayout branchesLayout;
    private AllBranchesAdapter allBranchesAdapter;
    private WithinRangeAdapter withinRangeAdapter;
    private ListView branchesList;
    /**
     * Latest reply from getBranchesByLocation. checkInBranch and both list views index into its
     * branch lists, so positions only make sense against this same reply.
     */
    private BranchesLocation branchesLocation;
    private ImageView facebookIcon;
    private ImageView whatsappIcon;
    private ImageView instagramIcon;
    private ImageView youtubeIcon;

    /**
     * Dismissed when a branch lookup replies or fails, and by timeoutRunnable.
     */
    private MaterialDialog progressDialog;
    private Toolbar toolbar;
    private com.mikepenz.materialdrawer.Drawer drawer;

    /**
     * Carries the url and token passed to every AppState.userStore load and save call here. It is
     * created in onCreate after handleLaunchIntent, so only later steps can use it.
     */
    private ApiHelper apiConfig;

    /**
     * One callback object reused for every getBranchesByLocation request made by requestLocation.
     */
    private BranchesCallback branchesCallback = new BranchesCallback();
    /**
     * True while branchesList shows all branches, false for the within-range list. checkInBranch
     * uses it to choose which list a tapped position refers to.
     */
    private boolean showAllBranches = false;
    /**
     * BranchesCallback removes timeoutRunnable on every reply or failure. If the runnable runs, it
     * dismisses an existing progress dialog with an error message, or finishes the activity when
     * there is none.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                AppUtils.showMessage(Master.this, "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };


    /**
     * Wraps the base context with ViewPump so that every view this activity inflates passes
     * through ViewPump's inflation interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));

    }

    /**
     * Shows a non-cancelable dialog with a rating bar and a feedback box for order id. Send posts
     * JSON with OrderId, RateValue and CustomerFeedback to rateOrder and reports the result as a
     * message or a toast.
     */
    public void showRateOrderDialog(final String id) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(R.string.RateOrder_st);

        builder.customView(R.layout.rate_us_dialog, true);

        builder.positiveText(R.string.Send_st);
        builder.negativeText(R.string.cancel_st);

        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);

        builder.titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER);

        builder.titleColorRes(R.color.white);

        builder.btnSelector(R.drawable.dialog_selecteor);

        builder.cancelable(false);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // If building the JSON throws, body stays null and is passed to rateOrder
                // unchanged.
                RequestBody body = null;
                try {

                    JSONObject jsonBody = new JSONObject();

                    jsonBody.put("OrderId", id);

                    // The float rating is sent as text, so 4 stars becomes "4.0".
                    jsonBody.put("RateValue", "" + ratingBar.getRating());

                    jsonBody.put("CustomerFeedback", feedbackEdit.getText().toString().trim());
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            jsonBody.toString());

                } catch (JSONException e) {

                }
                ApiClient.getInstance(Master.this).getService().rateOrder(body, AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<DataResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<DataResponse> call, Response<DataResponse> response) {
                        // A reply without a body is reported with the same generic toast as a
                        // network failure.
                        if (response.body() == null) {
                            Toast.makeText(Master.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppUtils.showMessage(Master.this, getResources().getString(R.string.ThankyouforratingUs_st));
                    }

                    @Override
                    public void onFailure(retrofit2.Call<DataResponse> call, Throwable t) {

                        Toast.makeText(Master.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();

                    }
                });
            }

        });
        MaterialDialog dialog = builder.build();

        // The window is styled after build and before show, so the background colour and the enter
        // and exit animation apply when the dialog first appears.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.rateUsColor)));

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();

        // The custom view exists only once the dialog is built. Binding the fields here, after
        // show, means the Send callback reads these widgets and not those of an earlier dialog.
        View view = dialog.getCustomView();

        if (view != null) {

            feedbackEdit = view.findViewById(R.id.FeedBackEdit);

            ratingBar = view.findViewById(R.id.ratingBar);

            AppUtils.tintEditText(feedbackEdit, Colors.white);

            rateUsContainer = view.findViewById(R.id.RateUsContainer);

            rateUsDesc = view.findViewById(R.id.rateUsDesc);

            rateUsDesc.setText(getResources().getString(R.string.rateUsDesc_st));

            // Tapping outside the text box clears its focus and hides the keyboard. A throwaway
            // View stands in when nothing has focus so that getWindowToken has an object to call
            // on.
            rateUsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackEdit.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus == null) {
                        currentFocus = new View(Master.this);
                    }
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            });


        }
    }

    /**
     * Asks the user to visit a branch. The events section of the shared layout is shown here, and
     * OK dismisses the dialog and opens BranchDetails with the branch title and id.
     */
    public void showCheckInDialog(String id, String title) {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.checkin_dialogs);

        descriptionText = dialog.findViewById(R.id.Description);
        branchNameText = dialog.findViewById(R.id.BranchName);

        okText = dialog.findViewById(R.id.OK);
        cancelText = dialog.findViewById(R.id.cancel);

        RelativeLayout background = dialog.findViewById(R.id.backgroundCheck);

        eventsDialogLayout = dialog.findViewById(R.id.EventsDialog);

        eventsDialogLayout.setVisibility(View.VISIBLE);

        descriptionText.setText(getResources().getString(R.string.PleaseVisit_st));

        branchNameText.setText(title);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // id is passed on as the "id" extra for BranchDetails.
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                Intent intent = new Intent(Master.this, BranchDetails.class);

                intent.putExtra("Title", title);

                intent.putExtra("id", id);

                startActivity(intent);

            }
        });


        dialog.show();
    }

    /**
     * Reuses the check-in layout with its events section hidden to thank the user for visiting the
     * named branch. A main-thread Handler dismisses it after 3000 ms without any user action.
     */
    public void showThankYouDialog(String title) {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.checkin_dialogs);

        descriptionText = dialog.findViewById(R.id.Description);
        branchNameText = dialog.findViewById(R.id.BranchName);

        RelativeLayout background = dialog.findViewById(R.id.backgroundCheck);

        eventsDialogLayout = dialog.findViewById(R.id.EventsDialog);

        eventsDialogLayout.setVisibility(View.GONE);

        descriptionText.setText(getResources().getString(R.string.TanksForVisiting_st));

        branchNameText.setText(title);

        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }


    /**
     * Returns true only when it actually hid the list, which lets handleBackPress consume the back
     * press. INVISIBLE keeps the layout's space in place, unlike GONE.
     */
    public boolean hideBranchesLayout() {

        if (branchesLayout.getVisibility() == View.VISIBLE) {
            branchesLayout.setVisibility(View.INVISIBLE);

            return true;
        } else {
            return false;
        }
    }


    /**
     * Rating dialog opened from a RateUs push. It stores id for buildRatingBody, vibrates for 750
     * ms, and puts the push body above the standard description. Send posts the branch rating to
     * rateBranch.
     */
    public void showRateUsDialog(final String id, String body) {

        branchId = id;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(R.string.RateUs_st);

        builder.customView(R.layout.rate_us_dialog, true);

        builder.positiveText(R.string.Send_st);
        builder.negativeText(R.string.cancel_st);

        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);

        builder.titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER);

        builder.titleColorRes(R.color.white);

        builder.btnSelector(R.drawable.dialog_selecteor);

        builder.cancelable(false);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                // The body is built when Send is pressed, so it reads the rating and feedback
                // current at that moment together with the stored branchId.
                RequestBody requestBody = buildRatingBody();
                ApiClient.getInstance(Master.this).getService().
                        rateBranch(requestBody, AppState.cachedId,
                                AppState.languageId).enqueue(new retrofit2.Callback<DataResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<DataResponse> call, Response<DataResponse> response) {
                        if (response.body() == null) {
                            Toast.makeText(Master.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppUtils.showMessage(Master.this, getResources().getString(R.string.ThankyouforratingUs_st));
                    }

                    @Override
                    public void onFailure(retrofit2.Call<DataResponse> call, Throwable t) {

                        Toast.makeText(Master.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        MaterialDialog dialog = builder.build();

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.rateUsColor)));

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();

        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(750);


        View view = dialog.getCustomView();

        if (view != null) {

            feedbackEdit = view.findViewById(R.id.FeedBackEdit);

            ratingBar = view.findViewById(R.id.ratingBar);

            rateUsContainer = view.findViewById(R.id.RateUsContainer);

            rateUsDesc = view.findViewById(R.id.rateUsDesc);

            // The push text and the fixed description are joined by a newline, so a body of "Great
            // visit?" shows as two lines.
            rateUsDesc.setText(body + "\n" + getResources().getString(R.string.rateUsDesc_st));

            rateUsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackEdit.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus == null) {
                        currentFocus = new View(Master.this);
                    }
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            });

        }

        // Every LoyaltyFragment attached to the support fragment manager reloads its points as
        // soon as the dialog opens, before any rating is sent.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof LoyaltyFragment)
                    ((LoyaltyFragment) f).loadPoints();
            }
        }
    }


    /**
     * Asks for a store rating after the launch counter in onSuccess fires. Of its three choices,
     * only "rate it now" does more than dismiss: it opens the store page for this package.
     */
    public void showRateAppDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(R.string.RateAppTitle_st);

        builder.customView(R.layout.rate_app, true);

        builder.titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER);

        builder.titleColorRes(R.color.colorAccent);

        builder.cancelable(false);

        final MaterialDialog dialog = builder.build();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();

        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(750);

        final View view = dialog.getCustomView();

        if (view != null) {

            TextView rateItNow = view.findViewById(R.id.rateItNow);

            TextView rateNoThanks = view.findViewById(R.id.ratenothanks);

            TextView rateRemindMe = view.findViewById(R.id.rateremindme);

            rateItNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    String appPackageName = getPackageName(); // package name of the app
                    try {
                        // The market: scheme needs an installed store app. Without one,
                        // startActivity throws ActivityNotFoundException and the web store URL is
                        // opened in its place.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            rateNoThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            rateRemindMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
        }
    }


    /**
     * Builds the rateBranch body from branchId, the rating as text and the trimmed feedback, under
     * the key FeedBack where the order rating uses CustomerFeedback. It returns null when a JSON
     * put throws.
     */
    private RequestBody buildRatingBody() {
        JSONObject jsonBody = null;
        try {

            jsonBody = new JSONObject();

            jsonBody.put("BranchId", branchId);

            jsonBody.put("RateValue", "" + ratingBar.getRating());

            jsonBody.put("FeedBack", feedbackEdit.getText().toString().trim());

            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonBody.toString());

        } catch (JSONException e) {

        }
        return null;
    }


    /**
     * Back is consumed in this order: drawer, then returning to the first tab, then hiding the
     * branches layout. Only when none applies does the activity close.
     */
    public void handleBackPress() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            // The tab strip is snapped to the first tab as well, so the indicator matches the page
            // change made just above.
            tabLayout.setScrollPosition(0, 0.0f, true);
        } else {
            if (hideBranchesLayout())
                return;
            // instance is cleared before finishing so that no outside caller reaches an activity
            // that is closing.
            instance = null;
            super.onBackPressed();
            // Runs after super.onBackPressed so that the slide transition replaces the default
            // exit animation.
            ActivityTransitions.overrideSlideTransition(Master.this);
        }
    }

    /**
     * Sets the content view, so it must run before any findViewById in this class. The action bar
     * title is left blank, and DrawerManager builds the drawer from the current drawer field with
     * selection 0.
     */
    private void initToolbarAndViews() {

        setContentView(R.layout.activity_master);

        toolbar = findViewById(R.id.toolbar);

        notificationIcon = findViewById(R.id.notification);

        sliderContainer = findViewById(R.id.SliderContainer);

        RelativeLayout pagerContainer = findViewById(R.id.PagerContainer);

        basketIcon = findViewById(R.id.basket);

        branchesLayout = findViewById(R.id.branchesLayout);

        branchesList = findViewById(R.id.listViewBranches);

        facebookIcon = findViewById(R.id.facebookIcon);

        instagramIcon = findViewById(R.id.instagramIcon);

        youtubeIcon = findViewById(R.id.youtubeIcon);

        whatsappIcon = findViewById(R.id.whatsappIcon);

        networkLayout = findViewById(R.id.NetworkLayout);

        networkCircle = findViewById(R.id.circle);

        networkImage = findViewById(R.id.NetworkImage);

        stateText = findViewById(R.id.stateText);

        stateDescText = findViewById(R.id.stateDescText);

        sendButton = findViewById(R.id.sendButton);


        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle("");

        }

        // On the first call drawer is still null, so DrawerManager receives null here and its
        // result becomes the field.
        drawer = new DrawerManager(drawer, 0).buildDrawer(this, toolbar);
    }

    /**
     * Builds the pager and its tabs. The offscreen limit of 2 keeps both pages alive while
     * switching. setupPager must attach the adapter before setupWithViewPager creates one tab per
     * page, and tabs 0 and 1 then get custom views.
     */
    private void initTabs() {

        viewPager = findViewById(R.id.viewpager);

        viewPager.setOffscreenPageLimit(2);

        setupPager(viewPager);

        tabLayout = findViewById(R.id.tabs);

        homeTabView = getLayoutInflater().inflate(R.layout.home_tab, null);

        branchesTabView = getLayoutInflater().inflate(R.layout.branches_home_tab, null);

        tabLayout.setupWithViewPager(viewPager);

        // getTabAt(0) and getTabAt(1) exist only because setupPager added exactly two pages; a
        // pager with fewer pages would return null here.
        tabLayout.getTabAt(0).setCustomView(homeTabView);

        tabLayout.getTabAt(1).setCustomView(branchesTabView);


        // Subclassing ViewPagerOnTabSelectedListener and calling super keeps tab taps switching
        // pages, while the overrides add the colour changes.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            // onTabSelected tints the tab's icon background accent and its text primaryBlue. onTabUnselected
            // resets both to white.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                int colorAccent = androidx.core.content.ContextCompat.getColor(Master.this, R.color.colorAccent);

                // getCustomView is non-null here because every tab received a custom view just
                // above.
                ImageView selectedTabIcon = (ImageView) tab.getCustomView().findViewById(R.id.icon);

                TextView selectedTabText = (TextView) tab.getCustomView().findViewById(R.id.tab);

                selectedTabIcon.getBackground().setColorFilter(colorAccent,
                        PorterDuff.Mode.SRC_IN);

                selectedTabText.setTextColor(Colors.primaryBlue);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);

                int white = androidx.core.content.ContextCompat.getColor(Master.this, R.color.white);

                ImageView tabIcon = (ImageView) tab.getCustomView().findViewById(R.id.icon);

                TextView tabText = (TextView) tab.getCustomView().findViewById(R.id.tab);

                tabIcon.getBackground().setColorFilter(white,
                        PorterDuff.Mode.SRC_IN);

                tabText.setTextColor(Colors.white);
            }
        });

        // Selecting page 0 when it is already current fires no new selection, so the first tab
        // does not get its selected colours at this point.
        viewPager.setCurrentItem(0);

    }


    /**
     * After 500 ms each social icon becomes visible and fades in, and each gets a click handler
     * that opens its page or chat. loadSlider calls this on both success and failure, so every
     * slider reload replays the animation and rebinds the handlers.
     */
    private void animateSocialIcons() {

        facebookIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                facebookIcon.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeInDown).playOn(facebookIcon);
            }
        }, 500);

        whatsappIcon.postDelayed(new Runnable() {
            @Override
            public void run() {

                whatsappIcon.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn).playOn(whatsappIcon);

            }
        }, 500);

        instagramIcon.postDelayed(new Runnable() {
            @Override
            public void run() {

                instagramIcon.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn).playOn(instagramIcon);

            }
        }, 500);

        youtubeIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                youtubeIcon.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeInUp).playOn(youtubeIcon);

            }
        }, 500);

        instagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                String url = "https://www.instagram.com/sampleshop";

                intent.setData(Uri.parse(url));

                startActivity(intent);
            }
        });

        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                try {

                    // startActivity throws when no installed app handles the fb: scheme, which
                    // sends control to the browser fallback in the catch.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "100000000000000"));

                    startActivity(intent);

                } catch (Exception e) {

                    // Falls back to the browser when no Facebook app can open the page
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + "100000000000000"));

                    startActivity(intent);

                }
            }
        });

        youtubeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                String url = "https://www.youtube.com/channel/UC0000000000000000000000";

                intent.setData(Uri.parse(url));

                startActivity(intent);

            }
        });


        whatsappIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chat is opened through AppUtils.openWhatsApp with a fixed number and an
                // empty message.
                AppUtils.openWhatsApp(Master.this,

                        "+15550100000", "");
            }
        });
    }

    /**
     * A Timer thread ticks every 3000 ms after a 500 ms start delay. Each tick is posted to a
     * Handler made on the calling (main) thread, because the pager may only be changed there. The
     * timer is kept in sliderTimer so that onDestroy can cancel it.
     */
    private void startSliderTimer() {

        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Wraps around: with 3 items the timer shows pages 0, 1 and 2, then sliderPosition
                // equals 3, is reset to 0 and page 0 follows.
                if (sliderPosition == sliderItems.getData().size()) {
                    sliderPosition = 0;
                }

                // The post-increment shows the current index and leaves sliderPosition pointing at
                // the next page, before onPageSelected sets it again.
                sliderPager.setCurrentItem(sliderPosition++, true);
            }
        };

        Timer timer = new Timer();
        sliderTimer = timer;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                handler.post(runnable);

            }
        }, 500, 3000);
    }


    /**
     * Wires the screen's tap targets: a branch row starts a check-in, a tap on the branch overlay
     * hides it, the notification icon clears its badge and opens Notifications, and the basket
     * icon opens CheckOutOrder.
     */
    private void setListeners() {

        branchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list stays disabled until checkInBranch's request replies or fails, so that
                // one row cannot send several check-ins.
                branchesList.setEnabled(false);
                checkInBranch(position);

            }
        });
        branchesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBranchesLayout();
            }
        });
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The badge is cleared locally here; onResume later asks the server for the real
                // count again.
                notificationCount = 0;

                if (notificationBadge != null) {
                    notificationBadge.hide(false);
                    notificationBadge.setVisibility(View.GONE);
                }

                Intent intent = new Intent(Master.this, Notifications.class);
                // REORDER_TO_FRONT brings an existing Notifications screen forward when one is
                // already in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        basketIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Master.this, CheckOutOrder.class);

                startActivity(intent);

            }
        });
    }

    /**
     * Acts on the push extras of the launch intent. RateUs opens the branch rating after 1000 ms,
     * OrderRate the order rating, Notification a message dialog, and Rewards, Order and Transfer
     * open their screens brought to front. A missing or unknown GCM value does nothing.
     */
    private void handleLaunchIntent(Intent intent) {

        gcm = intent.getStringExtra("GCM");
        gcmId = intent.getStringExtra("GCMID");
        gcmBody = intent.getStringExtra("GCMBody");


        if (gcm != null) {

            if (gcm.equals("RateUs")) {

                // The RateUs dialog is posted one second later instead of being shown during
                // onCreate.
                delayHandler = new Handler();

                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRateUsDialog(gcmId, gcmBody);
                    }
                }, 1000);

            } else if (gcm.equals("Rewards")) {
                launchIntent = new Intent(Master.this, RewardsListActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchIntent);
            } else if (gcm.equals("Notification")) {
                // Title and body both fall back to the app name when the intent carries no Title
                // or Body extra.
                String title = getResources().getString(R.string.app_name);
                String body = getResources().getString(R.string.app_name);
                if (intent.hasExtra("Title"))
                    title = intent.getStringExtra("Title");
                if (intent.hasExtra("Body"))
                    body = intent.getStringExtra("Body");
                showNotificationDialog(title, body);
            } else if (gcm.equals("Order")) {
                launchIntent = new Intent(Master.this, OrderDetails.class);
                // Order pushes pass gcmId to OrderDetails as the "Id" extra.
                launchIntent.putExtra("Id", gcmId);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchIntent);
            } else if (gcm.equals("Transfer")) {
                launchIntent = new Intent(Master.this, MyPoints.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchIntent);
            } else if (gcm.equals("OrderRate")) {
                showRateOrderDialog(gcmId);
            }
        }

    }

    /**
     * Checks the user in at the branch at position in whichever list is shown. A null branch id is
     * sent as 0, and the id is sent as text. On success the overlay is hidden and a thank-you
     * dialog names the branch. The list is re-enabled on every reply.
     */
    private void checkInBranch(final int position) {

        if (branchesLocation.getBranches() != null) {
            int branchId = 0;
            // Example: with showAllBranches false and position 1, the id comes from element 1 of
            // the within-range list, so an id of 42 is sent as "42".
            if (showAllBranches)
                branchId = branchesLocation.getBranches().getAllBranches().get(position).getId() != null ?
                        branchesLocation.getBranches().getAllBranches().get(position).getId() : 0;
            else
                branchId = branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getId() != null ?
                        branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getId() : 0;

            ApiClient.getInstance(this).getService().
                    checkInBranch("" + branchId, AppState.cachedId,
                            AppState.languageId).enqueue(new retrofit2.Callback<DefaultResponse>() {
                @Override
                public void onResponse(retrofit2.Call<DefaultResponse> call, Response<DefaultResponse> response) {
                    if (response.body() != null) {
                        DefaultResponse defaultResponse = response.body();

                        // A reply that is present but not successful leaves the overlay open and
                        // shows nothing, and the list is re-enabled below.
                        if (defaultResponse != null && defaultResponse.getIsSucceeded()) {
                            branchesLayout.setVisibility(View.INVISIBLE);
                            if (showAllBranches)
                                showThankYouDialog(branchesLocation.getBranches().getAllBranches().get(position).getName());
                            else
                                showThankYouDialog(branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getName());
                        }
                    }
                    branchesList.setEnabled(true);
                }

                @Override
                public void onFailure(retrofit2.Call<DefaultResponse> call, Throwable t) {
                    branchesList.setEnabled(true);
                }
            });
        }
    }

    /**
     * Builds a new GPSTracker on each call. With a location and internet access, it requests
     * branches near the coordinates, sent as text, and the reply goes to branchesCallback. Without
     * a location it shows the tracker's settings alert.
     */
    private void requestLocation() {

        gpsTracker = new GPSTracker(Master.this);
        if (gpsTracker.getCanGetLocation()) {
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            if (DialogUtils.ensureInternet(Master.this, false)) {
                ApiClient.getInstance(Master.this).getService().
                        getBranchesByLocation("" + latitude, "" + longitude,
                                AppState.cachedId,
                                AppState.languageId).
                        enqueue(branchesCallback);
            }
        } else {
            gpsTracker.showSettingsAlert(this);
        }
    }

    /**
     * Request code 17 matches the fine-location request in onCreate. A grant starts the branch
     * lookup, a denial or an empty result shows a toast, and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 17: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    Toast.makeText(this, "PERMISSION_DENIED",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Gets the push player id, saves it as the "playerId" preference and sends it to the server.
     * If notifications are disabled or no id exists yet, an observer waits for a change that
     * carries an id and removes itself after handling it.
     */
    private void registerPushPlayer() {
        OSPermissionSubscriptionState deviceState = OneSignal.getPermissionSubscriptionState();
        if (!deviceState.getPermissionStatus().getEnabled()) {
            OneSignal.addSubscriptionObserver(playerIdObserver = new OSSubscriptionObserver() {
                @Override
                public void onOSSubscriptionChanged(OSSubscriptionStateChanges state) {
                    String playerId = state.getTo().getUserId();
                    if (playerId != null) {
                        AppUtils.savePreference("playerId", playerId, Master.this);
                        sendPlayerId(playerId);
                        OneSignal.removeSubscriptionObserver(this);
                    }
                }
            });
        } else {
            String playerId = deviceState.getSubscriptionStatus().getUserId();
            deviceState.getSubscriptionStatus().getSubscribed();
            if (playerId != null) {
                AppUtils.savePreference("playerId", playerId, Master.this);
                sendPlayerId(playerId);
            } else {
                OneSignal.addSubscriptionObserver(playerIdObserver = new OSSubscriptionObserver() {
                    @Override
                    public void onOSSubscriptionChanged(OSSubscriptionStateChanges state) {
                        String playerId = state.getTo().getUserId();
                        if (playerId != null) {
                            AppUtils.savePreference("playerId", playerId, Master.this);
                            sendPlayerId(playerId);
                            OneSignal.removeSubscriptionObserver(this);
                        }
                    }
                });
            }
        }
    }


    /**
     * onCreate sets the order of startup: the language is applied before setContentView so that
     * inflated text uses it, sliderHeight is computed before loadSlider reads it, and views exist
     * before setListeners binds them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenSize = AppUtils.getScreenSize(this);

        screenWidth = screenSize.x;

        applyUserLanguage();

        AppUtils.prepareActivity(this);

        initToolbarAndViews();

        // Example: a 1080-pixel-wide screen gives a slider 648 pixels high.
        sliderHeight = (int) (screenWidth * .60);

        initTabs();

        loadSlider();

        startIntent = getIntent();

        handleLaunchIntent(startIntent);

        apiConfig = new ApiHelper(this);

        setListeners();

        // The answer arrives in onRequestPermissionsResult with code 17. When the permission is
        // already held it arrives as a grant, so the branch lookup runs on every onCreate.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 17);

        if (startIntent.hasExtra("openAppCount")) {
            // Loads the stored launch counter with this activity as the callback; the value comes
            // back through onSuccess.
            AppState.userStore.loadData("openAppCount", 0, this, apiConfig.url, apiConfig.token);
        }

        // Registration runs only while no player id has been saved yet.
        if (AppUtils.loadString("playerId", this) == null) {
            registerPushPlayer();
        }

        instance = this;

        // A "CheckOutOrder" extra sends the user straight on to OrderHistory above this screen.
        if (startIntent.hasExtra("CheckOutOrder")) {
            Intent intent = new Intent(this, OrderHistory.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

    }

    // Counts app launches and asks for an app rating once the stored count reaches 15
    @Override
    public void onSuccess(String key, String result, int requestCode) {
        // Example: a stored "9" is saved back as "10", while a stored "15" resets to 0, shows the
        // rating dialog and is saved as "1". A null result seeds 5, so the first save writes "6".
        // A non-numeric result makes parseInt throw.
        if (result != null) {
            AppState.launchCount = Integer.parseInt(result);
            if (AppState.launchCount >= 15) {
                AppState.launchCount = 0;
                showRateAppDialog();
            }
        } else {
            AppState.launchCount = 5;
        }
        AppState.launchCount++;
        AppState.userStore.saveData("openAppCount", "" + AppState.launchCount, 0,
                this, apiConfig.url, apiConfig.token);
    }

    /**
     * Errors and save confirmations from the user store are ignored, so a failed load leaves the
     * launch counter untouched.
     */
    @Override
    public void onError(String key, int requestCode) {

    }

    @Override
    public void onDataSaved(String key, int requestCode) {

    }

    @Override
    public void onDataChanged(String key, String result, int requestCode) {

    }

    /**
     * Refreshes per-visit state: drawer item 0 is reselected without firing its click, unread and
     * basket counts are fetched when a session token exists and the device is online, and
     * languageId is re-derived from the stored language.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (drawer != null) {
            drawer.setSelection(0L, false);
        }
        AppUtils.prepareActivity(this);
        if (AppState.sessionToken != null) {
            if (NetworkUtils.isConnected(getApplicationContext())) {
                ApiClient.getInstance(Master.this).getService().
                        getUnreadNotificationsCount(AppState.cachedId,
                                AppState.languageId)
                        .enqueue(new retrofit2.Callback<UnreadNotificationModel>() {
                            @Override
                            public void onResponse(retrofit2.Call<UnreadNotificationModel> call,
                                          Response<UnreadNotificationModel> response) {
                                // A 401 reply or an unsuccessful result with first error code 7 or
                                // 2 logs the user out. Any other error code is ignored, and
                                // getErrors must then hold at least one entry.
                                if (response.code() == 401) {
                                    AppUtils.logout(Master.this);
                                } else {
                                    if (response.body() != null) {
                                        UnreadNotificationModel unreadNotificationModel = response.body();

                                        if (unreadNotificationModel.getIsSucceeded()) {

                                            // The old badge is hidden before the new count is
                                            // read, so a count of zero leaves no badge on screen.
                                            notificationCount = 0;

                                            if (notificationBadge != null) {
                                                notificationBadge.hide(false);
                                                notificationBadge.setVisibility(View.GONE);
                                            }

                                            notificationCount = unreadNotificationModel.getData();

                                            if (notificationCount > 0) {
                                                notificationBadge = new BadgeView
                                                        (Master.this, notificationIcon);
                                                notificationBadge.setText("" + notificationCount);
                                                notificationBadge.show(true);
                                                notificationBadge.setVisibility(View.VISIBLE);
                                            }

                                        } else if (unreadNotificationModel.getErrors().get(0).getErrorCode().intValue() == 7) {
                                            AppUtils.logout(Master.this);
                                        } else if (unreadNotificationModel.getErrors().get(0).getErrorCode().intValue() == 2) {
                                            AppUtils.logout(Master.this);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(retrofit2.Call<UnreadNotificationModel> call, Throwable t) {

                            }
                        });

                // The basket badge is refreshed only under the same session and connectivity
                // checks as the notification count.
                loadBasketCount();

            }
        }

        String userLanguage = AppUtils.loadString("UserLanguage", Master.this);
        // AppState.cachedPhone receives the stored language code here, as it does in
        // applyUserLanguage.
        AppState.cachedPhone = userLanguage;
        // languageId is overwritten with "1" for "ar" and "2" for any other stored language.
        // Every later call in this class sends that value. A null language leaves it unchanged.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                // Arabic
                AppState.languageId = "1";
            } else {
                AppState.languageId = "2";
            }
        }
        instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing instance on pause means outside callers cannot reach this activity while
        // another screen is in front.
        instance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        if (sliderTimer != null) {
            // Stops the slider's timer thread so that it no longer posts page changes after the
            // activity is gone.
            sliderTimer.cancel();
        }
    }

    /**
     * Non-cancelable message dialog for a Notification push. Its single OK button closes it, and
     * the callbacks add no further action.
     */
    private void showNotificationDialog(String title, String body) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(title);

        builder.content(body);


        builder.contentColor(Colors.black);

        builder.titleColor(Colors.black);

        builder.positiveColor(Colors.black);

        builder.positiveText(R.string.oK_st);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }

        });

        builder.cancelable(false);

        builder.show();


    }

    /**
     * Replaces the slider with the no-internet panel, fading its parts in at 250, 500, 750 and
     * 1000 ms. The retry button hides the panel again, reloads the slider and rebuilds the tabs.
     */
    private void showNoInternet() {

        sliderPager.setVisibility(View.GONE);

        networkLayout.setVisibility(View.VISIBLE);

        networkImage.setBackgroundResource(R.drawable.no_internet);

        stateText.setText(getResources().getString(R.string.noIntenetFragmentTitle_st));

        stateDescText.setText(getResources().getString(R.string.noIntenetFragmentDesc_st));

        networkCircle.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkCircle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(networkCircle);
            }
        }, 250);

        networkImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(networkImage);

            }
        }, 500);

        stateText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateText);

            }
        }, 750);


        stateDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateDescText);

            }
        }, 750);


        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(sendButton);

            }
        }, 1000);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                networkLayout.setVisibility(View.GONE);
                networkCircle.setVisibility(View.INVISIBLE);
                networkImage.setVisibility(View.INVISIBLE);
                stateText.setVisibility(View.INVISIBLE);
                stateDescText.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                loadSlider();
                // The old tab listener is removed before initTabs installs a new one on a fresh
                // pager adapter.
                tabLayout.setOnTabSelectedListener(null);
                initTabs();
            }
        });

    }

    /**
     * Sizes the slider container to sliderHeight at full width, then fetches slider items when
     * online. Items start the adapter, indicator and timer; an empty list hides the indicator. A
     * failure, or no connection, shows the no-internet panel.
     */
    private void loadSlider() {

        sliderPager = findViewById(R.id.slider);

        pageIndicator = findViewById(R.id.pageIndicatorView);

        RelativeLayout.LayoutParams sliderLayoutParams =
                (RelativeLayout.LayoutParams)
                        sliderContainer.getLayoutParams();

        sliderLayoutParams.height = sliderHeight;

        sliderLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        sliderContainer.setLayoutParams(sliderLayoutParams);

        if (DialogUtils.ensureInternet(Master.this, true)) {
            sliderPager.setVisibility(View.VISIBLE);

            ApiClient.getInstance(this).getService().getSlider(AppState.languageId).enqueue(new retrofit2.Callback<SliderItems>() {
                @Override
                public void onResponse(retrofit2.Call<SliderItems> call, Response<SliderItems> response) {
                    if (response.body() != null) {
                        sliderItems = response.body();

                        // Only a non-empty item list starts the timer, so startSliderTimer never
                        // wraps against an empty or null list.
                        if (sliderItems.getData() != null && sliderItems.getData().size() > 0) {

                            sliderAdapter = new SliderAdapter(Master.this, sliderItems.getData());

                            sliderPager.setAdapter(sliderAdapter);

                            pageIndicator.setCount(sliderItems.getData().size());

                            startSliderTimer();
                        } else {
                            pageIndicator.setVisibility(View.INVISIBLE);
                        }
                    }
                    animateSocialIcons();
                }

                @Override
                public void onFailure(retrofit2.Call<SliderItems> call, Throwable t) {
                    animateSocialIcons();
                    showNoInternet();
                }
            });
        } else {
            showNoInternet();
        }

        sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelection(position);
                // Keeps the timer in step with manual swipes: after the user swipes to page 1, the
                // next tick shows page 2.
                sliderPosition = position + 1;
            }
        });

    }

    /**
     * Reads the stored "Basket" entry and shows its BasketItems count on a badge over the basket
     * icon. For example, 3 items give a badge reading "3". An empty array or a null result hides
     * the badge.
     */
    private void loadBasketCount() {

        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(String key, String result, int requestCode) {

                if (result != null) {

                    // Only requestCode 0 is handled. Any other code leaves the badge as it was.
                    switch (requestCode) {

                        case 0:

                            try {

                                JSONObject object = new JSONObject(result);

                                // getJSONArray throws JSONException when BasketItems is missing;
                                // the catch below then leaves the badge as it was.
                                JSONArray orderProducts = object.getJSONArray("BasketItems");

                                if (orderProducts != null) {

                                    if (orderProducts.length() > 0) {
                                        basketCount = 0;

                                        if (basketBadge != null) {

                                            basketBadge.hide(false);

                                            basketBadge.setVisibility(View.GONE);

                                        }

                                        basketCount = orderProducts.length();

                                        if (basketCount > 0) {

                                            // The badge is built with the application context, not
                                            // this activity.
                                            basketBadge = new BadgeView(getApplicationContext(), basketIcon);

                                            basketBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

                                            basketBadge.setText("" + basketCount);

                                            basketBadge.show(true);

                                            basketBadge.setVisibility(View.VISIBLE);

                                        }
                                    } else {
                                        basketCount = 0;

                                        if (basketBadge != null) {

                                            basketBadge.hide(false);

                                            basketBadge.setVisibility(View.GONE);

                                        }
                                    }


                                }
                            } catch (JSONException e) {

                            }
                            break;
                    }
                } else {

                    if (basketBadge != null) {

                        basketBadge.hide(false);

                        basketBadge.setVisibility(View.GONE);

                    }

                }
            }

            @Override
            public void onError(String key, int requestCode) {

            }

            @Override
            public void onDataSaved(String key, int requestCode) {

            }

            @Override
            public void onDataChanged(String key, String result, int requestCode) {

            }
        };


        AppState.userStore.loadData("Basket", 0, apiCallback,
                apiConfig.url, apiConfig.token);

    }

    /**
     * Switches the list to within-range branches and clears showAllBranches, so taps index that
     * list. The adapter is created once, then refilled with updateData and attached again on later
     * lookups.
     */
    private void showWithinRangeBranches() {
        showAllBranches = false;
        if (withinRangeAdapter == null) {
            withinRangeAdapter = new WithinRangeAdapter(Master.this,
                    R.layout.home_branches_items, branchesLocation.getBranches().getWithinTheRangeBranches());
            branchesList.setAdapter(withinRangeAdapter);
        } else {
            withinRangeAdapter.updateData(branchesLocation.getBranches().getWithinTheRangeBranches());
            branchesList.setAdapter(withinRangeAdapter);
        }
    }

    /**
     * Same as showWithinRangeBranches but for the full branch list, setting showAllBranches so
     * that taps index that list.
     */
    private void showAllBranches() {
        showAllBranches = true;
        if (allBranchesAdapter == null) {
            allBranchesAdapter = new AllBranchesAdapter(Master.this,
                    R.layout.home_branches_items, branchesLocation.getBranches().getAllBranches());
            branchesList.setAdapter(allBranchesAdapter);
        } else {
            allBranchesAdapter.updateData(branchesLocation.getBranches().getAllBranches());
            branchesList.setAdapter(allBranchesAdapter);
        }
    }

    /**
     * Applies the stored UserLanguage before views are inflated. "ar" and "en" set both the
     * default Locale and this activity's resource configuration; any other value or null leaves
     * the current locale as it is.
     */
    private void applyUserLanguage() {

        AppState.cachedPhone = AppUtils.loadString("UserLanguage", this);

        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {

                // Arabic
                Locale locale = new Locale("ar");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config, null);

            } else if (AppState.cachedPhone.equals("en")) {


                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config, null);


            }
        }
    }


    /**
     * Home is page 0 and LoyaltyFragment page 1. These positions match the two custom tabs in
     * initTabs and the return to page 0 in handleBackPress.
     */
    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new Home(), "Home");
        adapter.addFragment(new LoyaltyFragment(), "Loyalty");

        viewPager.setAdapter(adapter);
    }

    /**
     * Pager adapter over two parallel lists, so that a fragment and its title share the same
     * index. addFragment must run before the adapter is attached to the pager.
     */
    class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        // Pages are always recreated when the adapter is refreshed
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Posts the push player id for the current user; both the reply and any failure are ignored.
     */
    private void sendPlayerId(String playerId) {
        ApiClient.getInstance(Master.this).getService().updatePlayerId(playerId,
                AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<DataResponse>() {
            @Override
            public void onResponse(retrofit2.Call<DataResponse> call, Response<DataResponse> response) {

            }

            @Override
            public void onFailure(retrofit2.Call<DataResponse> call, Throwable t) {

            }
        });
    }

    @Override
    public void onBackPressed() {

        // All back handling goes through handleBackPress, which only finishes when nothing else
        // consumes the press.
        handleBackPress();

    }


    /**
     * Handles the branch lookup. It cancels the timeout and dismisses the progress dialog first. A
     * non-null all-branches list is shown as a list. Otherwise one in-range branch is checked in
     * at once, several are listed and an empty list does nothing. With no in-range list, a visit
     * dialog offers the out-of-range branch.
     */
    private class BranchesCallback implements retrofit2.Callback<BranchesLocation> {

        @Override
        public void onResponse(retrofit2.Call<BranchesLocation> call, Response<BranchesLocation> response) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (response.body() != null) {
                branchesLocation = response.body();
                if (branchesLocation == null) {
                    return;
                }
                if (branchesLocation.getBranches().getAllBranches() == null) {
                    if (branchesLocation.getBranches().getWithinTheRangeBranches() != null) {
                        if (branchesLocation.getBranches().getWithinTheRangeBranches().size() == 1) {
                            // Position 0 reaches checkInBranch here without any list tap, so the
                            // list's enabled state is not changed first.
                            checkInBranch(0);
                        } else if (branchesLocation.getBranches().getWithinTheRangeBranches().size() > 1) {
                            showWithinRangeBranches();
                            // The overlay appears 100 ms later, after the adapter has been set,
                            // and fades upward.
                            branchesLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    branchesLayout.setVisibility(View.VISIBLE);

                                    YoYo.with(Techniques.FadeInUp).playOn(branchesLayout);

                                }
                            }, 100L);
                        }
                    } else {
                        showCheckInDialog("" + branchesLocation.getBranches().getOutSideTheRangeBranch().getId(), branchesLocation.getBranches().getOutSideTheRangeBranch().getName());
                    }
                } else {
                    showAllBranches();
                    branchesLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            branchesLayout.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeInUp).playOn(branchesLayout);
                        }
                    }, 100L);
                }
            }
        }

        /**
         * A failed lookup also cancels the timeout and dismisses the dialog, then shows a fixed
         * error message.
         */
        @Override
        public void onFailure(retrofit2.Call<BranchesLocation> call, Throwable t) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            AppUtils.showMessage(Master.this, "Something Went Wrong Please Try Again");
        }
    }
}
