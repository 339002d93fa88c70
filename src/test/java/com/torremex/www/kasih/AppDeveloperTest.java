/*
 * Checks drawer entry 10 of a signed-in Master. It shows a website dialog whose link closes the
 * dialog and starts an ACTION_VIEW intent. Its OK button only closes the dialog.
 */
package com.torremex.www.kasih;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDeveloperTest {

    @Test
    public void drawerItemShowsTheWebsiteDialogAndItsLinkOpensTheSite() throws Exception {
        Master master = Host.signedInMaster("+962791407001");
        assertNull(Host.drawerItem(master, 10));
        // The dialog comes from the drawer entry just chosen, as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView link = dialog.findViewById(R.id.websiteText);
        assertEquals("Website", link.getText().toString());

        link.performClick();
        // Tapping the link also dismisses the dialog.
        assertFalse(dialog.isShowing());
        Intent site = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.studio.example", site.getDataString());

        // OK only closes it.
        assertNull(Host.drawerItem(master, 10));
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_dialog).performClick();
        assertFalse(again.isShowing());
        // No intent follows OK, so OK starts no activity.
        assertNull(Host.nextStarted());
    }
}
