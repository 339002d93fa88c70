/*
 * Robolectric tests of Master, the main screen. Each test signs in a fresh user, seeds what it
 * needs (the stored basket, connectivity) and launches Master through Host. It then checks the
 * home slider, the badges over the bell and basket, the two tabs, the drawer's targets, the social
 * icons, the offline panel and the order in which back presses unwind the screen. Started screens
 * are read one at a time with Host.nextScreen, so each tap is matched with the intent it produced.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torremex.www.kasih.branches.Branches;
import com.torremex.www.kasih.ordering.OrderHistory;
import com.torremex.www.kasih.ordering.SubCatigory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    /**
     * The store server, fetched before each test so its seeded data can be compared with what the
     * screen shows.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @Test
    public void homeShowsSliderAndBadgesAndBellOpensNotifications() throws Exception {
        Host.signIn("+962791001001", true);
        // Two basket lines stored locally give the basket badge its count of 2.
        Host.save("Basket", "{\"BasketItems\":[{\"ItemId\":\"105\",\"ItemTotalPrice\":\"9.5\"},{\"ItemId\":\"109\",\"ItemTotalPrice\":\"3\"}]}");
        Master master = Host.launchMaster().get();
        ViewPager slider = master.findViewById(R.id.slider);
        View bell = master.findViewById(R.id.notification);
        View basket = master.findViewById(R.id.basket);
        // The slider and both badges fill in from separate asynchronous work, so the test waits
        // for all three together.
        assertTrue(Host.runUntil(() -> slider.getAdapter() != null && Host.badgeOver(bell) != null
                && Host.badgeOver(basket) != null, 5000));
        // The slider has one page per entry in the server's Slider array.
        assertEquals(server.data().getAsJsonArray("Slider").size(), slider.getAdapter().getCount());
        assertEquals("1", Host.badgeOver(bell));
        assertEquals("2", Host.badgeOver(basket));
        assertEquals(17, shadowOf(master).getLastRequestedPermission().requestCode);
        // Two tabs: Home, then Loyalty.
        assertEquals(2, master.viewPager.getAdapter().getCount());
        master.tabLayout.getTabAt(1).select();
        // Selecting tab 1 creates LoyaltyFragment as the second fragment and moves the pager to
        // it.
        assertTrue(master.getSupportFragmentManager().getFragments().get(1) instanceof LoyaltyFragment);
        assertEquals(1, master.viewPager.getCurrentItem());
        master.tabLayout.getTabAt(0).select();
        // The slider moves on by itself.
        assertTrue(Host.runUntil(() -> slider.getCurrentItem() == 1, 5000));

        bell.performClick();
        Intent next = Host.nextScreen();
        assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
        // Opening notifications clears the bell's badge.
        assertNull(Host.badgeOver(bell));
    }

    @Test
    public void sliderStopsMovingOnceMasterIsClosed() throws Exception {
        Host.signIn("+962791001005", true);
        ActivityController<Master> controller = Host.launchMaster();
        ViewPager slider = controller.get().findViewById(R.id.slider);
        assertTrue(Host.runUntil(() -> slider.getCurrentItem() == 1, 5000));
        // Takes Master through pause, stop and destroy, as closing it does.
        controller.pause().stop().destroy();
        // A tick comes every 3 s while the timer runs.
        Host.run(3500);
        // 3500 ms spans more than one 3 s tick, so a timer still running would have moved the
        // slider past page 1.
        assertEquals(1, slider.getCurrentItem());
    }

    /** Opens the drawer and taps its item at the position, as the user does. */
    private static void tapDrawerItem(Master master, int position) throws Exception {
        DrawerLayout drawer = Host.find(master.getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(GravityCompat.START);
        // Each short run lets the drawer open, the list scroll and the click land before the next
        // step reads the views.
        Host.run(40);
        RecyclerView list = Host.find(drawer, RecyclerView.class);
        // findViewHolderForAdapterPosition returns null for rows that are not bound, so the row is
        // scrolled into view first.
        list.scrollToPosition(position);
        Host.run(40);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run(40);
    }

    @Test
    public void drawerItemsAndSocialIconsOpenTheirTargets() throws Exception {
        Host.signIn("+962791001002", true);
        Master master = Host.launchMaster().get();
        // The WhatsApp icon shows once Master's data has loaded; until then no screen has been
        // started.
        Host.runUntil(() -> master.findViewById(R.id.whatsappIcon).getVisibility() == View.VISIBLE, 5000);
        assertNull(Host.nextScreen());
        // Items 8 (rate app) and 10 (developer) are RateAppTest's and AppDeveloperTest's.
        Class<?>[] screens = {Master.class, ProfileActivity.class, OrderHistory.class, Branches.class, SubCatigory.class,
                InviteFriends.class, ContactUs.class, ConnectWithUs.class, null, ChangeLanguageSettings.class};
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] != null) {
                tapDrawerItem(master, position);
                Intent next = Host.nextScreen();
                assertEquals(screens[position].getName(), next.getComponent().getClassName());
                // Opening each target proves it can be built from the drawer's intent.
                assertNotNull(Host.open(next));
            }
        }

        master.findViewById(R.id.instagramIcon).performClick();
        assertEquals("https://www.instagram.com/sampleshop", Host.nextScreen().getDataString());
        master.findViewById(R.id.facebookIcon).performClick();
        assertEquals("fb://page/100000000000000", Host.nextScreen().getDataString());
        master.findViewById(R.id.youtubeIcon).performClick();
        assertEquals("https://www.youtube.com/channel/UC0000000000000000000000", Host.nextScreen().getDataString());
        master.findViewById(R.id.whatsappIcon).performClick();
        assertTrue(Host.nextScreen().getDataString().startsWith("https://api.whatsapp.com/send?phone=15550100000"));
    }

    @Test
    public void offlineShowsNoInternetAndRetryLoadsTheSlider() throws Exception {
        Host.signIn("+962791001003", true);
        Host.setOnline(false);
        Master master = Host.launchMaster().get();
        ViewPager slider = master.findViewById(R.id.slider);
        View retry = master.findViewById(R.id.sendButton);
        // Offline at launch, the network panel replaces the slider at once, and the retry button
        // appears within 3 s.
        assertEquals(View.VISIBLE, master.findViewById(R.id.NetworkLayout).getVisibility());
        assertEquals(View.GONE, slider.getVisibility());
        assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));

        Host.setOnline(true);
        // Back online, retry hides the panel at once; the slider and the tabs' custom views load
        // afterwards.
        retry.performClick();
        assertEquals(View.GONE, master.findViewById(R.id.NetworkLayout).getVisibility());
        assertTrue(Host.runUntil(() -> slider.getAdapter() != null, 5000));
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertTrue(master.tabLayout.getTabAt(1).getCustomView() != null);
    }

    @Test
    public void backClosesDrawerThenReturnsToHomeTabThenHidesBranchesThenExits() throws Exception {
        Host.signIn("+962791001004", true);
        Master master = Host.launchMaster().get();
        DrawerLayout drawer = Host.find(master.getWindow().getDecorView(), DrawerLayout.class);
        // false opens the drawer without animation, so it is already open before the first back
        // press.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        master.onBackPressed();
        // Robolectric draws no frames: the slide-out advances on computeScroll, as each drawn frame does.
        assertTrue(Host.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 2000));
        // Closing the drawer uses up that back press without leaving Master.
        assertTrue(!master.isFinishing());

        // On the Loyalty tab, back returns to Home instead of leaving.
        master.viewPager.setCurrentItem(1);
        master.onBackPressed();
        assertEquals(0, master.viewPager.getCurrentItem());

        // With the branches panel visible, back hides it as INVISIBLE, not GONE.
        master.findViewById(R.id.branchesLayout).setVisibility(View.VISIBLE);
        master.onBackPressed();
        assertEquals(View.INVISIBLE, master.findViewById(R.id.branchesLayout).getVisibility());
        assertTrue(!master.isFinishing());

        // Only with nothing left to unwind does back finish Master, and its static instance is
        // cleared.
        master.onBackPressed();
        assertTrue(master.isFinishing());
        assertNull(Master.instance);
    }
}
