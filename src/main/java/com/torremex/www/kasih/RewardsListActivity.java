/*
 * Shows the user's rewards as a paged list. onCreate fetches page 1 into rewards, and loadNextPage
 * fetches each later page and appends its items to that same list. After each load, formatDates
 * rewrites the expiry dates in place and showRewards builds or refreshes the RewardsAdapter. page
 * and isLoading are shared between the calls so that only one next-page request runs at a time and
 * a failed page is asked for again. As in the other screens, a 15-second hideProgressTask hides
 * the spinner if no callback arrives.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.adapters.RewardsAdapter;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.RewardItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DateUtils;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.NetworkUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RewardsListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private ImageView notificationIcon;
    private ListView listView;
    private RewardItems rewards;
    /**
     * Holds only the most recently fetched page. Its items are copied into rewards, which is the
     * single list the adapter shows.
     */
    private RewardItems newPage;
    private RewardsAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Number of the last page requested. loadNextPage raises it before sending and lowers it on
     * failure. For example, with page 1 loaded, a call sets it to 2, and a failed request returns
     * it to 1, so the next call asks for page 2 again.
     */
    private int page = 1;
    /**
     * True while a next-page request is in flight, which makes overlapping loadNextPage calls
     * return without doing anything.
     */
    private boolean isLoading;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private Handler handler = new Handler();
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        notificationIcon = findViewById(R.id.notification);
        listView = findViewById(R.id.listview);
        progressBar = findViewById(R.id.progressBar);
        emptyLayout = findViewById(R.id.backgroundEmpty);
        emptyText = findViewById(R.id.textEmpty);
    }

    private void setupToolbar() {
        // Installs a process-wide default handler for uncaught exceptions on all threads, built
        // here with the application context.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                getApplicationContext(), RewardsListActivity.class,
                "RewardsListActivity"));
        setContentView(R.layout.activity_rewards_list);
        initViews();
        materialMenu = new MaterialMenuDrawable(RewardsListActivity.this,
                Colors.primaryBlue, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(
                    getResources().getString(R.string.MyRewards_st));
        }
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (AppState.cachedPhone.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * The adapter is built once, with this activity passed in. Later calls hand it the same
     * accumulated list, which by then also holds the appended pages.
     */
    private void showRewards() {
        progressBar.setVisibility(View.GONE);
        if (adapter == null) {
            adapter = new RewardsAdapter(RewardsListActivity.this,
                    R.layout.rewards_items, rewards.getRewardModel(), this);
            listView.setAdapter(adapter);
        } else
            adapter.updateData(rewards.getRewardModel());
    }

    /**
     * Rewrites every expiry date in place. The "T" becomes a space, and the date is parsed with
     * its time, so a late UTC hour can pass into the next local day when the
     * device's offset is added and the result is formatted back as yyyy-MM-dd. This runs over the
     * whole list; entries from earlier pages, already rewritten, no longer parse and are kept.
     */
    private void formatDates() {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        // One UTC offset, taken at the current moment, is applied to every entry in the list.
        Date now = new Date();
        if (rewards.getRewardModel() != null) {
            if (rewards.getRewardModel().size() > 0) {
                for (int i = 0; i <= rewards.getRewardModel().size() - 1; i++) {
                    // Every entry must have a non-null expiry date, because replace on null throws
                    // before the try block is reached.
                    String date = rewards.getRewardModel().get(i)
                            .getExpiryDate().replace("T", " ");
                    long finalTime;
                    try {
                        // The time is read as given. A +03:00 zone gives 10800000 /
                        // 3600000 = 3, adding 3 hours. A +05:30 zone gives 19800000 / 3600000 = 5,
                        // adding 5 hours, not 5.5.
                        Date mDate = format.parse(date.trim());
                        // shift by the device's UTC offset in whole hours
                        finalTime = mDate.getTime() + TimeUnit.HOURS.toMillis(tz.getOffset(now.getTime()) / 3600000);
                    } catch (ParseException e) {
                        // A date without its time (one rewritten already) is kept as it is.
                        continue;
                    }
                    // The shifted instant is passed to DateUtils.formatDate as a decimal string of
                    // epoch milliseconds.
                    String formattedDate = DateUtils.formatDate(String.valueOf(finalTime), "yyyy-MM-dd");
                    rewards.getRewardModel().get(i).setExpiryDate(formattedDate);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Increments page and sets isLoading before the request goes out. Every path that fails or
     * gets an error rolls both back, so the same page number can be requested again.
     */
    public void loadNextPage() {
        if (isLoading)
            return;
        isLoading = true;
        page++;
        // When offline, nothing is requested and no message is shown. The increment and the guard
        // are undone straight away.
        if (NetworkUtils.isConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressTask, 15000);
            ApiClient.getInstance(getApplicationContext()).getService()
                    .getRewards(page + "", AppState.cachedId,
                            AppState.languageId)
                    .enqueue(new Callback<RewardItems>() {
                        @Override
                        public void onResponse(Call<RewardItems> call,
                                      Response<RewardItems> response) {
                            handler.removeCallbacks(hideProgressTask);
                            if (response.body() != null) {
                                newPage = response.body();
                                if (newPage != null) {
                                    // A non-empty page clears isLoading. An empty page leaves
                                    // it set, so later calls return straight away.
                                    if (newPage.getRewardModel() != null && newPage.getRewardModel().size() >= 1) {
                                        isLoading = false;
                                        // Appends to the list loaded by onCreate, so page 1 must
                                        // have arrived with a non-null reward list before this
                                        // runs.
                                        rewards.getRewardModel().addAll(
                                                newPage.getRewardModel());
                                        // Runs after the append so that the new entries get
                                        // converted along with the rest of the list.
                                        formatDates();
                                        // showRewards also hides the spinner on this path.
                                        showRewards();
                                    } else {
                                        isLoading = true;
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // An error status: the same page is asked for again next time.
                                progressBar.setVisibility(View.GONE);
                                isLoading = false;
                                page--;
                            }
                        }

                        @Override
                        public void onFailure(Call<RewardItems> call,
                                      Throwable t) {
                            handler.removeCallbacks(hideProgressTask);
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                            page--;
                        }
                    });
        } else {
            isLoading = false;
            page--;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        AppUtils.prepareActivity(this);
        // Page 1 is requested with the literal "1", which matches page's starting value, so
        // loadNextPage then asks for page 2.
        if (DialogUtils.ensureInternet(this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressTask, 15000);
            ApiClient.getInstance(getApplicationContext()).getService()
                    .getRewards("1", AppState.cachedId, AppState.languageId)
                    .enqueue(new Callback<RewardItems>() {
                        @Override
                        public void onResponse(Call<RewardItems> call,
                                      Response<RewardItems> response) {
                            handler.removeCallbacks(hideProgressTask);
                            if (response.body() != null) {
                                rewards = response.body();
                                if (rewards != null) {
                                    // A non-empty first page hides the empty layout, converts its
                                    // dates and then builds the adapter.
                                    if (rewards.getRewardModel() != null && rewards.getRewardModel().size() > 0) {
                                        emptyLayout.setVisibility(View.GONE);
                                        formatDates();
                                        showRewards();
                                    } else {
                                        // An empty first page shows the empty layout with its own
                                        // background and text, and no adapter is created.
                                        emptyLayout.setBackgroundResource(R.drawable.empti_reward);
                                        emptyText.setText(getResources().getString(R.string.RewardsEmpty_st));
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // A response with no body, for example a non-2xx status, hides the
                                // spinner and shows the generic error message.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(RewardsListActivity.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<RewardItems> call,
                                      Throwable t) {
                            handler.removeCallbacks(hideProgressTask);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(RewardsListActivity.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
