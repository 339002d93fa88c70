/*
 * Invite-code screen that extends AppCompatActivity directly, with a plain title and no navigation
 * icon. Submit trims the code and sends it with the user's id, and on success goes to Master. Skip
 * goes to Master at once. A loading dialog covers the request and is dismissed on every outcome
 * before anything else is shown.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen shown once to a new user: enter the invite code a friend shared, or skip. Either way the
 * user goes on to Master, as VerifyActivity sends a completed user.
 */
public class ReferralCode extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText referralCodeEdit;
    private Button submitButton, skipButton;
    /**
     * Set on each submission; the callbacks dismiss whichever dialog was shown last.
     */
    private MaterialDialog loadingDialog;

    private void setupViews() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), ReferralCode.class, "ReferralCode"));
        setContentView(R.layout.activity_referral_code);
        toolbar = findViewById(R.id.toolbar);
        referralCodeEdit = findViewById(R.id.referralCodeEdit);
        submitButton = findViewById(R.id.submitButton);
        skipButton = findViewById(R.id.skipButton);
        // The toolbar becomes the action bar, and its title is set only when an action bar exists.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.ReferralCode_st));
        }
    }

    private void openMaster() {
        Intent intent = new Intent(ReferralCode.this, Master.class);
        // Master receives this extra on both paths, submit and skip.
        intent.putExtra("openAppCount", "openAppCount");
        startActivity(intent);
        // Finishing removes this screen, so back from Master does not return here.
        finish();
    }

    /**
     * An empty code is rejected with a shake. A refused code shows the server's message and keeps
     * the user here to correct it or skip.
     */
    private void submitCode() {
        String code = referralCodeEdit.getText().toString().trim();
        // The check runs after trimming, so for example "  " has length 0 and shakes the field
        // instead of being sent.
        if (code.length() < 1) {
            YoYo.with(Techniques.Shake).playOn(referralCodeEdit);
            return;
        }
        // Offline, no dialog appears and nothing is sent.
        if (DialogUtils.ensureInternet(this, false)) {
            loadingDialog = DialogUtils.showLoadingDialog(this);
            loadingDialog.show();
            ApiClient.getInstance(getApplicationContext()).getService().addReferralCode(code, AppState.cachedId, AppState.languageId).enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Only an explicit true counts as success; null or false falls through to the
                    // error branches.
                    if (response.body() != null && Boolean.TRUE.equals(response.body().getIsSucceeded())) {
                        openMaster();
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        // Shows only the first error message and drops the others.
                        AppUtils.showMessage(ReferralCode.this, response.body().getErrors().get(0).getErrorMessage());
                    } else {
                        // A missing body or an empty error list gives the generic message.
                        AppUtils.showMessage(ReferralCode.this, getResources().getString(R.string.SomeWrong_st));
                    }
                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Any network or parsing failure shows the generic message and keeps the user
                    // on this screen.
                    AppUtils.showMessage(ReferralCode.this, getResources().getString(R.string.SomeWrong_st));
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which setupViews calls.
        AppUtils.prepareActivity(this);
        setupViews();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMaster();
            }
        });
    }
}
