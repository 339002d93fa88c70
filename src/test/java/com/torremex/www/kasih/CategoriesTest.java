/*
 * Tests the category screens: PagerActivity turns sub-categories into tabs, and SubCatigory lists
 * them page by page. A row click opens either ItemsListActivity or a deeper SubCatigory. Each test
 * changes the shared store server (extra categories, forced failures, offline mode) and undoes it
 * in finally blocks. They also check the retry button, spinner and network banner after failed
 * fetches. categoryRows is the common wait: it scans the fragment manager until a
 * CategoriesFragment list has an adapter with rows.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torremex.www.kasih.ordering.ItemsListActivity;
import com.torremex.www.kasih.ordering.SubCatigory;
import com.torremex.www.kasih.products.CategoriesFragment;
import com.torremex.www.kasih.products.PagerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * Same default-handler rule as the other screen tests.
     */
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    /** The sub-category list of the CategoriesFragment on screen, once it has rows. */
    private static ListView categoryRows(FragmentActivity activity) throws Exception {
        // A one-slot array lets the lambda record the list, since a lambda can only capture
        // effectively final locals.
        final ListView[] rows = new ListView[1];
        Host.runUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof CategoriesFragment && f.getView() != null) {
                    ListView list = f.getView().findViewById(R.id.gridview);
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                        rows[0] = list;
                    }
                }
            }
            // If no fragment has rows within 5 seconds this stays null, and the caller fails on a
            // null list rather than here.
            return rows[0] != null;
        }, 5000);
        return rows[0];
    }

    private static String rowTitle(ListView rows, int position) {
        // The row is built directly from the adapter with no recycled view, so this works for rows
        // that are not on screen.
        View row = rows.getAdapter().getView(position, null, rows);
        // Rows show titles in capitals (for example GRILLS), while the intent a row starts carries
        // the name as stored (Grills).
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Recipes as the drawer opens them. */
    private static Intent recipes() {
        // Id "1" is the parent whose only child on the server is category 10, which the tests show
        // as FAMILY MEALS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCatigory.class);
        intent.putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.OurRecipes_st));
        intent.putExtra("id", "1");
        intent.putExtra("selectedBrandName", "Kasih");
        intent.putExtra("selectedBrandId", "1");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Test
    public void menuTileShowsATabPerCategoryAndARowOpensItsProducts() throws Exception {
        Host.signIn("+962791004001", true);
        // Two basket lines at 9.5 and 3 JOD make the footer show quantity 2 and JOD 12.5 (9.5 +
        // 3).
        Host.save("Basket", "{\"BasketItems\":[{\"ItemId\":\"105\",\"ItemPriceUnit\":\"JOD\",\"ItemTotalPrice\":\"9.5\"},"
                + "{\"ItemId\":\"109\",\"ItemPriceUnit\":\"JOD\",\"ItemTotalPrice\":\"3\"}]}");
        // As Home's second tile opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagerActivity.class);
        intent.putExtra("Title", "Menu");
        intent.putExtra("id", "2");
        intent.putExtra("position", 0);
        intent.putExtra("selectedBrandName", "Kasih");
        intent.putExtra("selectedBrandId", "1");
        PagerActivity pager = Host.open(intent);
        ViewPager tabs = pager.findViewById(R.id.viewpager);
        // The tab adapter is only set after the categories arrive, so its presence is the signal
        // to read titles.
        assertTrue(Host.runUntil(() -> tabs.getAdapter() != null, 8000));
        // Six sub-categories come in two pages; all become tabs.
        String[] titles = {"Main Dishes", "Sandwiches", "Salads", "Desserts", "Drinks", "Most Popular"};
        // All six titles must be tabs even though the server sends them in two pages, so the pager
        // must have gathered both pages before setting the adapter.
        assertEquals(titles.length, tabs.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getAdapter().getPageTitle(i).toString());
        }
        assertTrue(Host.runUntil(() -> pager.findViewById(R.id.viewCartButton).getVisibility() == View.VISIBLE, 3000));
        assertEquals("2", ((TextView) pager.findViewById(R.id.quantityFooter)).getText().toString());
        assertEquals("JOD 12.5", ((TextView) pager.findViewById(R.id.priceFooter)).getText().toString());

        ListView rows = categoryRows(pager);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("GRILLS", rowTitle(rows, 0));
        // Row 0 is clicked with a null view; the id extra "201" is the category id, sent as a
        // string.
        rows.performItemClick(null, 0, 0);
        Intent products = Host.nextStarted();
        assertEquals(ItemsListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("Grills", products.getStringExtra("Title"));
        assertEquals("201", products.getStringExtra("id"));
        assertEquals("1", products.getStringExtra("selectedBrandId"));
    }

    @Test
    public void recipesListSubCategoriesAndARowWithSubCategoriesOpensTheDeeperList() throws Exception {
        Host.signIn("+962791004002", true);
        // Category 101 under parent 10 gives Family Meals a child, which makes its row open
        // another SubCatigory rather than a product list.
        JsonObject deeper = new JsonObject();
        deeper.addProperty("Id", 101);
        deeper.addProperty("ParentId", 10);
        deeper.addProperty("Name", "Weekend Feasts");
        server.data().getAsJsonArray("Categories").add(deeper);
        try {
            SubCatigory screen = Host.open(recipes());
            ListView rows = categoryRows(screen);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals("FAMILY MEALS", rowTitle(rows, 0));
            rows.performItemClick(null, 0, 0);
            Intent next = Host.nextStarted();
            assertEquals(SubCatigory.class.getName(), next.getComponent().getClassName());
            assertEquals("Family Meals", next.getStringExtra("Title"));
            assertEquals("10", next.getStringExtra("id"));
            ListView deeperRows = categoryRows(Host.open(next));
            assertEquals("WEEKEND FEASTS", rowTitle(deeperRows, 0));
        } finally {
            // Removed in finally so the shared category list is as before even when an assertion
            // fails.
            server.data().getAsJsonArray("Categories").remove(deeper);
        }
    }

    @Test
    public void nextPageOfflineOrNotFetchedIsAskedForAgain() throws Exception {
        Host.signIn("+962791004004", true);
        JsonArray all = server.data().getAsJsonArray("Categories");
        // Ids 111 to 114 under parent 1 give the Recipes screen five rows in all (Family Meals
        // plus four boxes), enough for a second page.
        for (int i = 0; i < 4; i++) {
            all.add(JsonParser.parseString("{\"Id\":" + (111 + i) + ",\"ParentId\":1,\"Name\":\"Box " + i + "\"}"));
        }
        SubCatigory screen;
        // Both calls run while this thread holds the server's monitor; per the comment below, the
        // first page's answer waits at the store until the lock is released, and by then the test
        // is offline.
        synchronized (server) {
            // The first page waits at the store while the connection drops.
            screen = Host.open(recipes());
            Host.setOnline(false);
        }
        try {
            ListView rows = categoryRows(screen);
            // Asking the adapter for row 3 is what the test uses to make the list want its next
            // page; here it happens while offline, so the page is not fetched.
            rows.getAdapter().getView(3, null, rows);
            Host.setOnline(true);
            // Then a dropped connection and an answer with no body: each time the page is asked for again.
            View spinner = screen.findViewById(R.id.progressBar);
            // Status 0 drops the connection and 500 gives an answer with no body; after each, the
            // spinner must go away again so the next getView can retry.
            for (int status : new int[]{0, 500}) {
                server.fail("Category/GetCategories", status);
                rows.getAdapter().getView(3, null, rows);
                assertTrue(Host.runUntil(() -> spinner.getVisibility() == View.GONE, 5000));
            }
            // null clears the forced failure; the next request then brings the second page and the
            // count reaches 5.
            server.fail("Category/GetCategories", null);
            rows.getAdapter().getView(3, null, rows);
            assertTrue(Host.runUntil(() -> rows.getAdapter().getCount() == 5, 5000));
        } finally {
            Host.setOnline(true);
            server.fail("Category/GetCategories", null);
            // The four extra categories were appended last, so removing the last four entries
            // restores the list.
            for (int i = 0; i < 4; i++) {
                all.remove(all.size() - 1);
            }
        }
    }

    @Test
    public void firstPageNotFetchedOffersRetry() throws Exception {
        Host.signIn("+962791004005", true);
        try {
            // With the first page failing there are no rows, so the retry button is the only way
            // to load again.
            server.fail("Category/GetCategories", 500);
            SubCatigory screen = Host.open(recipes());
            View retry = screen.findViewById(R.id.sendButton);
            assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
            // The retry now meets a dropped connection; the button must come back and the spinner
            // must not be left showing.
            server.fail("Category/GetCategories", 0);
            retry.performClick();
            assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
            assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
            server.fail("Category/GetCategories", null);
            retry.performClick();
            // categoryRows waits for the rows, so the retry click only has to start the fetch.
            assertEquals("FAMILY MEALS", rowTitle(categoryRows(screen), 0));
        } finally {
            server.fail("Category/GetCategories", null);
        }
    }

    @Test
    public void offlineShowsRetryWhichLoadsTheRows() throws Exception {
        Host.signIn("+962791004003", true);
        // Offline is set before the screen opens, so the network banner is shown at once, without
        // a wait.
        Host.setOnline(false);
        SubCatigory screen = Host.open(recipes());
        View retry = screen.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NetworkLayout).getVisibility());
        assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
        Host.setOnline(true);
        retry.performClick();
        // The banner is hidden right after the click, before the rows come in.
        assertEquals(View.GONE, screen.findViewById(R.id.NetworkLayout).getVisibility());
        assertEquals("FAMILY MEALS", rowTitle(categoryRows(screen), 0));
    }
}
