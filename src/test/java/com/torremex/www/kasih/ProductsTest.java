/*
 * Robolectric tests of the product listings: the Offers grid in ItemsListActivity and the tabbed
 * menu in PagerActivity, whose last tab pages through the most popular products. Each test signs
 * in with its own phone number and opens a screen through Host with the extras Home's tiles would
 * send. It then polls with Host.runUntil until the views reach the expected state. Failure paths
 * come from Host.setOnline and Host.server().fail(path, status), and holding the server's monitor
 * keeps a request waiting at a chosen moment. Every test that changes online state, a failure or
 * the server's data undoes it in a finally block.
 */
package com.torremex.www.kasih;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torremex.www.kasih.addToBasket.AddToBasketPager;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.ordering.ItemsListActivity;
import com.torremex.www.kasih.products.PagerActivity;
import com.torremex.www.kasih.products.ProductsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * JUnit applies a rule only from a public field, so this must stay public.
     */
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    @Before
    public void setUp() throws Exception {
        Host.server();
    }

    /** The grid of the ProductsFragment on screen, once it holds at least the given number of products. */
    private static GridView grid(FragmentActivity activity, int atLeast) throws Exception {
        // A one-slot array lets the lambda record the grid, since a lambda can capture only
        // effectively final locals.
        final GridView[] found = new GridView[1];
        Host.runUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only a resumed fragment with a view counts; that view must contain
                // R.id.listView, or findViewById returns null and the next line throws.
                if (f instanceof ProductsFragment && f.isResumed() && f.getView() != null) {
                    GridView grid = f.getView().findViewById(R.id.listView);
                    // A grid with an adapter but too few rows is passed over and polled again;
                    // when several fragments match, the last one found wins.
                    if (grid.getAdapter() != null && grid.getAdapter().getCount() >= atLeast) {
                        found[0] = grid;
                    }
                }
            }
            // Returning true ends the wait early; if 8000 passes first, found[0] is still null, so
            // null is returned and the caller fails on its first use of the grid.
            return found[0] != null;
        }, 8000);
        return found[0];
    }

    private static String cell(GridView grid, int position, int id) {
        // A null convert view makes the adapter build a fresh cell, so reading text never touches
        // the cells the grid is showing; id must name a TextView in that cell or the cast fails.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** ItemsListActivity as Home's first tile opens it. */
    private static Intent offers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemsListActivity.class);
        intent.putExtra("Title", "Offers");
        intent.putExtra("id", "1");
        intent.putExtra("selectedBrandName", "Kasih");
        intent.putExtra("selectedBrandId", "1");
        return intent;
    }

    @Test
    public void offersGridShowsProductsAndATapOpensTheItemPages() throws Exception {
        Host.signIn("+962791005001", true);
        ItemsListActivity screen = Host.open(offers());
        GridView grid = grid(screen, 2);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Lunch Deal", cell(grid, 0, R.id.productTitle));
        assertEquals("4.5 JOD", cell(grid, 0, R.id.priceUnitHeader));
        assertEquals("Grill Night", cell(grid, 1, R.id.productTitle));

        // Clicks position 1 with id 1 and no view; the started intent must carry that same
        // position, the category title and brand from offers(), and the list as JSON.
        grid.performItemClick(null, 1, 1);
        Intent pages = Host.nextStarted();
        assertEquals(AddToBasketPager.class.getName(), pages.getComponent().getClassName());
        assertEquals(1, pages.getIntExtra("position", -1));
        assertEquals("Offers", pages.getStringExtra("CategoryName"));
        assertEquals("Kasih", pages.getStringExtra("selectedBrandName"));
        assertEquals("1", pages.getStringExtra("selectedBrandId"));
        // itemsObject holds the whole list, not just the tapped product, so index 1 of the decoded
        // list must be the tapped one.
        ProductsItems items = new Gson().fromJson(pages.getStringExtra("itemsObject"), ProductsItems.class);
        assertEquals("Grill Night", items.getProductItems().get(1).getName());
    }

    @Test
    public void mostPopularTabListsTheBrandsPopularProductsPageAfterPage() throws Exception {
        Host.signIn("+962791005002", true);
        PagerActivity pager = menu();
        ViewPager tabs = menuTabs(pager);
        // The last tab is Most Popular; taking the count minus one finds it however many category
        // tabs come before it.
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        assertEquals("Most Popular", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
        // Four come on the first page; drawing the last rows asks for the fifth.
        GridView grid = grid(pager, 4);
        grid.getAdapter().getView(3, null, grid);
        // Exactly five means the second page added one product to the first four.
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 5, 5000));
        // Order matters: the second page's product must follow the first page's four.
        String[] popular = {"Mixed Grill", "Chicken Maqluba", "Mansaf", "Chicken Shawarma", "Kunafa"};
        for (int i = 0; i < popular.length; i++) {
            assertEquals(popular[i], cell(grid, i, R.id.productTitle));
        }
    }

    /** The menu as Home's second tile opens it, once its tabs are up. */
    private static ViewPager menuTabs(PagerActivity pager) throws Exception {
        ViewPager tabs = pager.findViewById(R.id.viewpager);
        assertTrue(Host.runUntil(() -> tabs.getAdapter() != null, 8000));
        return tabs;
    }

    private static PagerActivity menu() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagerActivity.class);
        intent.putExtra("Title", "Menu");
        intent.putExtra("id", "2");
        intent.putExtra("position", 0);
        intent.putExtra("selectedBrandName", "Kasih");
        intent.putExtra("selectedBrandId", "1");
        return Host.open(intent);
    }

    /** The list (by id) of the pager's tab at position, when that tab has a view. */
    private static AbsListView tabList(PagerActivity pager, int position, int id) {
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // this finds the tab without the adapter; a tab not yet made, or whose view is gone,
        // yields null.
        Fragment tab = pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return tab == null || tab.getView() == null ? null : tab.getView().findViewById(id);
    }

    @Test
    public void popularPageThatCantBeFetchedIsAskedForAgain() throws Exception {
        Host.signIn("+962791005004", true);
        PagerActivity pager = menu();
        ViewPager tabs = menuTabs(pager);
        int popular = tabs.getAdapter().getCount() - 1;
        AbsListView grid;
        synchronized (Host.server()) {
            // The tab's first page waits at the store while the connection drops.
            tabs.setCurrentItem(popular, false);
            // The list is looked up inside the block, so the test holds it before any answer can
            // arrive.
            grid = tabList(pager, popular, R.id.listView);
            Host.setOnline(false);
        }
        try {
            assertTrue(Host.runUntil(() -> grid.getAdapter() != null, 5000));
            // Drawing row 3 asks for a further page while still offline.
            grid.getAdapter().getView(3, null, grid);
            Host.setOnline(true);
            // Then a dropped connection and an answer with no body: each time the page is asked for again.
            View spinner = ((View) grid.getParent()).findViewById(R.id.progressBar);
            // After each failure the spinner must hide again, showing the request ended and a
            // later draw may ask once more.
            for (int status : new int[]{0, 500}) {
                Host.server().fail("Product/GetMostPopularProducts", status);
                grid.getAdapter().getView(3, null, grid);
                assertTrue(Host.runUntil(() -> spinner.getVisibility() == View.GONE, 5000));
            }
            // Passing null clears the failure for that path, so the next draw fetches normally and
            // the fifth product arrives.
            Host.server().fail("Product/GetMostPopularProducts", null);
            grid.getAdapter().getView(3, null, grid);
            assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 5, 5000));
        } finally {
            // Runs even after a failed assertion, so later tests find the connection up and the
            // endpoint answering.
            Host.setOnline(true);
            Host.server().fail("Product/GetMostPopularProducts", null);
        }
    }

    @Test
    public void tabsMadeAgainShowTheirListsAgain() throws Exception {
        Host.signIn("+962791005005", true);
        PagerActivity pager = menu();
        ViewPager tabs = menuTabs(pager);
        int popular = tabs.getAdapter().getCount() - 1;
        tabs.setCurrentItem(popular, false);
        // Five rows show that both popular pages loaded before the test switches away.
        assertTrue(Host.runUntil(() -> tabList(pager, popular, R.id.listView).getCount() == 5, 5000));
        // Far tabs lose their views; coming back makes them again, from the same fragments.
        tabs.setCurrentItem(0, false);
        // The first tab uses R.id.gridview rather than listView and holds two products; polling
        // gives the pager time to make that tab's view again.
        assertTrue(Host.runUntil(() -> tabList(pager, 0, R.id.gridview).getCount() == 2, 5000));
        tabs.setCurrentItem(popular, false);
        // Five rather than four means the made-again view shows both pages, not only the first.
        assertTrue(Host.runUntil(() -> tabList(pager, popular, R.id.listView).getCount() == 5, 5000));
    }

    @Test
    public void menuWhosePagesCantBeFetchedSaysSoAndCloses() throws Exception {
        Host.signIn("+962791005007", true);
        PagerActivity offline;
        synchronized (Host.server()) {
            // Opening the menu while the monitor is held keeps its requests waiting until offline
            // is set.
            offline = menu();
            Host.setOnline(false);
        }
        try {
            // The first page comes, the second finds no connection: the dialog's OK closes the screen.
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && "No internet connection"
                    .equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 5000));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Checked straight after the click, with no waiting.
            assertTrue(offline.isFinishing());
            Host.setOnline(true);

            // The second page's request waits at the store, held while the first answer is handled, and is dropped.
            PagerActivity pager;
            synchronized (Host.server()) {
                pager = menu();
            }
            // The dialog from the first half is remembered; a different latest dialog shows the
            // new screen has moved on.
            Dialog first = ShadowDialog.getLatestDialog();
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5000 ms, sleeping outside the monitor so requests can progress, then
            // runs 20 ms while holding it.
            while (ShadowDialog.getLatestDialog() == first && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                synchronized (Host.server()) {
                    Host.run(20);
                    if (ShadowDialog.getLatestDialog() != first) {
                        // The failure is set while the monitor is still held, so the waiting
                        // Category/GetCategories request meets it once released.
                        Host.server().fail("Category/GetCategories", 0);
                    }
                }
            }
            assertTrue(Host.runUntil(pager::isFinishing, 5000));
            // Unlike the offline case above, this failed request ends with a toast rather than the
            // dialog.
            assertEquals("Something went wrong please try again later", ShadowToast.getTextOfLatestToast());
        } finally {
            Host.setOnline(true);
            Host.server().fail("Category/GetCategories", null);
        }
    }

    @Test
    public void firstPageThatCantBeFetchedOffersRetry() throws Exception {
        Host.signIn("+962791005006", true);
        try {
            // Status 500 makes the first products request fail, so no grid appears and the retry
            // button shows.
            Host.server().fail("Product/GetProductsByCategory", 500);
            ItemsListActivity screen = Host.open(offers());
            View retry = screen.findViewById(R.id.sendButton);
            assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
            Host.server().fail("Product/GetProductsByCategory", 0);
            retry.performClick();
            // A second failure must bring retry back with the spinner hidden, so the screen can be
            // retried again and again.
            assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
            assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
            Host.server().fail("Product/GetProductsByCategory", null);
            retry.performClick();
            // With the failure cleared, the third click loads both offers.
            assertEquals(2, grid(screen, 2).getAdapter().getCount());
        } finally {
            Host.server().fail("Product/GetProductsByCategory", null);
        }
    }

    @Test
    public void productWithoutPricesShowsNoPriceOnARecycledCell() throws Exception {
        Host.signIn("+962791005008", true);
        JsonObject grillNight = null;
        // Finds the product whose Id is 115; if there is none, grillNight stays null and the next
        // line throws.
        for (JsonElement p : Host.server().data().getAsJsonArray("Products")) {
            if (p.getAsJsonObject().get("Id").getAsInt() == 115) {
                grillNight = p.getAsJsonObject();
            }
        }
        // The old Prices are kept and put back in finally, because the change is made to the
        // server's own data.
        JsonElement prices = grillNight.get("Prices");
        grillNight.add("Prices", new JsonArray());
        try {
            GridView grid = grid(Host.open(offers()), 2);
            View cell = grid.getAdapter().getView(0, null, grid);
            // The grid hands the Lunch Deal's cell back for the Grill Night
            cell = grid.getAdapter().getView(1, cell, grid);
            // INVISIBLE, not GONE: the reused cell must hide the price kept from Lunch Deal while
            // still keeping its space.
            assertEquals(View.INVISIBLE, cell.findViewById(R.id.priceUnitHeader).getVisibility());
        } finally {
            grillNight.add("Prices", prices);
        }
    }

    @Test
    public void offlineShowsRetryWhichLoadsTheGrid() throws Exception {
        Host.signIn("+962791005003", true);
        // Going offline before the screen opens means the first load finds no connection.
        Host.setOnline(false);
        ItemsListActivity screen = Host.open(offers());
        View retry = screen.findViewById(R.id.sendButton);
        // The network layout is visible right after open, before any polling; the retry button may
        // take longer to show.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NetworkLayout).getVisibility());
        assertTrue(Host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 3000));
        Host.setOnline(true);
        retry.performClick();
        // Checked straight after the click: the network layout hides at once, before the grid is
        // polled for.
        assertEquals(View.GONE, screen.findViewById(R.id.NetworkLayout).getVisibility());
        assertEquals(2, grid(screen, 2).getAdapter().getCount());
    }
}
