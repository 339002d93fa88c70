package com.torremex.www.kasih;

import android.content.Intent;

import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        Host.server();
    }

    private String routeFromSplash() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        Host.runUntil(() -> (started[0] = Host.nextStarted()) != null, 10000);
        return started[0].getComponent().getClassName();
    }

    @Test
    public void withNoUserGoesToSignUp() throws Exception {
        assertEquals(SignUp.class.getName(), routeFromSplash());
    }

    @Test
    public void withCompletedUserGoesToMaster() throws Exception {
        AppUtils.savePreference("SessionToken", "session", RuntimeEnvironment.getApplication());
        AppUtils.savePreference("isCompleted", "true", RuntimeEnvironment.getApplication());
        assertEquals(Master.class.getName(), routeFromSplash());
    }

    @Test
    public void withIncompleteUserGoesToCompleteProfile() throws Exception {
        AppUtils.savePreference("SessionToken", "session", RuntimeEnvironment.getApplication());
        AppUtils.savePreference("isCompleted", "false", RuntimeEnvironment.getApplication());
        assertEquals(CompleteProfile.class.getName(), routeFromSplash());
    }
}
