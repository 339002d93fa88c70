/*
 * Robolectric tests of the add-to-basket pager. Each test signs in its own number, fetches a
 * category's products through Host.api() and opens AddToBasketPager with them, then waits for the
 * visible item page. It then drives the options list, the quantity stepper and the add button.
 * Results are read from the footer prices, from the basket returned by Host.basket(), from the
 * badge over the basket icon and from the screens started.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.Gson;
import com.torremex.www.kasih.addToBasket.AddToBasketPager;
import com.torremex.www.kasih.addToBasket.ItemDetailsFragment;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.utils.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddToBasketTest {
    /** Each test signs in its own user: signing one in again ends the session the last test's calls still use. */
    private static final String MOBILE = "+9627911000";

    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    /** Opens the pager as ProductsFragment does, on the products of a category as the server lists them. */
    private AddToBasketPager openPager(String categoryId, int position) throws Exception {
        ProductsItems products = Host.api().getProductsByCategory(categoryId, "1", AppState.cachedId, AppState.languageId)
                .execute().body();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddToBasketPager.class);
        // The pager reads the products back from this Gson JSON string in the itemsObject extra,
        // with position choosing the first page shown.
        intent.putExtra("itemsObject", new Gson().toJson(products));
        intent.putExtra("position", position);
        intent.putExtra("CategoryName", "Grills");
        intent.putExtra("selectedBrandName", "Sample Kitchen");
        intent.putExtra("selectedBrandId", "1");
        return Host.open(intent);
    }

    private static View shownPage(FragmentActivity host) throws Exception {
        // A one-slot array lets the lambda hand the found view out, since a lambda can only
        // capture effectively final locals.
        final View[] page = new View[1];
        Host.runUntil(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                // A page counts as shown only when its fragment is the user-visible one and its
                // footer price is filled in. The pager also keeps neighbouring fragments alive, so
                // a page can exist before its item data is bound.
                if (f instanceof ItemDetailsFragment && f.getUserVisibleHint() && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.priceFooter)).getText().length() > 0) {
                    page[0] = f.getView();
                    return true;
                }
            }
            return false;
        }, 10000);
        // If the limit passes with no matching page, page[0] stays null and this assertion fails
        // with its message.
        assertNotNull("item details shown", page[0]);
        return page[0];
    }

    @Test
    public void itemWithOptionsIsAddedToTheBasket() throws Exception {
        Host.signIn(MOBILE + 1, true);
        AddToBasketPager pager = openPager("201", 0);
        View page = shownPage(pager);
        TextView footerPrice = page.findViewById(R.id.priceFooter);
        // The base price, with no options chosen yet.
        assertEquals("JOD 8.5", footerPrice.getText().toString());
        ExpandableListView options = page.findViewById(R.id.listViewOptions);

        page.findViewById(R.id.addToCartButton).performClick();
        // Bread is a required choice, so adding without it gives a toast naming the missing group
        // instead of a basket line.
        assertEquals(pager.getString(R.string.SelectOption_st) + " Bread", ShadowToast.getTextOfLatestToast());

        options.performItemClick(null, 2, 0);   // Sides: Fries (1.0)
        options.performItemClick(null, 6, 0);   // Bread: Tannour bread (0.25)
        // 8.5 base + 1.0 fries + 0.25 Tannour bread = 9.75.
        assertEquals("JOD 9.75", footerPrice.getText().toString());
        // getChildView builds each row from the adapter's stored state, so these checks see the
        // kept selection. Sides rows use a check box and Bread rows a radio button.
        CompoundButton fries = options.getExpandableListAdapter().getChildView(0, 0, false, null, options).findViewById(R.id.checkBox);
        CompoundButton tannour = options.getExpandableListAdapter().getChildView(1, 1, true, null, options).findViewById(R.id.radioButton);
        assertTrue(fries.getVisibility() == View.VISIBLE && fries.isChecked());
        assertTrue(tannour.getVisibility() == View.VISIBLE && tannour.isChecked());

        page.findViewById(R.id.addToCartButton).performClick();
        TextView count = pager.findViewById(R.id.quantityFooter);
        // The quantity footer changes only after the add completes, so the test waits for it
        // before reading the basket.
        Host.runUntil(() -> "1".equals(count.getText().toString()), 5000);
        assertEquals("1", count.getText().toString());
        Basket.BasketItem line = Host.basket().getBasketItems().get(0);
        assertEquals("101", line.getItemId());
        assertEquals("1", line.getItemQuantity());
        assertEquals(2, line.getItemOptions().size());
        // The stored total keeps its leading space.
        assertEquals(" 9.75", line.getItemTotalPrice());
        assertEquals("1", Host.badgeOver(pager.findViewById(R.id.basket)));
        pager.findViewById(R.id.viewCartButton).performClick();
        // View cart must start the checkout screen.
        assertEquals(CheckOutOrder.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    /**
     * Index 2 of the stepper raises the quantity by one and index 0 lowers it, as the price traces
     * below show.
     */
    private static View stepperButton(View page, int index) {
        return ((ViewGroup) page.findViewById(R.id.stepperTouch)).getChildAt(index);
    }

    /**
     * Reads the message text of the latest dialog, which these tests expect to be a
     * MaterialDialog.
     */
    private static String dialogContent() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** Page position of the pager once shown, drawn as a device draws the window. */
    private static View page(AddToBasketPager pager, int position) throws Exception {
        ((ViewPager) pager.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        View page = shownPage(pager);
        Host.run(300);   // an item without options then takes its stored quantity from the basket
        View decor = pager.getWindow().getDecorView();
        // Drawing the whole decor view into an ARGB_8888 bitmap of its own size runs the views'
        // drawing code before the page is returned.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return page;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")   // a phone's screen: an item's header and instructions footer show together
    public void linesMergeByItemWithoutOptionsAndStaySeparateWithOptions() throws Exception {
        Host.signIn(MOBILE + 2, true);
        AddToBasketPager pager = openPager("201", 0);
        View grill = shownPage(pager);
        ExpandableListView options = grill.findViewById(R.id.listViewOptions);
        // Arabic bread costs 0.0, so each grill line is 8.5.
        options.performItemClick(null, 5, 0);   // Bread: Arabic bread (0.0)
        grill.findViewById(R.id.addToCartButton).performClick();
        Host.runUntil(() -> "1".equals(Host.badgeOver(pager.findViewById(R.id.basket))), 5000);
        Host.run(1100);
        grill.findViewById(R.id.addToCartButton).performClick();
        // The second grill with the same options still becomes its own line, so the badge, which
        // counts lines, reaches 2.
        Host.runUntil(() -> "2".equals(Host.badgeOver(pager.findViewById(R.id.basket))), 5000);

        View kofta = page(pager, 2);
        TextView price = kofta.findViewById(R.id.priceFooter);
        stepperButton(kofta, 2).performClick();
        // Kofta at quantity 2: 2 × 5.5 = 11.0.
        assertEquals("JOD 11.0", price.getText().toString());
        kofta.findViewById(R.id.addToCartButton).performClick();
        Host.runUntil(() -> "3".equals(Host.badgeOver(pager.findViewById(R.id.basket))), 5000);
        Host.run(1100);
        stepperButton(kofta, 2).performClick();
        // The page kept quantity 2 after the add, so one more step gives 3 × 5.5 = 16.5.
        assertEquals("JOD 16.5", price.getText().toString());
        kofta.findViewById(R.id.addToCartButton).performClick();
        // The kofta line is merged rather than added, so the badge stays at 3 and cannot be waited
        // on; a fixed wait is used instead.
        Host.run(500);

        List<Basket.BasketItem> lines = Host.basket().getBasketItems();
        assertEquals(3, lines.size());
        assertEquals("101", lines.get(0).getItemId());
        assertEquals("101", lines.get(1).getItemId());
        // Items with options get distinct unique ids, which keeps their lines apart.
        assertTrue(!lines.get(0).getItemUniqueId().equals(lines.get(1).getItemUniqueId()));
        assertEquals("3", lines.get(2).getItemQuantity());
        // The kofta line takes the page's quantity of 3 rather than 2 + 3, and its unique id is
        // simply the item id.
        assertEquals("103", lines.get(2).getItemUniqueId());
        TextView basketTotal = pager.findViewById(R.id.viewCartButton).findViewById(R.id.priceFooter);
        // 8.5 + 8.5 + 16.5 = 33.5 across the three lines.
        assertEquals("JOD 33.5", basketTotal.getText().toString());

        // Back on the first item (its page made again): the options and the base price show afresh
        View grillAgain = page(pager, 0);
        TextView priceAgain = grillAgain.findViewById(R.id.priceFooter);
        assertEquals("JOD 8.5", priceAgain.getText().toString());
        ((ExpandableListView) grillAgain.findViewById(R.id.listViewOptions)).performItemClick(null, 6, 0);
        // Only Tannour bread is chosen on the rebuilt page: 8.5 + 0.25 = 8.75.
        assertEquals("JOD 8.75", priceAgain.getText().toString());
    }

    @Test
    public void totalPriceLimitationStopsTheItemAloneAndWithTheBasket() throws Exception {
        Host.signIn(MOBILE + 3, true);
        AddToBasketPager pager = openPager("10", 0);
        View feast = shownPage(pager);
        stepperButton(feast, 2).performClick();   // 2 x 25.0 = 50.0 > 30.0
        feast.findViewById(R.id.addToCartButton).performClick();
        // The item alone is over the limit, so a dialog names the 30.0 cap.
        assertEquals(pager.getString(R.string.TotalPriceLimitation_st) + " 30.0 JOD", dialogContent());
        Host.run(300);
        // Nothing was stored, so the user still has no basket at all.
        assertNull(Host.basket());

        stepperButton(feast, 0).performClick();   // 25.0
        feast.findViewById(R.id.addToCartButton).performClick();
        Host.runUntil(() -> "1".equals(Host.badgeOver(pager.findViewById(R.id.basket))), 5000);

        View mezze = page(pager, 1);               // 12.0 alone, 37.0 with the stored feast
        // Clears the earlier limit dialog, so the wait below can succeed only on a new one.
        ShadowDialog.reset();
        mezze.findViewById(R.id.addToCartButton).performClick();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertEquals(pager.getString(R.string.TotalPriceLimitation_st) + " 30.0 JOD", dialogContent());
        // The refused mezze leaves the feast as the only line.
        assertEquals(1, Host.basket().getBasketItems().size());
    }
}
