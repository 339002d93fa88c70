package com.torremex.www.kasih;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.torremex.www.kasih.addToBasket.AddToBasketActivity;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.AddressItems;
import com.torremex.www.kasih.ordering.AddNewAddress;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.ordering.MapActivity;
import com.torremex.www.kasih.utils.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckOutTest {
    private static final String MOBILE = "+96279110101";

    @Before
    public void setUp() throws Exception {
        Host.signIn(MOBILE, true);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A basket line as ItemDetailsFragment stores it. */
    private static JSONObject line(String itemId, String name, String priceId, double price, int quantity, String uniqueId,
                                   String[]... options) throws Exception {
        double total = price * quantity;
        JSONArray opts = new JSONArray();
        for (String[] o : options) {
            opts.put(new JSONObject().put("optionId", o[0]).put("optionPrice", o[1]).put("optionName", o[2]).put("optionParentId", Integer.parseInt(o[3])));
            total += Double.parseDouble(o[1]);
        }
        return new JSONObject().put("ItemId", itemId).put("ItemName", name).put("ItemCategoryId", "201")
                .put("ItemURL", Host.server().baseUrl().replace("/WebAPI/api/", "/img/p-" + itemId + ".png"))
                .put("ItemPrice", "" + price).put("ItemPriceId", priceId).put("ItemPriceUnit", "JOD").put("ItemBrandId", "1")
                .put("ItemBrandName", "Sample Kitchen").put("HasOptions", "" + (options.length > 0)).put("ItemInstructions", "")
                .put("ItemQuantity", "" + quantity).put("ItemUniqueId", uniqueId).put("ItemTotalPrice", " " + total)
                .put("ItemIncludedInTotalPriceLimitation", "false").put("itemOptions", opts);
    }

    private static void storeBasket(JSONObject... lines) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject l : lines) array.put(l);
        final boolean[] done = new boolean[1];
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        AppState.userStore.saveData("Basket", new JSONObject().put("BasketItems", array).toString(), 0, new ApiCallback() {
            public void onSuccess(String key, String v, int code) { }
            public void onDataChanged(String key, String v, int code) { }
            public void onDataSaved(String key, int code) { done[0] = true; }
            public void onError(String key, int code) { }
        }, store.url, store.token);
        Host.runUntil(() -> done[0], 5000);
    }

    private static Basket storedBasket() throws Exception {
        final String[] value = new String[1];
        final boolean[] done = new boolean[1];
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        AppState.userStore.loadData("Basket", 0, new ApiCallback() {
            public void onSuccess(String key, String v, int code) { value[0] = v; done[0] = true; }
            public void onDataChanged(String key, String v, int code) { }
            public void onDataSaved(String key, int code) { }
            public void onError(String key, int code) { }
        }, store.url, store.token);
        Host.runUntil(() -> done[0], 5000);
        return value[0] == null ? null : new Gson().fromJson(value[0], Basket.class);
    }

    private static JSONObject mixedGrill() throws Exception {
        return line("101", "Mixed Grill", "1001", 8.5, 1, "u-1", new String[]{"5001", "1.0", "Fries", "1"},
                new String[]{"5004", "0.25", "Tannour bread", "2"});
    }

    private static JSONObject kofta(int quantity) throws Exception {
        return line("103", "Kofta", "1004", 5.5, quantity, "103");
    }

    /** Opens checkout as the basket icon does and waits until the lines are shown. */
    private static CheckOutOrder openCheckOut() throws Exception {
        CheckOutOrder checkOut = Host.open(new Intent(RuntimeEnvironment.getApplication(), CheckOutOrder.class));
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);
        Host.runUntil(() -> list.getChildCount() > 1 || checkOut.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE, 10000);
        return checkOut;
    }

    private static String text(CheckOutOrder checkOut, int id) {
        return ((TextView) checkOut.findViewById(id)).getText().toString();
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    // ---- job 2: the basket ----------------------------------------------------------------------

    @Test
    public void basketShowsLinesTotalsAndIsEdited() throws Exception {
        storeBasket(mixedGrill(), kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);
        assertEquals(2, list.getAdapter().getCount() - 1);
        assertEquals("JOD 20.75", text(checkOut, R.id.subTotal));
        assertEquals("(16%)", text(checkOut, R.id.tax));
        assertEquals("JOD 3.32", text(checkOut, R.id.taxTotal));
        assertEquals(checkOut.getString(R.string.selectArea_st), text(checkOut, R.id.delivery));
        assertEquals("JOD 24.07", text(checkOut, R.id.orderTotal));

        // Tap a line: its item opens
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent item = Host.nextStarted();
        assertEquals(AddToBasketActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("Kofta", item.getStringExtra("Title"));
        assertEquals(103, item.getIntExtra("id", 0));

        // Delete the first line (confirm)
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("JOD 11.0", text(checkOut, R.id.subTotal));
        assertEquals(1, storedBasket().getBasketItems().size());

        // Cancel the basket (confirm): emptied and closed
        checkOut.findViewById(R.id.cancelMainButton).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> storedBasket().getBasketItems().isEmpty(), 5000);
        assertEquals(0, storedBasket().getBasketItems().size());
        assertTrue(checkOut.isFinishing());
    }

    // ---- job 4: delivery address ----------------------------------------------------------------

    private static AddressItems serverAddresses() throws Exception {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).getService()
                .getAddressList(AppState.cachedId, AppState.cachedToken).execute().body();
    }

    @Test
    public void newAddressIsAddedAndChosen() throws Exception {
        storeBasket(kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        checkOut.findViewById(R.id.addNewAddress).performClick();
        ShadowActivity.IntentForResult add = shadowOf(checkOut).getNextStartedActivityForResult();
        AddNewAddress address = Host.open(add.intent);
        Spinner cities = address.findViewById(R.id.CitySpinner);
        Host.runUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4, 5000);

        // Saving before a map point is chosen sends nothing
        address.findViewById(R.id.saveButton).performClick();
        Host.run(300);
        assertEquals(0, serverAddresses().getAddresses().size());

        // Map point from the device's location
        address.findViewById(R.id.MapImageView).performClick();
        ShadowActivity.IntentForResult map = shadowOf(address).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.9566);
        here.setLongitude(35.863);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapActivity mapScreen = Host.open(map.intent);
        mapScreen.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mapScreen).getResultCode());
        shadowOf(address).receiveResult(map.intent, Activity.RESULT_OK, shadowOf(mapScreen).getResultIntent());

        ((EditText) address.findViewById(R.id.addressName)).setText("Home");
        cities.setSelection(1);
        Host.run(200);

        // Area of the chosen city
        address.findViewById(R.id.AreaEditText).performClick();
        ShadowActivity.IntentForResult area = shadowOf(address).getNextStartedActivityForResult();
        assertEquals("1", area.intent.getStringExtra("CityId"));
        AreaActivity areaScreen = Host.open(area.intent);
        ListView areas = areaScreen.findViewById(R.id.listView);
        Host.runUntil(() -> areas.getAdapter().getCount() == 4, 5000);
        ((EditText) areaScreen.findViewById(R.id.searchEdit)).setText("swe");
        assertEquals(1, areas.getAdapter().getCount());
        areas.performItemClick(null, 0, 0);
        shadowOf(address).receiveResult(area.intent, Activity.RESULT_OK, shadowOf(areaScreen).getResultIntent());
        assertEquals("Sweifieh", ((EditText) address.findViewById(R.id.AreaEditText)).getText().toString());

        ((EditText) address.findViewById(R.id.BuildingNom)).setText("12");
        ((EditText) address.findViewById(R.id.addressDetails)).setText("Wakalat Street, near the park");
        address.findViewById(R.id.saveButton).performClick();
        Host.runUntil(address::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        AddressItems.Address saved = serverAddresses().getAddresses().get(0);
        assertEquals("Home", saved.getName());
        assertEquals(1.5, saved.getDeliveryFees(), 0.001);

        // Back in checkout the new address is chosen, with its delivery fee
        shadowOf(checkOut).receiveResult(add.intent, Activity.RESULT_OK, null);
        Host.runUntil(() -> text(checkOut, R.id.addressTxt).length() > 0, 5000);
        assertEquals("Amman , Wakalat Street, near the park", text(checkOut, R.id.addressTxt));
        assertEquals("JOD 1.5", text(checkOut, R.id.delivery));
        assertEquals("JOD 14.26", text(checkOut, R.id.orderTotal));
    }
}
