package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torremex.www.kasih.branches.Branches;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.ordering.OrderHistory;
import com.torremex.www.kasih.ordering.SubCatigory;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterTest {
    private Thread.UncaughtExceptionHandler previousHandler;
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = Host.server();
    }

    /** The screens install CrashHandler as the default handler; it would end the test JVM. */
    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Master as Splash/Verify start it. */
    private Master openMaster() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Master.class);
        intent.putExtra("openAppCount", true);
        return Robolectric.buildActivity(Master.class, intent).setup().get();
    }

    /** The next started activity, passing over the location-permission request Master makes at start. */
    private static Intent nextStarted() {
        Intent next = Host.nextStarted();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = Host.nextStarted();
        }
        return next;
    }

    /** The text of the badge BadgeView put over the target, or null when none shows. */
    private static String badgeOver(View target) {
        ViewGroup frame = (ViewGroup) target.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    private static void saveBasket(String json) throws Exception {
        final boolean[] saved = new boolean[1];
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        AppState.userStore.saveData("Basket", json, 0, new com.torremex.www.kasih.network.ApiCallback() {
            public void onSuccess(String tag, String result, int code) { }
            public void onError(String tag, int code) { }
            public void onDataSaved(String tag, int code) { saved[0] = true; }
            public void onDataChanged(String tag, String result, int code) { }
        }, store.url, store.token);
        Host.runUntil(() -> saved[0], 5000);
    }

    @Test
    public void homeShowsSliderAndBadgesAndBellOpensNotifications() throws Exception {
        Host.signIn("+962791001001", true);
        saveBasket("{\"BasketItems\":[{\"ItemId\":\"105\",\"ItemTotalPrice\":\"9.5\"},{\"ItemId\":\"109\",\"ItemTotalPrice\":\"3\"}]}");
        Master master = openMaster();
        ViewPager slider = master.findViewById(R.id.slider);
        View bell = master.findViewById(R.id.notification);
        View basket = master.findViewById(R.id.basket);
        assertTrue(Host.runUntil(() -> slider.getAdapter() != null && badgeOver(bell) != null
                && badgeOver(basket) != null, 5000));
        assertEquals(server.data().getAsJsonArray("Slider").size(), slider.getAdapter().getCount());
        assertEquals("1", badgeOver(bell));
        assertEquals("2", badgeOver(basket));
        assertEquals(17, shadowOf(master).getLastRequestedPermission().requestCode);
        // Two tabs: Home, then Loyalty.
        assertEquals(2, master.viewPager.getAdapter().getCount());
        master.tabLayout.getTabAt(1).select();
        assertTrue(master.getSupportFragmentManager().getFragments().get(1) instanceof LoyaltyFragment);
        assertEquals(1, master.viewPager.getCurrentItem());
        master.tabLayout.getTabAt(0).select();
        // The slider moves on by itself.
        assertTrue(Host.runUntil(() -> slider.getCurrentItem() == 1, 5000));

        bell.performClick();
        Intent next = nextStarted();
        assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
        assertNull(badgeOver(bell));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the drawer and taps its item at the position, as the user does. */
    private static void tapDrawerItem(Master master, int position) throws Exception {
        DrawerLayout drawer = find(master.getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(GravityCompat.START);
        Host.run(40);
        RecyclerView list = find(drawer, RecyclerView.class);
        list.scrollToPosition(position);
        Host.run(40);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run(40);
    }

    @Test
    public void drawerItemsAndSocialIconsOpenTheirTargets() throws Exception {
        Host.signIn("+962791001002", true);
        Master master = openMaster();
        Host.runUntil(() -> master.findViewById(R.id.whatsappIcon).getVisibility() == View.VISIBLE, 5000);
        assertNull(nextStarted());
        Class<?>[] screens = {Master.class, ProfileActivity.class, OrderHistory.class, Branches.class, SubCatigory.class,
                InviteFriends.class, ContactUs.class, ConnectWithUs.class, null, ChangeLanguageSettings.class};
        for (int position = 0; position < screens.length; position++) {
            tapDrawerItem(master, position);
            Intent next = nextStarted();
            if (screens[position] == null) {
                assertEquals("market://details?id=" + master.getPackageName(), next.getDataString());
            } else {
                assertEquals(screens[position].getName(), next.getComponent().getClassName());
                assertNotNull(Host.open(next));
            }
        }
        tapDrawerItem(master, 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.websiteText).performClick();
        assertEquals("http://www.studio.example", nextStarted().getDataString());

        master.findViewById(R.id.instagramIcon).performClick();
        assertEquals("https://www.instagram.com/sampleshop", nextStarted().getDataString());
        master.findViewById(R.id.facebookIcon).performClick();
        assertEquals("fb://page/100000000000000", nextStarted().getDataString());
        master.findViewById(R.id.youtubeIcon).performClick();
        assertEquals("https://www.youtube.com/channel/UC0000000000000000000000", nextStarted().getDataString());
        master.findViewById(R.id.whatsappIcon).performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://api.whatsapp.com/send?phone=15550100000"));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineShowsNoInternetAndRetryLoadsTheSlider() throws Exception {
        Host.signIn("+962791001003", true);
        setOnline(false);
        Master master = openMaster();
        ViewPager slider = master.findViewById(R.id.slider);
        View retry = master.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, master.findViewById(R.id.NetworkLayout).getVisibility());
        assertEquals(View.GONE, slider.getVisibility());
        assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));

        setOnline(true);
        retry.performClick();
        assertEquals(View.GONE, master.findViewById(R.id.NetworkLayout).getVisibility());
        assertTrue(Host.runUntil(() -> slider.getAdapter() != null, 5000));
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertTrue(master.tabLayout.getTabAt(1).getCustomView() != null);
    }

    @Test
    public void backClosesDrawerThenReturnsToHomeTabThenHidesBranchesThenExits() throws Exception {
        Host.signIn("+962791001004", true);
        Master master = openMaster();
        DrawerLayout drawer = find(master.getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        master.onBackPressed();
        // Robolectric draws no frames: the slide-out advances on computeScroll, as each drawn frame does.
        assertTrue(Host.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 2000));
        assertTrue(!master.isFinishing());

        master.viewPager.setCurrentItem(1);
        master.onBackPressed();
        assertEquals(0, master.viewPager.getCurrentItem());

        master.findViewById(R.id.branchesLayout).setVisibility(View.VISIBLE);
        master.onBackPressed();
        assertEquals(View.INVISIBLE, master.findViewById(R.id.branchesLayout).getVisibility());
        assertTrue(!master.isFinishing());

        master.onBackPressed();
        assertTrue(master.isFinishing());
        assertNull(Master.instance);
    }

    @Test
    public void blockedUserIsLoggedOutByTheUnreadCount() throws Exception {
        Host.signIn("+962791001005", true);
        server.setBlocked("+962791001005", true);
        openMaster();
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = nextStarted()) != null, 5000));
        assertEquals(SignUp.class.getName(), next[0].getComponent().getClassName());
        assertNull(AppState.cachedId);
    }
}
