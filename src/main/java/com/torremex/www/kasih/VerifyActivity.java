/*
 * Checks the validation code the user enters and routes them onward. onCreate reads the phone from
 * the intent, binds and animates the views, and starts a 60-second countdown that keeps the resend
 * button disabled. It also wires the verify, resend, help and wrong-number actions. verifyCode
 * sends the code with AppState's temporary session token under a loading dialog and a 15 s
 * timeout. On success it stores the tokens and profile flags in preferences and opens Master,
 * ReferralCode or CompleteProfile. A wrong code clears the field and shows a dialog, and the
 * wrong-number dialog sends the user back to SignUp.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.CheckValidationCode;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Response;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyActivity extends AppCompatActivity {

    private EditText codeEdit;
    private TextView needHelpText;
    private ImageView logoImage;
    /**
     * Holds the last non-null verify reply. The success branch reads the tokens, flags and user
     * code from it.
     */
    private CheckValidationCode checkValidationCode;
    private TextView descriptionText;
    private MaterialDialog loadingDialog;
    /**
     * Built on the activity's creating thread, the main one. Arms and clears the 15 s
     * timeoutRunnable for verifyCode.
     */
    private Handler handler = new Handler();
    /**
     * Fires 15 s after a verify request unless removed first, then dismisses loadingDialog and
     * shows a generic error. Only a response with non-null response.body() or a failure removes it,
     * so it fires when nothing arrives in time or when response.body() is null.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null){
                loadingDialog.dismiss();
                AppUtils.showMessage(VerifyActivity.this,"Something went wrong please try again later");
            }
        }
    };
    /**
     * Set when SignUp opens with a scene transition. onStop then finishes this activity instead of
     * it finishing at once.
     */
    private boolean finishOnStop=false;
    private String userPhone;
    private TextView wrongNumberText;
    /**
     * Seconds left in the resend countdown. startCountdown's ticks lower it, and resetCountdown
     * puts it back to 60.
     */
    int secondsLeft = 60;
    private TextView secondsText;
    /**
     * A new Timer is made on each startCountdown. resetCountdown and onDestroy cancel only the
     * latest one.
     */
    private Timer timer;
    private Button resendButton;
    private TimerTask timerTask;
    private Button verifyButton;

    /**
     * Both views start INVISIBLE in initViews. Each becomes visible 400 ms later with its own fade
     * animation.
     */
    private void animateViewsIn() {
        descriptionText.postDelayed(new Runnable() {
            @Override
            public void run() {
                descriptionText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(descriptionText);
            }
        },400);
        codeEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                codeEdit.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInLeft).playOn(codeEdit);
            }
        },400);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

    }
    /**
     * Asks the server to resend the code for the temporary session token. Neither callback acts on
     * the reply; the resend click has already restarted the countdown.
     */
    private void resendCode() {
        ApiClient apiClient = ApiClient.getInstance(getApplicationContext());

        retrofit2.Call<DefaultResponse> call = apiClient.getService().resendValidationCode(AppState.tempSessionToken,AppState.languageId);
        call.enqueue(new retrofit2.Callback<DefaultResponse>() {
            @Override
            public void onResponse(retrofit2.Call<DefaultResponse> call, Response<DefaultResponse> response) {



            }

            @Override
            public void onFailure(retrofit2.Call<DefaultResponse> call, Throwable t) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen. It shows the cannot-go-back dialog instead.
        DialogUtils.showCannotGoBackDialog(this);
    }

    private void initViews() {
        // Replaces the process-wide default uncaught-exception handler each time the views are set
        // up.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), VerifyActivity.class, "VerifyActivity"));
        setContentView(R.layout.verify_activity);
        needHelpText = (TextView) findViewById(R.id.NeedHelp);
        descriptionText = (TextView)findViewById(R.id.desc);
        codeEdit = (EditText) findViewById(R.id.PhoneEdit);
        logoImage = (ImageView) findViewById(R.id.logo);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        resendButton = (Button) findViewById(R.id.resendButton);
        wrongNumberText = (TextView) findViewById(R.id.wrong);
        secondsText = (TextView) findViewById(R.id.seconds);
        descriptionText.setVisibility(View.INVISIBLE);
        codeEdit.setVisibility(View.INVISIBLE);
        AppUtils.tintEditText(codeEdit, Colors.black);
        animateViewsIn();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The phone is kept as given here. It is prefixed with "+" only after a successful verify.
        userPhone = getIntent().getStringExtra("userPhone");
        initViews();
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });

        wrongNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWrongNumberDialog();
            }
        });

        String mystring = (VerifyActivity.this.getResources().getString(R.string.WrongMobileNumber_st));
        wrongNumberText.setText(mystring);
        // The first countdown starts as soon as the screen opens, so resend is disabled from the
        // start.
        startCountdown();
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without internet nothing happens. Otherwise the countdown restarts before the
                // request, disabling the button again.
                if (DialogUtils.ensureInternet(VerifyActivity.this, false)) {
                    startCountdown();
                    resendCode();
                }
            }
        });
        needHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:000000000"));
                startActivity(intent);
            }
        });
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the IME Done action both act like tapping Verify.
                // Returning false leaves the editor's default handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    verifyButton.performClick();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is set by the startCountdown call in onCreate, so it exists by the time the
        // activity is destroyed.
        timer.cancel();
    }


    private void verifyCode() {
        // Codes shorter than 4 characters are rejected locally with a shake and no request. Codes
        // of 4 or more go out exactly as typed.
        if(codeEdit.getText().length() < 4){
            YoYo.with(Techniques.Shake).playOn(codeEdit);
        }else{
            if(DialogUtils.ensureInternet(this,false)) {
                String code = codeEdit.getText().toString();
                // Each attempt creates a new dialog and arms a new 15 s timeout. Both the timeout
                // and the reply act on whichever dialog is current.
                loadingDialog = DialogUtils.showLoadingDialog(this);
                loadingDialog.show();
                handler.postDelayed(timeoutRunnable, 15000);

                ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
                retrofit2.Call<CheckValidationCode> call = apiClient.getService().checkValidationCode(code, AppState.tempSessionToken, AppState.languageId);
                call.enqueue(new retrofit2.Callback<CheckValidationCode>() {
                    @Override
                    public void onResponse(retrofit2.Call<CheckValidationCode> call, Response<CheckValidationCode> response) {
                        if (response.body() != null) {
                            checkValidationCode = response.body();
                            // Cleared only inside the non-null branch. If response.body() is null,
                            // the dialog stays until timeoutRunnable dismisses it and shows the
                            // error.
                            handler.removeCallbacks(timeoutRunnable);
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            if(checkValidationCode.getIsSucceeded()){
                                // sessionToken receives the session token, and cachedId receives
                                // the access token with a "bearer " prefix. Both are saved as
                                // preferences, and the temporary session token is removed once
                                // they are.
                                AppState.sessionToken = checkValidationCode.getSessionToken();
                                AppState.cachedId = "bearer "+checkValidationCode.getAccessToken();
                                AppUtils.savePreference("AccessToken", AppState.cachedId, VerifyActivity.this);
                                AppUtils.savePreference("SessionToken", AppState.sessionToken, VerifyActivity.this);
                                AppUtils.removePreference("TempSessionToken", VerifyActivity.this);
                                // The boolean is stored as the text "true" or "false".
                                AppUtils.savePreference("isCompleted",""+checkValidationCode.getIsCompleted(),VerifyActivity.this);

                                // For example, a received phone of "123456" is saved as "+123456"
                                // under customerMobile.
                                userPhone = "+"+userPhone;
                                AppUtils.savePreference("customerMobile",""+userPhone,VerifyActivity.this);
                                AppUtils.saveBoolean("IsCustomer",checkValidationCode.isCustomer(),VerifyActivity.this);
                                // UserCode is written only when present, so a null code leaves any
                                // stored value as it was.
                                if(checkValidationCode.getUserCode() != null){
                                    AppUtils.savePreference("UserCode",checkValidationCode.getUserCode(),VerifyActivity.this);
                                }
                                // Completed with a referral goes to Master after a 1 s delay.
                                // Completed without one goes to ReferralCode. Not completed goes
                                // to CompleteProfile. Each path finishes this activity.
                                if(checkValidationCode.getIsCompleted() && checkValidationCode.getHasReferral()){
                                    // This Handler binds to the thread running onResponse, which
                                    // Retrofit on Android is the main thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(VerifyActivity.this, Master.class);
                                            intent.putExtra("openAppCount","openAppCount");
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 1000);
                                }else if(checkValidationCode.getIsCompleted() && !checkValidationCode.getHasReferral()){
                                    Intent intent = new Intent(VerifyActivity.this, ReferralCode.class);
                                    // CLEAR_TOP closes activities above an existing ReferralCode
                                    // in the task before it is shown.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                                else{
                                    Intent intent = new Intent(VerifyActivity.this, CompleteProfile.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                            else{
                                // A rejected code shakes and empties the field before the dialog,
                                // so the user retypes it in full.
                                YoYo.with(Techniques.Shake).playOn(codeEdit);
                                codeEdit.setText("");
                                showWrongCodeDialog();

                            }

                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<CheckValidationCode> call, Throwable t) {
                        // Failure clears the timeout and the dialog and shows the timeout's message.
                        handler.removeCallbacks(timeoutRunnable);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        AppUtils.showMessage(VerifyActivity.this,"Something went wrong please try again later");
                    }
                });


            }
        }

    }
    private void showWrongNumberDialog() {



        // The dialog text is the update-mobile prompt, a space and a line break, then the phone as
        // received without the "+".
        String newText = getResources().getString(R.string.UpdateMobile_st)+" \n"+userPhone;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.WrongMobileNumber_st);
        builder.content(newText);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.positiveText(R.string.Yes_st);
        builder.negativeText(R.string.No_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                AppUtils.removePreference("TempSessionToken",VerifyActivity.this);
                Intent intent = new Intent(VerifyActivity.this, SignUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // From Lollipop on, the logo and verify button are shared elements named "image"
                // and "button" in the transition to SignUp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    androidx.core.util.Pair pairBoard = androidx.core.util.Pair.create(logoImage, "image");
                    androidx.core.util.Pair pairSend= androidx.core.util.Pair.create(verifyButton, "button");
                    androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(VerifyActivity.this, pairBoard, pairSend);
                    startActivity(intent,options.toBundle());
                    finishOnStop = true;

                }
                else {
                    startActivity(intent);
                    finish();
                }

            }

        });
        // Not cancelable, so the dialog closes only through its buttons.
        builder.cancelable(false);

        builder.show();
    }
    private void showWrongCodeDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.WrongcodeDialog_st);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.cancelable(false);

        builder.show();
    }


    /**
     * Ends a countdown: it shakes and enables resend, stops the timer, hides the seconds text and
     * restores 60 for the next start.
     */
    private void resetCountdown() {
        YoYo.with(Techniques.Shake).playOn(resendButton);
        resendButton.setEnabled(true);
        timer.cancel();//stop the time;
        secondsText.setText("00:00");
        secondsText.setVisibility(View.INVISIBLE);
        secondsLeft = 60;
    }

    private void startCountdown() {
        secondsText.setVisibility(View.VISIBLE);
        resendButton.setEnabled(false);
        // The task runs on the Timer's own thread, so each tick moves to the UI thread before
        // touching views or secondsLeft.
        timerTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Starting from 60, the first tick shows "00:59" and a count of 9 shows
                        // "00:09" with the zero pad. When the decrement reaches 1, the countdown
                        // resets instead of showing it, so the last shown value is "00:02".
                        if(--secondsLeft <=1){resetCountdown();}
                        else{
                            secondsText.setText("00:" + (secondsLeft < 10 ? "0" : "") + secondsLeft);

                        }
                    }
                });

            }

        };
        timer = new Timer();
        // The first tick runs immediately, then once every 1000 ms.
        timer.schedule(timerTask,0,1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (finishOnStop) {
            finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}
