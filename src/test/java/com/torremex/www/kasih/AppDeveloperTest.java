package com.torremex.www.kasih;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDeveloperTest {

    @Test
    public void drawerItemShowsTheWebsiteDialogAndItsLinkOpensTheSite() throws Exception {
        Host.signIn("+962791407001", true);
        Master master = Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        assertNull(drawerItem(master, 10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView link = dialog.findViewById(R.id.websiteText);
        assertEquals("Website", link.getText().toString());

        link.performClick();
        assertFalse(dialog.isShowing());
        Intent site = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.studio.example", site.getDataString());

        // OK only closes it.
        assertNull(drawerItem(master, 10));
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_dialog).performClick();
        assertFalse(again.isShowing());
        assertNull(Host.nextStarted());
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
