/*
 * Tests the referral code screen against the store server from Host. A friend's code is read
 * through the API while signed in as that friend. Then a second user signs in and submits it on
 * the screen. A valid code gives both users the server's ReferralPoints and opens Master. An empty
 * code does nothing, an unknown code shows a toast and awards nothing, and skip opens Master
 * directly.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReferralCodeTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // Each test uses the server from Host to read tokens and the points scheme.
        server = Host.server();
    }

    /** ReferralCode as VerifyActivity and CompleteProfile start it: no extras. */
    private ReferralCode open() throws Exception {
        return Host.open(new Intent(RuntimeEnvironment.getApplication(), ReferralCode.class));
    }

    private int balance(String mobile) throws Exception {
        // Reads the loyalty balance straight from the API with the user's own bearer token,
        // separately from the screen.
        return Host.api().getUserLoyalty("bearer " + server.accessToken(mobile), "2").execute().body().getBalance();
    }

    @Test
    public void friendsCodeIsAddedThenMasterOpens() throws Exception {
        Host.signIn("+962799030001", true);
        // The code must belong to a different user, so it is fetched before sign-in switches to
        // the second mobile.
        String friendsCode = Host.api().getUserCode("bearer " + server.accessToken("+962799030001"), "2").execute().body().getData();
        Host.signIn("+962799030002", true);
        ReferralCode screen = open();

        ((EditText) screen.findViewById(R.id.referralCodeEdit)).setText(friendsCode);
        screen.findViewById(R.id.submitButton).performClick();
        Intent started = Host.awaitStarted(5000);

        assertEquals(Master.class.getName(), started.getComponent().getClassName());
        // ReferralCode starts Master with the openAppCount extra, so the launch counter is
        // updated.
        assertEquals("openAppCount", started.getStringExtra("openAppCount"));
        // The expected award is read from the server's own points scheme rather than fixed in the
        // test.
        int referralPoints = server.data().getAsJsonObject("PointsScheme").get("ReferralPoints").getAsInt();
        assertEquals(referralPoints, balance("+962799030002"));
        // Both the new user and the owner of the code are credited with the same amount.
        assertEquals(referralPoints, balance("+962799030001"));
    }

    @Test
    public void emptyOrUnknownCodeKeepsTheUserHere() throws Exception {
        Host.signIn("+962799030003", true);
        ReferralCode screen = open();
        // An empty field is rejected on the screen: nothing starts and no toast appears.
        screen.findViewById(R.id.submitButton).performClick();
        Host.run(200);
        assertNull(Host.nextStarted());
        assertNull(ShadowToast.getLatestToast());

        ((EditText) screen.findViewById(R.id.referralCodeEdit)).setText("NOSUCH");
        screen.findViewById(R.id.submitButton).performClick();
        // The server's rejection arrives asynchronously, so the test polls for the toast for up to
        // 5 s.
        Host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("This referral code is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextStarted());
        // A rejected code leaves the balance at zero.
        assertEquals(0, balance("+962799030003"));
    }

    @Test
    public void skipOpensMaster() throws Exception {
        Host.signIn("+962799030004", true);
        open().findViewById(R.id.skipButton).performClick();
        assertEquals(Master.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
