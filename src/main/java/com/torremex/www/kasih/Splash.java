/*
 * Runs the launch screen: it sends any crash report carried in the starting intent, then restores
 * and applies the saved language and fades in the logo. After the fade it checks the app version
 * with the server, or routes at once when there is no connection. Routing chooses Master,
 * CompleteProfile or SignUp from AppState.currentUser and the saved "isCompleted" flag, and posts
 * that route on a shared handler after 500 ms. A version reply with a body first removes any
 * pending route, then shows an update dialog, shows a message dialog or routes directly. The
 * routing runnables and the dialogs read fields that are filled in onCreate, in animateLogo and in
 * the version callback.
 */
package com.torremex.www.kasih;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.ApplicationVersion;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.NetworkUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back presses do nothing, so Splash ends only through a route, a dialog button, or onStop after a
 * shared-element transition.
 */
public class Splash
    extends AppCompatActivity {
    /**
     * Created with the constructing thread's looper, the main thread here. Every route is posted
     * on this handler, so removeCallbacks on it cancels a route only while that route is still
     * queued here.
     */
    private final Handler handler = new Handler();
    /**
     * Only the exact string "true" sends a signed-in user to Master; null or any other value sends
     * them to CompleteProfile.
     */
    private String completedFlag = null;
    /**
     * Stays 0 if the package lookup fails. It is sent to the server as a decimal string and
     * compared with the latest version the server returns.
     */
    private int versionCode = 0;
    /**
     * Set only from a non-null response body, and showUpdateDialog dereferences it, so the dialog
     * may only be shown after that assignment.
     */
    private ApplicationVersion appVersion;
    /**
     * Cleared once the server returns a body, after which checkAppVersion does nothing.
     */
    private boolean versionCheckPending = true;
    /**
     * Both this and stackTrace are filled by reportCrashIfAny and read by buildReportBody.
     */
    private String className;
    private String stackTrace;

    /**
     * Runs 500 ms after proceedToNextScreen posts it, then waits another 1000 ms on a fresh
     * Handler, so Master starts about 1.5 s after routing begins. The inner post is not on the
     * shared handler, so removeCallbacks(toMasterTask) cannot stop it once this outer run has
     * happened.
     */
    private Runnable toMasterTask = new Runnable() {
        @Override
        public void run() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(Splash.this, Master.class);
                    mainIntent.putExtra("openAppCount", "openAppCount");
                    // With FLAG_ACTIVITY_CLEAR_TOP and the finish call below, Splash is not left
                    // behind Master.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            }, 1000);
        }
    };
    /**
     * On API 21 and above, starts SignUp with the logo as a shared element named "image" and does
     * not finish Splash here; onStop finishes it once the new screen covers it. If building the
     * transition throws, or on older APIs, it does a plain start followed by finish.
     */
    private Runnable toSignUpTask = new Runnable() {
        public void run() {
            Intent mainIntent = new Intent(Splash.this, SignUp.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(Splash.this,
                        logoView,
                        "image");
                    startActivity(mainIntent, transitionActivityOptions.toBundle());
                    // Read by onStop, which finishes Splash only after this transition path has
                    // run.
                    transitionStarted = true;
                } catch (Exception e) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            } else {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            }
        }
    };
    /**
     * Set to true only in the two transition branches; it stays false after a plain start, because
     * those branches finish Splash directly.
     */
    private boolean transitionStarted = false;
    /**
     * Assigned in animateLogo. Every route is posted from the animation's end callback or from
     * work it starts, so this view exists by the time a route runs.
     */
    private ImageView logoView;
    /**
     * Same launch logic as toSignUpTask, aimed at CompleteProfile.
     */
    private Runnable toCompleteProfileTask = new Runnable() {
        public void run() {
            Intent mainIntent = new Intent(Splash.this, CompleteProfile.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(Splash.this,
                        logoView,
                        "image");
                    startActivity(mainIntent, transitionActivityOptions.toBundle());
                    transitionStarted = true;
                } catch (Exception e) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            } else {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            }
        }
    };

    /**
     * Needs appVersion to be set, so it is called only from the version callback after a body is
     * stored. Every dialog here is non-cancelable, so one of the two buttons must be pressed.
     */
    private void showUpdateDialog() {
        // Four cases. Forced and past the date, or forced with no date: onNegative only finishes. Forced
        // but before the date, or not forced: onNegative continues to the next screen. In every case onPositive
        // opens the store and finishes.
        if (appVersion.getForceUpdate()) {

            // A forced update with no date goes to the branch that only offers update or quit.
            if (appVersion.getForceUpdateDate() != null) {
                // The "T" between date and time becomes a space, so the string matches the
                // "yyyy-MM-dd HH:mm:ss" pattern.
                String expiryDate = appVersion.getForceUpdateDate()
                    .replace("T", " ");
                final SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
                final SimpleDateFormat justDateFormat_En = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.ENGLISH);
                try {
                    // SimpleDateFormat.parse reads from the start of the string and ignores
                    // trailing text. The full pattern gives the exact cut-off moment, and the
                    // date-only pattern keeps just the leading day, which is used for display.
                    Date expiryDateObj = dateFormat.parse(expiryDate);
                    Date justDate_En = justDateFormat_En.parse(expiryDate);
                    //Formatting
                    DateFormat formatter = android.text.format.DateFormat.getDateFormat(this);
                    String dateStr = getResources().getString(R.string.ForceUpdateDesc_st) + " "
                        + formatter.format(justDate_En);
                    // Past the deadline, the onNegative callback closes Splash without moving on. Before
                    // it, the onNegative callback below proceeds and the text includes the deadline.
                    if (System.currentTimeMillis() > expiryDateObj.getTime()) {
                        // Past the deadline the text is the generic ForceUpdateDesc2_st, with no
                        // date, because cancelling no longer lets the user in.
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                        builder.title(R.string.ForceUpdateTitle_st);
                        builder.content(R.string.ForceUpdateDesc2_st);
                        builder.contentColor(Colors.accent);
                        builder.titleColor(Colors.accent);
                        builder.positiveColor(Colors.accent);
                        builder.negativeColor(Colors.accent);
                        builder.positiveText(R.string.Update_st);
                        builder.negativeText(R.string.cancel_st);
                        builder.callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);

                                dialog.dismiss();
                                Splash.this.finish();

                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();

                                final String appPackageName = getPackageName();
                                // The market scheme opens the store app. If nothing handles it,
                                // ActivityNotFoundException falls back to the web store page for
                                // the same package. The same pattern is repeated in each positive
                                // callback below.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // Splash finishes right after the store opens, so returning to the
                                // app restarts the launch flow instead of resuming a dead end.
                                Splash.this.finish();
                            }
                        });
                        // Without this, back or an outside tap could close the dialog with neither
                        // callback running, and the app would stay on the splash.
                        builder.cancelable(false);
                        builder.show();
                    } else {

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

                        builder.title(R.string.ForceUpdateTitle_st);
                        // Before the deadline the text contains the formatted date, telling the
                        // user how long they may still skip.
                        builder.content(dateStr);
                        builder.contentColor(Colors.accent);
                        builder.titleColor(Colors.accent);
                        builder.positiveColor(Colors.accent);
                        builder.negativeColor(Colors.accent);
                        builder.positiveText(R.string.Update_st);
                        builder.negativeText(R.string.cancel_st);

                        builder.callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);

                                dialog.dismiss();
                                // Skipping is allowed until the deadline, so cancel continues to
                                // the same route as an up-to-date install.
                                Splash.this.proceedToNextScreen();

                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();

                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                Splash.this.finish();
                            }
                        });
                        builder.cancelable(false);
                        builder.show();
                    }
                } catch (ParseException pe) {
                    // Parsing error
                }
            } else {
                // Forced with no date behaves like the past-deadline case: cancel only closes
                // Splash.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.ForceUpdateTitle_st);
                builder.content(R.string.ForceUpdateDesc2_st);
                builder.contentColor(Colors.accent);
                builder.titleColor(Colors.accent);
                builder.positiveColor(Colors.accent);
                builder.negativeColor(Colors.accent);
                builder.positiveText(R.string.Update_st);
                builder.negativeText(R.string.cancel_st);
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        dialog.dismiss();
                        Splash.this.finish();

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        Splash.this.finish();
                    }
                });
                builder.cancelable(false);
                builder.show();
            }
        } else {
            // Not forced: same text as the forced case, but cancel continues into the app.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.ForceUpdateTitle_st);
            builder.content(R.string.ForceUpdateDesc2_st);
            builder.contentColor(Colors.accent);
            builder.titleColor(Colors.accent);
            builder.positiveColor(Colors.accent);
            builder.negativeColor(Colors.accent);
            builder.positiveText(R.string.Update_st);
            builder.negativeText(R.string.cancel_st);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);

                    dialog.dismiss();
                    Splash.this.proceedToNextScreen();

                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    Splash.this.finish();
                }
            });
            builder.cancelable(false);
            builder.show();
        }
    }

    /**
     * Called only from the end of the logo animation when a connection exists. Retrofit on Android
     * delivers enqueue callbacks on the main thread, so the dialogs and handler posts below run
     * there.
     */
    private void checkAppVersion() {
        if (versionCheckPending) {
            try {
                // getPackageInfo with flags 0 yields the installed versionCode that the server
                // compares against.
                versionCode = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                proceedToNextScreen();
            }

            ApiClient.getInstance(getApplicationContext())
                .getService()
                .getAppVersion("1", versionCode + "", AppState.languageId)
                .enqueue(new retrofit2.Callback<ApplicationVersion>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApplicationVersion> call, Response<ApplicationVersion> response) {
                        if (response.body() != null) {
                            appVersion = response.body();

                            // Cancels any route already posted, so only the decision below
                            // navigates.
                            handler.removeCallbacks(toMasterTask);
                            handler.removeCallbacks(toCompleteProfileTask);
                            handler.removeCallbacks(toSignUpTask);

                            // Marked done before branching, so the check does not repeat once the
                            // server has answered.
                            versionCheckPending = false;
                            if (appVersion.getLatestVersion() != null) {

                                // Updates are prompted only when the installed code is strictly
                                // lower. An equal or higher code falls through to the getCanRecieveOrder
                                // check.
                                if (versionCode < Integer.parseInt(appVersion.getLatestVersion())) {
                                    showUpdateDialog();
                                } else {


                                    if (appVersion.getCanRecieveOrder()) {
                                        proceedToNextScreen();
                                    } else {
                                        // An inactive version still reaches proceedToNextScreen
                                        // once the message's onPositive callback runs.
                                        showMessageDialog(appVersion.getReasonForStoppingOrder());
                                    }
                                }
                            } else {
                                // A reply without a latest version skips every check and routes
                                // normally.
                                proceedToNextScreen();
                            }

                        } else {
                            // A null body, such as from a non-success response, routes without any
                            // update check and leaves versionCheckPending true.
                            proceedToNextScreen();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ApplicationVersion> call, Throwable t) {
                        // A network or conversion failure never blocks startup; it routes as if no
                        // update existed.
                        proceedToNextScreen();
                    }
                });
        }
    }

    /**
     * Shows a server-supplied message in black text. Only its single OK button is wired to
     * continue routing.
     */
    private void showMessageDialog(String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.app_name);
        builder.content(message);
        builder.contentColorRes(R.color.black);
        builder.titleColorRes(R.color.black);
        builder.positiveColorRes(R.color.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                proceedToNextScreen();
            }
        });
        builder.show();
    }

    /**
     * Each branch posts its runnable on the shared handler with a 500 ms delay. For example, a
     * signed-in user whose completedFlag is "true" reaches Master after 500 ms plus the 1000 ms
     * inside toMasterTask. No signed-in user always means SignUp, whatever completedFlag holds.
     */
    private void proceedToNextScreen() {
        if (AppState.currentUser != null) {
            if (completedFlag != null && completedFlag.equals("true")) {
                // Go to the main screen
                handler.postDelayed(toMasterTask, 500);
            } else {
                // Go to Complete Profile Screen
                handler.postDelayed(toCompleteProfileTask, 500);
            }
        } else {
            handler.postDelayed(toSignUpTask, 500);
        }
    }

    /**
     * A report is sent only when both extras are present. Both callbacks are empty, so the result
     * is ignored and startup continues either way.
     */
    private void reportCrashIfAny(Intent intent) {
        className = intent.getStringExtra("ClassName");
        stackTrace = intent.getStringExtra("StackTrace");
        if (className != null && stackTrace != null) {
            // There is a report to send
            RequestBody body = buildReportBody();

            ApiClient.getInstance(getApplicationContext())
                .getService()
                .sendErrorReport(body, AppState.languageId)
                .enqueue(new retrofit2.Callback<DefaultResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<DefaultResponse> call, Response<DefaultResponse> response) {

                    }

                    @Override
                    public void onFailure(retrofit2.Call<DefaultResponse> call, Throwable t) {

                    }
                });
        }
    }

    /**
     * Fills versionCode before building the report. If the lookup fails, versionCode keeps its
     * earlier value, which is 0 when called from onCreate.
     */
    private RequestBody buildReportBody() {
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(),
                0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            JSONObject errObj = new JSONObject();

            // A space is appended to each string, so even a value that is blank after trimming
            // still produces a non-empty field.
            errObj.put("ClassName", className + " ");
            errObj.put("StackTrace", stackTrace + " ");
            errObj.put("Platform", "2");
            errObj.put("ApplicationVersion", versionCode);

            // Returns a JSON body. It reaches the final null return only if a put throws
            // JSONException.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                errObj.toString());
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * On first run, with no saved language, "ar" is picked when the device default language is
     * Arabic and "en" otherwise. A saved value is reapplied as it is. In both cases the code ends
     * in AppState.cachedPhone and is saved back under "UserLanguage".
     */
    private void setupLanguage() {
        if (AppState.cachedPhone == null) {
            if (Locale.getDefault()
                .getLanguage()
                .equals("ar")) {
                AppState.cachedPhone = "ar";
                Locale locale = new Locale("ar");
                Locale.setDefault(locale);
                // A fresh Configuration carries only the locale, and updateConfiguration applies
                // it to this activity's resources before setContentView inflates the layout.
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config,
                    null);
            } else {
                AppState.cachedPhone = "en";
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config,
                    null);

            }
        } else {
            Locale locale = new Locale(AppState.cachedPhone);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config,
                null);
        }

        AppUtils.savePreference("UserLanguage",
            AppState.cachedPhone,
            this);
    }

    /**
     * Inflates the layout, hides the logo for 400 ms, then fades it in downward over 1500 ms.
     * Routing or the version check therefore starts about 1.9 s after onCreate.
     */
    private void animateLogo() {
        setContentView(R.layout.splash);
        logoView = (ImageView) findViewById(R.id.logo);
        logoView.setVisibility(View.INVISIBLE);
        logoView.postDelayed(new Runnable() {
            public void run() {
                logoView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                    .duration(1500)
                    .onEnd(new com.daimajia.androidanimations.library.YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            // Offline launches skip the version check entirely and route straight
                            // away.
                            if (NetworkUtils.isConnected(getApplicationContext())) {
                                checkAppVersion();
                            } else {
                                proceedToNextScreen();
                            }
                        }
                    })
                    .playOn(logoView);
            }
        }, 400);
    }

    /**
     * The order matters: the saved language and completion flag are loaded before setupLanguage
     * and routing read them. The version request uses languageId, which is set below; that is
     * still in time, because the request waits for the delayed animation to end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportCrashIfAny(getIntent());

        // Resets the stored "IsChanged" flag to false on every launch.
        AppUtils.saveBoolean("IsChanged",
            false,
            this);
        AppUtils.initialize(this);

        AppState.cachedPhone = AppUtils.loadString("UserLanguage",
            this);

        completedFlag = AppUtils.loadString("isCompleted",
            this);

        // Same platform code "2" that buildReportBody sends as "Platform".
        AppState.platformId = "2";
        setupLanguage();

        // Animate Logo
        animateLogo();

        // After setupLanguage, cachedPhone always holds a code: "ar" maps to languageId "1", and
        // any other code maps to "2".
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                AppState.languageId = "1";
            } else {
                AppState.languageId = "2";
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After a shared-element start, Splash finishes here, once it is no longer visible,
        // instead of right away, so the transition can complete.
        if (transitionStarted) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Ignoring back keeps the user from leaving while a route or the version check is still
        // pending.
        return;
    }
}
