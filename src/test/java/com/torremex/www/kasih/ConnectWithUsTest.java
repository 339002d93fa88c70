/*
 * Opens the connect screen from drawer item 7 of a signed-in master and checks that each social
 * row, once tapped, starts a view intent carrying the expected link.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectWithUsTest {

    @Test
    public void socialRowsOpenTheirLinks() throws Exception {
        Master master = Host.signedInMaster("+962791404001");
        Intent intent = Host.drawerItem(master, 7);
        assertEquals(ConnectWithUs.class.getName(), intent.getComponent().getClassName());
        ConnectWithUs connect = Host.open(intent);
        final View website = connect.findViewById(R.id.website);
        // The website row becoming visible is taken as the sign that the links have loaded, so no
        // row is tapped before then.
        assertTrue(Host.runUntil(() -> website.getVisibility() == View.VISIBLE, 5000));

        assertEquals("https://www.instagram.com/examplebrand", tap(connect, R.id.instagram));
        // The facebook row opens an app-scheme URI rather than a web page.
        assertEquals("fb://page/123456789012345", tap(connect, R.id.facebook));
        assertEquals("https://www.youtube.com/channel/UCexampleChannelId0000000", tap(connect, R.id.youtube));
        assertEquals("https://api.whatsapp.com/send?phone=962790000000&text=", tap(connect, R.id.whatsApp));
        assertEquals("https://www.brand.example/", tap(connect, R.id.website));
    }

    /**
     * Clicks a row, takes the intent it started, requires ACTION_VIEW and returns the data string
     * for comparison.
     */
    private static String tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent opened = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }
}
