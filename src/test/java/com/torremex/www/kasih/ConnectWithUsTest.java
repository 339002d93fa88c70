package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectWithUsTest {

    @Test
    public void socialRowsOpenTheirLinks() throws Exception {
        Host.signIn("+962791404001", true);
        Master master = Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        Intent intent = drawerItem(master, 7);
        assertEquals(ConnectWithUs.class.getName(), intent.getComponent().getClassName());
        ConnectWithUs connect = Host.open(intent);
        final View website = connect.findViewById(R.id.website);
        assertTrue(Host.runUntil(() -> website.getVisibility() == View.VISIBLE, 5000));

        assertEquals("https://www.instagram.com/examplebrand", tap(connect, R.id.instagram));
        assertEquals("fb://page/123456789012345", tap(connect, R.id.facebook));
        assertEquals("https://www.youtube.com/channel/UCexampleChannelId0000000", tap(connect, R.id.youtube));
        assertEquals("https://api.whatsapp.com/send?phone=962790000000&text=", tap(connect, R.id.whatsApp));
        assertEquals("https://www.brand.example/", tap(connect, R.id.website));
    }

    private static String tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent opened = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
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
