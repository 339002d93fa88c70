/*
 * Tests push notification handling with OneSignal's servers out of reach. A player id is
 * introduced through OneSignal's own internal registration callback, run by reflection. Master and
 * SignUp must then pass that id to the store server and also save it locally. The opened and
 * received handlers that the application gave OneSignal's init builder are read by reflection and
 * called with hand-built notifications. Opened notifications must start Master with GCM extras
 * chosen by the payload's trigger. A running Master must show rating dialogs for received ones.
 * OneSignal's static state is reset after each test, so an id from one test cannot leak into the
 * next.
 */
package com.torremex.www.kasih;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Push notifications: registering the device's player id, and the two handlers KasihApplication registers with OneSignal.
 * OneSignal's servers can't be reached, so a player id is made known the way OneSignal's registration reply makes it
 * known (OneSignal.updateUserIdDependents), and notifications are built from the payload keys the handlers read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * The rule from Host wraps every test in this class.
     */
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private Application app;
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // Clears the static Master reference, so no Master from an earlier test counts as running.
        Master.instance = null;
    }

    @After
    public void restore() throws Exception {
        // OneSignal keeps the player id and subscription state in statics that outlive a test.
        // Passing null to saveUserId and dropping currentSubscriptionState lets the next test
        // register from scratch.
        oneSignalStatic("saveUserId", String.class).invoke(null, (String) null);
        Field state = OneSignal.class.getDeclaredField("currentSubscriptionState");
        state.setAccessible(true);
        state.set(null, null);
    }

    @Test
    public void masterSendsThePlayerIdOnceOneSignalReportsIt() throws Exception {
        String mobile = "+962791501001";
        Host.signIn(mobile, true);
        ActivityController<Master> master = Robolectric.buildActivity(Master.class, new Intent(app, Master.class)).setup();
        // OneSignal has no id yet: nothing is stored or sent, Master waits for one (its reply may come after a GC).
        Host.run(300);
        System.gc();
        assertNull(AppUtils.loadString("playerId", app));
        assertEquals("", server.playerId(mobile));

        // Registration happens only after Master is running, so Master must react to OneSignal's
        // later report rather than read an id at startup.
        oneSignalRegistered("player-1501");
        assertTrue(Host.runUntil(() -> "player-1501".equals(server.playerId(mobile)), 5000));
        assertEquals("player-1501", AppUtils.loadString("playerId", app));
        // Destroying Master ends its lifecycle, so it does not stay recorded as running for the
        // next test.
        master.pause().stop().destroy();
    }

    @Test
    public void signUpSendsThePlayerIdOneSignalKnows() throws Exception {
        // Here the id is known before SignUp starts, so the sign-up request itself must carry it.
        oneSignalRegistered("player-1502");
        AppState.cachedPhone = "en";
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        ((EditText) signUp.findViewById(R.id.PhoneEdit)).setText("0791501002");
        signUp.findViewById(R.id.button).performClick();
        // A verification code recorded for the number shows that the sign-up request reached the
        // server, so the player id can be checked next.
        assertTrue(Host.runUntil(() -> server.lastCode("+962791501002") != null, 5000));
        assertEquals("player-1502", server.playerId("+962791501002"));
        assertEquals("player-1502", AppUtils.loadString("playerId", app));
    }

    @Test
    public void openedNotificationStartsMasterThatActsOnItsTrigger() throws Exception {
        Host.signIn("+962791501003", true);
        // The handler that the application registered at startup is read out of OneSignal's init
        // builder, so the app's own code is what gets tested.
        OneSignal.NotificationOpenedHandler opened = (OneSignal.NotificationOpenedHandler) initBuilder("mNotificationOpenedHandler");

        // A payload without "trg" still starts Master, with nothing to act on.
        opened.notificationOpened(openResult(notification("Kasih", "Hello", "{\"msg\":\"Hi\"}")));
        // Host.nextScreen returns the screen intent started by the handler, or null when none was
        // started.
        Intent plain = Host.nextScreen();
        assertEquals(Master.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getStringExtra("GCM"));
        // No payload at all: nothing is opened.
        opened.notificationOpened(openResult(notification("Kasih", "Hello", null)));
        assertNull(Host.nextScreen());

        // Branch rating while Master is not running: Master opens and shows the rating dialog after 1 s.
        Intent rateUs = openedIntent(opened, "{\"trg\":\"1\",\"bri\":\"4\",\"msg\":\"How was your visit?\"}");
        assertEquals("RateUs", rateUs.getStringExtra("GCM"));
        assertEquals("4", rateUs.getStringExtra("GCMID"));
        // Master is built from the handler's intent, as if launched from the notification, with no
        // Master already running.
        ActivityController<Master> master = Robolectric.buildActivity(Master.class, rateUs).setup();
        // The rating dialog is delayed by about 1 s, so the test polls for up to 3 s.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));
        // The message opens the description, and the newline shows that more text follows it.
        assertTrue(descText(ShadowDialog.getLatestDialog()).startsWith("How was your visit?\n"));
        master.pause().stop().destroy();

        Intent order = openedIntent(opened, "{\"trg\":\"12\",\"tid\":\"345\"}");
        assertEquals("Order", order.getStringExtra("GCM"));
        // Trigger 12 passes tid on as the Id extra, so Master opens order 345's details.
        assertEquals("OrderDetails(Id=345)", actedOn(order));

        Intent rate = openedIntent(opened, "{\"trg\":\"18\",\"tid\":\"346\"}");
        assertEquals("OrderRate", rate.getStringExtra("GCM"));
        // Trigger 18 shows the order rating dialog, with no visible content text, instead of
        // starting a screen.
        assertEquals("dialog " + app.getString(R.string.RateOrder_st), actedOn(rate));

        Intent message = openedIntent(opened, "{\"trg\":\"7\",\"sub\":\"Weekend offer\",\"msg\":\"Two for one\"}");
        // Trigger 7 shows sub as the dialog title and msg as its content.
        assertEquals("dialog Weekend offer: Two for one", actedOn(message));

        assertEquals("RewardsListActivity", actedOn(openedIntent(opened, "{\"trg\":\"5\"}")));
        // Trigger 5 opens the rewards list and trigger 17 opens MyPoints; no Id extra is passed,
        // although tid is present.
        assertEquals("MyPoints", actedOn(openedIntent(opened, "{\"trg\":\"17\",\"tid\":\"9\"}")));
    }

    @Test
    public void receivedNotificationShowsTheRatingDialogInRunningMaster() throws Exception {
        Host.signIn("+962791501004", true);
        OneSignal.NotificationReceivedHandler received = (OneSignal.NotificationReceivedHandler) initBuilder("mNotificationReceivedHandler");
        ActivityController<Master> master = Robolectric.buildActivity(Master.class, new Intent(app, Master.class)).setup();
        Host.run(200);
        // The dialog showing now becomes the baseline, so any dialog Master showed at startup is
        // not taken for a notification's.
        Dialog before = ShadowDialog.getLatestDialog();

        // No payload, and a trigger that is not acted on: no dialog.
        received.notificationReceived(notification("Kasih", "Hello", null));
        // Trigger 11 is not acted on by the received handler, even with a tid.
        received.notificationReceived(notification("Kasih", "Hello", "{\"trg\":\"11\",\"tid\":\"3\"}"));
        Host.run(100);
        assertSame(before, ShadowDialog.getLatestDialog());
        // Received notifications never start a screen; they can only show a dialog.
        assertNull(Host.nextScreen());

        received.notificationReceived(notification("Kasih", "Rate us", "{\"trg\":\"2\",\"bri\":\"4\",\"msg\":\"Thanks for visiting\"}"));
        // Trigger 2 with a branch id shows the branch rating dialog in the running Master within 2
        // s.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != before, 2000));
        MaterialDialog branch = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.RateUs_st), branch.getTitleView().getText().toString());
        assertTrue(descText(branch).startsWith("Thanks for visiting\n"));

        received.notificationReceived(notification("Kasih", "Rate order", "{\"trg\":\"18\",\"tid\":\"345\"}"));
        // Each new dialog is compared with the one before it, so this proves that a second,
        // separate dialog appeared.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != branch, 2000));
        assertEquals(app.getString(R.string.RateOrder_st),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // Not running (paused): nothing shows.
        master.pause();
        Dialog last = ShadowDialog.getLatestDialog();
        received.notificationReceived(notification("Kasih", "Rate order", "{\"trg\":\"18\",\"tid\":\"346\"}"));
        Host.run(100);
        assertSame(last, ShadowDialog.getLatestDialog());
        master.stop().destroy();
    }

    @Test
    public void aPushWithoutTriggerDoesNotRepeatTheLastOnesAction() throws Exception {
        Host.signIn("+962791501005", true);
        OneSignal.NotificationOpenedHandler opened = (OneSignal.NotificationOpenedHandler) initBuilder("mNotificationOpenedHandler");
        // A trigger sets GCM extras first, so the next push can be checked for extras left over
        // from it.
        assertEquals("RateUs", openedIntent(opened, "{\"trg\":\"1\",\"bri\":\"1\"}").getStringExtra("GCM"));
        // A push without a trigger must start Master with no extras at all, not the RateUs extras
        // just used.
        assertNull(openedIntent(opened, "{\"msg\":\"Weekend offer\"}").getExtras());

        OneSignal.NotificationReceivedHandler received = (OneSignal.NotificationReceivedHandler) initBuilder("mNotificationReceivedHandler");
        ActivityController<Master> master = Robolectric.buildActivity(Master.class, new Intent(app, Master.class)).setup();
        Host.run(200);
        Dialog before = ShadowDialog.getLatestDialog();
        // The received handler is checked the same way: a rating dialog first, then a push without
        // a trigger.
        received.notificationReceived(notification("Kasih", "Rate us", "{\"trg\":\"2\",\"bri\":\"1\"}"));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != before, 2000));
        Dialog rating = ShadowDialog.getLatestDialog();
        received.notificationReceived(notification("Kasih", "Weekend offer", "{\"msg\":\"Two for one\"}"));
        Host.run(100);
        // The push without a trigger adds no dialog, so the rating dialog is still the latest.
        assertSame(rating, ShadowDialog.getLatestDialog());
        master.pause().stop().destroy();
    }

    /** Opens Master with the intent and says what it did: the screen it started, or the dialog it shows. */
    private String actedOn(Intent intent) throws Exception {
        // The latest dialog is recorded before Master starts, so any dialog Master shows can be
        // told apart from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        ActivityController<Master> master = Robolectric.buildActivity(Master.class, intent).setup();
        try {
            Intent next = Host.nextScreen();
            if (next != null) {
                String name = next.getComponent().getShortClassName();
                // Keeps only the text after the last dot, so both ".OrderDetails" and
                // "com.x.OrderDetails" give "OrderDetails".
                name = name.substring(name.lastIndexOf('.') + 1);
                // The Id extra is appended when present, for example "OrderDetails(Id=345)".
                return next.hasExtra("Id") ? name + "(Id=" + next.getStringExtra("Id") + ")" : name;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // When no screen was started, Master must have shown a new dialog; otherwise the
            // intent did nothing.
            assertFalse(dialog == before);
            MaterialDialog shown = (MaterialDialog) dialog;
            // Content is added as ": text" only when the content view exists and is visible, so a
            // title-only dialog gives just "dialog Title".
            String content = shown.getContentView() != null && shown.getContentView().getVisibility() == android.view.View.VISIBLE
                    ? ": " + shown.getContentView().getText() : "";
            return "dialog " + shown.getTitleView().getText() + content;
        } finally {
            // Master is torn down in finally, so a failed assertion does not leave it running for
            // later checks.
            master.pause().stop().destroy();
        }
    }

    private static String descText(Dialog dialog) {
        // Reads the rateUsDesc text from the rating dialog's custom view; a dialog without that
        // view fails here.
        return ((TextView) ((MaterialDialog) dialog).getCustomView().findViewById(R.id.rateUsDesc)).getText().toString();
    }

    private static Intent openedIntent(OneSignal.NotificationOpenedHandler opened, String payload) throws Exception {
        // Fires the opened handler and requires it to start Master, which every opened
        // notification with a payload must do.
        opened.notificationOpened(openResult(notification("Kasih", "Notification", payload)));
        Intent intent = Host.nextScreen();
        assertEquals(Master.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static OSNotification notification(String title, String body, String additionalData) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.title = title;
        notification.payload.body = body;
        // A null argument leaves additionalData null, the case where a notification has no payload
        // at all.
        notification.payload.additionalData = additionalData == null ? null : new JSONObject(additionalData);
        return notification;
    }

    private static OSNotificationOpenResult openResult(OSNotification notification) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        return result;
    }

    /** A handler the app gave OneSignal's init builder. */
    private static Object initBuilder(String handlerField) throws Exception {
        // mInitBuilder is only set once the application has called OneSignal's init. If it is
        // still null, getClass throws a NullPointerException.
        Field builderField = OneSignal.class.getDeclaredField("mInitBuilder");
        builderField.setAccessible(true);
        Object builder = builderField.get(null);
        Field handler = builder.getClass().getDeclaredField(handlerField);
        handler.setAccessible(true);
        return handler.get(builder);
    }

    /**
     * What OneSignal does when its server has registered the device and answered with its player id: it takes the id
     * on its own background thread, and its subscription observers are then called on the main thread.
     */
    private static void oneSignalRegistered(String playerId) throws Exception {
        Method update = oneSignalStatic("updateUserIdDependents", String.class);
        // The lambda cannot throw a checked exception or assign a local, so any failure is kept in
        // this array. It is rethrown on the test thread after join.
        Exception[] failed = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                update.invoke(null, playerId);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        thread.start();
        // Joining makes the id update finish before the test goes on; the main-thread observers
        // still need Host to run them.
        thread.join();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    private static Method oneSignalStatic(String name, Class<?>... params) throws Exception {
        // getDeclaredMethod and setAccessible reach OneSignal's non-public static methods, which
        // are invoked with a null receiver.
        Method method = OneSignal.class.getDeclaredMethod(name, params);
        method.setAccessible(true);
        return method;
    }
}
