/*
 * Lists the user's notifications. onCreate sets up the toolbar and calls loadNotifications. When
 * online, that method fetches the list once and hands it to NotificationAdapter, or shows
 * emptyText when there is none. NotificationAdapter fills each row with the subject, the message
 * and a line of date and time, reusing recycled row views.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.NotificationItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DateUtils;
import com.torremex.www.kasih.utils.DialogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * The user's notifications, newest as the server orders them. Unread ones have a bold subject.
 */
public class Notifications extends BaseBlackActivity {

    private ListView listView;
    private TextView emptyText;

    private void setupViews() {
        // Sets the process-wide handler for uncaught exceptions, labelled with this screen's name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), Notifications.class, "Notifications"));
        setContentView(R.layout.activity_notifications);
        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.listView);
        emptyText = findViewById(R.id.emptyText);
        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.Notifications_st, null);
    }

    private void loadNotifications() {
        // When this returns false nothing is requested, and neither the list nor emptyText
        // changes.
        if (DialogUtils.ensureInternet(this, true)) {
            ApiClient.getInstance(getApplicationContext()).getService().getNotifications(AppState.cachedId, AppState.languageId).enqueue(new Callback<NotificationItems>() {
                @Override
                public void onResponse(Call<NotificationItems> call, Response<NotificationItems> response) {
                    if (response.body() != null && response.body().getNotificationList() != null
                            && response.body().getNotificationList().size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        // A new adapter is built for each load, over the response's list in the
                        // order the server sent it.
                        listView.setAdapter(new NotificationAdapter(Notifications.this, response.body().getNotificationList()));
                    } else {
                        // Covers both a missing body and an empty list; a failed call changes
                        // nothing.
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<NotificationItems> call, Throwable t) {

                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        loadNotifications();
    }

    /**
     * Static, since it needs nothing from the activity; its context comes from the constructor.
     */
    static class NotificationAdapter extends ArrayAdapter<NotificationItems.NotificationList> {

        NotificationAdapter(Context context, List<NotificationItems.NotificationList> objects) {
            super(context, R.layout.notification_items, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one, and inflates a new row
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_items, parent, false);
            }
            NotificationItems.NotificationList item = getItem(position);
            TextView subjectText = convertView.findViewById(R.id.subjectText);
            subjectText.setText(item.getSubject());
            // Only an explicit false gives bold, while true or null gives normal weight. The
            // typeface is set either way because a recycled row may still be bold.
            subjectText.setTypeface(null, Boolean.FALSE.equals(item.getIsReaded()) ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) convertView.findViewById(R.id.messageText)).setText(item.getMessage());
            ((TextView) convertView.findViewById(R.id.dateText)).setText(DateUtils.formatDay(item.getCreationDate()) + " " + DateUtils.formatTimeWithOffset(item.getCreationDate()));
            return convertView;
        }
    }
}
