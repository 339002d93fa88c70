/*
 * Checks that the sign-up screen's terms and privacy texts each start SignUpRecourse, which titles
 * its action bar with the matching string and loads the matching page into its WebView. Both texts
 * are clicked on one live SignUp, and openFrom turns each click into an opened screen.
 * AppState.cachedPhone is set before SignUp is built, so the screens start with that language.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.webkit.WebView;

import com.torremex.www.kasih.utils.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpRecourseTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    /**
     * Clicks the text, takes the next intent the click started, and opens it as a running
     * activity. The class-name check fails at once if the click started some other screen, before
     * Host.open tries to run it.
     */
    private SignUpRecourse openFrom(SignUp signUp, int textId) throws Exception {
        signUp.findViewById(textId).performClick();
        Intent intent = Host.nextStarted();
        assertEquals(SignUpRecourse.class.getName(), intent.getComponent().getClassName());
        return Host.open(intent);
    }

    @Test
    public void termsAndPrivacyTextsOpenTheirPages() throws Exception {
        AppState.cachedPhone = "en";
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();

        SignUpRecourse terms = openFrom(signUp, R.id.termsText);
        assertEquals(terms.getString(R.string.Terms_st), terms.getSupportActionBar().getTitle().toString());
        assertEquals("https://portal.example/WebAPI/terms.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

        SignUpRecourse privacy = openFrom(signUp, R.id.PrivacyPolicy);
        assertEquals(privacy.getString(R.string.PrivacyPolicy_st), privacy.getSupportActionBar().getTitle().toString());
        assertEquals("https://portal.example/WebAPI/Privacy_policy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
