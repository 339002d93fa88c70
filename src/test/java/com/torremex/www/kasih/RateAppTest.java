/*
 * Tests the rating prompt and the store link. Splash and Master keep a launch counter,
 * openAppCount, which Host reads and writes directly. The counter is updated only when Master is
 * started with the openAppCount extra. A launch that finds the counter at 15 shows the prompt and
 * resets it to 1; a launch below 15 only adds one. The drawer's rating item opens the store app's
 * market link. When Robolectric is set to reject unresolved intents and only a browser handles the
 * web page, that item opens the web page instead.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    /**
     * The store's web page, used when nothing handles the market link.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.torremex.www.kasih";

    @Test
    public void fifteenthLaunchAsksForARatingAndRateNowOpensTheStore() throws Exception {
        Host.signIn("+962791406001", true);
        Host.save("openAppCount", "15");
        Robolectric.buildActivity(Splash.class).setup();
        // Splash hands off with the openAppCount extra, which is what makes Master update the
        // counter.
        Intent started = Host.awaitStarted(10000);
        assertNotNull(started);
        assertTrue(started.hasExtra("openAppCount"));

        Host.open(started);
        MaterialDialog dialog = Host.latestDialog();
        assertEquals("Do you enjoy the app?", dialog.getTitleView().getText().toString());
        // Asking resets the stored count to 1, so the prompt is not shown again on the next
        // launch.
        assertTrue(Host.runUntil(() -> "1".equals(Host.load("openAppCount")), 5000));

        // Drops the intents started so far, so nextStarted below returns the one that the rate
        // button starts.
        Host.skipStarted();
        dialog.getCustomView().findViewById(R.id.rateItNow).performClick();
        assertFalse(dialog.isShowing());
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torremex.www.kasih", store.getDataString());
    }

    /** A new install starts the count at 6; below 15 each launch adds one and asks nothing. */
    @Test
    public void launchesBelowFifteenOnlyCount() throws Exception {
        Host.signIn("+962791406002", true);
        // The extra's value repeats its key, as ReferralCode also passes it when it starts Master.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Master.class).putExtra("openAppCount", "openAppCount");
        Host.open(launch);
        // With no stored count, the first counted launch stores 6.
        assertTrue(Host.runUntil(() -> "6".equals(Host.load("openAppCount")), 5000));

        Host.save("openAppCount", "14");
        Host.open(launch);
        // The check uses the count found before adding one: 14 becomes 15 with no prompt, while a
        // stored 15 shows the prompt on the next launch.
        assertTrue(Host.runUntil(() -> "15".equals(Host.load("openAppCount")), 5000));
        assertNull(ShadowDialog.getLatestDialog());

        // Without the extra the counter is left alone.
        Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        Host.run(300);
        assertEquals("15", Host.load("openAppCount"));
    }

    /** The drawer's item opens the store app, or the store's web page where no store app is installed. */
    @Test
    public void drawerItemOpensTheStoreOrItsWebPage() throws Exception {
        Master master = Host.signedInMaster("+962791406003");
        Intent store = Host.drawerItem(master, 8);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torremex.www.kasih", store.getDataString());

        // With checkActivities on, Robolectric makes startActivity fail for intents that no
        // activity resolves. The market link then fails, and only the web page resolves to the
        // browser registered next.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        Intent page = Host.drawerItem(master, 8);
        assertEquals(STORE_PAGE, page.getDataString());
    }
}
