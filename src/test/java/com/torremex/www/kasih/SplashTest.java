/*
 * Runs Splash against the StoreServer data. It checks where Splash routes (SignUp, Master or
 * CompleteProfile by the saved session and completion flags), which language it chooses and
 * applies, and which update or stop dialog it shows for the app's version record. Tests edit that
 * record in place through serverVersion. setUp deep-copies the record, and tearDown puts the copy
 * back and restores the default Locale, so one test's edits don't reach the next. dialogFromSplash
 * waits for a new dialog, not a started screen, because Splash holds navigation until a dialog
 * button is pressed.
 */
package com.torremex.www.kasih;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private StoreServer server;
    private JsonObject versionBefore;
    /**
     * Captured when the test instance is made, before any test changes the default. JUnit makes a
     * new instance for each test, so this is the default at that test's start.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // A deep copy is needed because version() returns the live object, which serverVersion
        // changes in place.
        versionBefore = version().deepCopy();
    }

    @After
    public void tearDown() {
        // Replaces the edited record under key "1" with the copy taken in setUp.
        server.data().getAsJsonObject("AppVersions").add("1", versionBefore);
        Locale.setDefault(deviceLocale);
    }

    /** The stand-in's version record for this app (application id "1"); the installed version code is 1. */
    private JsonObject version() {
        return server.data().getAsJsonObject("AppVersions").getAsJsonObject("1");
    }

    /**
     * Overwrites four fields of the live record, and the others, such as ReasonForStoppingOrder,
     * keep their values. A null lastDate is stored as a JSON null, as Gson's addProperty does for
     * a null string.
     */
    private void serverVersion(String number, boolean force, String lastDate, boolean canReceiveOrder) {
        version().addProperty("VersionNumber", number);
        version().addProperty("ForceUpdate", force);
        version().addProperty("LastDateToUpdate", lastDate);
        version().addProperty("CanRecieveOrder", canReceiveOrder);
    }

    /** Launches Splash and waits for the dialog it shows after the logo animation. */
    private MaterialDialog dialogFromSplash(Splash[] splash) throws Exception {
        // The wait ends only on a dialog this launch shows. It compares by identity, as an earlier
        // test's dialog may still be the latest.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        splash[0] = Robolectric.buildActivity(Splash.class).setup().get();
        // The wait's result is not checked. On timeout the old dialog, or null, is returned, and
        // the cast or the later assertions fail.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != before, 10000);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String nextScreen() throws Exception {
        // Null when nothing starts within the limit, which is how the callers check that no screen
        // started.
        Intent started = Host.awaitStarted(3000);
        return started == null ? null : started.getComponent().getClassName();
    }

    private String routeFromSplash() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        // No null check, so a Splash that starts nothing fails here with a NullPointerException.
        return Host.awaitStarted(10000).getComponent().getClassName();
    }

    @Test
    public void withNoUserGoesToSignUp() throws Exception {
        assertEquals(SignUp.class.getName(), routeFromSplash());
    }

    @Test
    public void withCompletedUserGoesToMaster() throws Exception {
        // Both flags are stored as strings, and "true" against "false" is what separates Master
        // from CompleteProfile.
        AppUtils.savePreference("SessionToken", "session", RuntimeEnvironment.getApplication());
        AppUtils.savePreference("isCompleted", "true", RuntimeEnvironment.getApplication());
        assertEquals(Master.class.getName(), routeFromSplash());
    }

    @Test
    public void withIncompleteUserGoesToCompleteProfile() throws Exception {
        AppUtils.savePreference("SessionToken", "session", RuntimeEnvironment.getApplication());
        AppUtils.savePreference("isCompleted", "false", RuntimeEnvironment.getApplication());
        assertEquals(CompleteProfile.class.getName(), routeFromSplash());
    }

    @Test
    public void languageIsTheSavedOneElseTheDevicesArabicElseEnglish() throws Exception {
        // {saved setting, device language, chosen code, language id}
        String[][] cases = {{"ar", "en", "ar", "1"}, {null, "ar", "ar", "1"}, {null, "fr", "en", "2"}};
        // The first row shows a saved choice beating the device language. The third shows a device
        // language other than Arabic falling back to English, whose id is "2".
        for (String[] each : cases) {
            if (each[0] != null) {
                AppUtils.savePreference("UserLanguage", each[0], RuntimeEnvironment.getApplication());
            } else {
                // Removes the saved choice so the device language decides. Without this, the first
                // row's saved "ar" would carry into the later rows.
                AppUtils.removePreference("UserLanguage", RuntimeEnvironment.getApplication());
            }
            Locale.setDefault(new Locale(each[1]));
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            // Splash must apply one choice everywhere: AppState, the default Locale, the
            // resources' configuration, and the saved preference it writes back.
            assertEquals(each[2], AppState.cachedPhone);
            assertEquals(each[3], AppState.languageId);
            assertEquals(each[2], Locale.getDefault().getLanguage());
            assertEquals(each[2], splash.getResources().getConfiguration().locale.getLanguage());
            assertEquals(each[2], AppUtils.loadString("UserLanguage", splash));
        }
    }

    @Test
    public void forcedUpdatePastItsDateOrWithoutOneClosesTheAppOnCancel() throws Exception {
        // A past last date and a missing one must both give the forced dialog, and version "2" is
        // above the installed code.
        for (String lastDate : new String[]{"2020-01-31T00:00:00", null}) {
            serverVersion("2", true, lastDate, true);
            Splash[] splash = new Splash[1];
            MaterialDialog dialog = dialogFromSplash(splash);
            assertEquals(splash[0].getString(R.string.ForceUpdateTitle_st), dialog.getTitleView().getText().toString());
            assertEquals(splash[0].getString(R.string.ForceUpdateDesc2_st), dialog.getContentView().getText().toString());

            // The negative button finishes Splash. The fixed run gives any delayed start time to
            // appear, and none must come.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            assertTrue(splash[0].isFinishing());
            Host.run(700);
            assertNull(Host.nextStarted());
        }
    }

    @Test
    public void updateBeforeItsDateOrNotForcedCanBeLeftForLater() throws Exception {
        // A last date still ahead lets a forced update be put off. The text is ForceUpdateDesc_st
        // plus that date in the device's short form.
        serverVersion("2", true, "2030-12-31T00:00:00", true);
        Splash[] splash = new Splash[1];
        MaterialDialog dialog = dialogFromSplash(splash);
        // The date in the device's short form (en-US here).
        assertEquals(splash[0].getString(R.string.ForceUpdateDesc_st) + " 12/31/30", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(SignUp.class.getName(), nextScreen());

        // Not forced and with no date, the text matches the forced, past-date case. The positive
        // button opens the store page for the app's package and finishes Splash.
        serverVersion("2", false, null, true);
        dialog = dialogFromSplash(splash);
        assertEquals(splash[0].getString(R.string.ForceUpdateDesc2_st), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torremex.www.kasih", store.getDataString());
        assertTrue(splash[0].isFinishing());
    }

    @Test
    public void inactiveVersionShowsItsMessageThenContinues() throws Exception {
        // The version matches the installed one, so no update is offered. With CanRecieveOrder
        // false, the record's ReasonForStoppingOrder is shown, and routing waits for the positive
        // button.
        serverVersion("1", false, null, false);
        Splash[] splash = new Splash[1];
        MaterialDialog dialog = dialogFromSplash(splash);
        assertEquals(version().get("ReasonForStoppingOrder").getAsString(), dialog.getContentView().getText().toString());
        assertNull(Host.nextStarted());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(SignUp.class.getName(), nextScreen());
    }
}
