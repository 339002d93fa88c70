/*
 * Checks the local store across separate LocalDatabase instances. A save reports back with its
 * request code, and a later save overwrites the value. A load from a fresh instance reads the last
 * value written, and a missing key reads as null. The callback records each answer as a string in
 * arrival order, so the assertions also check the order in which the store answered.
 */
package com.torremex.www.kasih;

import com.torremex.www.kasih.data.LocalDatabase;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    private final List<String> events = new ArrayList<>();

    private final ApiCallback callback = new ApiCallback() {
        @Override
        public void onSuccess(String key, String value, int requestCode) {
            events.add("read " + key + "=" + value + " #" + requestCode);
        }

        @Override
        public void onDataSaved(String key, int requestCode) {
            events.add("saved " + key + " #" + requestCode);
        }

        @Override
        public void onDataChanged(String key, String value, int requestCode) {
        }

        @Override
        public void onError(String key, int requestCode) {
        }
    };

    @Test
    public void writesReadBackAfterARestartAndAMissingKeyIsNull() throws Exception {
        ApiHelper helper = new ApiHelper(RuntimeEnvironment.getApplication());
        new LocalDatabase().saveData("Basket", "{\"BasketItems\":[]}", 10, callback, helper.url, helper.token);
        // With no callback, this overwrite adds no event, so three events are expected, not four.
        new LocalDatabase().saveData("Basket", "{\"BasketItems\":[{}]}", 100, null, helper.url, helper.token);
        // A new instance stands for the app started again: the value comes from the database file.
        new LocalDatabase().loadData("Basket", 0, callback, helper.url, helper.token);
        new LocalDatabase().loadData("openAppCount", 7, callback, helper.url, helper.token);
        // The result is not asserted; if fewer than three events arrive, the index lookups below
        // fail.
        Host.runUntil(() -> events.size() == 3, 5000);
        assertEquals("saved Basket #10", events.get(0));
        // The read sees the second value, so both saves were written before this load ran.
        assertEquals("read Basket={\"BasketItems\":[{}]} #0", events.get(1));
        assertEquals("read openAppCount=null #7", events.get(2));
    }
}
