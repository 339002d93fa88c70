package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageTest {

    @Test
    public void arabicIsToldToTheServerAppliedAndMasterShownInIt() throws Exception {
        StoreServer server = Host.server();
        Host.signIn("+962791405001", true);
        Master master = Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        Intent intent = drawerItem(master, 9);
        assertEquals(ChangeLanguageSettings.class.getName(), intent.getComponent().getClassName());
        ChangeLanguageSettings settings = Host.open(intent);
        final Button arabic = settings.findViewById(R.id.ArabicButton);
        assertTrue(Host.runUntil(() -> arabic.getVisibility() == View.VISIBLE, 5000));
        // The current language cannot be chosen again.
        assertFalse(settings.findViewById(R.id.EnglishButton).isEnabled());
        assertTrue(arabic.isEnabled());

        arabic.performClick();
        final Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted()) != null, 10000));
        assertEquals(Master.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP, next[0].getFlags());
        assertEquals("1", server.language("+962791405001"));
        assertEquals("1", AppState.cachedToken);
        assertEquals("ar", AppState.cachedPhone);
        assertEquals("ar", AppUtils.loadString("UserLanguage", settings));
        assertEquals("ar", Locale.getDefault().getLanguage());

        Master arabicMaster = Host.open(next[0]);
        Host.run(300);
        assertTrue(hasText(arabicMaster.getWindow().getDecorView(), "ملفي الشخصي"));
        assertFalse(hasText(arabicMaster.getWindow().getDecorView(), "My profile"));
    }

    /** Offline the choice is not sent: the no-internet dialog shows and the language stays. */
    @Test
    public void offlineChoiceChangesNothing() throws Exception {
        StoreServer server = Host.server();
        Host.signIn("+962791405002", true);
        ChangeLanguageSettings settings = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChangeLanguageSettings.class));
        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        while (Host.nextStarted() != null) {
            // earlier starts are not this job's
        }

        settings.findViewById(R.id.ArabicButton).performClick();
        assertEquals("No internet connection", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        Host.run(300);
        assertNull(Host.nextStarted());
        assertEquals("2", server.language("+962791405002"));
        assertEquals("en", AppState.cachedPhone);
        assertEquals("en", AppUtils.loadString("UserLanguage", settings));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the drawer item at position and returns the screen it started. */
    private static Intent drawerItem(Activity host, int position) throws Exception {
        while (Host.nextStarted() != null) {
            // earlier starts (the permission request) are not this job's
        }
        RecyclerView list = find(host.getWindow().getDecorView());
        list.scrollToPosition(position);
        Host.run(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Host.nextStarted();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
