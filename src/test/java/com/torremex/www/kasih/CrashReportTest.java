/*
 * Checks the crash path from start to finish. Once a SignUp screen is up, an uncaught exception on
 * any thread makes the app kill the process, ask to exit with status 10, and start Splash with the
 * crash class name and stack trace as extras. Splash, built from that captured intent, then posts
 * one error report to the store server. The steps must run in this order, because the report can
 * only be checked after the restart intent has been taken off the queue and replayed.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.os.Process;

import com.google.gson.JsonObject;
import com.torremex.www.kasih.utils.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;
    /**
     * Exit statuses the handler asked for, recorded by the security manager so the test can check
     * them after the worker thread has ended.
     */
    private final List<Integer> exits = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @After
    public void restore() {
        System.setSecurityManager(null);
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void crashOnAScreenRestartsSplashWhichSendsTheReport() throws Exception {
        AppState.cachedPhone = "en";
        // Building SignUp installs the crash handler as the default uncaught-exception handler;
        // the keepHandler rule puts the earlier handler back after the test.
        Robolectric.buildActivity(SignUp.class).setup();
        // The report count before the crash, so later checks look only at reports added here, even
        // though the shared server may already hold some from other tests.
        int reports = server.errorReports().size();

        // The JVM must outlive the handler's System.exit(10): exits are refused while the screen's thread crashes.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit requests are affected.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit refused in test");
            }
        });
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
        System.setSecurityManager(null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("[10]", exits.toString());

        Intent restart = Host.nextStarted();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        assertEquals("SignUp ", restart.getStringExtra("ClassName"));
        assertTrue(restart.getStringExtra("StackTrace").startsWith("java.lang.IllegalStateException: boom"));

        Robolectric.buildActivity(Splash.class, restart).setup();
        // Splash sends the report asynchronously, so the looper is pumped until one more report
        // arrives or 5 seconds pass.
        assertTrue(Host.runUntil(() -> server.errorReports().size() > reports, 5000));
        JsonObject report = server.errorReports().get(reports);
        assertEquals("SignUp", report.get("ClassName").getAsString().trim());
        assertTrue(report.get("StackTrace").getAsString().contains("IllegalStateException: boom"));
        assertEquals("2", report.get("Platform").getAsString());

        // A launch without both crash extras sends nothing.
        Intent partial = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("ClassName", "SignUp");
        Robolectric.buildActivity(Splash.class, partial).setup();
        // Half a second of looper time gives any report the partial launch might send a chance to
        // reach the server before the count is checked.
        Host.run(500);
        assertEquals(reports + 1, server.errorReports().size());
    }
}
