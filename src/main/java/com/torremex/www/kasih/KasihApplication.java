/*
 * Starts OneSignal when the process starts, before any activity, and passes the application
 * context to both notification handlers.
 */
package com.torremex.www.kasih;

import android.app.Application;

import com.onesignal.OneSignal;

/**
 * Sets up OneSignal push notifications with the app's two handlers, as their interfaces say:
 * ReceivedNotificationHandler handles an opened notification, OpenedNotificationHandler a received one.
 */
public class KasihApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init() ends the builder, so both handlers must be set on it before that call.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new ReceivedNotificationHandler(this))
                .setNotificationReceivedHandler(new OpenedNotificationHandler(this))
                .init();
    }
}
