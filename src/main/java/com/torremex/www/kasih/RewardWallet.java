/*
 * Shows the rewards the user can redeem with the points balance passed in the launching intent's
 * "CurrentPoints" extra. onCreate installs the layout, fetches the reward list and then shows
 * either a RedemptionAdapter list or an animated empty state. The adapter reports taps back
 * through onItemClick, which opens the item's image, and onRedeemClick, which checks the cost
 * against currentPoints, asks for confirmation and then calls requestRedeem. Both network calls
 * share one Handler and hideProgressTask, which hides the spinner after 15 seconds if no callback
 * has arrived. A successful redeem ends the screen with a result code chosen by the dialog button
 * pressed.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.adapters.RedemptionAdapter;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.items.RedemptionRewardsModel;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.ButtonClickListener;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.FancyGifDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RewardWallet extends AppCompatActivity implements RedemptionAdapter.OnRedeemListener{

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private ImageView notificationIcon;
    private ListView listView;
    /**
     * Null until the first list response arrives with a body. onItemClick, onRedeemClick and the
     * confirm callback index into its data by adapter position, so the adapter must be showing
     * this same list.
     */
    private RedemptionRewardsModel rewards;
    private RedemptionAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate and never changed here. It is shown in the header, handed to the
     * adapter when the adapter is built, and used as the limit in onRedeemClick.
     */
    private int currentPoints;
    private TextView pointsText;
    private View networkLayout;
    private ImageView networkImage;
    private RelativeLayout circleLayout;
    private TextView stateText;
    private TextView stateDescText;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * hideProgressTask runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Fallback that hides the spinner if a request never calls back. Each callback removes it
     * first, so it cannot fire later and hide a spinner that a newer request has shown.
     */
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
        pointsText = findViewById(R.id.MyPointsNumber);
        networkLayout = findViewById(R.id.NetworkLayout);
        circleLayout = findViewById(R.id.circle);
        networkImage = findViewById(R.id.NetworkImage);
        stateText = findViewById(R.id.stateText);
        stateDescText = findViewById(R.id.stateDescText);
        Button sendButton = findViewById(R.id.sendButton);
    }

    /**
     * Does more than set up the toolbar. It also installs the crash handler and the layout, and it
     * must run before any view field is used, because initViews can only find views after
     * setContentView has inflated them.
     */
    private void setupToolbar() {
        // Replaces the default handler for uncaught exceptions on every thread in the process, not
        // only in this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, RewardWallet.class, "RewardWallet"));
        setContentView(R.layout.activity_reward_wallet);
        initViews();
        materialMenu = new MaterialMenuDrawable(RewardWallet.this, Colors.primaryBlue, MaterialMenuDrawable.Stroke.THIN);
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
            getSupportActionBar().setTitle(getResources().getString(R.string.RewardsGallery_st));
        }
        // Only "ar" and "en" change the arrow's direction. A null or any other value leaves the
        // drawable's default in place.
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
     * The reward id is sent as a decimal string. When ensureInternet returns false, no request is
     * made and no spinner is shown.
     */
    private void requestRedeem(int id) {
        if (DialogUtils.ensureInternet(this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressTask, 15000);
            ApiClient.getInstance(getApplicationContext()).getService().redeem(id + "", AppState.cachedId, AppState.languageId).enqueue(new Callback<DefaultResponse>() {
                @Override
                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                    handler.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        // Success dialog. The positive button finishes with RESULT_OK and the
                        // negative one with RESULT_FIRST_USER, so the caller can tell which choice
                        // ended the screen.
                        if (response.body().getIsSucceeded()) {
                            FancyGifDialog.Builder builder = new FancyGifDialog.Builder(RewardWallet.this);
                            builder.setTitle(RewardWallet.this.getResources().getString(R.string.Congratulations_st));
                            builder.setMessage(getResources().getString(R.string.EnjoyGift_st));
                            builder.setNegativeText(getResources().getString(R.string.cancel_st));
                            builder.setPositiveColor("#cf0a2c");
                            builder.setPositiveText(getResources().getString(R.string.CheckYourRewards_st));
                            builder.setNegativeColor("#585555");
                            builder.setGifResource(R.drawable.maqloba_order);
                            builder.setCancelable(true);
                            builder.setPositiveListener(new ButtonClickListener() {
                                @Override
                                public void onClick() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            builder.setNegativeListener(new ButtonClickListener() {
                                @Override
                                public void onClick() {
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            });
                            builder.show();
                        } else {
                            // Only the first error is examined. For example, errors with codes
                            // [23, 21] show only the already-taken message. A null or empty list
                            // shows no message at all.
                            if (response.body().getErrors() != null)
                                if (response.body().getErrors().size() > 0) {
                                    if (response.body().getErrors().get(0).getErrorCode() == 23) {
                                        Toast.makeText(RewardWallet.this, getResources().getString(R.string.AlreadyTaken_st), Toast.LENGTH_SHORT).show();
                                        handler.removeCallbacks(hideProgressTask);
                                    } else if (response.body().getErrors().get(0).getErrorCode() == 21) {
                                        Toast.makeText(RewardWallet.this, getResources().getString(R.string.OutOfStock_st), Toast.LENGTH_SHORT).show();
                                        handler.removeCallbacks(hideProgressTask);
                                    } else {
                                        Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                                        handler.removeCallbacks(hideProgressTask);
                                    }
                                }
                        }
                    } else {
                        // Retrofit gives a null body for a non-2xx status, and that case lands
                        // here with the generic message.
                        Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                        handler.removeCallbacks(hideProgressTask);
                    }
                }

                @Override
                public void onFailure(Call<DefaultResponse> call, Throwable t) {
                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The adapter is built once, with the points known at that time. Later calls only swap its
     * data, so currentPoints is not passed again. The listener is set again on every call.
     */
    private void showRewards() {
        progressBar.setVisibility(View.GONE);
        if (adapter == null) {
            adapter = new RedemptionAdapter(RewardWallet.this, R.layout.reward_wallet_items, rewards.getData(), currentPoints);
            listView.setAdapter(adapter);
        } else
            adapter.updateData(rewards.getData());
        adapter.setOnRedeemListener(RewardWallet.this);
    }

    /**
     * Staggers the empty-state reveal: the circle at 250 ms, the image at 750 ms and both texts at
     * 1000 ms. Each view is made visible just as its fade animation starts.
     */
    private void showEmptyState() {
        networkLayout.setVisibility(View.VISIBLE);
        networkImage.setBackgroundResource(R.drawable.no_item);
        stateText.setText(getResources().getString(R.string.noItemsFragmentTitle_st));
        stateDescText.setText(getResources().getString(R.string.noItemsFragmentDesc_st));
        circleLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(circleLayout);
            }
        }, 250);
        networkImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(networkImage);
            }
        }, 750);
        stateText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateText);
            }
        }, 1000);
        stateDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateDescText);
            }
        }, 1000);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation in this activity goes through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("Title", rewards.getData().get(position).getTitle());
        intent.putExtra("ImageURL", rewards.getData().get(position).getImageUrl());
        intent.putExtra("FromCheckOut", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "image").toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and then the slide transition replaces the default
        // exit animation.
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // this line throws. A missing "CurrentPoints" key reads as 0, which makes every
        // positive-cost reward unaffordable.
        currentPoints = getIntent().getExtras().getInt("CurrentPoints");
        // Must come before any use of progressBar or pointsText, because it inflates the layout
        // and binds the view fields.
        setupToolbar();
        AppUtils.prepareActivity(this);
        if (DialogUtils.ensureInternet(this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressTask, 15000);
            ApiClient.getInstance(getApplicationContext()).getService().getRedemptionRewards(AppState.cachedId, AppState.languageId).enqueue(new Callback<RedemptionRewardsModel>() {
                @Override
                public void onResponse(Call<RedemptionRewardsModel> call, Response<RedemptionRewardsModel> response) {
                    handler.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.GONE);
                    // A null body hides the spinner and shows nothing else: no list, no empty
                    // state and no message.
                    if (response.body() != null) {
                        rewards = response.body();
                        if (rewards.getData() != null && rewards.getData().size() > 0)
                            showRewards();
                        else
                            showEmptyState();
                    }
                }

                @Override
                public void onFailure(Call<RedemptionRewardsModel> call, Throwable t) {
                    handler.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Set right away, before the request returns. For example, 120 points gives the label
        // string, two spaces, then "120".
        String pointsLabel = getResources().getString(R.string.MyPoints2_st) + "  " + currentPoints;
        pointsText.setText(pointsLabel);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRedeemClick(final int position) {
        // Rewards that cost zero or less are ignored silently, with no dialog and no message.
        if (rewards.getData().get(position).getNumberOfPoints() <= 0)
            return;
        // A cost equal to the balance is allowed. With 100 points, a 100-point reward opens the
        // dialog and a 101-point reward shows the not-enough-points message.
        if (rewards.getData().get(position).getNumberOfPoints() > currentPoints) {
            Toast.makeText(RewardWallet.this, getResources().getString(R.string.NotEnoghPoints_st), Toast.LENGTH_SHORT).show();
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.SureRedeem_st);
            builder.contentColor(Colors.black);
            builder.titleColor(Colors.black);
            builder.positiveColor(Colors.black);
            builder.negativeColor(Colors.black);
            builder.positiveText(R.string.oK_st);
            builder.negativeText(R.string.cancel_st);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // The id is looked up from rewards when the user confirms, using the position
                    // captured at the tap.
                    requestRedeem(rewards.getData().get(position).getId());
                }
            });
            // Not cancelable, so the dialog closes only through OK, which redeems, or Cancel,
            // which does nothing.
            builder.cancelable(false);
            builder.show();
        }
    }

}
