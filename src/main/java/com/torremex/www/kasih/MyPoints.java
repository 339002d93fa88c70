/*
 * Shows the user's points history, one page at a time. When online, onCreate builds the list and
 * its header, then requests the scheme and page 1 together; the scheme fills the header, and page
 * 1 creates PointsAdapter over points' list. As rows near the end are drawn, the adapter calls
 * loadNextPage, which requests the next page and appends it to that same list, so
 * notifyDataSetChanged shows the new rows. page and isLoading keep only one request in flight at a
 * time.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.MyPointsItems;
import com.torremex.www.kasih.items.PointSchemaItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DateUtils;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.NetworkUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * The user's points history, one page at a time, under a header with the points scheme of each
 * brand.
 */
public class MyPoints extends BaseBlackActivity {

    private ListView listView;
    private TextView emptyText;
    private TextView schemaText;
    /**
     * Holds page 1's response; later pages are appended to its history list, which the adapter
     * shows directly.
     */
    private MyPointsItems points;
    private PointsAdapter adapter;
    /**
     * Last page requested; the first loadNextPage asks for page 2.
     */
    private int page = 1;
    /**
     * Set while a page is in flight, and left set after an empty page so paging ends.
     */
    private boolean isLoading;

    private void setupViews() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), MyPoints.class, "MyPoints"));
        setContentView(R.layout.activity_my_points);
        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.listView);
        emptyText = findViewById(R.id.emptyText);
        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.MyPoints_st, null);
        schemaText = new TextView(this);
        // Converts 12dp to pixels, for example 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        schemaText.setPadding(padding, padding, padding, padding);
        schemaText.setVisibility(View.GONE);
        // Added before any adapter is set, as a non-selectable header that stays hidden until the
        // scheme loads.
        listView.addHeaderView(schemaText, null, false);
    }

    private void loadSchema() {
        // This request makes no internet check of its own; onCreate checks before calling it.
        ApiClient.getInstance(getApplicationContext()).getService().getPointSchema(AppState.cachedId, AppState.languageId).enqueue(new Callback<PointSchemaItems>() {
            @Override
            public void onResponse(Call<PointSchemaItems> call, Response<PointSchemaItems> response) {
                // An empty or missing scheme keeps the header hidden, and a failed call is
                // ignored.
                if (response.body() != null && response.body().getPointsSchemaModel() != null
                        && response.body().getPointsSchemaModel().size() > 0) {
                    // One line per brand, e.g. "Brand  Discount 1.0 (10.0%)".
                    String text = "";
                    for (PointSchemaItems.PointsSchemaModel schema : response.body().getPointsSchemaModel()) {
                        // The newline goes only before the second and later lines, so the text
                        // never starts with a blank line.
                        text += (text.length() > 0 ? "\n" : "") + schema.getBrandName() + "  "
                                + getResources().getString(R.string.Discount_st) + " " + schema.getDiscount()
                                + " (" + schema.getPersentValue() + "%)";
                    }
                    schemaText.setText(text);
                    schemaText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<PointSchemaItems> call, Throwable t) {

            }
        });
    }

    private void loadFirstPage() {
        // The page number is sent as text, here always "1", in the same way as for later pages.
        ApiClient.getInstance(getApplicationContext()).getService().getPointsHistory("1", AppState.cachedId, AppState.languageId).enqueue(new Callback<MyPointsItems>() {
            @Override
            public void onResponse(Call<MyPointsItems> call, Response<MyPointsItems> response) {
                if (response.body() != null && response.body().getUserBalanceHistoryModel() != null
                        && response.body().getUserBalanceHistoryModel().size() > 0) {
                    points = response.body();
                    emptyText.setVisibility(View.GONE);
                    adapter = new PointsAdapter(MyPoints.this, points.getUserBalanceHistoryModel());
                    listView.setAdapter(adapter);
                } else {
                    // Also shown when the body is missing; a failed call shows nothing at all.
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<MyPointsItems> call, Throwable t) {

            }
        });
    }

    /**
     * Called by the adapter near the end of the list. Appends onto points, so the first page must
     * have loaded.
     */
    public void loadNextPage() {
        // Stops rows drawn while a page is in flight from requesting it again.
        if (isLoading)
            return;
        isLoading = true;
        // page goes up before the request, so with page at 1 this asks for "2".
        page++;
        if (NetworkUtils.isConnected(this)) {
            ApiClient.getInstance(getApplicationContext()).getService().getPointsHistory(page + "", AppState.cachedId, AppState.languageId).enqueue(new Callback<MyPointsItems>() {
                @Override
                public void onResponse(Call<MyPointsItems> call, Response<MyPointsItems> response) {
                    if (response.body() != null && response.body().getUserBalanceHistoryModel() != null
                            && response.body().getUserBalanceHistoryModel().size() > 0) {
                        // Clearing the flag here lets the next scroll to the end ask for the
                        // following page.
                        isLoading = false;
                        // The new rows go into the list the adapter wraps, so notifying the
                        // adapter is enough to show them.
                        points.getUserBalanceHistoryModel().addAll(response.body().getUserBalanceHistoryModel());
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<MyPointsItems> call, Throwable t) {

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
        if (DialogUtils.ensureInternet(this, true)) {
            loadSchema();
            loadFirstPage();
        }
    }

    /**
     * An inner, non-static class, so getView can call MyPoints.loadNextPage.
     */
    class PointsAdapter extends ArrayAdapter<MyPointsItems.UserBalanceHistoryModel> {

        PointsAdapter(Context context, List<MyPointsItems.UserBalanceHistoryModel> objects) {
            super(context, R.layout.my_points_items, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.my_points_items, parent, false);
            }
            MyPointsItems.UserBalanceHistoryModel item = getItem(position);
            // For example, 5 shows "+5", -3 shows "-3", and 0 shows "0".
            Integer number = item.getNumberOfPoints();
            ((TextView) convertView.findViewById(R.id.pointsText)).setText((number != null && number > 0 ? "+" : "") + number);
            ((TextView) convertView.findViewById(R.id.sourceText)).setText(item.getSource());
            ((TextView) convertView.findViewById(R.id.dateText)).setText(DateUtils.formatDay(item.getCreationDate()));

            // Ask for the next page when the end of the list is near
            if (position + 2 >= getCount()) {
                // With 10 rows, drawing position 8 or 9 triggers this call, and isLoading stops it
                // from repeating.
                loadNextPage();
            }
            return convertView;
        }
    }
}
