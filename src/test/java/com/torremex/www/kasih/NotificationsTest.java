/*
 * Robolectric tests of the Notifications screen as the bell opens it. One checks that the
 * signed-in user's single welcome notification is shown unread in bold, with its message and a
 * formatted date. The other checks that an offline opening shows a no-internet dialog whose OK
 * closes the screen.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    @Before
    public void setUp() throws Exception {
        // The result is unused; the call only makes sure the store server exists before a test
        // signs in.
        Host.server();
    }

    /** Notifications as Master's bell opens it. */
    private static Intent fromBell() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Notifications.class);
        // REORDER_TO_FRONT matches the flag the bell starts the screen with.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Test
    public void listShowsTheUsersNotificationsUnreadInBold() throws Exception {
        Host.signIn("+962791002001", true);
        Notifications screen = Host.open(fromBell());
        ListView list = screen.findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null, 5000));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView subject = row.findViewById(R.id.subjectText);
        assertEquals("Welcome", subject.getText().toString());
        // Masking with BOLD tests the bold bit whether or not italic is also set.
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle() & Typeface.BOLD);
        assertTrue(((TextView) row.findViewById(R.id.messageText)).getText().toString().startsWith("Welcome!"));
        String date = ((TextView) row.findViewById(R.id.dateText)).getText().toString();
        // Expected shape: a four-digit year, three letters for the month and a two-digit day, then
        // h:mm and a word of letters. Letter classes are used so the check holds in any script.
        assertTrue(date, date.matches("\\d{4}-\\p{L}{3}-\\d{2} \\d{1,2}:\\d{2} \\p{L}+"));
        assertEquals(View.GONE, screen.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void offlineSaysSoAndClosesOnOk() throws Exception {
        Host.signIn("+962791002002", true);
        Host.setOnline(false);
        Notifications screen = Host.open(fromBell());
        // Offline, the dialog is already up once the screen has been created.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.noIntenetTitle_st), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(screen.isFinishing());
    }
}
