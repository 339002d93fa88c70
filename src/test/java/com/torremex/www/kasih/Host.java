package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.api.ApiService;
import com.torremex.www.kasih.items.CheckValidationCode;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import storeapi.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the launcher: the store stand-in, the main looper run in real time, started screens. */
public class Host {
    private static StoreServer server;

    public static StoreServer server() throws Exception {
        if (server == null) {
            server = StoreServer.start(Integer.getInteger("storePort", 0));
        }
        ApiClient.baseUrl = server.baseUrl();
        return server;
    }

    /**
     * A user (mobile as the app sends it, "+962..."), signed up, verified and (when complete) with a finished profile on the stand-in, with the session saved
     * in the app as VerifyActivity saves it. Job tests that start behind sign-in begin here.
     */
    public static void signIn(String mobile, boolean complete) throws Exception {
        server();
        Activity context = Robolectric.buildActivity(Activity.class).get();
        ApiService api = ApiClient.getInstance(context).getService();
        MediaType json = MediaType.parse("application/json; charset=utf-8");
        String temp = api.signUp(RequestBody.create(json, "{\"MobileNumber\":\"" + mobile + "\",\"CountryId\":\"113\"}"), "2")
                .execute().body().getData();
        CheckValidationCode verified = api.checkValidationCode(server.lastCode(mobile), temp, "2").execute().body();
        AppUtils.savePreference("AccessToken", "bearer " + verified.getAccessToken(), context);
        AppUtils.savePreference("SessionToken", verified.getSessionToken(), context);
        AppUtils.savePreference("UserLanguage", "en", context);
        if (complete) {
            api.completeProfile(RequestBody.create(json, "{\"FirstName\":\"Sami\",\"LastName\":\"Haddad\",\"CountryId\":\"113\","
                    + "\"IsCustomer\":true}"), "bearer " + verified.getAccessToken(), "2").execute();
            AppUtils.savePreference("isCompleted", "true", context);
            AppUtils.saveBoolean("IsCustomer", true, context);
        }
        AppUtils.initialize(context);
    }

    /** Runs the main looper (posted tasks, network callbacks) for the given real time. */
    public static void run(long millis) throws InterruptedException {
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
            if (condition.call()) {
                return true;
            }
            run(40);
        }
        return condition.call();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and shows the activity an intent names, as the platform does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }
}
