package com.torremex.www.kasih;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.utils.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws Exception {
        // The screens install CrashHandler as the default handler; it would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        Host.server().setNow(null);
    }

    /** Master as Splash starts it, with the Loyalty tab tapped. */
    private Master openLoyaltyTab() throws Exception {
        Master master = Robolectric.buildActivity(Master.class,
                new Intent(RuntimeEnvironment.getApplication(), Master.class)).setup().get();
        master.tabLayout.getTabAt(1).select();
        return master;
    }

    /** The next screen of the app started, past the system's permission prompt. */
    private static Intent nextScreen() {
        Intent next = Host.nextStarted();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = Host.nextStarted();
        }
        return next;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall, as a scroll to its end would, so every row is bound; returns the rows. */
    private static int layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildCount();
    }

    private static void redeemOnServer(String rewardId) throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        ApiClient.getInstance(context).getService().redeem(rewardId, AppState.cachedId,
                AppState.cachedToken).execute();
    }

    @Test
    public void loyaltyTabShowsBalanceRedeemedExpiredAndHistory() throws Exception {
        String mobile = "+962791301001";
        Host.signIn(mobile, true);
        Host.server().setNow(LocalDateTime.now().minusDays(400));
        Host.server().addPoints(mobile, 40);
        Host.server().setNow(null);
        Host.server().addPoints(mobile, 120);
        redeemOnServer("1");

        final Master master = openLoyaltyTab();
        Host.runUntil(() -> text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("70"), 5000);
        assertEquals("My points:  70", text(master.getWindow().getDecorView(), R.id.MyPointsNumber));
        assertEquals("50", text(master.getWindow().getDecorView(), R.id.RedeemedText));
        assertEquals("40", text(master.getWindow().getDecorView(), R.id.ExpiredText));

        master.findViewById(R.id.MyPointsLayout).performClick();
        Intent started = nextScreen();
        assertEquals(MyPoints.class.getName(), started.getComponent().getClassName());
        final MyPoints points = Host.open(started);
        final ListView list = points.findViewById(R.id.listView);
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000);
        layOut(list);
        // Newest first, under the points-scheme header.
        assertEquals("Sample Kitchen  Discount 1.0 (10.0%)", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("-50", text(list.getChildAt(1), R.id.pointsText));
        assertEquals("Reward: Free Lemon Mint", text(list.getChildAt(1), R.id.sourceText));
        assertEquals("+120", text(list.getChildAt(2), R.id.pointsText));
        assertEquals("+40", text(list.getChildAt(3), R.id.pointsText));
        assertEquals(LocalDateTime.now().minusDays(400).format(DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.ENGLISH)),
                text(list.getChildAt(3), R.id.dateText));
    }

    /** Taps Redeem on a wallet row. */
    private static void tapRedeem(ListView list, int row) {
        layOut(list);
        list.getChildAt(row).findViewById(R.id.redeemButton).performClick();
    }

    @Test
    public void walletRedeemsOnlyWhatThePointsCoverAndOpensMyRewards() throws Exception {
        String mobile = "+962791301002";
        Host.signIn(mobile, true);
        Host.server().addPoints(mobile, 100);
        final Master master = openLoyaltyTab();
        Host.runUntil(() -> text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("100"), 5000);

        master.findViewById(R.id.RewardsImage).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(master).getNextStartedActivityForResult();
        assertEquals(100, forResult.intent.getIntExtra("CurrentPoints", -1));
        final RewardWallet wallet = Host.open(forResult.intent);
        final ListView list = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> list.getAdapter() != null, 5000);
        assertEquals("My points:  100", text(wallet.getWindow().getDecorView(), R.id.MyPointsNumber));
        layOut(list);
        list.getChildAt(1).findViewById(R.id.image).performClick();
        Intent image = nextScreen();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("Free Kunafa", image.getStringExtra("Title"));

        // 150 points for the kunafa: more than the balance, so nothing is asked or sent.
        tapRedeem(list, 1);
        assertEquals("You do not have enough points", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // 50 points for the lemon mint: confirmed, redeemed, congratulated.
        tapRedeem(list, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof MaterialDialog), 5000);
        Dialog congratulations = ShadowDialog.getLatestDialog();
        assertEquals("Congratulations!", text(congratulations.getWindow().getDecorView(), R.id.title));
        congratulations.findViewById(R.id.positiveBtn).performClick();
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());

        // Back on the Loyalty tab: points reloaded, My rewards opened.
        shadowOf(master).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        Host.runUntil(() -> text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("50"), 5000);
        assertEquals("My points:  50", text(master.getWindow().getDecorView(), R.id.MyPointsNumber));
        assertEquals(RewardsListActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void walletTellsOutOfStockAndAlreadyTakenAndCancelStaysOnLoyalty() throws Exception {
        String mobile = "+962791301003";
        Host.signIn(mobile, true);
        Host.server().addPoints(mobile, 1100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardWallet.class).putExtra("CurrentPoints", 1100);
        RewardWallet wallet = Host.open(intent);
        final ListView list = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> list.getAdapter() != null, 5000);

        // The feast voucher (1000 points) has no stock left.
        tapRedeem(list, 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> "Out of stock".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Out of stock", ShadowToast.getTextOfLatestToast());

        // The lemon mint is redeemed; "cancel" on the congratulations closes with result 1.
        tapRedeem(list, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof MaterialDialog), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).performClick();
        assertTrue(wallet.isFinishing());
        assertEquals(1, shadowOf(wallet).getResultCode());

        // Taken once, it can't be taken again while it is valid.
        wallet = Host.open(intent);
        final ListView again = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> again.getAdapter() != null, 5000);
        tapRedeem(again, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> "You have already taken this reward".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("You have already taken this reward", ShadowToast.getTextOfLatestToast());
        assertFalse(wallet.isFinishing());
    }

    @Test
    public void myRewardsListsRedeemedRewardsPageByPageWithExpiryDates() throws Exception {
        String mobile = "+962791301004";
        Host.signIn(mobile, true);
        LocalDateTime now = LocalDateTime.now();
        // Four lemon mints, each expired before the next is taken, then a kunafa today.
        for (int i = 0; i < 4; i++) {
            Host.server().setNow(now.minusDays(200 - 50 * i));
            Host.server().addPoints(mobile, 50);
            redeemOnServer("1");
        }
        Host.server().setNow(null);
        Host.server().addPoints(mobile, 150);
        redeemOnServer("2");

        // A reward push opens My rewards over Master.
        Robolectric.buildActivity(Master.class, new Intent(RuntimeEnvironment.getApplication(), Master.class)
                .putExtra("GCM", "Rewards")).setup();
        Intent started = nextScreen();
        assertEquals(RewardsListActivity.class.getName(), started.getComponent().getClassName());
        RewardsListActivity rewards = Host.open(started);
        final ListView list = rewards.findViewById(R.id.listview);
        // The server sends 4 a page; the rows shown near the end fetch page 2.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 5000);
        assertEquals(5, layOut(list));
        assertEquals("Free Kunafa", text(list.getChildAt(0), R.id.title));
        assertEquals(now.plusDays(30).toLocalDate().toString(), text(list.getChildAt(0), R.id.dateText));
        assertEquals(now.minusDays(50 - 30).toLocalDate().toString(), text(list.getChildAt(1), R.id.dateText));
        assertEquals(0.5f, list.getChildAt(1).getAlpha(), 0f);
        assertEquals(now.minusDays(200 - 30).toLocalDate().toString(), text(list.getChildAt(4), R.id.dateText));
    }

    @Test
    public void newUserHasAnEmptyPointsHistoryAndNoRewards() throws Exception {
        Host.signIn("+962791301005", true);
        final MyPoints points = Host.open(new Intent(RuntimeEnvironment.getApplication(), MyPoints.class));
        final View emptyText = points.findViewById(R.id.emptyText);
        Host.runUntil(() -> emptyText.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        final RewardsListActivity rewards = Host.open(new Intent(RuntimeEnvironment.getApplication(), RewardsListActivity.class));
        final View empty = rewards.findViewById(R.id.backgroundEmpty);
        Host.runUntil(() -> empty.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You have no rewards yet", text(empty, R.id.textEmpty));
    }
}
