/*
 * Responds to the user opening a OneSignal notification by starting the Master activity with
 * extras that say what to show. notificationOpened resets the trigger and ids, takes title and
 * body from the payload, overrides them from additional-data keys and derives a timestamp. Only
 * when additional data exists does it call openActivityFromNotification. That method maps the
 * trigger to a "GCM" kind plus an id in "GCMID", then starts Master from the Application context.
 * Triggers "1" and "2" are handled differently when Master is already running: the rate-us dialog
 * is posted there instead.
 */
package com.torremex.www.kasih;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedNotificationHandler implements OneSignal.NotificationOpenedHandler {
    private Application application;
    /**
     * trigger and the ids start empty for each notification; the other fields are overwritten only
     * when the payload has the matching key.
     */
    private String trigger = "";
    private String message;
    private String title;
    private String notificationId;
    private String branchId;
    private String timeText = "";
    private long timestamp;

    public ReceivedNotificationHandler(Application application) {
        this.application = application;
    }

    /**
     * Trigger "11" to "13" give "Order", "18" gives "OrderRate", and "7" gives "Notification" with
     * body and title. "3" to "6" give "Rewards" and "17" gives "Transfer". Any other value,
     * including the empty default, still starts Master but with no extras.
     */
    private void openActivityFromNotification() {
        Intent intent = new Intent(application, Master.class);
        switch (trigger) {
            case "11":
            case "12":
            case "13":
                intent.putExtra("GCM", "Order");
                intent.putExtra("GCMID", notificationId);
                break;

            case "18":
                intent.putExtra("GCM", "OrderRate");
                intent.putExtra("GCMID", notificationId);
                break;

            case "7":
                intent.putExtra("GCM", "Notification");
                intent.putExtra("GCMID", notificationId );
                intent.putExtra("Body", message);
                intent.putExtra("Title", title);
                break;

            case "3":
            case "4":
            case "5":
            case "6":
                intent.putExtra("GCM", "Rewards");
                intent.putExtra("GCMID", notificationId );
                break;

            // If Master is running, the rate-us dialog is shown there on the main thread and no
            // activity is started. Otherwise the same data goes as extras, with branchId carried
            // in "GCMID".
            case "1":
            case "2":
                if(Master.instance != null){
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Master.instance.showRateUsDialog(branchId, message);
                        }
                    });
                    // Returning here skips starting Master, because the dialog is shown in the
                    // existing instance.
                    return;
                }else{
                    intent.putExtra("GCM", "RateUs");
                    intent.putExtra("GCMID", branchId );
                    intent.putExtra("GCMBody", message);
                }
                break;
            case "17" :
                intent.putExtra("GCM", "Transfer");
                intent.putExtra("GCMID", notificationId );
                break;
        }

        // NEW_TASK is required to start an activity from the Application context. CLEAR_TOP closes
        // anything above an existing Master in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        application.startActivity(intent);
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult notificationReceivedEvent) {
        OSNotificationPayload res = notificationReceivedEvent.notification.payload;
        // Earlier values are cleared so they cannot reach the new intent. timeText is not reset
        // here.
        trigger = "";
        notificationId = null;
        branchId = null;
        title = res.title;
        message = res.body;
        JSONObject payload = res.additionalData;
        if (payload != null) {
            // A JSONException skips the remaining keys and the timestamp, but routing still runs
            // with the values read so far.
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
                    // Because timeText is never cleared per notification, a payload without "time"
                    // parses the previous notification's text.
                    timeText = payload.getString("time");
                }
                if(payload.has("msg")){
                    message = payload.getString("msg");
                }
                if(payload.has("sub")){
                    title = payload.getString("sub");
                }
                String imageURL = "";
                if(payload.has("ImageURL")){
                    imageURL = payload.getString("ImageURL");
                }

                // Default-zone parse plus the zone's raw offset, e.g. 7,200,000 ms for UTC+2.
                // Unparseable or empty text falls back to the current time.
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

            // Only reached when additional data exists. A notification without it opens nothing
            // from this handler.
            openActivityFromNotification();

        }
    }

}
