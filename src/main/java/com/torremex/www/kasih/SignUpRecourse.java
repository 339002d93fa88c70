/*
 * Shows either the terms page or the privacy-policy page in a WebView, chosen by the IsTerms
 * boolean extra (false when absent). onCreate reads the extra before initView so the toolbar title
 * matches, then loads the matching page. The toolbar navigation arrow closes the screen, and back
 * does too with a slide transition. The notification and basket icons are hidden.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.CrashHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SignUpRecourse extends BaseActivity {
    private WebView webView;
    private ImageView basketIcon;
    private ImageView notificationIcon;
    /**
     * Stays false when the extra is missing, which selects the privacy policy.
     */
    boolean showTerms = false;

    private void bindViews() {
        // toolbar is inherited from BaseActivity and must be bound before setupToolbar runs.
        toolbar = findViewById(R.id.toolbar);
        notificationIcon = findViewById(R.id.notification);
        basketIcon = findViewById(R.id.basket);
        webView = findViewById(R.id.webView);
    }

    private void initView() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(SignUpRecourse.this, SignUpRecourse.class, "SignUpRecourse"));
        setContentView(R.layout.activity_sign_up_recourse);
        bindViews();
        setupToolbar();
        // Shows the menu drawable as a back arrow, since this screen only returns.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        if (showTerms) {
            setToolbarTitle(getResources(), R.string.Terms_st, null);
        } else {
            setToolbarTitle(getResources(), R.string.PrivacyPolicy_st, null);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        notificationIcon.setVisibility(View.GONE);
        basketIcon.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The hasExtra check keeps the false default without relying on getBooleanExtra's fallback
        // alone.
        if (intent.hasExtra("IsTerms")) {
            showTerms = intent.getBooleanExtra("IsTerms", false);
        }
        initView();
        // Loaded after initView because webView is bound there.
        if (showTerms) {
            webView.loadUrl("https://portal.example/WebAPI/terms.html");
        } else {
            webView.loadUrl("https://portal.example/WebAPI/Privacy_policy.html");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
