/*
 * Robolectric tests of the loyalty screens, run against the in-process store that Host serves.
 * Each test signs in a fresh mobile number and shapes that user's points and redemptions on the
 * server, often under a shifted server clock. It then drives Master's Loyalty tab, MyPoints,
 * RewardWallet or RewardsListActivity and checks what they show. Redemptions made straight through
 * the API and those made through the wallet's dialogs land in the same server state, so balances
 * and lists read back consistently. Server faults set with fail are cleared in finally blocks, and
 * clocks moved with setNow are cleared in tearDown.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.utils.AppState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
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

    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    @After
    public void tearDown() throws Exception {
        // Clears any server clock a test moved, so a test that fails between its setNow calls
        // still leaves later tests on the real time.
        Host.server().setNow(null);
    }

    /** Master as Splash starts it, with the Loyalty tab tapped. */
    private Master openLoyaltyTab() throws Exception {
        // setup() takes Master through create, start and resume before the tab is selected.
        Master master = Robolectric.buildActivity(Master.class,
                new Intent(RuntimeEnvironment.getApplication(), Master.class)).setup().get();
        // Tab index 1 is Loyalty; MasterTest checks that index 0 is Home.
        master.tabLayout.getTabAt(1).select();
        return master;
    }

    private static void redeemOnServer(String rewardId) throws Exception {
        // Redeems as the signed-in user without the wallet's screen or its balance check; the
        // server clock in effect at the call is the redemption time later lists are dated from.
        Host.api().redeem(rewardId, AppState.cachedId, AppState.languageId).execute();
    }

    @Test
    public void loyaltyTabShowsBalanceRedeemedExpiredAndHistory() throws Exception {
        String mobile = "+962791301001";
        Host.signIn(mobile, true);
        // Points added 400 days back have expired by now, while the 120 added at the real time
        // stay. Trace: 40 + 120 = 160 earned, 40 expired and 50 spent on reward "1", leaving 70.
        Host.server().setNow(LocalDateTime.now().minusDays(400));
        Host.server().addPoints(mobile, 40);
        Host.server().setNow(null);
        Host.server().addPoints(mobile, 120);
        redeemOnServer("1");

        final Master master = openLoyaltyTab();
        // The balance arrives from an asynchronous call, so the test polls the decor view for text
        // ending in 70 before asserting.
        Host.runUntil(() -> Host.text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("70"), 5000);
        assertEquals("My points:  70", Host.text(master.getWindow().getDecorView(), R.id.MyPointsNumber));
        // Both totals come straight from the setup: 50 for the one redemption and 40 for the stale
        // grant.
        assertEquals("50", Host.text(master.getWindow().getDecorView(), R.id.RedeemedText));
        assertEquals("40", Host.text(master.getWindow().getDecorView(), R.id.ExpiredText));

        master.findViewById(R.id.MyPointsLayout).performClick();
        // nextScreen hands over the intent the tap started, and open builds MyPoints from it.
        Intent started = Host.nextScreen();
        assertEquals(MyPoints.class.getName(), started.getComponent().getClassName());
        final MyPoints points = Host.open(started);
        final ListView list = points.findViewById(R.id.listView);
        // The history and the points-scheme header come from two calls.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4
                && ((TextView) list.getAdapter().getView(0, null, list)).length() > 0, 5000);
        // Lays the list out so getChildAt returns real rows, not only what getView built during
        // the wait.
        Host.layOut(list);
        // Newest first, under the points-scheme header.
        assertEquals("Sample Kitchen  Discount 1.0 (10.0%)", ((TextView) list.getChildAt(0)).getText().toString());
        // Row 1 is the redemption, the newest entry, and rows 2 and 3 are the two grants in
        // reverse order of their server time.
        assertEquals("-50", Host.text(list.getChildAt(1), R.id.pointsText));
        assertEquals("Reward: Free Lemon Mint", Host.text(list.getChildAt(1), R.id.sourceText));
        assertEquals("+120", Host.text(list.getChildAt(2), R.id.pointsText));
        assertEquals("+40", Host.text(list.getChildAt(3), R.id.pointsText));
        // The expired grant keeps the date it was added on, in year, abbreviated English month and
        // day form.
        assertEquals(LocalDateTime.now().minusDays(400).format(DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.ENGLISH)),
                Host.text(list.getChildAt(3), R.id.dateText));
    }

    /** Taps Redeem on a wallet row. */
    private static void tapRedeem(ListView list, int row) {
        // Layout comes first because getChildAt has no rows until the list is laid out; row is an
        // index among the laid-out children.
        Host.layOut(list);
        list.getChildAt(row).findViewById(R.id.redeemButton).performClick();
    }

    @Test
    public void walletRedeemsOnlyWhatThePointsCoverAndOpensMyRewards() throws Exception {
        String mobile = "+962791301002";
        Host.signIn(mobile, true);
        Host.server().addPoints(mobile, 100);
        final Master master = openLoyaltyTab();
        Host.runUntil(() -> Host.text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("100"), 5000);

        // The rewards image starts RewardWallet for a result with the balance in the CurrentPoints
        // extra, and the kept IntentForResult is used later to hand the result back to Master.
        master.findViewById(R.id.RewardsImage).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(master).getNextStartedActivityForResult();
        assertEquals(100, forResult.intent.getIntExtra("CurrentPoints", -1));
        final RewardWallet wallet = Host.open(forResult.intent);
        final ListView list = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> list.getAdapter() != null, 5000);
        // The wallet shows the balance it received in the extra.
        assertEquals("My points:  100", Host.text(wallet.getWindow().getDecorView(), R.id.MyPointsNumber));
        Host.layOut(list);
        // Row 1's image opens ImageActivity with that reward's title.
        list.getChildAt(1).findViewById(R.id.image).performClick();
        Intent image = Host.nextScreen();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("Free Kunafa", image.getStringExtra("Title"));

        // 150 points for the kunafa: more than the balance, so nothing is asked or sent.
        tapRedeem(list, 1);
        // A reward dearer than the balance stops at the toast, and no confirmation dialog is ever
        // created.
        assertEquals("You do not have enough points", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // 50 points for the lemon mint: confirmed, redeemed, congratulated.
        tapRedeem(list, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The confirmation is a MaterialDialog, so once the latest dialog is something else the
        // redeem call has returned and the congratulations dialog is up.
        Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof MaterialDialog), 5000);
        Dialog congratulations = ShadowDialog.getLatestDialog();
        assertEquals("Congratulations!", Host.text(congratulations.getWindow().getDecorView(), R.id.title));
        congratulations.findViewById(R.id.positiveBtn).performClick();
        // The positive button finishes the wallet with RESULT_OK, the result that makes Master
        // reload the points and open My rewards.
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());

        // Back on the Loyalty tab: points reloaded, My rewards opened.
        shadowOf(master).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        Host.runUntil(() -> Host.text(master.getWindow().getDecorView(), R.id.MyPointsNumber).endsWith("50"), 5000);
        assertEquals("My points:  50", Host.text(master.getWindow().getDecorView(), R.id.MyPointsNumber));
        // The next started screen after the result is RewardsListActivity.
        assertEquals(RewardsListActivity.class.getName(), Host.nextScreen().getComponent().getClassName());
    }

    @Test
    public void walletTellsOutOfStockAndAlreadyTakenAndCancelStaysOnLoyalty() throws Exception {
        String mobile = "+962791301003";
        Host.signIn(mobile, true);
        // 1100 points covers every reward used here, so each tap reaches the confirmation; the
        // wallet is opened directly with the balance in its extra, without Master.
        Host.server().addPoints(mobile, 1100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardWallet.class).putExtra("CurrentPoints", 1100);
        RewardWallet wallet = Host.open(intent);
        final ListView list = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> list.getAdapter() != null, 5000);

        // The feast voucher (1000 points) has no stock left.
        tapRedeem(list, 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal comes back from the server, so the test waits for the toast instead of
        // checking right after the click.
        Host.runUntil(() -> "Out of stock".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Out of stock", ShadowToast.getTextOfLatestToast());

        // The lemon mint is redeemed; "cancel" on the congratulations closes with result 1.
        tapRedeem(list, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof MaterialDialog), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).performClick();
        assertTrue(wallet.isFinishing());
        // The negative button ends the wallet with result code 1 instead of RESULT_OK.
        assertEquals(1, shadowOf(wallet).getResultCode());

        // Taken once, it can't be taken again while it is valid.
        wallet = Host.open(intent);
        final ListView again = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> again.getAdapter() != null, 5000);
        tapRedeem(again, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> "You have already taken this reward".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("You have already taken this reward", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the wallet open and only shows a toast.
        assertFalse(wallet.isFinishing());
    }

    @Test
    public void myRewardsListsRedeemedRewardsPageByPageWithExpiryDates() throws Exception {
        String mobile = "+962791301004";
        Host.signIn(mobile, true);
        // One captured time keeps the setup and the expected dates in step. Trace: the mints are
        // redeemed 200, 150, 100 and 50 days ago, each after 50 new points. The dates asserted
        // below put expiry 30 days after redemption, so each mint has lapsed 20 days before the
        // next is taken. The kunafa then costs 150 points today.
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
        Intent started = Host.nextScreen();
        assertEquals(RewardsListActivity.class.getName(), started.getComponent().getClassName());
        RewardsListActivity rewards = Host.open(started);
        final ListView list = rewards.findViewById(R.id.listview);
        // The server sends 4 a page; the rows shown near the end fetch page 2.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 5000);
        // All five rows are laid out: four from page 1 and the fifth fetched as page 2.
        assertEquals(5, Host.layOut(list));
        assertEquals("Free Kunafa", Host.text(list.getChildAt(0), R.id.title));
        // Newest first: the kunafa expires 30 days from today, and row 1, the mint from 50 days
        // ago, expired 20 days ago.
        assertEquals(now.plusDays(30).toLocalDate().toString(), Host.text(list.getChildAt(0), R.id.dateText));
        assertEquals(now.minusDays(50 - 30).toLocalDate().toString(), Host.text(list.getChildAt(1), R.id.dateText));
        // An expired reward's row is drawn at half opacity.
        assertEquals(0.5f, list.getChildAt(1).getAlpha(), 0f);
        // Row 4, the oldest mint redeemed 200 days ago, shows an expiry 170 days ago.
        assertEquals(now.minusDays(200 - 30).toLocalDate().toString(), Host.text(list.getChildAt(4), R.id.dateText));
    }

    /**
     * The message the screens toast when a call fails.
     */
    private static final String SOME_WRONG = "Something went wrong. Please try again.";

    @Test
    public void walletHidesTheSpinnerWhenARedeemCannotBeSent() throws Exception {
        Host.signIn("+962791301006", true);
        // The extra claims 100 points, enough for the 50-point mint in row 0, so the tap reaches
        // the confirmation even though this user has no points on the server.
        RewardWallet wallet = Host.open(new Intent(RuntimeEnvironment.getApplication(), RewardWallet.class).putExtra("CurrentPoints", 100));
        final ListView list = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> list.getAdapter() != null, 5000);
        try {
            // Status 0 is the dropped connection, as the loop in the next test pairs it; passing
            // null in finally removes the fault even when an assertion throws.
            Host.server().fail("Reward/Redeem", 0);
            tapRedeem(list, 0);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(Host.runUntil(() -> SOME_WRONG.equals(ShadowToast.getTextOfLatestToast()), 5000));
            // After the failure the wallet's spinner is gone rather than left spinning.
            assertEquals(View.GONE, wallet.findViewById(R.id.progressBar).getVisibility());
        } finally {
            Host.server().fail("Reward/Redeem", null);
        }
    }

    @Test
    public void myRewardsTellAFailedFirstPageAndAskAgainForAFailedNextPage() throws Exception {
        String mobile = "+962791301007";
        Host.signIn(mobile, true);
        LocalDateTime now = LocalDateTime.now();
        // Five lemon mints, each expired before the next is taken: four on page 1, one on page 2.
        for (int i = 0; i < 5; i++) {
            Host.server().setNow(now.minusDays(200 - 50 * i));
            Host.server().addPoints(mobile, 50);
            redeemOnServer("1");
        }
        Host.server().setNow(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardsListActivity.class);
        try {
            // The first page request fails, so this opening can only hide its spinner and toast
            // the failure.
            Host.server().fail("Reward/GetUserRewards", 0);
            final View firstSpinner = Host.open(intent).findViewById(R.id.progressBar);
            // runUntil returns whether the condition came true in time, so wrapping it in
            // assertTrue fails the test on a timeout.
            assertTrue(Host.runUntil(() -> firstSpinner.getVisibility() == View.GONE, 5000));
            assertEquals(SOME_WRONG, ShadowToast.getTextOfLatestToast());

            // Page 1 arrives offline, so page 2 is not sent; then it fails with an error status and a dropped connection.
            Host.server().fail("Reward/GetUserRewards", null);
            RewardsListActivity rewards = Host.open(intent);
            Host.setOnline(false);
            final ListView list = rewards.findViewById(R.id.listview);
            final View spinner = rewards.findViewById(R.id.progressBar);
            assertTrue(Host.runUntil(() -> list.getAdapter() != null, 5000));
            // Binding the last row asks for the next page.
            list.getAdapter().getView(3, null, list);
            Host.setOnline(true);
            // Each failure mode must show the spinner when page 2 is asked for and hide it again
            // once the call fails. The count stays at 4, so the next bind can ask once more.
            for (int status : new int[] {500, 0}) {
                Host.server().fail("Reward/GetUserRewards", status);
                list.getAdapter().getView(3, null, list);
                assertEquals(View.VISIBLE, spinner.getVisibility());
                assertTrue(Host.runUntil(() -> spinner.getVisibility() == View.GONE, 5000));
            }
            Host.server().fail("Reward/GetUserRewards", null);
            // With the fault cleared, binding row 3 again fetches page 2 and the fifth mint joins
            // the list.
            list.getAdapter().getView(3, null, list);
            assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 5, 5000));
        } finally {
            Host.server().fail("Reward/GetUserRewards", null);
            Host.setOnline(true);
        }
    }

    @Test
    public void newUserHasAnEmptyPointsHistoryAndNoRewards() throws Exception {
        // A new user has no grants and no redemptions, so both screens end on their empty views.
        Host.signIn("+962791301005", true);
        final MyPoints points = Host.open(new Intent(RuntimeEnvironment.getApplication(), MyPoints.class));
        final View emptyText = points.findViewById(R.id.emptyText);
        Host.runUntil(() -> emptyText.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        final RewardsListActivity rewards = Host.open(new Intent(RuntimeEnvironment.getApplication(), RewardsListActivity.class));
        final View empty = rewards.findViewById(R.id.backgroundEmpty);
        Host.runUntil(() -> empty.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view of My rewards carries its own message text.
        assertEquals("You have no rewards yet", Host.text(empty, R.id.textEmpty));
    }
}
