/*
 * Tests the checkout screen (CheckOutOrder) and the screens it opens: item editing, address entry
 * with map and area pickers, the promo dialog, the delivery date and time picker, order placement
 * with the store's refusals, and the full-screen image. The helpers write the basket as JSON under
 * the "Basket" key before the screen opens, and the screen reads it from there. Each test signs in
 * its own user. Store clock and busy flag changes are undone in tearDown, and forced failures are
 * cleared in finally blocks. Totals follow the stored line totals plus 16% tax, promo discounts
 * and the chosen address's delivery fee.
 */
package com.torremex.www.kasih;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.torremex.www.kasih.addToBasket.AddToBasketActivity;
import com.torremex.www.kasih.items.AddressItems;
import com.torremex.www.kasih.items.OrderHistoryItems;
import com.torremex.www.kasih.ordering.AddNewAddress;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.ordering.DateTimeActivity;
import com.torremex.www.kasih.ordering.MapActivity;
import com.torremex.www.kasih.utils.AppState;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckOutTest {
    /** Each test signs in its own user: signing one in again ends the session the last test's calls still use. */
    private static final String MOBILE = "+9627911010";

    /**
     * Same default-handler rule as the other screen tests.
     */
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    /** The store's clock and business go back. */
    @After
    public void tearDown() throws Exception {
        Host.server().setNow(null);
        Host.server().setBusy(false);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A basket line as ItemDetailsFragment stores it. */
    private static JSONObject line(String itemId, String name, String priceId, double price, int quantity, String uniqueId,
                                   String[]... options) throws Exception {
        // Options are added once to the line total, not once per unit: mixedGrill is 8.5 × 1 + 1.0
        // + 0.25 = 9.75, and kofta(2) is 5.5 × 2 = 11.0.
        double total = price * quantity;
        JSONArray opts = new JSONArray();
        for (String[] o : options) {
            // Each option array is id, price, name and parent id; the parent id is stored as a
            // number and the price as a string.
            opts.put(new JSONObject().put("optionId", o[0]).put("optionPrice", o[1]).put("optionName", o[2]).put("optionParentId", Integer.parseInt(o[3])));
            total += Double.parseDouble(o[1]);
        }
        // The image URL is built from the server's base address by swapping its API path for the
        // image path. ItemTotalPrice is stored with a leading space, as the basket screen expects
        // to read it.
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
        // The whole basket is replaced, so a later call (as in refusedOrdersShowTheirReason) drops
        // the earlier lines.
        Host.save("Basket", new JSONObject().put("BasketItems", array).toString());
    }

    private static JSONObject mixedGrill() throws Exception {
        return line("101", "Mixed Grill", "1001", 8.5, 1, "u-1", new String[]{"5001", "1.0", "Fries", "1"},
                new String[]{"5004", "0.25", "Tannour bread", "2"});
    }

    private static JSONObject kofta(int quantity) throws Exception {
        // The unique id equals the item id, so kofta lines differ from mixedGrill's u-1 line.
        return line("103", "Kofta", "1004", 5.5, quantity, "103");
    }

    /** Opens checkout as the basket icon does and waits until the lines are shown. */
    private static CheckOutOrder openCheckOut() throws Exception {
        // Opened with a plain intent, as the basket icon opens it.
        CheckOutOrder checkOut = Host.open(new Intent(RuntimeEnvironment.getApplication(), CheckOutOrder.class));
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);
        // The list has one row more than there are lines, so more than one child means at least
        // one line is drawn; an empty basket instead shows the empty text.
        Host.runUntil(() -> list.getChildCount() > 1 || checkOut.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE, 10000);
        return checkOut;
    }

    private static String text(CheckOutOrder checkOut, int id) {
        return ((TextView) checkOut.findViewById(id)).getText().toString();
    }

    // ---- the basket -----------------------------------------------------------------------------

    @Test
    public void basketShowsLinesTotalsAndIsEdited() throws Exception {
        Host.signIn(MOBILE + 1, true);
        storeBasket(mixedGrill(), kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);
        // Two lines plus the extra row; subtotal 9.75 + 11.0 = 20.75, tax 20.75 × 16% = 3.32, and
        // total 20.75 + 3.32 = 24.07, with no delivery fee until an area is chosen.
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
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("JOD 11.0", text(checkOut, R.id.subTotal));
        assertEquals(1, Host.basket().getBasketItems().size());

        // Cancel the basket (confirm): emptied and closed
        checkOut.findViewById(R.id.cancelMainButton).performClick();
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.runUntil(() -> Host.basket().getBasketItems().isEmpty(), 5000);
        assertEquals(0, Host.basket().getBasketItems().size());
        // Confirming the cancel empties the stored basket and finishes checkout.
        assertTrue(checkOut.isFinishing());
    }

    /** A line tapped in the basket opens its item (AddToBasketActivity) with the stored quantity; a change replaces the line. */
    @Test
    public void lineOpenedFromTheBasketIsChanged() throws Exception {
        Host.signIn(MOBILE + 9, true);
        storeBasket(mixedGrill(), kofta(2));
        // Built through ActivityController so checkout can be paused while the item screen is in
        // front and resumed afterwards, as when the user comes back to it.
        ActivityController<CheckOutOrder> screen = Robolectric.buildActivity(CheckOutOrder.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckOutOrder.class)).setup();
        CheckOutOrder checkOut = screen.get();
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);
        // More than two children means both lines and the extra row are drawn.
        Host.runUntil(() -> list.getChildCount() > 2, 10000);
        list.performItemClick(list.getChildAt(1), 1, 1);
        screen.pause();
        AddToBasketActivity item = Host.open(Host.nextStarted());
        // The item screen shows the stored quantity's price, 5.5 × 2 = 11.0, once its stepper
        // exists.
        Host.runUntil(() -> item.findViewById(R.id.stepperTouch) != null
                && "JOD 11.0".equals(((TextView) item.findViewById(R.id.price)).getText().toString()), 5000);
        assertEquals("JOD 11.0", ((TextView) item.findViewById(R.id.price)).getText().toString());
        assertEquals("2", ((TextView) item.findViewById(R.id.viewCartButton).findViewById(R.id.quantityFooter)).getText().toString());

        ((ViewGroup) item.findViewById(R.id.stepperTouch)).getChildAt(2).performClick();
        ((EditText) item.findViewById(R.id.instructionsEditText)).setText("Well done");
        item.findViewById(R.id.addToCartButton).performClick();
        Host.run(300);

        // Resuming reloads the basket: 9.75 + 5.5 × 3 = 26.25.
        screen.resume();
        Host.runUntil(() -> "JOD 26.25".equals(text(checkOut, R.id.subTotal)), 5000);
        assertEquals("JOD 26.25", text(checkOut, R.id.subTotal));
        // A short run lets the list redraw before row 1 is read for its new quantity and
        // instructions.
        Host.run(100);
        View kofta = list.getChildAt(1);
        assertEquals("3", ((TextView) kofta.findViewById(R.id.quantityPlay)).getText().toString());
        assertEquals(checkOut.getString(R.string.orderSpecialInstructions_st, "Well done"),
                ((TextView) kofta.findViewById(R.id.specialInstructions)).getText().toString());
    }

    // ---- delivery address -----------------------------------------------------------------------

    private static AddressItems serverAddresses() throws Exception {
        // Reads the signed-in user's addresses straight from the server, bypassing the screens.
        return Host.api().getAddressList(AppState.cachedId, AppState.languageId).execute().body();
    }

    @Test
    public void newAddressIsAddedAndChosen() throws Exception {
        Host.signIn(MOBILE + 2, true);
        storeBasket(kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        checkOut.findViewById(R.id.addNewAddress).performClick();
        // The add button starts AddNewAddress for a result, so the result is fed back by hand
        // below.
        ShadowActivity.IntentForResult add = shadowOf(checkOut).getNextStartedActivityForResult();
        AddNewAddress address = Host.open(add.intent);
        Spinner cities = address.findViewById(R.id.CitySpinner);
        // The city spinner is ready once its adapter holds 4 entries.
        Host.runUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4, 5000);

        // Saving before a map point is chosen sends nothing
        address.findViewById(R.id.saveButton).performClick();
        Host.run(300);
        // The save without a map point must not reach the server, so the user still has no
        // addresses.
        assertEquals(0, serverAddresses().getAddresses().size());

        // Map point from the device's location
        address.findViewById(R.id.MapImageView).performClick();
        ShadowActivity.IntentForResult map = shadowOf(address).getNextStartedActivityForResult();
        // The permission and last known GPS fix are set before MapActivity opens, because the
        // screen reads the device location when it starts and shows it as latitude, longitude.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.9566);
        here.setLongitude(35.863);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapActivity mapScreen = Host.open(map.intent);
        assertEquals("31.9566, 35.863", ((TextView) mapScreen.findViewById(R.id.addressText)).getText().toString());
        mapScreen.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mapScreen).getResultCode());
        // The map's result is handed to the address screen by hand, as Robolectric does not
        // deliver it.
        shadowOf(address).receiveResult(map.intent, Activity.RESULT_OK, shadowOf(mapScreen).getResultIntent());

        ((EditText) address.findViewById(R.id.addressName)).setText("Home");
        // Index 1 is the city whose id "1" the area picker receives.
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
        // The address screen finishes with RESULT_OK once the server has saved the address.
        Host.runUntil(address::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        AddressItems.Address saved = serverAddresses().getAddresses().get(0);
        assertEquals("Home", saved.getName());
        // The area chosen gives the saved address a delivery fee of 1.5.
        assertEquals(1.5, saved.getDeliveryFees(), 0.001);

        // Back in checkout the new address is chosen, with its delivery fee
        shadowOf(checkOut).receiveResult(add.intent, Activity.RESULT_OK, null);
        Host.runUntil(() -> text(checkOut, R.id.addressTxt).length() > 0, 5000);
        assertEquals("Amman , Wakalat Street, near the park", text(checkOut, R.id.addressTxt));
        assertEquals("JOD 1.5", text(checkOut, R.id.delivery));
        // 11.0 + 16% tax (1.76) + delivery 1.5 = 14.26.
        assertEquals("JOD 14.26", text(checkOut, R.id.orderTotal));
    }

    // ---- promo code -----------------------------------------------------------------------------

    /** Types a code in the promo dialog and submits it; waits for the server's answer. */
    private static void enterPromo(CheckOutOrder checkOut, String code) throws Exception {
        checkOut.findViewById(R.id.promoEditText).performClick();
        MaterialDialog input = Host.latestDialog();
        input.getInputEditText().setText(code);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        View use = checkOut.findViewById(R.id.promoButton);
        // The promo button is disabled while the check is on its way, so its being enabled again
        // marks the server's answer.
        Host.runUntil(use::isEnabled, 5000);
    }

    @Test
    public void promoCodeIsAppliedAndRemoved() throws Exception {
        Host.signIn(MOBILE + 3, true);
        storeBasket(kofta(2));
        CheckOutOrder checkOut = openCheckOut();

        // Too short: the dialog does not let it be submitted
        checkOut.findViewById(R.id.promoEditText).performClick();
        MaterialDialog input = Host.latestDialog();
        input.getInputEditText().setText("A");
        // A one-letter code leaves the dialog's submit button disabled.
        assertFalse(input.getActionButton(DialogAction.POSITIVE).isEnabled());
        input.dismiss();

        enterPromo(checkOut, "OLD5");
        assertEquals(checkOut.getString(R.string.PromoExpired_st), text(checkOut, R.id.ErrorPromoText));

        enterPromo(checkOut, "WELCOME10");
        assertEquals(View.GONE, checkOut.findViewById(R.id.ErrorPromoText).getVisibility());
        // WELCOME10 takes 10% of 11.0: discount 1.1, new subtotal 9.9, and total 9.9 + 9.9 × 16% =
        // 11.484, shown as 11.48.
        assertEquals("Discount(10%)", text(checkOut, R.id.promoLabel));
        assertEquals("JOD 1.1", text(checkOut, R.id.promoText));
        assertEquals("JOD 9.9", text(checkOut, R.id.promoTotal));
        assertEquals("JOD 11.48", text(checkOut, R.id.orderTotal));
        assertEquals(checkOut.getString(R.string.cancel_st), text(checkOut, R.id.promoButton));

        // After a code is accepted the promo button reads as cancel; pressing it removes the
        // discount, giving 11.0 + 1.76 = 12.76.
        checkOut.findViewById(R.id.promoButton).performClick();
        assertEquals(View.GONE, checkOut.findViewById(R.id.promoLinear).getVisibility());
        assertEquals("", text(checkOut, R.id.promoEditText));
        assertEquals("JOD 12.76", text(checkOut, R.id.orderTotal));
    }

    @Test
    public void promoAnswersAndTheMinimumOrder() throws Exception {
        Host.signIn(MOBILE + 4, true);
        storeBasket(kofta(1));
        CheckOutOrder checkOut = openCheckOut();

        enterPromo(checkOut, "USEDUP");
        assertEquals(checkOut.getString(R.string.PromoUsed_st), text(checkOut, R.id.ErrorPromoText));
        enterPromo(checkOut, "NOSUCHCODE");
        assertEquals(checkOut.getString(R.string.PromoInvalidNumber_st), text(checkOut, R.id.ErrorPromoText));
        enterPromo(checkOut, "SOON");
        // A code the server does not accept yet also gets the invalid-number message, not a
        // message of its own.
        assertEquals(checkOut.getString(R.string.PromoInvalidNumber_st), text(checkOut, R.id.ErrorPromoText));

        // A fixed amount off; its minimum order (10.0) is above the subtotal (5.5), so checkout stops
        enterPromo(checkOut, "SAVE2");
        // A fixed amount has no percentage in its label; 5.5 − 2.0 = 3.5.
        assertEquals("Discount", text(checkOut, R.id.promoLabel));
        assertEquals("JOD 2.0", text(checkOut, R.id.promoText));
        assertEquals("JOD 3.5", text(checkOut, R.id.promoTotal));
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        // The dialog text is the minimum-order message, a space and the formatted amount.
        assertEquals(checkOut.getString(R.string.MinimumOrderAmountDesc_st) + " JOD 10.0",
                Host.latestDialog().getContentView().getText().toString());
    }

    @Test
    public void failedOrRejectedPromoLeavesCheckoutFree() throws Exception {
        Host.signIn(MOBILE + 10, true);
        storeBasket(kofta(1));
        CheckOutOrder checkOut = openCheckOut();

        // The check fails: the field and its button can be used again
        Host.server().fail("Order/ValidatePromoCode", 0);
        try {
            enterPromo(checkOut, "WELCOME10");
        } finally {
            Host.server().fail("Order/ValidatePromoCode", null);
        }
        assertTrue(checkOut.findViewById(R.id.promoButton).isEnabled() && checkOut.findViewById(R.id.promoEditText).isEnabled());

        // SAVE2 (minimum 10.0) before it starts is rejected: its minimum does not stop the 5.5 basket, the address check comes
        Host.server().setNow(LocalDateTime.of(2019, 6, 1, 12, 0));
        enterPromo(checkOut, "SAVE2");
        assertEquals(checkOut.getString(R.string.PromoInvalidNumber_st), text(checkOut, R.id.ErrorPromoText));
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(checkOut.getString(R.string.EmptyAddress_st), Host.latestDialog().getTitleView().getText().toString());
    }

    // ---- delivery date and time -----------------------------------------------------------------

    /** Taps a day in the calendar, as a user does. */
    private static void tapDay(DateTimeActivity dateTime, Calendar day) throws Exception {
        // The calendar is moved to the day's month first, so that its day views exist for findDay
        // to search.
        MaterialCalendarView calendar = dateTime.findViewById(R.id.calendarView);
        calendar.setCurrentDate(day);
        Host.run(100);
        CalendarDay wanted = CalendarDay.from(day);
        // The day is found by walking the calendar's views, so the tap goes through the same click
        // path a user's would.
        View found = findDay(calendar, wanted);
        assertTrue("day shown: " + wanted, found != null);
        found.performClick();
    }

    private static View findDay(View view, CalendarDay wanted) throws Exception {
        // Only enabled, visible day views count; days the calendar disallows stay disabled and are
        // never matched.
        if (view instanceof CheckedTextView && view.isEnabled() && view.getVisibility() == View.VISIBLE) {
            // getDate is called by reflection on the day view's runtime class.
            Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            if (wanted.equals(date.invoke(view))) return view;
        }
        // Depth-first search; the first matching view is returned and null means the day is not
        // shown.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first day the calendar allows (today to six days ahead, today only when asked) on one of the days of the week. */
    private static Calendar next(boolean today, int... daysOfWeek) {
        Calendar day = Calendar.getInstance();
        // Checks today (i = 0) and the next six days, moving the same Calendar forward, so the one
        // returned is that moved instance.
        for (int i = 0; i <= 6; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            for (int d : daysOfWeek) {
                // With today false the search starts at tomorrow; Saturday with today true may
                // return today.
                if (day.get(Calendar.DAY_OF_WEEK) == d && (i > 0 || today)) return day;
            }
        }
        // Cannot happen for weekday(), as five weekdays always fall within days 1 to 6.
        throw new AssertionError("no such day");
    }

    /** A day after today with the 11:00 - 22:30 delivery window (Sunday to Thursday). */
    private static Calendar weekday() {
        return next(false, Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY);
    }

    private static String startDate(Calendar day, String time) {
        // The month is not zero-padded but the day is padded to two digits, matching the StartDate
        // format the date screen returns.
        return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
                + String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH)) + "T" + time;
    }

    /** Opens the date-time screen from checkout, picks 13:00 on the day and brings the result back. */
    private static void chooseDeliveryTime(CheckOutOrder checkOut, Calendar day) throws Exception {
        checkOut.findViewById(R.id.DateTimeCard).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(checkOut).getNextStartedActivityForResult();
        DateTimeActivity dateTime = Host.open(pick.intent);
        tapDay(dateTime, day);
        ((SeekBar) dateTime.findViewById(R.id.seekBar)).setProgress(4);
        dateTime.findViewById(R.id.proceedButton).performClick();
        // The date screen's result code and intent are delivered to checkout by hand.
        shadowOf(checkOut).receiveResult(pick.intent, shadowOf(dateTime).getResultCode(), shadowOf(dateTime).getResultIntent());
    }

    @Test
    public void deliveryDateAndTimeAreChosen() throws Exception {
        Host.signIn(MOBILE + 5, true);
        storeBasket(kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        checkOut.findViewById(R.id.DateTimeCard).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(checkOut).getNextStartedActivityForResult();
        DateTimeActivity dateTime = Host.open(pick.intent);

        // No delivery on Saturdays: nothing to proceed with
        tapDay(dateTime, next(true, Calendar.SATURDAY));
        // Saturdays show the not-available layout; proceeding then only raises a toast and the
        // screen stays open.
        assertEquals(View.VISIBLE, dateTime.findViewById(R.id.NotAvailableLayout).getVisibility());
        dateTime.findViewById(R.id.proceedButton).performClick();
        assertEquals(dateTime.getString(R.string.SelectDateTime_st), ShadowToast.getTextOfLatestToast());
        assertFalse(dateTime.isFinishing());

        Calendar day = weekday();
        tapDay(dateTime, day);
        assertEquals(View.VISIBLE, dateTime.findViewById(R.id.TimeLayout).getVisibility());
        assertEquals("11:00 AM", ((TextView) dateTime.findViewById(R.id.StartText)).getText().toString());
        assertEquals("10:30 PM", ((TextView) dateTime.findViewById(R.id.EndText)).getText().toString());
        SeekBar slider = dateTime.findViewById(R.id.seekBar);
        // From 11:00 to 22:30 is 23 half-hour steps, hence a maximum of 23.
        assertEquals(23, slider.getMax());
        slider.setProgress(4);
        assertEquals("1:00 PM", ((TextView) dateTime.findViewById(R.id.SelectedText)).getText().toString());
        dateTime.findViewById(R.id.proceedButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dateTime).getResultCode());
        assertEquals(startDate(day, "13:00"), shadowOf(dateTime).getResultIntent().getStringExtra("StartDate"));

        shadowOf(checkOut).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(dateTime).getResultIntent());
        // Checkout shows the same start date with the T replaced by a space.
        assertEquals(startDate(day, "13:00").replace("T", " "), text(checkOut, R.id.dateTimeTextView));
    }

    /** Today, at 05:10 on the device, a 06:00 - 11:30 window with a three-hour minimum order period. */
    @Test
    public void morningWindowTodayKeepsTheMinimumOrderPeriod() throws Exception {
        Host.signIn(MOBILE + 11, true);
        TimeZone zone = TimeZone.getDefault();
        // The current UTC minute of the day is subtracted from 310 (05:10) and wrapped into 0 to
        // 1439. For example, at 20:00 UTC (minute 1200) the offset is (310 − 1200) mod 1440 = 550,
        // that is GMT+09:10.
        int offset = Math.floorMod(310 - (int) (System.currentTimeMillis() / 60000 % 1440), 1440);
        // Offsets above 14 hours are taken one day back, keeping the zone between GMT-09:59 and
        // GMT+14:00, so any time of day gives a valid zone with a local time of 05:10.
        offset = offset > 840 ? offset - 1440 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            // A deep copy, so the shared OrderSetup on the server is not changed.
            JsonObject setup = Host.server().data().getAsJsonObject("OrderSetup").deepCopy();
            // 180 minutes after 05:10 is 08:10, and the first time offered is 8:30 AM.
            setup.addProperty("MinimumPeriodToOrder", 180);
            for (JsonElement rule : setup.getAsJsonObject("DeliveryRuleModel").getAsJsonArray("DeliveryRuleDefinitionsModel")) {
                rule.getAsJsonObject().addProperty("CanDeliver", true);
                rule.getAsJsonObject().addProperty("DeliveryFromTime", "06:00:00");
                rule.getAsJsonObject().addProperty("DeliveryToTime", "11:30:00");
            }
            // Opened as checkout opens it, with the order setup as JSON
            DateTimeActivity dateTime = Host.open(new Intent(RuntimeEnvironment.getApplication(), DateTimeActivity.class)
                    .putExtra("myJson", setup.toString()));
            assertEquals("11:30 AM", ((TextView) dateTime.findViewById(R.id.EndText)).getText().toString());
            assertEquals("8:30 AM", ((TextView) dateTime.findViewById(R.id.SelectedText)).getText().toString());
        } finally {
            // The device zone is put back even if an assertion fails, as later tests depend on
            // local time.
            TimeZone.setDefault(zone);
        }
    }

    // ---- place the order ------------------------------------------------------------------------

    private static void addAddressOnServer(String name) throws Exception {
        // Adds an address in city 1 and area 12 directly through the API, skipping the address
        // screens.
        String body = "{\"Name\":\"" + name + "\",\"Address\":\"Wakalat Street, near the park\",\"CityId\":\"1\",\"AreaId\":\"12\","
                + "\"BuildingNumber\":\"12\",\"Latitude\":\"31.9566\",\"Longitude\":\"35.863\"}";
        Host.api().addAddress(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body), AppState.cachedId, AppState.languageId)
                .execute();
    }

    /** The next dialog shown after the loading one. */
    private static Dialog awaitAnswer(CheckOutOrder checkOut) throws Exception {
        String waiting = checkOut.getString(R.string.pleaseWait_st);
        Host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The loading dialog is recognised by its please-wait content and skipped, so only the
            // server's answer satisfies the wait.
            return d != null && d.isShowing() && !(d instanceof MaterialDialog && waiting.equals(
                    "" + ((MaterialDialog) d).getContentView().getText()));
        }, 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static String contentOf(Dialog dialog) {
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private static Dialog checkOutAndAwait(CheckOutOrder checkOut) throws Exception {
        // Clearing the recorded dialogs first keeps an earlier answer from satisfying awaitAnswer
        // at once.
        ShadowDialog.reset();
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        return awaitAnswer(checkOut);
    }

    @Test
    public void orderIsPlaced() throws Exception {
        // The store clock is set to 14:00 today, inside the order window, so ordering is open.
        Host.server().setNow(LocalDate.now().atTime(14, 0));
        Host.signIn(MOBILE + 6, true);
        storeBasket(mixedGrill(), kofta(2));
        CheckOutOrder checkOut = openCheckOut();

        // No address yet: the dialog leads to adding one
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(checkOut.getString(R.string.EmptyAddress_st), Host.latestDialog().getTitleView().getText().toString());
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult add = shadowOf(checkOut).getNextStartedActivityForResult();
        assertEquals(AddNewAddress.class.getName(), add.intent.getComponent().getClassName());
        addAddressOnServer("Home");
        shadowOf(checkOut).receiveResult(add.intent, Activity.RESULT_OK, null);
        Host.runUntil(() -> text(checkOut, R.id.addressTxt).length() > 0, 5000);

        // No date yet: the dialog leads to the date-time screen
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(checkOut.getString(R.string.ChooseYourDateTime_st), Host.latestDialog().getTitleView().getText().toString());
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // peek leaves the started intent in the queue, so chooseDeliveryTime can take the same
        // date-screen intent with getNext.
        assertEquals(DateTimeActivity.class.getName(), shadowOf(checkOut).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        chooseDeliveryTime(checkOut, weekday());

        Dialog done = checkOutAndAwait(checkOut);
        assertEquals(checkOut.getString(R.string.PendingForReview_st), ((TextView) done.findViewById(R.id.title)).getText().toString());
        // Placing the order empties the stored basket, and the server then lists one order for the
        // user.
        assertEquals(0, Host.basket().getBasketItems().size());
        OrderHistoryItems orders = Host.api().getUserOrders("1", AppState.cachedId, AppState.languageId).execute().body();
        assertEquals(1, orders.getUserOrderModel().size());

        done.findViewById(R.id.positiveBtn).performClick();
        Intent next = Host.nextStarted();
        assertEquals(Master.class.getName(), next.getComponent().getClassName());
        // The positive button returns to Master with a CheckOutOrder extra; in
        // refusedOrdersShowTheirReason the negative button returns without it.
        assertEquals("CheckOutOrder", next.getStringExtra("CheckOutOrder"));
        assertTrue(checkOut.isFinishing());
    }

    @Test
    public void refusedOrdersShowTheirReason() throws Exception {
        Host.signIn(MOBILE + 7, true);
        addAddressOnServer("Office");
        storeBasket(line("106", "Falafel Sandwich", "1008", 1.0, 1, "106"));
        ActivityController<CheckOutOrder> screen = Robolectric.buildActivity(CheckOutOrder.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckOutOrder.class)).setup();
        CheckOutOrder checkOut = screen.get();
        Spinner addresses = checkOut.findViewById(R.id.addressSpinner);
        // The wait covers both the subtotal and the address spinner, since the checks below need
        // both loaded.
        Host.runUntil(() -> text(checkOut, R.id.subTotal).length() > 0 && addresses.getAdapter() != null, 10000);

        // Offline: nothing is sent
        ConnectivityManager network = (ConnectivityManager) checkOut.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(checkOut.getString(R.string.noIntenetTitle_st), Host.latestDialog().getTitleView().getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);

        // Addresses exist but none is chosen
        checkOut.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(checkOut.getString(R.string.ChooseYourAddress_st), Host.latestDialog().getTitleView().getText().toString());
        // Index 1 of the spinner chooses the address added above.
        addresses.setSelection(1);
        Host.runUntil(() -> text(checkOut, R.id.addressTxt).length() > 0, 5000);
        Calendar day = weekday();
        chooseDeliveryTime(checkOut, day);

        // A busy store refuses the order with the busy message; the flag is cleared again right
        // after.
        Host.server().setBusy(true);
        assertEquals(checkOut.getString(R.string.BusyDesc_st), contentOf(checkOutAndAwait(checkOut)));
        Host.server().setBusy(false);

        LocalDate deliveryDay = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // 05:00 on the delivery day is before the 9:00 AM to 11:00 PM window the message states.
        Host.server().setNow(deliveryDay.atTime(5, 0));                       // before that day's order window
        assertEquals(checkOut.getString(R.string.NotReceivingOrders_st, "9:00 AM", "11:00 PM"), contentOf(checkOutAndAwait(checkOut)));

        // At 12:30 a 13:00 delivery is too soon, so the refusal's positive button sends the user
        // back to the date screen.
        Host.server().setNow(deliveryDay.atTime(12, 30));                     // 13:00 is now too soon
        MaterialDialog soon = (MaterialDialog) checkOutAndAwait(checkOut);
        assertEquals(checkOut.getString(R.string.ScheduladNotAvailable_st), contentOf(soon));
        soon.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(DateTimeActivity.class.getName(), shadowOf(checkOut).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // At 14:00 today the order passes the time checks, and the store's own minimum-order
        // message is shown for the 1.0 JOD basket.
        Host.server().setNow(LocalDate.now().atTime(14, 0));                  // the store's own message
        assertEquals("The minimum order is JOD 5.0", contentOf(checkOutAndAwait(checkOut)));

        // The user adds more elsewhere and comes back: the order goes through; "Home" returns to Master
        storeBasket(kofta(2));
        // Pause and resume make checkout reload the basket, which now holds only kofta(2) at 11.0,
        // enough to pass the 5.0 minimum.
        screen.pause().resume();
        Host.runUntil(() -> "JOD 11.0".equals(text(checkOut, R.id.subTotal)), 5000);
        Dialog done = checkOutAndAwait(checkOut);
        done.findViewById(R.id.negativeBtn).performClick();
        Intent next = Host.nextStarted();
        assertEquals(Master.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("CheckOutOrder"));
    }

    // ---- full-screen image ----------------------------------------------------------------------

    private static void awaitImage(ImageActivity image) throws Exception {
        Host.runUntil(() -> ((ImageView) image.findViewById(R.id.photoView)).getDrawable() != null, 5000);
        assertTrue("image shown", ((ImageView) image.findViewById(R.id.photoView)).getDrawable() != null);
    }

    @Test
    public void backFromABasketLinesImageClosesWhenTheImageCannotReload() throws Exception {
        // The image is served first, and made to fail with 404 only after it has loaded.
        String url = Host.server().baseUrl().replace("/WebAPI/api/", "/img/p-gone.png");
        ImageActivity image = Host.open(new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("Title", "Kofta").putExtra("ImageURL", url).putExtra("FromCheckOut", true));
        awaitImage(image);
        try {
            Host.server().fail("p-gone.png", 404);
            // Opened from checkout, back first shrinks the image; when the image cannot be loaded
            // again, the screen must still finish.
            image.onBackPressed();
            assertTrue(Host.runUntil(image::isFinishing, 5000));
        } finally {
            // The failure is cleared so the shared server serves the image again.
            Host.server().fail("p-gone.png", null);
        }
    }

    @Test
    public void imageOpensFullScreenFromAnItemABasketLineAndAReward() throws Exception {
        Host.signIn(MOBILE + 8, true);
        storeBasket(kofta(2));
        CheckOutOrder checkOut = openCheckOut();
        ListView list = checkOut.findViewById(R.id.listviewCheckOut);

        // A basket line's image: back shrinks the image first, then closes
        list.getChildAt(0).findViewById(R.id.image).performClick();
        Intent fromLine = Host.nextStarted();
        // A basket line's image is opened with FromCheckOut true; the item's own image, opened
        // below, has it false.
        assertTrue(fromLine.getBooleanExtra("FromCheckOut", false));
        ImageActivity lineImage = Host.open(fromLine);
        assertEquals("Kofta", lineImage.getSupportActionBar().getTitle().toString());
        awaitImage(lineImage);
        lineImage.onBackPressed();
        // The first back press does not finish at once; the screen finishes only after the shrink,
        // so it is waited on.
        assertFalse(lineImage.isFinishing());
        Host.runUntil(lineImage::isFinishing, 5000);
        assertTrue(lineImage.isFinishing());

        // The item's image, on the item opened from that line: back closes at once
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddToBasketActivity item = Host.open(Host.nextStarted());
        Host.runUntil(() -> item.findViewById(R.id.productImage) != null, 5000);
        item.findViewById(R.id.productImage).performClick();
        Intent fromItem = Host.nextStarted();
        assertEquals("Kofta", fromItem.getStringExtra("Title"));
        assertFalse(fromItem.getBooleanExtra("FromCheckOut", true));
        ImageActivity itemImage = Host.open(fromItem);
        awaitImage(itemImage);
        itemImage.onBackPressed();
        // Without FromCheckOut, back finishes the screen at once.
        assertTrue(itemImage.isFinishing());

        // A reward's image in the wallet
        Intent walletIntent = new Intent(RuntimeEnvironment.getApplication(), RewardWallet.class).putExtra("CurrentPoints", 0);
        RewardWallet wallet = Host.open(walletIntent);
        ListView rewards = wallet.findViewById(R.id.listview);
        Host.runUntil(() -> rewards.getChildCount() > 0, 5000);
        rewards.getChildAt(0).findViewById(R.id.image).performClick();
        Intent fromReward = Host.nextStarted();
        assertEquals(ImageActivity.class.getName(), fromReward.getComponent().getClassName());
        assertEquals("Free Lemon Mint", fromReward.getStringExtra("Title"));
        awaitImage(Host.open(fromReward));
    }
}
