/*
 * Handles an incoming OneSignal notification by reading its payload into fields and, for some
 * trigger values, showing a dialog in the running Master activity. notificationReceived resets the
 * trigger and ids, takes title and body from the payload, overrides them from the additional-data
 * keys and derives a timestamp. It then calls showDialogForTrigger. Triggers "1" and "2" show the
 * rate-us dialog with the branch id and body, and "18" shows the rate-order dialog with the
 * notification id. Any other value does nothing. The dialog calls are posted to the main looper,
 * so they run on the main thread.
 */
package com.torremex.www.kasih;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.onesignal.OSNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenedNotificationHandler implements OneSignal.NotificationReceivedHandler {

    private Application application;
    private String trigger = "";
    private String notificationId;
    private String branchId;
    private String body;
    private String timeText;
    private long timestamp;

    public OpenedNotificationHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationReceived(OSNotification result) {
        OSNotificationPayload res = result.payload;
        // Clearing these first keeps an earlier notification's trigger or ids from driving this
        // one.
        trigger = "";
        notificationId = null;
        branchId = null;
        String title = res.title;
        body = res.body;
        JSONObject payload = res.additionalData;
        if (payload != null){
            // timeText is reset only when a payload exists. If the payload lacks "time", parsing
            // the empty text fails and the current time is used.
            timeText = "";
            // A JSONException from any getString skips the remaining keys and the timestamp.
            // Fields read before it keep their values, and the dialog step still runs.
            try {
                if(payload.has("trg")){
                    trigger = payload.getString("trg");
                }
                if(payload.has("tid")){
                    notificationId = payload.getString("tid");
                }
                if(payload.has("bri")){
                    branchId = payload.getString("bri");
                }
                if(payload.has("time")){
                    timeText = payload.getString("time");
                }
                if(payload.has("msg")){
                    body = payload.getString("msg");
                }
                if(payload.has("sub")){
                    title = payload.getString("sub");
                }
                String imageURL = "";
                if(payload.has("ImageURL")){
                    imageURL = payload.getString("ImageURL");
                }

                // Parses the text as local time in the default zone, then adds that zone's raw
                // offset. For a UTC+3 zone, 10,800,000 ms is added. The raw offset excludes
                // daylight saving.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date date = format.parse(timeText.trim());
                    timestamp = date.getTime();
                    TimeZone timeZone = TimeZone.getDefault();
                    long offset = timeZone.getRawOffset();

                    timestamp = timestamp+offset;
                } catch (ParseException e) {
                    timestamp = System.currentTimeMillis();
                }


            } catch (JSONException e) {

            }

        }
        // Called even without a payload, when trigger is empty and nothing acts.
        showDialogForTrigger();
    }

    private void showDialogForTrigger() {
        Intent intent = new Intent(application,Master.class);
        switch (trigger){
            case "1":
            case "2":
                // With no live Master instance nothing is shown, and the dialog is not kept for
                // later.
                if(Master.instance != null){
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Master.instance.showRateUsDialog(branchId, body);
                        }
                    });
                }
                break;
            case "18" :
                if(Master.instance != null){
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Master.instance.showRateOrderDialog(notificationId);
                        }
                    });
                }
                break;
        }

    }

}
