/*
 * Robolectric tests of order history, order details, reorder and rating, run against the
 * in-process store. Orders are placed either through the real CheckOutOrder screen (checkOut,
 * which also picks an address and a delivery time) or straight through the addOrder API (addOrder,
 * for tests that need many orders). Both run under a fixed store clock, so creation and delivery
 * times are predictable. Tests then move orders through statuses with setOrderStatus and open
 * OrderHistory or OrderDetails directly or through a simulated push. They check rows, icons,
 * totals, the Rate and Reorder buttons, paging, pull-to-refresh and failure handling. Server
 * faults, clocks, the default time zone and edited store data are restored in finally blocks.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.items.OrderHistoryItems;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.ordering.DateTimeActivity;
import com.torremex.www.kasih.ordering.OrderDetails;
import com.torremex.www.kasih.ordering.OrderHistory;
import com.torremex.www.kasih.utils.AppState;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /** A large grill with fries and a note, and two kofta: 13.0 + 11.0 = 24.0 before tax. */
    private static final String BASKET = "{\"BasketItems\":["
            + "{\"ItemId\":\"101\",\"ItemName\":\"Mixed Grill\",\"ItemCategoryId\":\"201\",\"ItemURL\":\"/img/p-mixed-grill.png\","
            + "\"ItemPrice\":\"12.0\",\"ItemPriceId\":\"1002\",\"ItemPriceUnit\":\"JOD\",\"ItemBrandId\":\"1\",\"ItemBrandName\":\"Kasih\","
            + "\"HasOptions\":\"true\",\"ItemInstructions\":\"No onions\",\"ItemQuantity\":\"1\",\"ItemUniqueId\":\"u1\","
            + "\"ItemTotalPrice\":\"13.0\",\"itemOptions\":[{\"optionId\":\"5001\",\"optionName\":\"Fries\",\"optionPrice\":\"1.0\","
            + "\"optionParentId\":\"1\"}]},"
            + "{\"ItemId\":\"103\",\"ItemName\":\"Kofta\",\"ItemCategoryId\":\"201\",\"ItemURL\":\"/img/p-kofta.png\",\"ItemPrice\":\"5.5\","
            + "\"ItemPriceId\":\"1004\",\"ItemPriceUnit\":\"JOD\",\"ItemBrandId\":\"1\",\"ItemBrandName\":\"Kasih\",\"HasOptions\":\"false\","
            + "\"ItemInstructions\":\"\",\"ItemQuantity\":\"2\",\"ItemUniqueId\":\"u2\",\"ItemTotalPrice\":\"11.0\",\"itemOptions\":[]}]}";
    /** One mansaf: 9.0. */
    private static final String MANSAF = "{\"BasketItems\":[{\"ItemId\":\"105\",\"ItemName\":\"Mansaf\",\"ItemCategoryId\":\"202\","
            + "\"ItemURL\":\"/img/p-mansaf.png\",\"ItemPrice\":\"9.0\",\"ItemPriceId\":\"1007\",\"ItemPriceUnit\":\"JOD\",\"ItemBrandId\":\"1\","
            + "\"ItemBrandName\":\"Kasih\",\"HasOptions\":\"false\",\"ItemInstructions\":\"\",\"ItemQuantity\":\"1\",\"ItemUniqueId\":\"u3\","
            + "\"ItemTotalPrice\":\"9.0\",\"itemOptions\":[]}]}";

    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private List<OrderHistoryItems.UserOrderModel> orders(int page) throws Exception {
        // Reads one page straight from the API, bypassing the screens. Pages count from 1 and list
        // the newest order first, which is why callers take get(0) of page 1.
        return Host.api().getUserOrders("" + page, AppState.cachedId, AppState.languageId).execute().body().getUserOrderModel();
    }

    /** The user's delivery address (saved with the store the first time); its id. */
    private int address() throws Exception {
        // An address is added only when the user has none, so repeated calls in one test reuse it;
        // the list is fetched again so the new address's id comes back from the server.
        if (Host.api().getAddressList(AppState.cachedId, AppState.languageId).execute().body().getAddresses().isEmpty()) {
            Host.api().addAddress(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    "{\"Name\":\"Home\",\"Address\":\"Street 5\",\"CityId\":\"1\",\"AreaId\":\"11\"}"),
                    AppState.cachedId, AppState.languageId).execute();
        }
        return Host.api().getAddressList(AppState.cachedId, AppState.languageId).execute().body().getAddresses().get(0).getId();
    }

    /**
     * Places the basket through the app's checkout: the basket is in the local store, CheckOutOrder loads it, the user
     * picks the saved address and a delivery time and taps check out. The store's clock is a Monday at 10:00 meanwhile.
     * Returns the new order's id.
     */
    private int checkOut(String basket) throws Exception {
        address();
        // The count before checkout lets the later check prove a new order arrived, not an old
        // one.
        int before = orders(1).size();
        Host.save("Basket", basket);
        // The store clock is fixed so the delivery time picked below is accepted and creation
        // times are predictable; finally clears it even when an assertion fails.
        Host.server().setNow(LocalDateTime.of(2030, 1, 7, 10, 0));
        try {
            CheckOutOrder checkout = Host.open(new Intent(RuntimeEnvironment.getApplication(), CheckOutOrder.class));
            final ListView lines = checkout.findViewById(R.id.listviewCheckOut);
            final Spinner addresses = checkout.findViewById(R.id.addressSpinner);
            // The spinner must hold more than one entry so that index 1, selected below, exists.
            assertTrue(Host.runUntil(() -> lines.getAdapter() != null && addresses.getCount() > 1, 5000));
            // The address spinner is in the list's footer: scroll down to it.
            lines.setSelection(lines.getCount() - 1);
            // The spinner sits in a footer, which only gets attached after the scroll; selecting
            // before that could miss the view.
            assertTrue(Host.runUntil(() -> addresses.isAttachedToWindow(), 5000));
            addresses.setSelection(1);
            final TextView address = checkout.findViewById(R.id.addressTxt);
            assertTrue(Host.runUntil(() -> address.getText().length() > 0, 5000));
            checkout.findViewById(R.id.DateTimeCard).performClick();
            Intent pick = Host.nextStarted();
            assertEquals(DateTimeActivity.class.getName(), pick.getComponent().getClassName());
            // Hands CheckOutOrder the result DateTimeActivity would return, with StartDate three
            // hours after the store clock.
            shadowOf(checkout).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("StartDate", "2030-1-7T13:00"));
            // Clears earlier dialogs so the wait below can only be satisfied by the dialog this
            // checkout shows.
            ShadowDialog.reset();
            checkout.findViewById(R.id.checkOutMainButton).performClick();
            // The store has the order and the screen has shown its success dialog.
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn) != null, 5000));
            assertTrue(orders(1).size() > before);
        } finally {
            Host.server().setNow(null);
        }
        // Newest first, so this is the order just placed.
        return orders(1).get(0).getId();
    }

    /**
     * Places a mansaf order with the addOrder call and a body as CheckOutOrder builds it (for the orders a test only
     * needs many of). Returns its id.
     */
    private int addOrder() throws Exception {
        int address = address();
        // The same JSON shape CheckOutOrder sends: one mansaf at price 1007 to the saved address,
        // delivered three hours after the fixed store clock.
        String body = "{\"OrderItems\":[{\"CategoryId\":\"202\",\"BrandId\":\"1\",\"ItemID\":\"105\",\"Quantity\":\"1\","
                + "\"PriceId\":\"1007\",\"SpecialInstructions\":\"\",\"OrderItemOptions\":[]}],\"ShippingAddressId\":\"" + address + "\","
                + "\"SpecialInstructions\":\"\",\"PaymentsType\":\"1\",\"OrderDeliveryMethod\":\"1\",\"DeliveryDate\":\"2030-1-7T13:00:00\","
                + "\"DeductFromBalance\":\"false\"}";
        Host.server().setNow(LocalDateTime.of(2030, 1, 7, 10, 0));
        try {
            // Fails at once if the store rejects the order, instead of later when the id is read.
            assertTrue(Host.api().addOrder(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body),
                    AppState.cachedId, AppState.languageId).execute().body().getIsSucceeded());
        } finally {
            Host.server().setNow(null);
        }
        return orders(1).get(0).getId();
    }

    /** The next started screen of the class, skipping others started before it. */
    private static Intent next(Class<?> cls) {
        // Every skipped intent is consumed, so a later call never sees it; running out of started
        // intents fails with AssertionError.
        for (Intent intent = Host.nextStarted(); intent != null; intent = Host.nextStarted()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    private static OrderHistory openHistory() throws Exception {
        return Host.open(new Intent(RuntimeEnvironment.getApplication(), OrderHistory.class));
    }

    /** The history's shown rows once there are that many. */
    private static ListView rows(OrderHistory history, int count) throws Exception {
        final ListView list = history.findViewById(R.id.listview);
        // Waits for the adapter count and at least one laid-out child, so callers can use
        // getChildAt(0).
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() > 0, 5000));
        return list;
    }

    private static boolean shown(View root, int id) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both read as false.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The id of the drawable Picasso put into the image once it is there. */
    private static int icon(View row) throws Exception {
        final ImageView image = row.findViewById(R.id.image);
        // Picasso sets the image asynchronously, so the wait ends only once a bitmap is in; the
        // shadow then reports which drawable resource it was created from.
        assertTrue(Host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** Gives stars and feedback in the shown rate dialog and sends them. */
    private static void rate(float stars, String feedback) throws Exception {
        // Acts on whichever MaterialDialog is latest, so a rate dialog must already be showing.
        MaterialDialog dialog = Host.latestDialog();
        ((RatingBar) dialog.getCustomView().findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) dialog.getCustomView().findViewById(R.id.FeedBackEdit)).setText(feedback);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static JsonObject lastRating() throws Exception {
        // The store's ratings in arrival order; an empty list makes get(-1) throw, so callers that
        // may see none check isEmpty first.
        List<JsonObject> ratings = Host.server().ratings();
        return ratings.get(ratings.size() - 1);
    }

    /** Opens a push as OneSignal hands it to the app. */
    private static void openPush(String trigger, int id) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.title = "Order";
        result.notification.payload.body = "Your order";
        // trg chooses what the push opens and tid names the order: in these tests 12 leads to
        // OrderDetails and 18 to the rate dialog over Master.
        result.notification.payload.additionalData = new JSONObject().put("trg", trigger).put("tid", "" + id)
                .put("time", "2030-01-07 10:00:00");
        // The push goes through the app's own handler, which starts Master and then the target
        // screen.
        new ReceivedNotificationHandler(RuntimeEnvironment.getApplication()).notificationOpened(result);
    }

    /** Pulls the list down: runs the refresh listener the screen gave its SwipeRefreshLayout. */
    private static void pull(OrderHistory history) throws Exception {
        SwipeRefreshLayout swipe = history.findViewById(R.id.swipeContainer);
        // setRefreshing does not call the listener, so the listener the screen registered is read
        // from the private mListener field and run, as a user's pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void historyAfterCheckoutShowsTheOrderAndViewOpensIt() throws Exception {
        Host.signIn("+962791200101", true);
        // The store keeps the creation time in UTC; the row adds the device's offset (Amman: +3).
        TimeZone zone = TimeZone.getDefault();
        // Asia/Amman fixes the offset applied to the stored creation time; finally restores the
        // JVM default so later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Amman"));
        try {
            historyAfterCheckout();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void historyAfterCheckout() throws Exception {
        int id = checkOut(BASKET);
        // The success dialog's "Order history" goes back to Master, which opens the history on top.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        Host.open(next(Master.class));
        // next consumes Master's intent first, then finds the OrderHistory intent Master starts on
        // top.
        OrderHistory history = Host.open(next(OrderHistory.class));

        View row = rows(history, 1).getChildAt(0);
        assertEquals(history.getString(R.string.OrderNumber_st) + " " + id, Host.text(row, R.id.OrderIdTxt));
        // Creation at the store clock's 10:00 and delivery at the 13:00 picked in checkout, both
        // shown in 12-hour form.
        assertEquals(history.getString(R.string.CreationDate_st) + " 2030-Jan-07 10:00 AM", Host.text(row, R.id.DateTxt));
        assertEquals(history.getString(R.string.DeliveryDate_st) + " 2030-Jan-07 1:00 PM", Host.text(row, R.id.DeliveryDateTxt));
        assertEquals(history.getString(R.string.PendingForReview_st), Host.text(row, R.id.orderStatusTxt));
        // A pending order offers neither Rate nor Reorder.
        assertTrue(!shown(row, R.id.RateOrderLayout) && !shown(row, R.id.ReOrderLayout));
        row.findViewById(R.id.ViewOrderLayout).performClick();
        // View passes the order id as a string in the Id extra.
        assertEquals("" + id, next(OrderDetails.class).getStringExtra("Id"));
    }

    @Test
    public void detailsFromAnOrderPushShowHeaderLinesAndTotals() throws Exception {
        Host.signIn("+962791200201", true);
        int id = checkOut(BASKET);
        // Status 3 shows as in the kitchen with the cooking icon, as the header assertions below
        // confirm.
        Host.server().setOrderStatus(id, 3);
        openPush("12", id);
        Host.open(next(Master.class));
        OrderDetails details = Host.open(next(OrderDetails.class));
        final ListView list = details.findViewById(R.id.listview);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));

        // Header, two lines, footer (the footer is below the screen's end).
        View[] shown = new View[4];
        for (int i = 0; i < 4; i++) {
            // Each entry is built with getView because the footer is not among the laid-out
            // children.
            shown[i] = list.getAdapter().getView(i, null, list);
        }
        View header = shown[0], grill = shown[1], kofta = shown[2], footer = shown[3];
        assertEquals(details.getString(R.string.OrderNumber_st) + " " + id, Host.text(header, R.id.OrderIdTxt));
        assertEquals(details.getString(R.string.OrderInKitchen_st), Host.text(header, R.id.orderStatusTxt));
        assertEquals(R.drawable.order_is_cooked, icon(header));
        assertEquals("Mixed Grill", Host.text(grill, R.id.title));
        assertEquals("1", Host.text(grill, R.id.quantityPlay));
        assertEquals("JOD 13.0", Host.text(grill, R.id.price));
        // Option names are each followed by a space, so one option leaves a trailing space.
        assertEquals("Fries ", Host.text(grill, R.id.addOnes));
        assertEquals(details.getString(R.string.orderSpecialInstructions_st, "No onions"), Host.text(grill, R.id.specialInstructions));
        assertEquals("Kofta", Host.text(kofta, R.id.title));
        assertEquals("2", Host.text(kofta, R.id.quantityPlay));
        assertEquals("JOD 11.0", Host.text(kofta, R.id.price));
        assertTrue(!shown(kofta, R.id.addOnes) && !shown(kofta, R.id.specialInstructions));
        assertEquals("JOD 24.0", Host.text(footer, R.id.subTotal));
        // Trace: 24.0 × 16% = 3.84, and 24.0 + 3.84 + 1.5 delivery = 29.34.
        assertEquals("(16%)", Host.text(footer, R.id.tax));
        assertEquals("JOD 3.84", Host.text(footer, R.id.taxTotal));
        assertEquals("JOD 1.5", Host.text(footer, R.id.delivery));
        assertEquals("JOD 29.34", Host.text(footer, R.id.orderTotal));
    }

    @Test
    public void reorderFromHistoryReplacesTheBasketAndOpensIt() throws Exception {
        Host.signIn("+962791200301", true);
        int id = checkOut(BASKET);
        // Status 6 is closed, the only status here that offers Reorder.
        Host.server().setOrderStatus(id, 6);
        // A different basket is stored first, so the test shows that reorder replaces it instead
        // of adding to it.
        Host.save("Basket", MANSAF);
        OrderHistory history = openHistory();
        final View row = rows(history, 1).getChildAt(0);
        assertTrue(Host.runUntil(() -> shown(row, R.id.ReOrderLayout), 5000));
        row.findViewById(R.id.ReOrderLayout).performClick();
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The basket is rebuilt and CheckOutOrder started only after the confirmation's work
        // completes, so the test waits for the start.
        Intent started = Host.awaitStarted(5000);
        assertNotNull(started);
        assertEquals(CheckOutOrder.class.getName(), started.getComponent().getClassName());

        List<Basket.BasketItem> lines = Host.basket().getBasketItems();
        assertEquals(2, lines.size());
        assertEquals("Mixed Grill", lines.get(0).getItemName());
        // Lines keep the order's price ids and quantities; the kofta's total is 5.5 × 2 = 11.0.
        assertEquals("1002", lines.get(0).getItemPriceId());
        assertEquals("1", lines.get(0).getItemQuantity());
        assertEquals("Kofta", lines.get(1).getItemName());
        assertEquals("2", lines.get(1).getItemQuantity());
        assertEquals("11.0", lines.get(1).getItemTotalPrice());
        CheckOutOrder basketScreen = Host.open(started);
        final TextView subTotal = basketScreen.findViewById(R.id.subTotal);
        // The basket screen prices its lines asynchronously, so the wait is for the subtotal text.
        assertTrue(Host.runUntil(() -> subTotal.getText().toString().startsWith("JOD"), 5000));
        assertEquals("Mixed Grill", Host.text(((ListView) basketScreen.findViewById(R.id.listviewCheckOut)).getChildAt(0), R.id.title));
    }

    @Test
    public void rateFromHistoryRowSendsStarsAndFeedbackAndMarksTheRowRated() throws Exception {
        Host.signIn("+962791200401", true);
        int id = checkOut(MANSAF);
        Host.server().setOrderStatus(id, 6);
        OrderHistory history = openHistory();
        final View row = rows(history, 1).getChildAt(0);
        assertTrue(Host.runUntil(() -> shown(row, R.id.RateOrderLayout), 5000));
        row.findViewById(R.id.RateOrderLayout).performClick();
        // The trailing space in the feedback is trimmed before sending, as the FeedBack assertion
        // shows.
        rate(4, "Hot and tasty ");
        // The store accepting the rating hides the row's Rate button.
        assertTrue(Host.runUntil(() -> !shown(((ListView) history.findViewById(R.id.listview)).getChildAt(0), R.id.RateOrderLayout), 5000));
        JsonObject rating = lastRating();
        assertEquals("" + id, rating.get("Id").getAsString());
        assertEquals(4.0, rating.get("RateValue").getAsDouble(), 0);
        assertEquals("Hot and tasty", rating.get("FeedBack").getAsString());
    }

    @Test
    public void newUserSeesNoOrders() throws Exception {
        Host.signIn("+962791200102", true);
        OrderHistory history = openHistory();
        final View empty = history.findViewById(R.id.emptyText);
        final View progress = history.findViewById(R.id.progressBar);
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.GONE && empty.getVisibility() == View.VISIBLE, 5000));
        // With no orders the screen never sets an adapter and shows the empty text instead.
        assertEquals(null, ((ListView) history.findViewById(R.id.listview)).getAdapter());
    }

    @Test
    public void pagesBringOlderOrdersEachShowingItsStatusAndRefreshStartsOver() throws Exception {
        Host.signIn("+962791200501", true);
        // Trace: order i gets status min(i + 1, 6), so 1 to 6 and then 6 again; the newest,
        // ids[6], is also rated below.
        int[] ids = new int[7];
        for (int i = 0; i < 7; i++) {
            ids[i] = addOrder();
            Host.server().setOrderStatus(ids[i], Math.min(i + 1, 6));
        }
        Host.api().rateOrder(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"OrderId\":\"" + ids[6]
                + "\",\"RateValue\":\"5.0\",\"CustomerFeedback\":\"\"}"), AppState.cachedId, AppState.languageId).execute();
        OrderHistory history = openHistory();
        // Four a page, newest first: scrolling to the end of page 1 brings page 2, and to the end of page 2 page 3 (empty).
        ListView list = rows(history, 4);
        // Selecting row 3, the end of page 1, makes the list bind it and request page 2.
        list.setSelection(3);
        rows(history, 7);
        list.setSelection(6);
        // Gives the scroll time to bind the last row and send the page 3 request before the wait
        // on the refresh spinner.
        Host.run(300);
        SwipeRefreshLayout swipe = history.findViewById(R.id.swipeContainer);
        assertTrue(Host.runUntil(() -> !swipe.isRefreshing(), 5000));      // page 3 (empty) has come back
        // Row i shows ids[6 - i], newest first. Rows 0 and 1 are status 6 (closed), row 2 status 5
        // (canceled), and so on down to row 6 at status 1 (pending).
        int[] texts = {R.string.OrderIsClosed_st, R.string.OrderIsClosed_st, R.string.OrderIsCanceled_st,
                R.string.OrderReadyForDelivery_st, R.string.OrderInKitchen_st, R.string.Approved_st, R.string.PendingForReview_st};
        int[] icons = {R.drawable.closed, R.drawable.closed, R.drawable.canceled, R.drawable.delivery_icon, R.drawable.order_is_cooked,
                R.drawable.approved, R.drawable.pending_for_review};
        for (int i = 0; i < 7; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(history.getString(R.string.OrderNumber_st) + " " + ids[6 - i], Host.text(row, R.id.OrderIdTxt));
            assertEquals(history.getString(texts[i]), Host.text(row, R.id.orderStatusTxt));
            assertEquals(icons[i], icon(row));
            // Reorder appears only on closed orders; Rate appears only on the closed order not yet
            // rated, row 1.
            assertEquals(i < 2, shown(row, R.id.ReOrderLayout));
            assertEquals(i == 1, shown(row, R.id.RateOrderLayout));
        }
        assertEquals(7, list.getAdapter().getCount());

        // A pull (at the top) shows page 1 afresh; scrolling down brings the older pages again.
        Host.server().setOrderStatus(ids[3], 5);
        list.setSelection(0);
        pull(history);
        // The refresh drops the list back to page 1, so the count returns to 4 before scrolling
        // brings it to 7 again.
        rows(history, 4);
        assertEquals(history.getString(R.string.OrderIsCanceled_st), Host.text(list.getAdapter().getView(3, null, list), R.id.orderStatusTxt));
        list.setSelection(3);
        rows(history, 7);
    }

    @Test
    public void failedPagesStopTheSpinnerWithAMessageAndAreAskedForAgain() throws Exception {
        Host.signIn("+962791200503", true);
        for (int i = 0; i < 5; i++) {
            addOrder();
        }
        OrderHistory history = openHistory();
        ListView list = rows(history, 4);
        SwipeRefreshLayout swipe = history.findViewById(R.id.swipeContainer);
        String wrong = history.getString(R.string.SomeWrong_st);
        // Drawing the last row while offline, then while page 2 fails: the spinner stops with a message.
        Host.setOnline(false);
        list.getAdapter().getView(3, null, list);
        Host.setOnline(true);
        Host.server().fail("Order/GetUserOrders", 0);
        try {
            list.getAdapter().getView(3, null, list);
            // Both must hold: the toast is shown and the refresh spinner has stopped.
            assertTrue(Host.runUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing(), 8000));
        } finally {
            Host.server().fail("Order/GetUserOrders", null);
        }
        // The failed page was not marked fetched, so binding row 3 again requests it and the fifth
        // order appears.
        list.getAdapter().getView(3, null, list);
        rows(history, 5);

        // A pull whose page 1 fails likewise.
        ShadowToast.reset();
        Host.server().fail("Order/GetUserOrders", 0);
        try {
            pull(history);
            assertTrue(Host.runUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing(), 8000));
        } finally {
            Host.server().fail("Order/GetUserOrders", null);
        }
    }

    @Test
    public void offlineHistoryShowsTheCachedFirstPageAndAPullOnlineBringsTheServers() throws Exception {
        Host.signIn("+962791200502", true);
        int id = checkOut(MANSAF);
        // One online opening stores page 1; the status moves to 2 only afterwards.
        rows(openHistory(), 1);
        Host.server().setOrderStatus(id, 2);
        Host.setOnline(false);
        OrderHistory history = openHistory();
        ListView list = rows(history, 1);
        // Offline, the screen shows the stored page with the old status, plus a no-internet
        // dialog.
        assertEquals(history.getString(R.string.PendingForReview_st), Host.text(list.getChildAt(0), R.id.orderStatusTxt));
        assertEquals(history.getString(R.string.noIntenetTitle_st), Host.latestDialog().getTitleView().getText().toString());
        // An offline pull leaves the stored row as it was.
        pull(history);
        Host.run(300);
        assertEquals(history.getString(R.string.PendingForReview_st), Host.text(list.getChildAt(0), R.id.orderStatusTxt));
        Host.setOnline(true);
        pull(history);
        // Back online, a pull brings status 2, shown as Approved.
        assertTrue(Host.runUntil(() -> Host.text(list.getChildAt(0), R.id.orderStatusTxt).equals(history.getString(R.string.Approved_st)), 5000));
    }

    @Test
    public void historyRestoredInANewProcessShowsTheCachedRowsWithTheirDates() throws Exception {
        Host.signIn("+962791200504", true);
        addOrder();
        rows(openHistory(), 1);
        // The system brings the history back in a new process: no screen has cached the language yet.
        AppState.cachedPhone = null;
        Host.setOnline(false);
        try {
            OrderHistory history = openHistory();
            View row = rows(history, 1).getChildAt(0);
            // Only the date part of the creation time is checked, since the hour depends on the
            // default time zone, which this test does not set; the delivery time is checked in
            // full.
            assertTrue(Host.text(row, R.id.DateTxt).startsWith(history.getString(R.string.CreationDate_st) + " 2030-Jan-07 "));
            assertEquals(history.getString(R.string.DeliveryDate_st) + " 2030-Jan-07 1:00 PM", Host.text(row, R.id.DeliveryDateTxt));
        } finally {
            Host.setOnline(true);
        }
    }

    @Test
    public void detailsOfAnOrderThatIsNotTheUsersShowNothing() throws Exception {
        Host.signIn("+962791200602", true);
        int others = checkOut(MANSAF);
        // The second sign-in makes a different user the current one, so the order now belongs to
        // someone else.
        Host.signIn("+962791200603", true);
        OrderDetails details = Host.open(new Intent(RuntimeEnvironment.getApplication(), OrderDetails.class).putExtra("Id", "" + others));
        final View progress = details.findViewById(R.id.progressBar);
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.GONE, 5000));
        ListView list = details.findViewById(R.id.listview);
        // Loading ends with the spinner hidden, but no adapter is set for another user's order.
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void detailsHeaderRatesAndReordersAClosedOrder() throws Exception {
        Host.signIn("+962791200601", true);
        int id = checkOut(BASKET);
        Host.server().setOrderStatus(id, 6);
        OrderDetails details = Host.open(new Intent(RuntimeEnvironment.getApplication(), OrderDetails.class).putExtra("Id", "" + id));
        final ListView list = details.findViewById(R.id.listview);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null, 5000));
        final View header = list.getChildAt(0);
        assertEquals(details.getString(R.string.OrderIsClosed_st), Host.text(header, R.id.orderStatusTxt));
        // A closed order's details header offers both Rate and Reorder.
        assertTrue(shown(header, R.id.RateOrderLayout) && shown(header, R.id.ReOrderLayout));

        header.findViewById(R.id.RateOrderLayout).performClick();
        // Empty feedback is accepted; only the stars are checked.
        rate(5, "");
        assertTrue(Host.runUntil(() -> !shown(header, R.id.RateOrderLayout), 5000));
        assertEquals("" + id, lastRating().get("Id").getAsString());
        assertEquals(5.0, lastRating().get("RateValue").getAsDouble(), 0);

        Host.save("Basket", MANSAF);
        header.findViewById(R.id.ReOrderLayout).performClick();
        Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent started = Host.awaitStarted(5000);
        assertNotNull(started);
        assertEquals(CheckOutOrder.class.getName(), started.getComponent().getClassName());
        List<Basket.BasketItem> lines = Host.basket().getBasketItems();
        assertEquals(2, lines.size());
        // The mansaf basket is replaced by the order's grill (101) and kofta (103).
        assertEquals("101", lines.get(0).getItemId());
        assertEquals("103", lines.get(1).getItemId());
        assertEquals("11.0", lines.get(1).getItemTotalPrice());
    }

    @Test
    public void reorderingAnOrderWhoseItemsAreNoLongerSoldLeavesAnEmptyBasket() throws Exception {
        Host.signIn("+962791200801", true);
        int id = checkOut(MANSAF);
        Host.server().setOrderStatus(id, 6);
        Host.save("Basket", BASKET);
        // The store stops selling the mansaf's size (price 1007) meanwhile.
        JsonObject price = null;
        for (JsonElement p : Host.server().data().getAsJsonArray("Products")) {
            if (p.getAsJsonObject().get("Id").getAsInt() == 105) {
                price = p.getAsJsonObject().getAsJsonArray("Prices").get(0).getAsJsonObject();
            }
        }
        // Renumbering the stored price removes 1007 from what the store sells, so the reorder
        // finds no valid mansaf line; finally restores 1007 for later tests.
        price.addProperty("Id", 1999);
        try {
            final View row = rows(openHistory(), 1).getChildAt(0);
            row.findViewById(R.id.ReOrderLayout).performClick();
            Host.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
            Intent started = Host.awaitStarted(5000);
            assertNotNull(started);
            // The stored BASKET is gone as well: reorder cleared it and added nothing.
            assertEquals(0, Host.basket().getBasketItems().size());
            CheckOutOrder basketScreen = Host.open(started);
            final View empty = basketScreen.findViewById(R.id.emptyText);
            // CheckOutOrder shows its empty text for the empty basket.
            assertTrue(Host.runUntil(() -> empty.getVisibility() == View.VISIBLE, 5000));
        } finally {
            price.addProperty("Id", 1007);
        }
    }

    @Test
    public void rateFromAnOrderPushDialogAndTheOrderShowsRated() throws Exception {
        Host.signIn("+962791200701", true);
        int id = checkOut(MANSAF);
        Host.server().setOrderStatus(id, 6);
        // A push with trigger 18 on a closed order opens Master with the rate dialog.
        openPush("18", id);
        Master master = Host.open(next(Master.class));
        MaterialDialog dialog = Host.latestDialog();
        assertEquals(master.getString(R.string.RateOrder_st), dialog.getTitleView().getText().toString());
        rate(3, "Late but good");
        // isEmpty is checked first because lastRating throws on an empty list; the rating is sent
        // asynchronously, so the test waits for it.
        assertTrue(Host.runUntil(() -> !Host.server().ratings().isEmpty() && lastRating().get("Id").getAsString().equals("" + id), 5000));
        assertEquals(3.0, lastRating().get("RateValue").getAsDouble(), 0);
        assertEquals("Late but good", lastRating().get("FeedBack").getAsString());
        View row = rows(openHistory(), 1).getChildAt(0);
        // Once rated, the history row keeps Reorder and hides Rate.
        assertTrue(shown(row, R.id.ReOrderLayout) && !shown(row, R.id.RateOrderLayout));
    }

    @Test
    public void cancellingTheRateDialogSendsNothing() throws Exception {
        Host.signIn("+962791200702", true);
        int id = checkOut(MANSAF);
        Host.server().setOrderStatus(id, 6);
        // The count before opening the dialog is the baseline the cancel must leave unchanged.
        int before = Host.server().ratings().size();
        final View row = rows(openHistory(), 1).getChildAt(0);
        row.findViewById(R.id.RateOrderLayout).performClick();
        Host.latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        // The short run gives any request time to reach the store before the count is compared.
        Host.run(300);
        assertEquals(before, Host.server().ratings().size());
        assertTrue(shown(row, R.id.RateOrderLayout));
    }
}
