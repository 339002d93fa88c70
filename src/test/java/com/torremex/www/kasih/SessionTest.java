/*
 * Tests how the API client handles sessions, using the store server from Host. An expired access
 * token is refreshed and the failed request is repeated. The new token is kept both in AppState
 * and in saved preferences. A refresh the server refuses, or a blocked user, logs the user out to
 * SignUp and clears both tokens. The client singleton is reset before each test, so it is built
 * again with this test's application.
 */
package com.torremex.www.kasih;

import android.content.Intent;

import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;
    /**
     * An array holds the intent, because the polling lambda in nextSignUp must assign it.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // The client keeps the context it was first built with; on a device that is this process's application, as here.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next request build a new ApiClient.
        instance.set(null, null);
    }

    private Intent nextSignUp() throws Exception {
        started[0] = null;
        // Master's location-permission request may come first; it names no component.
        Host.runUntil(() -> (started[0] = Host.nextStarted()) != null && started[0].getComponent() != null
                && SignUp.class.getName().equals(started[0].getComponent().getClassName()), 5000);
        // When the wait times out, this returns whatever was last taken, possibly null or another
        // screen; callers then check the class.
        return started[0];
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        Host.signIn("+962799050001", true);
        String expired = AppState.cachedId;
        // The server now rejects the token that sign-in stored, so Master's first calls must go
        // through a refresh.
        server.expireAccessToken("+962799050001");

        Master master = Host.launchMaster().get();
        // Master's calls each refresh the token; the last token issued is the one kept.
        String[] renewed = new String[1];
        // The wait ends only when the badge shows and the latest token from the server matches
        // both the cached and the saved value. With several refreshes, an earlier match could
        // otherwise pass too early.
        Host.runUntil(() -> Host.badgeOver(master.findViewById(R.id.notification)) != null
                && (renewed[0] = "bearer " + server.accessToken("+962799050001")).equals(AppState.cachedId)
                && renewed[0].equals(AppUtils.loadString("AccessToken", RuntimeEnvironment.getApplication())), 10000);

        // The repeated request brought the unread count (the store's welcome message).
        assertEquals("1", Host.badgeOver(master.findViewById(R.id.notification)));
        // The kept token must differ from the expired one, which proves a refresh took place.
        assertNotEquals(expired, renewed[0]);
        assertEquals(renewed[0], AppState.cachedId);
        assertEquals(renewed[0], AppUtils.loadString("AccessToken", RuntimeEnvironment.getApplication()));
        Intent next;
        // Drains every intent started so far and fails if any opened SignUp; the failure message
        // shows the intent.
        while ((next = Host.nextStarted()) != null) {
            assertNotEquals(String.valueOf(next), SignUp.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void refusedRefreshLogsOutToSignUp() throws Exception {
        Host.signIn("+962799050002", true);
        server.expireAccessToken("+962799050002");
        // A session token the store no longer knows, as after signing in on another device.
        AppState.sessionToken = "a-session-from-before";
        AppUtils.savePreference("SessionToken", AppState.sessionToken, RuntimeEnvironment.getApplication());

        Host.launchMaster();
        Intent next = nextSignUp();

        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        // Logging out clears both saved tokens and the in-memory current user.
        assertNull(AppUtils.loadString("AccessToken", RuntimeEnvironment.getApplication()));
        assertNull(AppUtils.loadString("SessionToken", RuntimeEnvironment.getApplication()));
        assertNull(AppState.currentUser);
    }

    @Test
    public void blockedUserIsLoggedOutByMaster() throws Exception {
        Host.signIn("+962799050003", true);
        // The server now refuses this user, which Master must answer by logging out.
        server.setBlocked("+962799050003", true);

        Host.launchMaster();

        assertEquals(SignUp.class.getName(), nextSignUp().getComponent().getClassName());
        assertNull(AppUtils.loadString("SessionToken", RuntimeEnvironment.getApplication()));
    }
}
