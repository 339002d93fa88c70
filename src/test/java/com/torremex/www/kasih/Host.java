/*
 * Shared helpers for the Robolectric tests and the launcher. One lazily started StoreServer has
 * its address pushed into ApiClient. A sign-in walks the real sign-up and verification calls and
 * saves the session as the app does. Other helpers pump the main looper in real time, read started
 * activities, walk view trees, and read and write through the app's local store. Tests call
 * server() or signIn() before building screens so the API client already points at the server.
 * Every waiting helper rests on runUntil, which alternates a condition check with short looper
 * runs.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.api.ApiService;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.items.CheckValidationCode;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.BadgeView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import storeapi.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the launcher: the store stand-in, the main looper run in real time, started screens, and the helpers the tests share. */
public class Host {
    /**
     * Started once per JVM and reused by every test class, so server data and recorded reports
     * build up across tests.
     */
    private static StoreServer server;

    /**
     * The base URL is set on every call, not only on first start, so each caller leaves ApiClient
     * pointing at this server.
     */
    public static StoreServer server() throws Exception {
        if (server == null) {
            // The port comes from the storePort system property; 0 when unset, which lets the
            // operating system choose a free port.
            server = StoreServer.start(Integer.getInteger("storePort", 0));
        }
        ApiClient.baseUrl = server.baseUrl();
        return server;
    }

    /**
     * A user (mobile as the app sends it, "+962..."), signed up, verified and (when complete) with a finished profile on the stand-in, with the session saved
     * in the app as VerifyActivity saves it. Tests that start behind sign-in begin here.
     */
    public static void signIn(String mobile, boolean complete) throws Exception {
        // Makes sure the server is up and ApiClient.baseUrl points at it before the API client is
        // built.
        server();
        Activity context = Robolectric.buildActivity(Activity.class).get();
        ApiService api = ApiClient.getInstance(context).getService();
        MediaType json = MediaType.parse("application/json; charset=utf-8");
        // The sign-up answer's data is the temporary token the verification call needs; the code
        // for that call is read from the server with lastCode.
        String temp = api.signUp(RequestBody.create(json, "{\"MobileNumber\":\"" + mobile + "\",\"CountryId\":\"113\"}"), "2")
                .execute().body().getData();
        CheckValidationCode verified = api.checkValidationCode(server.lastCode(mobile), temp, "2").execute().body();
        // The access token is saved with the "bearer " prefix, the same form passed as the
        // authorization argument to completeProfile below.
        AppUtils.savePreference("AccessToken", "bearer " + verified.getAccessToken(), context);
        AppUtils.savePreference("SessionToken", verified.getSessionToken(), context);
        AppUtils.savePreference("UserLanguage", "en", context);
        if (complete) {
            api.completeProfile(RequestBody.create(json, "{\"FirstName\":\"Sami\",\"LastName\":\"Haddad\",\"CountryId\":\"113\","
                    + "\"IsCustomer\":true}"), "bearer " + verified.getAccessToken(), "2").execute();
            AppUtils.savePreference("isCompleted", "true", context);
            AppUtils.saveBoolean("IsCustomer", true, context);
        }
        // Runs after every preference above has been saved, so anything it reads from them sees
        // this session.
        AppUtils.initialize(context);
    }

    /** Runs the main looper (posted tasks, network callbacks) for the given real time. */
    public static void run(long millis) throws InterruptedException {
        // Uses a wall-clock deadline. Each pass advances the looper clock by 20 ms and then sleeps
        // 20 ms of real time, so background network threads can deliver callbacks that the next
        // pass runs. A 500 ms call makes at most about 25 passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; false when it still fails after the timeout. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Checked before each run, so a condition that already holds returns at once without
            // pumping the looper.
            if (condition.call()) {
                return true;
            }
            run(40);
        }
        // One final check after the deadline, so a condition made true by the last run still
        // counts.
        return condition.call();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity the app starts within timeoutMillis, or null. */
    public static Intent awaitStarted(long timeoutMillis) throws Exception {
        Intent[] next = new Intent[1];
        // Each check takes one intent off the queue; the assignment inside the lambda keeps the
        // intent that ended the wait.
        runUntil(() -> (next[0] = nextStarted()) != null, timeoutMillis);
        return next[0];
    }

    /** Creates and shows the activity an intent names, as the platform does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The class is loaded from the component's name, so the intent must name an explicit
        // component; the cast is unchecked, so a wrong T fails only where the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // setup takes the activity through create, start and resume and makes it visible.
        return controller.setup().get();
    }

    /** Keeps the default uncaught-exception handler across each test (a @Rule): the screens install CrashHandler, which would end the test JVM. */
    public static TestRule keepDefaultHandler() {
        return new ExternalResource() {
            private Thread.UncaughtExceptionHandler previous;

            @Override
            protected void before() {
                // Saved before each test and restored after it, whether the test passed or failed.
                previous = Thread.getDefaultUncaughtExceptionHandler();
            }

            @Override
            protected void after() {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            }
        };
    }

    /** The app's API client. */
    public static ApiService api() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).getService();
    }

    /** A user signed in (profile complete) on Master, opened without extras. */
    public static Master signedInMaster(String mobile) throws Exception {
        signIn(mobile, true);
        return open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
    }

    /** Master as Splash, VerifyActivity and ReferralCode start it: its intent carries the launch count's "openAppCount". */
    public static ActivityController<Master> launchMaster() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Master.class).putExtra("openAppCount", "openAppCount");
        return Robolectric.buildActivity(Master.class, intent).setup();
    }

    /** Passes over the activities started so far. */
    public static void skipStarted() {
        // Each call removes one intent from the queue; the loop stops at the first null, leaving
        // the queue empty.
        while (nextStarted() != null) {
            // passed over
        }
    }

    /** The next activity the app started, passing over the location-permission request Master makes at start; or null. */
    public static Intent nextScreen() {
        Intent next = nextStarted();
        // Only permission-request intents are skipped; any other intent is returned, or null once
        // the queue is empty.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = nextStarted();
        }
        return next;
    }

    /** Taps the drawer item at position and returns the screen it started (earlier starts, as the permission request, passed over). */
    public static Intent drawerItem(Activity host, int position) throws Exception {
        skipStarted();
        // The first RecyclerView found depth-first in the window is used, so callers rely on the
        // drawer list coming first in the tree.
        RecyclerView list = find(host.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling and a short looper run bind the row first, because
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        list.scrollToPosition(position);
        run(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return nextStarted();
    }

    /** The first view of the type in the tree under root (root included), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first, with children taken in index order, so the first match in that
                // order wins.
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a TextView in the tree under root (root included) shows exactly the text. */
    public static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (hasText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the badge BadgeView put over the target, or null when none shows. */
    public static String badgeOver(View target) {
        // Badges are looked for among the target's siblings, so the target must sit directly in a
        // ViewGroup.
        ViewGroup frame = (ViewGroup) target.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // A badge that exists but is hidden counts as none.
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    /** Lays the list out tall, as a scroll to its end would, so every row is bound; returns the rows. */
    public static int layOut(ListView list) {
        // The list is measured EXACTLY at 1080 by 20000 pixels, so it lays out as many rows as fit
        // in that height; getChildCount then counts the row views laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildCount();
    }

    /** The latest dialog, once it is a MaterialDialog and showing. */
    public static MaterialDialog latestDialog() throws Exception {
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed, because a plain dialog, or a MaterialDialog not yet
                // shown, keeps the wait going; the assertion fails after 5 seconds.
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 5000));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Puts the device online (connected Wi-Fi) or offline. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is a null active network, which is how ConnectivityManager reports no
        // connection.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Writes the value under key in the local store as the app does, and waits until it is written. */
    public static void save(String key, String value) throws Exception {
        // ApiHelper supplies the url and token the store calls take. The store answers on the main
        // looper, so await pumps the looper until the answer arrives.
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        StoreAnswer answer = new StoreAnswer();
        AppState.userStore.saveData(key, value, 0, answer, store.url, store.token);
        answer.await("saved " + key);
    }

    /** The local store's value under key (null when none), read as the app reads it. */
    public static String load(String key) throws Exception {
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        StoreAnswer answer = new StoreAnswer();
        AppState.userStore.loadData(key, 0, answer, store.url, store.token);
        // Returns null for a missing key, as LocalDatabaseTest shows for openAppCount.
        return answer.await("loaded " + key);
    }

    /** The basket in the local store, or null when none is stored. */
    public static Basket basket() throws Exception {
        // Gson returns null for null input, which gives the no-basket case.
        return new Gson().fromJson(load("Basket"), Basket.class);
    }

    /** The local store's answer to one call, which it posts to the main looper. */
    private static class StoreAnswer implements ApiCallback {
        private String value;
        private boolean done;

        @Override
        public void onSuccess(String key, String result, int requestCode) {
            value = result;
            done = true;
        }

        /**
         * Changes and errors are ignored. An error leaves done false, so await fails its assertion
         * after 5 seconds.
         */
        @Override
        public void onDataChanged(String key, String result, int requestCode) {
        }

        @Override
        public void onDataSaved(String key, int requestCode) {
            done = true;
        }

        @Override
        public void onError(String key, int requestCode) {
        }

        /** The value read, once the store has answered. */
        String await(String call) throws Exception {
            // The call text, such as "saved Basket", is the assertion message, naming the store
            // call that never answered.
            assertTrue(call, runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            }, 5000));
            // Null after a save, because onDataSaved sets no value.
            return value;
        }
    }
}
