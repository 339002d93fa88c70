/*
 * Lets the user switch the app between Arabic and English from a screen that has a navigation
 * drawer. Each button checks connectivity, shows a loading dialog, arms a 5000 ms timeout that
 * closes the screen, and sends changeLanguage with code "1" for Arabic or "2" for English. A
 * successful reply cancels the timeout and records the new languageId. applyLanguage then sets the
 * locale, stores it as a preference and in AppState.cachedPhone, and returns to Master. In
 * onCreate, the button for the language already in AppState.cachedPhone is disabled.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

/**
 * toolbar, materialMenu and setupToolbar are used here without being declared, so they come from
 * BaseActivity.
 */
public class ChangeLanguageSettings extends BaseActivity
{

    /**
     * Stays null until setupLayout builds it, which is why handleBack and onResume check it first.
     */
    private com.mikepenz.materialdrawer.Drawer drawer;

    private ImageView notificationIcon;

    private Button arabicButton, englishButton;

    private MaterialDialog loadingDialog;

    /**
     * Created with the activity on the main thread, so timeoutRunnable runs on the UI thread.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Posted with a 5000 ms delay by each button; in both branches it finishes the activity, and
     * it dismisses the loading dialog first when one was shown.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (loadingDialog != null) {

                loadingDialog.dismiss();

                ChangeLanguageSettings.this.finish();

            } else {

                ChangeLanguageSettings.this.finish();
            }
        }
    };

    // region [Methods]

    private void animateButtons () {

        // Both buttons appear together after 750 ms and slide in from opposite sides; setupLayout
        // sets them INVISIBLE just before calling this.
        arabicButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                arabicButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInLeft).playOn(arabicButton);
            }
        },750);

        englishButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                englishButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInRight).playOn(englishButton);
            }
        },750);
    }

    private void bindViews () {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        notificationIcon = (ImageView) findViewById(R.id.notification);

        arabicButton = (Button) findViewById(R.id.ArabicButton);
        englishButton = (Button) findViewById(R.id.EnglishButton);
    }

    private void setupLayout () {

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), ChangeLanguageSettings.class, "ChangeLanguageSettings"));

        setContentView(R.layout.activity_change_language_settings);

        bindViews();

        materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Color.WHITE, com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);

        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.BURGER);

        setupToolbar(getResources(),R.string.Language_st, null);

        // drawer is still null when passed here; buildDrawer's result is assigned to it
        // afterwards.
        DrawerManager drawerManager = new DrawerManager(drawer, 9);

        drawer = drawerManager.buildDrawer(this, toolbar);

        notificationIcon.setVisibility(View.GONE);

        arabicButton.setVisibility(View.INVISIBLE);
        englishButton.setVisibility(View.INVISIBLE);

        animateButtons();
    }

    private void setupListeners () {

        arabicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When this check fails, nothing is sent and no dialog is shown.
                if (DialogUtils.ensureInternet(ChangeLanguageSettings.this, false)) {

                    loadingDialog = DialogUtils.showLoadingDialog(ChangeLanguageSettings.this);
                    loadingDialog.show();

                    // Close the screen if the server does not answer in time
                    timeoutHandler.postDelayed(timeoutRunnable,5000);

                    // AppState.languageId still holds the old value at this point; it changes only
                    // after a successful reply.
                    ApiClient.getInstance(getApplicationContext())
                            .getService()
                            .changeLanguage("1",AppState.cachedId,AppState.languageId)
                            .enqueue(new Callback<DefaultResponse>() {
                                @Override
                                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {

                                    // Cancels the pending timeout so that it cannot close the
                                    // screen after the language has been applied.
                                    timeoutHandler.removeCallbacks(timeoutRunnable);

                                    // A refusal closes the screen as the timeout does, and
                                    // changes nothing.
                                    if (response.body() == null || !response.body().getIsSucceeded()) {
                                        timeoutRunnable.run();
                                        return;
                                    }

                                    AppState.languageId = "1";

                                    applyLanguage("ar");
                                }

                                // Nothing happens here; the 5000 ms timeout still fires later,
                                // dismisses the dialog and closes the screen.
                                @Override
                                public void onFailure(Call<DefaultResponse> call, Throwable t) {

                                }
                            });
                }

            }
        });

        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (DialogUtils.ensureInternet(ChangeLanguageSettings.this, false)) {

                    loadingDialog = DialogUtils.showLoadingDialog(ChangeLanguageSettings.this);
                    loadingDialog.show();

                    // Same flow as the Arabic button, with code "2" and locale "en".
                    timeoutHandler.postDelayed(timeoutRunnable,5000);

                    ApiClient.getInstance(getApplicationContext())
                            .getService()
                            .changeLanguage("2",AppState.cachedId,AppState.languageId)
                            .enqueue(new Callback<DefaultResponse>() {
                                @Override
                                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {

                                    timeoutHandler.removeCallbacks(timeoutRunnable);

                                    if (response.body() == null || !response.body().getIsSucceeded()) {
                                        timeoutRunnable.run();
                                        return;
                                    }

                                    AppState.languageId = "2";

                                    applyLanguage("en");
                                }

                                @Override
                                public void onFailure(Call<DefaultResponse> call, Throwable t) {

                                }
                            });
                }

            }
        });
    }

    private void applyLanguage(String language) {

        // The dialog exists only if a button was pressed, hence the null check before dismissing
        // it.
        if (loadingDialog != null) {

            loadingDialog.dismiss();
        }

        // Setting both the JVM default and this activity's resource configuration makes strings
        // load in the new language.
        Locale locale = new Locale(language);

        Locale.setDefault(locale);

        Configuration configuration = new Configuration();

        configuration.locale = locale;

        getResources().updateConfiguration(configuration, null);

        // Saved under "UserLanguage" so the choice outlasts the process; cachedPhone mirrors it
        // for in-memory checks such as the one in onCreate.
        AppUtils.savePreference("UserLanguage",language,this);

        AppState.cachedPhone = language;

        Intent intent = new Intent(this, Master.class);

        // CLEAR_TOP takes precedence over REORDER_TO_FRONT: an existing Master is reused, and the
        // screens above it, this one included, are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ChangeLanguageSettings.this.startActivity(intent);
    }

    // endregion



    // region [Events]

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * While drawer.isDrawerOpen() is true, back is consumed by drawer.closeDrawer() and the screen stays
     * open.
     */
    public void handleBack () {

        if (drawer != null) {

            if (drawer.isDrawerOpen()) {

                drawer.closeDrawer();

                return;
            }
        }

        // Calls super directly rather than onBackPressed, because this class's onBackPressed would
        // call handleBack again in an endless loop.
        super.onBackPressed();

        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    public void onBackPressed() {

        handleBack();
    }

    // endregion


    // region [Override methods]

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the layout and binds the views, so it must come before setupListeners and before
        // the button states set below.
        setupLayout();

        AppUtils.prepareActivity(this);

        setupListeners();

        // Any value other than "ar" is treated as English: the English button is disabled and the
        // Arabic one enabled.
        String currentLanguage = AppState.cachedPhone;

        if (currentLanguage.equals("ar")) {

            arabicButton.setBackgroundResource(R.drawable.rounded_disabled_button);
            arabicButton.setEnabled(false);

            englishButton.setBackgroundResource(R.drawable.rounded_button);
            englishButton.setEnabled(true);

        } else {

            arabicButton.setBackgroundResource(R.drawable.rounded_button);
            arabicButton.setEnabled(true);

            englishButton.setBackgroundResource(R.drawable.rounded_disabled_button);
            englishButton.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (drawer != null) {

            // 9 matches the identifier given to DrawerManager, so returning to this screen
            // re-highlights its drawer entry; false means the entry's click handler is not fired.
            drawer.setSelection(9,false);
        }
    }

    // endregion
}
