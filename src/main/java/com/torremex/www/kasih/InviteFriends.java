/*
 * Shows the user's invite code and shares it, together with a text fetched from the server,
 * through the system share sheet. onCreate builds the layout and navigation drawer with every
 * content view invisible. loadUserCode then takes the code from preferences or, if missing,
 * fetches and caches it. A second request loads the share text into shareMessage. The send button
 * joins both at click time, so it uses whatever has arrived by then.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteFriends extends AppCompatActivity {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private com.mikepenz.materialdrawer.Drawer drawer;
    private ImageView notificationIcon;

    private ImageView logoView;
    private TextView userCodeView;
    private TextView descriptionView;
    private Button sendButton;
    /**
     * Both start empty, so sharing before the requests finish still builds a text without them.
     */
    private String userCode = "";
    private String shareMessage = "";

    /**
     * Logo and code fade in after 500 ms, the button and description after 1000 ms. It is called
     * from loadUserCode and again at the end of onCreate. setupLayout made each view INVISIBLE, so
     * the layout keeps their space until they appear.
     */
    private void animateViewsIn() {
        logoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                logoView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(logoView);
            }
        }, 500);
        userCodeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                userCodeView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(userCodeView);
            }
        }, 500);
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(sendButton);
            }
        }, 1000);
        descriptionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                descriptionView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(descriptionView);
            }
        }, 1000);
    }

    private void loadUserCode() {
        userCode = AppUtils.loadString("UserCode", this);
        // A stored literal "null" counts as no code, the same as a missing preference.
        if (userCode != null && !userCode.equals("null")) {
            userCodeView.setText(userCode);
            animateViewsIn();
        } else {
            // Reset so that a pending or failed fetch leaves an empty code in the share text.
            userCode = "";
            if (DialogUtils.ensureInternet(this, false)) {
                ApiClient.getInstance(getApplicationContext()).getService().getUserCode(AppState.cachedId, AppState.languageId).enqueue(new Callback<DataResponse>() {
                    @Override
                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {

                        if (response.body() != null) {
                            DataResponse data = response.body();
                            if (data.getIsSucceeded()) {
                                userCode = data.getData();
                                userCodeView.setText(userCode);
                                // Cached under UserCode so later visits take the preference path
                                // and skip this request.
                                AppUtils.savePreference("UserCode", userCode, InviteFriends.this);
                                animateViewsIn();
                            }
                        }
                    }

                    // Nothing is shown on failure; the views still appear through the final
                    // animateViewsIn in onCreate, with an empty code.
                    @Override
                    public void onFailure(Call<DataResponse> call, Throwable t) {

                    }
                });
            } else {
                // Offline: reveal the views without a code.
                animateViewsIn();
            }
        }

    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notificationIcon = (ImageView) findViewById(R.id.notification);
        logoView = (ImageView) findViewById(R.id.logoCakeShop);
        userCodeView = (TextView) findViewById(R.id.UserCode);
        descriptionView = (TextView) findViewById(R.id.description);
        sendButton = (Button) findViewById(R.id.sendButton);

    }

    private void setupLayout() {
        Thread
                .setDefaultUncaughtExceptionHandler(new CrashHandler(
                        InviteFriends.this, InviteFriends.class,"InviteFriends"));
        setContentView(R.layout.activity_invite_friends);
        bindViews();
        materialMenu = new MaterialMenuDrawable(this, Colors.white,
                MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        // DrawerManager receives the drawer field, still null here, and 5, the same identifier
        // onResume selects. Its result becomes the drawer that back handling checks.
        drawer = new DrawerManager(drawer, 5)
                .buildDrawer(this,
                        toolbar);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle(getResources().getString(R.string.InviteFriends_st));
        }
        notificationIcon.setVisibility(View.GONE);

        // Kept hidden until animateViewsIn reveals them.
        logoView.setVisibility(View.INVISIBLE);
        userCodeView.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);

        Picasso.get().load(R.drawable.splash_logo).into(logoView);


    }

    //region Overridden Methods
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void handleBackPress() {
        // When drawer exists and isDrawerOpen() returns true, back calls closeDrawer() and stays on this
        // screen.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
            ActivityTransitions.overrideSlideTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupLayout();
        AppUtils.prepareActivity(this);

        loadUserCode();

        // The share text is requested only when connected; otherwise shareMessage stays empty.
        if (NetworkUtils.isConnected(this)) {
            ApiClient.getInstance(getApplicationContext()).getService().getAppText("2", AppState.cachedId, AppState.languageId).enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {

                    if (response.body() != null) {
                        DataResponse data = response.body();
                        if (data.getIsSucceeded()) {
                            shareMessage = data.getData();
                         }
                    }
                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {

                }
            });
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // With shareMessage "Join us" and code "K7Q2", the shared text is "Join us ( K7Q2
                // )". Before either value arrives, it is " (  )".
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + " ( " + userCode + " )");
                startActivity(Intent.createChooser(shareIntent, "Share Via"));

            }
        });

        animateViewsIn();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-selects drawer item 5 without firing its click action, so the drawer marks this
        // screen again after returning from another.
        if (drawer != null)
            drawer.setSelection(5L, false);
    }

    //endregion
}
