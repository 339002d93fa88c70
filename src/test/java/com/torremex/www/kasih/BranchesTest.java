/*
 * Robolectric tests of the branches list, its paging and cache, branch details, the location
 * check-in Master runs at start, and the rate-us push. Tests append branches to the data behind
 * Host.server(), and tearDown removes them again so every test starts from the same three
 * branches. Injected server failures are cleared in finally blocks. checkInAt replays the
 * permission request and answer with a chosen last known location.
 */
package com.torremex.www.kasih;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torremex.www.kasih.branches.BranchDetails;
import com.torremex.www.kasih.branches.Branches;
import com.torremex.www.kasih.utils.AppState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BranchesTest {
    /**
     * The number of branches this test appended; tearDown removes that many from the end, so
     * appended ones must stay last.
     */
    private int addedBranches;

    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    @After
    public void tearDown() throws Exception {
        JsonArray branches = Host.server().data().getAsJsonArray("Branches");
        for (; addedBranches > 0; addedBranches--) {
            branches.remove(branches.size() - 1);
        }
    }

    private void addBranch(int id, String name) throws Exception {
        // Each added branch has brand 1, so it joins the same list as the existing branches, and
        // has no images.
        Host.server().data().getAsJsonArray("Branches").add(JsonParser.parseString("{\"Id\":" + id + ",\"BrandId\":1,\"Name\":\""
                + name + "\",\"Description\":\"\",\"Mobile\":\"+962790000099\",\"Latitude\":29.53,\"Longitude\":35.0,"
                + "\"OpeningHours\":\"\",\"Address\":\"Aqaba\",\"Images\":[]}"));
        addedBranches++;
    }

    /**
     * Loyalty points of the user signed in last, read straight from the server.
     */
    private static int balance() throws Exception {
        return Host.api().getUserLoyalty(AppState.cachedId, AppState.languageId)
                .execute().body().getBalance();
    }

    @Test
    public void branchListPagesAndOpensDetailsWithMapAndCall() throws Exception {
        Host.signIn("+962791302001", true);
        addBranch(901, "Aqaba");
        addBranch(902, "Aqaba Port");
        Branches branches = Host.open(new Intent(RuntimeEnvironment.getApplication(), Branches.class));
        final ListView list = branches.findViewById(R.id.listview);
        // 4 a page from the server; the rows near the end fetch page 2.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 5000);
        assertEquals(5, list.getAdapter().getCount());
        // Rows exist as children only after layout, which getChildAt below needs.
        Host.layOut(list);
        assertEquals("Abdoun", Host.text(list.getChildAt(0), R.id.title));
        // The fifth row, from page 2, shows that the second page was appended.
        assertEquals("Aqaba Port", Host.text(list.getChildAt(4), R.id.title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = Host.nextScreen();
        assertEquals(BranchDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("Abdoun", started.getStringExtra("Title"));
        // The details screen is told which branch to load through the Title and id extras.
        assertEquals("1", started.getStringExtra("id"));

        final BranchDetails details = Host.open(started);
        final View root = details.getWindow().getDecorView();
        Host.runUntil(() -> Host.text(root, R.id.OpeningText).length() > 0, 5000);
        assertEquals("Abdoun", Host.text(root, R.id.txtTitle));
        assertEquals("Daily 10:00 - 23:30", Host.text(root, R.id.OpeningText));
        assertEquals("Abdoun Circle, Amman", Host.text(root, R.id.AddressText));
        // Two images give the pager two pages, and the right arrow shows there is a next one.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) root.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rightArrow).getVisibility());

        root.findViewById(R.id.LocationImage).performClick();
        Intent map = Host.nextScreen();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is built from the branch's coordinates and its name.
        assertEquals("http://maps.google.com/maps?q=loc:31.947,35.883 (Abdoun)", map.getDataString());
        root.findViewById(R.id.CallImage).performClick();
        Intent call = Host.nextScreen();
        // ACTION_DIAL only opens the dialer with the number filled in.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+962790000001", call.getDataString());
    }

    @Test
    public void branchListShowsTheCachedPageFirstThenTheServers() throws Exception {
        Host.signIn("+962791302002", true);
        Branches first = Host.open(new Intent(RuntimeEnvironment.getApplication(), Branches.class));
        final ListView firstList = first.findViewById(R.id.listview);
        // Shown, and handed to the local store (one queue, so saved before the next screen reads it).
        Host.runUntil(() -> firstList.getAdapter() != null, 5000);
        // Added after the first list was stored, so only the server knows this branch: the cache
        // holds 3, the server 4.
        addBranch(903, "Madaba");

        // The stand-in answers one request at a time under its own lock: held here, the server's page waits.
        final ListView list;
        synchronized (Host.server()) {
            Branches again = Host.open(new Intent(RuntimeEnvironment.getApplication(), Branches.class));
            list = again.findViewById(R.id.listview);
            Host.runUntil(() -> list.getAdapter() != null, 5000);
            // While the server is held, the 3 rows can only have come from the stored page.
            assertEquals(3, list.getAdapter().getCount());
        }
        // Once the lock is released, the server's page of 4 replaces the cached one.
        Host.runUntil(() -> list.getAdapter().getCount() == 4, 5000);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void nextPageOfflineOrNotFetchedIsAskedForAgain() throws Exception {
        Host.signIn("+962791302006", true);
        addBranch(904, "Irbid");
        addBranch(905, "Zarqa");
        // The first page is asked for without a check; the rows near its end find no connection.
        Host.setOnline(false);
        try {
            Branches branches = Host.open(new Intent(RuntimeEnvironment.getApplication(), Branches.class));
            final ListView list = branches.findViewById(R.id.listview);
            // The first page still arrives while the device reports offline, since that request
            // skips the check.
            assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));
            // Building the last row of page 1 triggers the next-page request, which finds no
            // connection, so the count stays 4.
            list.getAdapter().getView(3, null, list);
            Host.setOnline(true);
            // Then a dropped connection and an answer with no body: each time the page is asked for again.
            View spinner = branches.findViewById(R.id.progressBar);
            for (int status : new int[]{0, 500}) {
                Host.server().fail("Branch/GetBranchesByBrandId", status);
                // After each failed answer the spinner must go back to GONE, and the next build of
                // row 3 asks again.
                list.getAdapter().getView(3, null, list);
                assertTrue(Host.runUntil(() -> spinner.getVisibility() == View.GONE, 5000));
            }
            // Passing null clears the injected failure.
            Host.server().fail("Branch/GetBranchesByBrandId", null);
            list.getAdapter().getView(3, null, list);
            // With the server answering again, the retry brings the fifth branch.
            assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 5, 5000));
        } finally {
            // Restored even when an assertion fails, so later tests see an online device and a
            // healthy server.
            Host.setOnline(true);
            Host.server().fail("Branch/GetBranchesByBrandId", null);
        }
    }

    @Test
    public void detailsNotFetchedStopTheSpinnerAndSaySo() throws Exception {
        Host.signIn("+962791302007", true);
        try {
            for (int status : new int[]{0, 500}) {
                // Cleared every round, so the wait below sees this round's toast and not the last
                // one.
                ShadowToast.reset();
                Host.server().fail("Branch/GetBranchDetails", status);
                BranchDetails details = Host.open(new Intent(RuntimeEnvironment.getApplication(), BranchDetails.class)
                        .putExtra("Title", "Abdoun").putExtra("id", "1"));
                assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
                assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
                // A failed load must still hide the spinner.
                assertEquals(View.GONE, details.findViewById(R.id.progressBar).getVisibility());
            }
        } finally {
            Host.server().fail("Branch/GetBranchDetails", null);
        }
    }

    /**
     * Master as Splash opens it, with the device at the given place; the user allows the location
     * asked for in onCreate and the platform hands the answer back.
     */
    private static Master checkInAt(Double latitude, Double longitude, boolean allowed) throws Exception {
        // setup() runs the activity through create, start and resume, which is where the location
        // permission is requested.
        Master master = Robolectric.buildActivity(Master.class,
                new Intent(RuntimeEnvironment.getApplication(), Master.class)).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(master).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 17 must be passed back unchanged in onRequestPermissionsResult below.
        assertEquals(17, shadowOf(master).getLastRequestedPermission().requestCode);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowManager = shadowOf(manager);
        // The provider and the last known location are set before the answer is handed back, so
        // they are in place when check-in reads them.
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = null;
        // A null latitude leaves the last known location null, which is the no-fix case.
        if (latitude != null) {
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        shadowManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // The grant must match the result passed in, or the two would contradict each other.
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        master.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return master;
    }

    private static Dialog dialogShowing(final String branchName) throws Exception {
        // Waits for a showing dialog whose BranchName is the expected branch; the branch name is
        // the failure message.
        assertTrue(branchName, Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.BranchName) != null
                && branchName.equals(Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.BranchName)), 5000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkInNextToABranchChecksInAndThanks() throws Exception {
        Host.signIn("+962791302003", true);
        // At the Abdoun branch: the only one within range, so it is checked in at once.
        checkInAt(31.9471, 35.8831, true);
        Dialog thanks = dialogShowing("Abdoun");
        assertEquals("Thank you for visiting", Host.text(thanks.getWindow().getDecorView(), R.id.Description));
        assertEquals(View.GONE, thanks.findViewById(R.id.EventsDialog).getVisibility());
        // The check-in credited 20 points.
        assertEquals(20, balance());
        // The one reading done, the tracker is no longer registered for updates.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // After 3000 ms of looper time the thanks dialog has closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertFalse(thanks.isShowing());
    }

    @Test
    public void checkInFarAwayOffersTheNearestAndSeveralInRangeAreListed() throws Exception {
        Host.signIn("+962791302004", true);
        // In Jerash, far from every branch: the nearest is offered; OK opens its details.
        checkInAt(32.2803, 35.8993, true);
        Dialog visit = dialogShowing("Sweifieh Mall");
        assertEquals("Please visit us at", Host.text(visit.getWindow().getDecorView(), R.id.Description));
        visit.findViewById(R.id.OK).performClick();
        Intent details = Host.nextScreen();
        assertEquals(BranchDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("id"));
        assertEquals("Sweifieh Mall", details.getStringExtra("Title"));
        // Only offering the nearest branch checks nothing in, so the balance is still 0.
        assertEquals(0, balance());

        // Between the two Sweifieh branches: both listed; the one tapped is checked in.
        final Master master = checkInAt(31.9570, 35.8637, true);
        final ListView list = master.findViewById(R.id.listViewBranches);
        Host.runUntil(() -> master.findViewById(R.id.branchesLayout).getVisibility() == View.VISIBLE, 5000);
        // Two branches are in range here, so they are listed for the user to choose.
        assertEquals(2, list.getAdapter().getCount());
        Host.layOut(list);
        assertEquals("Sweifieh Mall", Host.text(list.getChildAt(1), R.id.title));
        // Row 1 is Sweifieh Mall, checked above, and tapping it checks in there.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialogShowing("Sweifieh Mall");
        assertEquals(20, balance());

        // Tapped again the same day: refused by the server, no thanks, the list usable again.
        ShadowDialog.reset();
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The list is re-enabled once the server's answer is handled, so this wait marks that the
        // refusal has arrived.
        Host.runUntil(list::isEnabled, 5000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(20, balance());

        // No fix yet: every branch is listed.
        final Master noFix = checkInAt(null, null, true);
        final ListView all = noFix.findViewById(R.id.listViewBranches);
        Host.runUntil(() -> noFix.findViewById(R.id.branchesLayout).getVisibility() == View.VISIBLE, 5000);
        // With no fix, all three branches are listed; the ones other tests added are gone by now.
        assertEquals(3, all.getAdapter().getCount());

        // Location refused: nothing is asked of the server.
        checkInAt(31.9471, 35.8831, false);
        // A refused permission ends in a toast and no check-in request.
        assertEquals("PERMISSION_DENIED", ShadowToast.getTextOfLatestToast());
        Host.run(300);
        assertEquals(20, balance());
    }

    @Test
    public void rateBranchPushSendsStarsAndFeedbackAndReloadsPoints() throws Exception {
        String mobile = "+962791302005";
        Host.signIn(mobile, true);
        // The push after a visit, received while the app was closed.
        final Master master = Robolectric.buildActivity(Master.class, new Intent(RuntimeEnvironment.getApplication(), Master.class)
                .putExtra("GCM", "RateUs").putExtra("GCMID", "2").putExtra("GCMBody", "How was Sweifieh?")).setup().get();
        final View root = master.getWindow().getDecorView();
        // First load of the points, with the looper's clock held so the dialog's 1 s has not passed yet.
        long end = System.currentTimeMillis() + 5000;
        while (!Host.text(root, R.id.MyPointsNumber).equals("My points:  0") && System.currentTimeMillis() < end) {
            // idle() runs only tasks already due, so delayed posts stay pending. The real sleep
            // gives the network thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("My points:  0", Host.text(root, R.id.MyPointsNumber));
        // The rating dialog has not appeared yet.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Points are added before the rating is sent, so the reload after rating shows 20 rather
        // than 0.
        Host.server().addPoints(mobile, 20);

        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 3000));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getCustomView();
        // The first line of the description is the push body.
        assertEquals("How was Sweifieh?", Host.text(form, R.id.rateUsDesc).split("\n")[0]);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.FeedBackEdit)).setText(" Friendly staff ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> "Thank you for rating us".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The latest rating the server received must be this one.
        JsonObject rating = Host.server().ratings().get(Host.server().ratings().size() - 1);
        assertEquals("Branch", rating.get("Kind").getAsString());
        assertEquals("2", rating.get("Id").getAsString());
        assertEquals(4.0, rating.get("RateValue").getAsDouble(), 0);
        // The feedback is sent trimmed of its surrounding spaces.
        assertEquals("Friendly staff", rating.get("FeedBack").getAsString());
        // The dialog reloaded the Loyalty tab's points.
        assertTrue(Host.runUntil(() -> Host.text(root, R.id.MyPointsNumber).equals("My points:  20"), 5000));
    }
}
