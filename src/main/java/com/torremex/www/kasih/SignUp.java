/*
 * Collects a phone number and a country, normalizes and validates the number, and posts it with
 * device details to the sign-up service. On success it stores a temporary session token and opens
 * VerifyActivity with the number. The submit button runs validateInput, which leaves phoneNumber
 * as plain digits with the calling code in front, and then sendSignUpRequest, which builds the
 * JSON body from that field and the device fields. A 15-second handler timeout and the
 * asynchronous callback both close progressDialog, and every callback path first removes the
 * pending timeout. onNewIntent replaces the country from a later intent's extras.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.onesignal.OneSignal;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Response;

import retrofit2.Call;
import retrofit2.Callback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends AppCompatActivity {


    private EditText phoneEdit;
    private EditText countryEdit;
    private EditText codeEdit;
    private Button submitButton;
    private TextView descriptionText;
    private TextView termsText;
    private ImageView logoImage;
    private LinearLayout numberLayout;
    private TextView privacyPolicyText;
    private String deviceId;
    private String deviceName;
    private String deviceEmail;
    private String devicePlatform;
    private MaterialDialog progressDialog;
    private DataResponse response;
    private String phoneNumber;
    /**
     * Empty means no country is chosen, and validateInput rejects that. onCreate presets it to
     * "113", and onNewIntent overwrites it.
     */
    private String countryId = "";
    private String callingCode;
    private String language;
    private Handler handler = new Handler();
    private String countryName;
    /**
     * Stays empty until sendSignUpRequest fills it from preferences or OneSignal; its value is
     * sent as NotificationToken.
     */
    private String playerId = "";
    /**
     * Posted for 15 s by sendSignUpRequest and removed as soon as a response or failure arrives.
     * If it fires first, the open dialog is closed and a retry message is shown; without a dialog
     * the activity finishes.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // notify user and dismiss the dialog here
            if (progressDialog != null) {
                progressDialog.dismiss();
                AppUtils.showMessage(SignUp.this, "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };
    /**
     * Set only after VerifyActivity starts with a shared-element transition, so this activity
     * finishes in onStop rather than right after startActivity as the older-platform path does.
     */
    private boolean finishOnStop = false;

    /**
     * Hides the number row and description, then fades each in after 500 ms. The views must
     * already be bound, so initView calls this after bindViews.
     */
    private void animateViewsIn() {
        numberLayout.setVisibility(View.INVISIBLE);
        descriptionText.setVisibility(View.INVISIBLE);
        numberLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                numberLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .playOn(numberLayout);
            }
        }, 500);
        descriptionText.postDelayed(new Runnable() {
            @Override
            public void run() {
                descriptionText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .playOn(descriptionText);
            }
        }, 500);
    }

    /**
     * Fills the device fields that buildRequestBody sends. deviceId is the Settings.Secure
     * ANDROID_ID of this device and user.
     */
    private void initDeviceInfo() {
        //Initialise DeviceInfo
        //DeviceName
        deviceName = AppUtils.getDeviceName();
        //Device ID
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A fixed literal, sent as DeviceEmail in every request.
        deviceEmail = "DeviceEmail";
        //Android is 2
        devicePlatform = "2";

        //Current Language
        String lang = Locale.getDefault().getLanguage();
        // Only a default-locale language code of exactly "ar" maps to "1"; every other language
        // sends "2".
        if (lang.equals("ar")) {
            language = "1";
        } else
            language = "2";
    }

    private void bindViews() {
        logoImage = findViewById(R.id.logo);
        phoneEdit = findViewById(R.id.PhoneEdit);
        codeEdit = findViewById(R.id.CodeEdit);
        countryEdit = findViewById(R.id.CountryEdit);
        submitButton = findViewById(R.id.button);
        descriptionText = findViewById(R.id.Desc);
        numberLayout = findViewById(R.id.NumberLayout);
        termsText = findViewById(R.id.termsText);
        AppCompatCheckBox termsCheck = findViewById(R.id.termsCheck);
        privacyPolicyText = findViewById(R.id.PrivacyPolicy);

    }

    /**
     * Order matters here: the soft-input mode and crash handler are set before inflation, and
     * bindViews must follow setContentView because findViewById needs the inflated layout.
     */
    private void initView() {

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Becomes the default handler for uncaught exceptions on every thread without its own
        // handler, replacing any earlier default.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), SignUp.class, "SignUp"));
        setContentView(R.layout.sign_up);
        bindViews();
        animateViewsIn();
    }

    /**
     * Counts any string Long.parseLong accepts, except one with a leading sign; empty, null or
     * out-of-range input gives false.
     */
    public static boolean isNumeric(String str) {
        try {
            long d = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return Character.isDigit(str.charAt(0));
    }

    /**
     * MobileNumber gets a "+" in front because validateInput strips every "+". For example, code
     * "+962" and entry "0791234567" become "962791234567", which is sent as "+962791234567". A
     * JSONException yields a null body.
     */
    private RequestBody buildRequestBody(String playerId) {
        JSONObject postData = null;
        RequestBody body = null;
        try {
            postData = new JSONObject();
            postData.put("MobileNumber", "+" + phoneNumber);
            postData.put("DeviceId", deviceId);
            postData.put("DevicePlatform", devicePlatform);
            postData.put("DeviceName", deviceName);
            postData.put("DeviceEmail", deviceEmail);
            postData.put("Language", language);
            postData.put("NotificationToken", playerId);
            postData.put("CountryId", countryId);
            body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), postData.toString());

        } catch (JSONException e) {
            // an unbuildable request body is returned as null
        }
        return body;
    }

    /**
     * Connectivity is checked again here even though the click handler already checked it. The
     * dialog and timeout are set up before the asynchronous call, so the callback can cancel and
     * close them.
     */
    private void sendSignUpRequest() {
        if (DialogUtils.ensureInternet(SignUp.this,false)) {

            progressDialog = DialogUtils.showLoadingDialog(this);
            progressDialog.show();
            handler.postDelayed(timeoutRunnable, 15000);

            playerId = AppUtils.loadString("playerId", SignUp.this);
            // With no saved id, the id is read from the OneSignal subscription state and saved, so
            // later sign-ups reuse it.
            if (playerId == null) {
                playerId =  OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
                AppUtils.savePreference("playerId",playerId,SignUp.this) ;
            }

            final RequestBody body = buildRequestBody(playerId);

            //api Instance
            ApiClient.getInstance(getApplicationContext()).getService().signUp(body, AppState.languageId).enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, Response<DataResponse> r) {
                    // Removing the timeout first stops it from firing after this response has been
                    // handled.
                    handler.removeCallbacks(timeoutRunnable);
                    // Retrofit gives a body only for a successful HTTP status that parsed. Error
                    // statuses and empty bodies go to the else branch, which shows the status
                    // code.
                    if (r.body() != null) {
                        response = r.body();

                        if (response == null) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AppUtils.showMessage(SignUp.this, "onResponse Something went wrong Please Try Later");
                            return;
                        } else {
                            // On success, the data string becomes the temporary session token,
                            // kept both in AppState and in preferences before VerifyActivity
                            // opens.
                            if (response.getIsSucceeded()) {

                                AppState.tempSessionToken = response.getData();
                                AppUtils.savePreference("TempSessionToken", AppState.tempSessionToken, SignUp.this);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = new Intent(SignUp.this, VerifyActivity.class);
                                // Carries the full digit string with the calling code but without
                                // "+".
                                intent.putExtra("userPhone", phoneNumber);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // On Lollipop and later, the logo and button are shared with
                                    // VerifyActivity under the transition names "image" and
                                    // "button".
                                    Pair<View, String> p1 = Pair.create((View) logoImage, "image");
                                    Pair<View, String> p2 = Pair.create((View) submitButton, "button");

                                    ActivityOptionsCompat options = ActivityOptionsCompat.
                                            makeSceneTransitionAnimation(SignUp.this, p1, p2);
                                    startActivity(intent, options.toBundle());
                                    finishOnStop = true;
                                } else {
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                if (response.getErrors() != null && response.getErrors().size() > 0) {
                                    // When the first error has code 8, the NeedToWait message is
                                    // shown; any other first code, or an empty error list, asks
                                    // for a valid mobile number.
                                    if (response.getErrors().get(0).getErrorCode() == 8) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        YoYo.with(Techniques.Shake)
                                                .playOn(phoneEdit);
                                        phoneEdit
                                                .setError(getResources()
                                                        .getString(
                                                                R.string.NeedToWait_st));
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        YoYo.with(Techniques.Shake)
                                                .playOn(phoneEdit);
                                        phoneEdit
                                                .setError(getResources()
                                                        .getString(
                                                                R.string.PleaseMobileNumber_st));
                                    }
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    YoYo.with(Techniques.Shake).playOn(phoneEdit);
                                    phoneEdit
                                            .setError(getResources()
                                                    .getString(
                                                            R.string.PleaseMobileNumber_st));
                                }
                            }
                        }
                    } else {
                        handler.removeCallbacks(timeoutRunnable);
                              if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                          AppUtils.showMessage(SignUp.this, "Code !=200 Please Try Again " + r.code());
                          return;
                    }
                    // This is reached only when a body was present, so a 2xx status other than 200
                    // or 201 also shows the retry message after the result above.
                    if (r.code() != 200 && r.code() != 201) {
                        handler.removeCallbacks(timeoutRunnable);
                              if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                             AppUtils.showMessage(SignUp.this, "Code !=200 Please Try Again " + r.code());

                    }
                }
                   @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    AppUtils.showMessage(SignUp.this, "onFailure Something went wrong Please Try Later");
                }
            });
        }
    }

    /**
     * Resets both errors, then rejects an empty countryId. It strips one trunk prefix (a lone
     * leading "0", otherwise a leading "00"), then every "+", and requires 9 or 10 digits. For
     * example, "00962791234567" becomes "962791234567" (12 digits, too long), while "0791234567"
     * becomes "791234567" and passes.
     */
    private boolean validateInput() {
        phoneNumber = "";
        phoneEdit.setError(null);
        countryEdit.setError(null);
        phoneNumber = phoneEdit.getText().toString().trim();
        if (countryId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(countryEdit);
            countryEdit.setError(getResources().getString(R.string.PleaseselectCountry_st));
            return false;
        }

        // replaceFirst removes the first "0", which is the leading one here; "0" alone is kept
        // because its length is 1.
        if (phoneNumber.length() > 1 && phoneNumber.startsWith("0") && !phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.replaceFirst("0", "");
        }
        if (phoneNumber.length() > 2 && phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.replaceFirst("00", "");
        }

        // replace removes every "+", not only the leading one: "+79+1" becomes "791".
        if (phoneNumber.length() > 1 && phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }

        // An empty number only shakes the field and sets no error text.
        if (phoneNumber.matches("")) {
            YoYo.with(Techniques.Shake).playOn(phoneEdit);

            return false;
        }

        else if (!isNumeric(phoneNumber)) {
            // isNumeric also rejects a leading sign and digit strings too long for a long.
            phoneEdit.setError(getResources().getString(R.string.WrongNumbercontainscharacter_st));
            return false;
        } else if (phoneNumber.length()>10) {
            YoYo.with(Techniques.Shake).playOn(phoneEdit);
            phoneEdit.setError(getResources().getString(R.string.WrongNumberTooLong_st));
            return false;
        } else if (phoneNumber.length() < 9) {
            YoYo.with(Techniques.Shake).playOn(phoneEdit);
            phoneEdit.setError(getResources().getString(R.string.WrongNumberTooShort_st));
            return false;
        }
        // Prepends the code field text, for example "+962", and then drops the "+", leaving only
        // digits for buildRequestBody and the userPhone extra.
        phoneNumber = codeEdit.getText().toString() + phoneNumber;
        if (phoneNumber.length() > 1 && phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through ViewPump by wrapping the base context before the activity
        // uses it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the shared slide transition after the default back handling has started
        // finishing the activity.
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first because the listeners below attach to views bound there.
        initView();


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    // The number is validated before connectivity is checked, so input errors show
                    // even when offline.
                    if (DialogUtils.ensureInternet(SignUp.this,false)) {
                        sendSignUpRequest();
                    }
                }
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUp.this, SignUpRecourse.class);
                // true opens the terms page in SignUpRecourse; the privacy link below passes
                // false.
                intent.putExtra("IsTerms", true);
                startActivity(intent);
            }
        });
        countryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUp.this, CountriesActivity.class));
            }
        });
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUp.this, SignUpRecourse.class);
                intent.putExtra("IsTerms", false);
                startActivity(intent);
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Enter with a key event, or the IME Done action, clicks submit. Returning false
                // leaves the event unconsumed.
                if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (i == EditorInfo.IME_ACTION_DONE)) {
                    submitButton.performClick();

                }
                return false;
            }
        });

        // Fills the device fields before any submit can build a request body.
        initDeviceInfo();
        // Both branches preset country id "113" with calling code +962; only the displayed name
        // differs, Arabic when AppState.cachedPhone equals "ar".
        if (AppState.cachedPhone.equals("ar")) {
            countryEdit.setText("الاردن");
            codeEdit.setText("+962");
            countryId = "113";
        } else {
            countryEdit.setText("Jordan");
            codeEdit.setText("+962");
            countryId = "113";
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Expects CountryId, CallingCode and CountryName extras; getExtras() must be non-null. The
        // calling code gets a "+" for display, and the cursor moves to the end of the phone text.
        super.onNewIntent(intent);
        countryEdit.setError(null);
        countryId = intent.getExtras().getString("CountryId");
        callingCode = intent.getExtras().getString("CallingCode");
        countryName = intent.getExtras().getString("CountryName");
        countryEdit.setText(countryName);
        codeEdit.setText("+" + callingCode);
        phoneEdit.setSelection(phoneEdit.getText().toString().length());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishes only after the transition to VerifyActivity has started.
        if (finishOnStop) {
                finish();
            }
    }

}
