/*
 * Tests the language setting: choosing Arabic sends the choice to the store server, stores it in
 * AppState and saved preferences, and changes the default locale. It then restarts Master, which
 * shows its labels in Arabic. Offline, the choice only raises the no-internet dialog and leaves
 * the server, the app state and the preference unchanged.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageTest {

    @Test
    public void arabicIsToldToTheServerAppliedAndMasterShownInIt() throws Exception {
        StoreServer server = Host.server();
        Master master = Host.signedInMaster("+962791405001");
        // Drawer item 9 of Master is the one expected to start ChangeLanguageSettings.
        Intent intent = Host.drawerItem(master, 9);
        assertEquals(ChangeLanguageSettings.class.getName(), intent.getComponent().getClassName());
        ChangeLanguageSettings settings = Host.open(intent);
        final Button arabic = settings.findViewById(R.id.ArabicButton);
        // The Arabic button shows only after the screen has loaded, so it is waited on for up to 5
        // seconds.
        assertTrue(Host.runUntil(() -> arabic.getVisibility() == View.VISIBLE, 5000));
        // The current language cannot be chosen again.
        assertFalse(settings.findViewById(R.id.EnglishButton).isEnabled());
        assertTrue(arabic.isEnabled());

        arabic.performClick();
        // The restart follows a server call, so the started intent is awaited for up to 10 seconds
        // rather than taken at once.
        Intent next = Host.awaitStarted(10000);
        assertNotNull(next);
        assertEquals(Master.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT and CLEAR_TOP and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // The server records the user's language as id "1" for Arabic; the offline test shows "2"
        // for the English the user had before.
        assertEquals("1", server.language("+962791405001"));
        assertEquals("1", AppState.languageId);
        // AppState.cachedPhone is asserted to hold the language code after the change.
        assertEquals("ar", AppState.cachedPhone);
        assertEquals("ar", AppUtils.loadString("UserLanguage", settings));
        assertEquals("ar", Locale.getDefault().getLanguage());

        Master arabicMaster = Host.open(next);
        // A short run lets Master draw its views before the decor view is searched for text.
        Host.run(300);
        // The Arabic profile label must be present and the English one absent.
        assertTrue(Host.hasText(arabicMaster.getWindow().getDecorView(), "ملفي الشخصي"));
        assertFalse(Host.hasText(arabicMaster.getWindow().getDecorView(), "My profile"));
    }

    /** Offline the choice is not sent: the no-internet dialog shows and the language stays. */
    @Test
    public void offlineChoiceChangesNothing() throws Exception {
        StoreServer server = Host.server();
        Host.signIn("+962791405002", true);
        ChangeLanguageSettings settings = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChangeLanguageSettings.class));
        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Intents started before the click are discarded, so the null from nextStarted below shows
        // the click started nothing.
        Host.skipStarted();

        settings.findViewById(R.id.ArabicButton).performClick();
        assertEquals("No internet connection", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        Host.run(300);
        assertNull(Host.nextStarted());
        // "2" is the language the server still holds for this user, unchanged by the offline
        // click.
        assertEquals("2", server.language("+962791405002"));
        assertEquals("en", AppState.cachedPhone);
        assertEquals("en", AppUtils.loadString("UserLanguage", settings));
    }
}
