/*
 * Checks the invite screen. When no code is saved, the user's code is fetched from the server,
 * shown, kept in preferences as UserCode, and added to the shared text in parentheses after a
 * fixed prefix. A saved code is used as it is, while a saved text "null" is treated as no code and
 * replaced by a fetched one.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    /**
     * The expected start of the shared message; the screen adds the code in parentheses after it.
     */
    private static final String SHARE_TEXT = "Order from Sample Kitchen and earn points on every meal. Sign up with my code";

    @Test
    public void codeFromTheServerIsShownAndShared() throws Exception {
        Master master = Host.signedInMaster("+962791402001");
        // Drawer position 5 is the invite entry, as the class check below asserts.
        Intent intent = Host.drawerItem(master, 5);
        assertEquals(InviteFriends.class.getName(), intent.getComponent().getClassName());
        // Fetched directly through the API with the user id and language that sign-in cached in
        // AppState, giving the code the screen must show.
        String code = Host.api().getUserCode(AppState.cachedId, AppState.languageId)
                .execute().body().getData();

        InviteFriends invite = Host.open(intent);
        final TextView codeView = invite.findViewById(R.id.UserCode);
        // Waits for both the text and the visibility, so a view that holds the code but is still
        // hidden does not pass.
        assertTrue(Host.runUntil(() -> code.equals(codeView.getText().toString()) && codeView.getVisibility() == View.VISIBLE, 10000));
        assertEquals(code, AppUtils.loadString("UserCode", invite));

        assertEquals(SHARE_TEXT + " ( " + code + " )", shareUntil(invite, SHARE_TEXT));
    }

    /** A saved code is shown and shared as it is; the literal "null" is not a code. */
    @Test
    public void savedCodeIsUsedAndTheTextNullIsNot() throws Exception {
        Host.signIn("+962791402002", true);
        AppUtils.savePreference("UserCode", "AB12", RuntimeEnvironment.getApplication());
        InviteFriends invite = Host.open(new Intent(RuntimeEnvironment.getApplication(), InviteFriends.class));
        assertEquals("AB12", ((TextView) invite.findViewById(R.id.UserCode)).getText().toString());
        assertEquals(SHARE_TEXT + " ( AB12 )", shareUntil(invite, SHARE_TEXT));

        AppUtils.savePreference("UserCode", "null", RuntimeEnvironment.getApplication());
        InviteFriends again = Host.open(new Intent(RuntimeEnvironment.getApplication(), InviteFriends.class));
        final TextView codeView = again.findViewById(R.id.UserCode);
        // The "null" entry forces a fetch. Non-empty text means the fetch answered, and that text
        // must not be "null" and must have been saved back.
        assertTrue(Host.runUntil(() -> codeView.getText().length() > 0, 10000));
        assertNotEquals("null", codeView.getText().toString());
        assertEquals(codeView.getText().toString(), AppUtils.loadString("UserCode", again));
    }

    /** Taps Share until the text from the server has arrived; returns the shared text. */
    private static String shareUntil(Activity invite, String prefix) throws Exception {
        final String[] shared = new String[1];
        // Each tap starts one chooser, which is read off the queue at once. Taps repeat until the
        // text starts with the prefix, because a tap made before the server's text arrives shares
        // something else.
        assertTrue(Host.runUntil(() -> {
            invite.findViewById(R.id.sendButton).performClick();
            Intent chooser = Host.nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real send intent in its EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            shared[0] = send.getStringExtra(Intent.EXTRA_TEXT);
            return shared[0].startsWith(prefix);
        }, 10000));
        return shared[0];
    }
}
