package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torremex.www.kasih.api.ApiClient;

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
