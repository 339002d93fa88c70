/*
 * Checks the two category tiles on Master's Home fragment. Their titles come from the store
 * server's Categories, and tapping a tile opens the list or pager screen with that category's id.
 * A changed profile makes the tiles reload once on resume, and fewer than two visible categories
 * leave both tiles blank. The tests edit the server's shared data in place and restore it in
 * finally blocks, so later tests see the original categories.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torremex.www.kasih.ordering.Home;
import com.torremex.www.kasih.ordering.ItemsListActivity;
import com.torremex.www.kasih.products.PagerActivity;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    /**
     * Returns the category's live JsonObject from the server data, so edits to it change what the
     * server sends next; null when no category has that Id.
     */
    private JsonObject category(String id) {
        for (JsonElement c : server.data().getAsJsonArray("Categories")) {
            if (c.getAsJsonObject().get("Id").getAsString().equals(id)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void tilesComeFromTheServerAndOpenTheirScreens() throws Exception {
        Host.signIn("+962791003001", true);
        Master master = Host.launchMaster().get();
        TextView offers = master.findViewById(R.id.offersTitle);
        TextView menu = master.findViewById(R.id.categoryTitle);
        // The titles fill in only after the network answer is handled on the main looper, so the
        // test waits up to 5 seconds.
        assertTrue(Host.runUntil(() -> offers.getText().length() > 0, 5000));
        assertEquals("Offers", offers.getText().toString());
        assertEquals("Menu", menu.getText().toString());

        master.findViewById(R.id.offersImage).performClick();
        // nextScreen passes over the location-permission request Master makes at start, so the
        // first intent returned is the one the tile started.
        Intent list = Host.nextScreen();
        assertEquals(ItemsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Offers", list.getStringExtra("Title"));
        assertEquals("1", list.getStringExtra("id"));
        assertEquals("1", list.getStringExtra("selectedBrandId"));

        master.findViewById(R.id.categoryImage).performClick();
        Intent pager = Host.nextScreen();
        assertEquals(PagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("Menu", pager.getStringExtra("Title"));
        assertEquals("2", pager.getStringExtra("id"));
        assertEquals(0, pager.getIntExtra("position", -1));
    }

    @Test
    public void tilesReloadOnceAfterTheProfileChanged() throws Exception {
        Host.signIn("+962791003002", true);
        ActivityController<Master> controller = Host.launchMaster();
        TextView offers = controller.get().findViewById(R.id.offersTitle);
        assertTrue(Host.runUntil(() -> "Offers".equals(offers.getText().toString()), 5000));
        JsonObject first = category("1");
        // The original Name element is held so the finally block can put it back for later tests;
        // removing it first leaves the object with only the new Name.
        JsonElement name = first.remove("Name");
        first.addProperty("Name", "Deals");
        try {
            // Unchanged profile: coming back does not reload.
            controller.pause().resume();
            // Half a second is enough for a reload to show, so an unchanged title here means none
            // happened.
            Host.run(500);
            assertEquals("Offers", offers.getText().toString());
            // EditProfile sets IsChanged after a saved change.
            AppUtils.saveBoolean("IsChanged", true, controller.get());
            controller.pause().resume();
            assertTrue(Host.runUntil(() -> "Deals".equals(offers.getText().toString()), 5000));
            // The flag is cleared once the reload has run, which is what keeps the reload to a
            // single time.
            assertFalse(AppUtils.getBooleanPref("IsChanged", controller.get()));
        } finally {
            first.add("Name", name);
        }
    }

    @Test
    public void fewerThanTwoCategoriesLeaveTheTilesBlank() throws Exception {
        Host.signIn("+962791003003", true);
        // A merchant sees the categories open to customer type 2; here only Offers is.
        AppUtils.saveBoolean("IsCustomer", false, RuntimeEnvironment.getApplication());
        JsonObject menu = category("2");
        // The removed CustomerTypes element is held for the restore; the replacement holds only
        // type 1, so the Menu category is hidden from a merchant.
        JsonElement types = menu.remove("CustomerTypes");
        JsonArray customersOnly = new JsonArray();
        customersOnly.add(1);
        menu.add("CustomerTypes", customersOnly);
        try {
            Master master = Host.launchMaster().get();
            Home home = (Home) master.getSupportFragmentManager().getFragments().get(0);
            // The fragment's private items field is read by reflection. It turning non-null marks
            // that the category answer was handled, so the blank titles checked below are the
            // settled result, not a load still in progress.
            java.lang.reflect.Field items = Home.class.getDeclaredField("items");
            items.setAccessible(true);
            assertTrue(Host.runUntil(() -> items.get(home) != null, 5000));
            assertEquals("", ((TextView) master.findViewById(R.id.offersTitle)).getText().toString());
            assertEquals("", ((TextView) master.findViewById(R.id.categoryTitle)).getText().toString());
            // A tap on the tile of the missing category opens nothing.
            Host.skipStarted();
            master.findViewById(R.id.categoryImage).performClick();
            assertNull(Host.nextScreen());
        } finally {
            menu.add("CustomerTypes", types);
        }
    }
}
