package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.torremex.www.kasih";

    private final String[] stored = new String[2];

    @Test
    public void fifteenthLaunchAsksForARatingAndRateNowOpensTheStore() throws Exception {
        Host.signIn("+962791406001", true);
        store("openAppCount", "15");
        Robolectric.buildActivity(Splash.class).setup();
        final Intent[] started = new Intent[1];
        assertTrue(Host.runUntil(() -> (started[0] = Host.nextStarted()) != null, 10000));
        assertTrue(started[0].hasExtra("openAppCount"));

        Host.open(started[0]);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you enjoy the app?", dialog.getTitleView().getText().toString());
        assertTrue(Host.runUntil(() -> "1".equals(load("openAppCount")), 5000));

        while (Host.nextStarted() != null) {
            // the permission request
        }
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
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Master.class).putExtra("openAppCount", "openAppCount");
        Host.open(launch);
        assertTrue(Host.runUntil(() -> "6".equals(load("openAppCount")), 5000));

        store("openAppCount", "14");
        Host.open(launch);
        assertTrue(Host.runUntil(() -> "15".equals(load("openAppCount")), 5000));
        assertNull(ShadowDialog.getLatestDialog());

        // Without the extra the counter is left alone.
        Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        Host.run(300);
        assertEquals("15", load("openAppCount"));
    }

    /** The drawer's item opens the store app, or the store's web page where no store app is installed. */
    @Test
    public void drawerItemOpensTheStoreOrItsWebPage() throws Exception {
        Host.signIn("+962791406003", true);
        Master master = Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        Intent store = drawerItem(master, 8);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torremex.www.kasih", store.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        Intent page = drawerItem(master, 8);
        assertEquals(STORE_PAGE, page.getDataString());
    }

    private void store(String key, String value) throws Exception {
        ApiHelper where = new ApiHelper(RuntimeEnvironment.getApplication());
        stored[1] = null;
        AppState.userStore.saveData(key, value, 0, callback(), where.url, where.token);
        assertTrue(Host.runUntil(() -> "saved".equals(stored[1]), 5000));
    }

    private String load(String key) throws Exception {
        ApiHelper where = new ApiHelper(RuntimeEnvironment.getApplication());
        stored[1] = null;
        AppState.userStore.loadData(key, 0, callback(), where.url, where.token);
        assertTrue(Host.runUntil(() -> "loaded".equals(stored[1]), 5000));
        return stored[0];
    }

    private ApiCallback callback() {
        return new ApiCallback() {
            @Override
            public void onSuccess(String key, String value, int requestCode) {
                stored[0] = value;
                stored[1] = "loaded";
            }

            @Override
            public void onDataChanged(String key, String value, int requestCode) {
            }

            @Override
            public void onDataSaved(String key, int requestCode) {
                stored[1] = "saved";
            }

            @Override
            public void onError(String key, int requestCode) {
            }
        };
    }

    /** Taps the drawer item at position and returns the screen it started. */
    private static Intent drawerItem(Activity host, int position) throws Exception {
        while (Host.nextStarted() != null) {
            // earlier starts (the permission request) are not this job's
        }
        RecyclerView list = find(host.getWindow().getDecorView());
        list.scrollToPosition(position);
        Host.run(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Host.nextStarted();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
