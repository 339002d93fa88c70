/*
 * Shows the user's loyalty balance with redeemed and expired points, and opens the reward wallet
 * and points screens. onViewCreated binds the views, loads a fixed rewards image with Picasso and
 * calls loadPoints. loadPoints shows a spinner, arms a 15 s fallback hide and enqueues a Retrofit
 * request using AppState's cached id and language. The shared PointsCallback cancels the fallback,
 * hides the spinner and, on a succeeded body, fills the texts. Coming back from the wallet with
 * request code 1 reloads the points and, on RESULT_OK, also opens the rewards list.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.UserLoyaltyItems;
import com.torremex.www.kasih.utils.AppState;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import retrofit2.Response;

public class LoyaltyFragment extends Fragment {


    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Last succeeded balance. It is set only in PointsCallback when the body reports success, and
     * stays 0 until then.
     */
    public int currentPoints;
    private Intent pointsIntent;
    /**
     * Latest non-null response body, kept even when it did not succeed. The wallet click reads the
     * balance from here.
     */
    private UserLoyaltyItems loyaltyItems;
    private TextView myPointsText;
    private TextView redeemedText;
    private ImageView rewardsImage;
    private TextView expiredText;
    /**
     * One callback instance serves every loadPoints call, so overlapping requests all write into
     * the same fields and views.
     */
    private LoyaltyFragment.PointsCallback callback = new LoyaltyFragment.PointsCallback();
    private CardView myPointsLayout;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. loadPoints
     * arms hideProgressRunnable on it, and both callbacks clear it.
     */
    private Handler handler = new Handler();
    /**
     * Hides the spinner 15 s after loadPoints if nothing has arrived.
     */
    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    public LoyaltyFragment() {

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept. activity stays null otherwise, and the intents,
        // ApiClient and callback texts all use it.
        if(context instanceof Activity){
            this.activity = (Activity) context;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loyalty_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view binding, click setup and the first loadPoints run only when isAdded() is true.
        // Otherwise the view fields stay null.
        if(isAdded()) {
            myPointsText = (TextView) view.findViewById(R.id.MyPointsNumber);
            redeemedText = (TextView) view.findViewById(R.id.RedeemedText);
            expiredText = (TextView) view.findViewById(R.id.ExpiredText);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            rewardsImage = (ImageView) view.findViewById(R.id.RewardsImage);
            myPointsLayout = (CardView) view.findViewById(R.id.MyPointsLayout);
            // Tints the indeterminate spinner by multiplying it with the primary dark color.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            RequestCreator request = Picasso.get().load(R.drawable.my_rewards);
            request.fit();
            request.into(rewardsImage);
            loadPoints();
            rewardsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, RewardWallet.class);
                    // Until a non-null body has arrived, the wallet is opened with 0 points.
                    if (loyaltyItems != null) {
                        intent.putExtra("CurrentPoints", loyaltyItems.getBalance());
                    } else {
                        intent.putExtra("CurrentPoints", 0);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Request code 1 is the value onActivityResult checks on return.
                    startActivityForResult(intent,1);
                }
            });
            myPointsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pointsIntent = new Intent(activity, MyPoints.class);
                    pointsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(pointsIntent);
                }
            });
        }
    }
    /**
     * Needs onViewCreated to have bound progressBar first. Each call posts another 15 s hide, and
     * a single removeCallbacks in the callback drops every pending post of that runnable at once.
     */
    public void loadPoints() {
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(hideProgressRunnable, 15000);
        ApiClient apiClient = ApiClient.getInstance(activity);
        retrofit2.Call<UserLoyaltyItems> call = apiClient.getService().getUserLoyalty(AppState.cachedId,AppState.languageId);
        call.enqueue(callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reload runs for any result code, so returning from the wallet without RESULT_OK
        // still refreshes the balance.
        if(requestCode == 1){
            loadPoints();
            if(resultCode == Activity.RESULT_OK){
                Intent intent = new Intent(activity,RewardsListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }

        }
    }

    private class PointsCallback implements retrofit2.Callback<UserLoyaltyItems> {

        @Override
        public void onResponse(retrofit2.Call<UserLoyaltyItems> call, Response<UserLoyaltyItems> response) {
            // A reply arrived, so the pending 15 s fallback is no longer needed.
            handler.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.GONE);
            // Any response hides the spinner, but the texts change only when response.body() is
            // non-null and succeeded. Otherwise the previous values stay. For example, a balance
            // of 120 shows the MyPoints2_st text, two spaces, then "120".
            if(response.body() != null){
                loyaltyItems = response.body();
                if(loyaltyItems.getIsSucceeded()){
                    currentPoints = loyaltyItems.getBalance();
                    String points = activity.getResources().getString(R.string.MyPoints2_st)+"  "+String.valueOf(currentPoints);
                    myPointsText.setText(points);
                    redeemedText.setText(String.valueOf(loyaltyItems.getRedeemedPoints()));
                    expiredText.setText(String.valueOf(loyaltyItems.getExpiredPoints()));
                }
            }


        }

        @Override
        public void onFailure(retrofit2.Call<UserLoyaltyItems> call, Throwable t) {
            handler.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.GONE);
            // A failure leaves the previous texts in place and only reports a generic error.
            Toast.makeText(activity, activity.getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
        }
    }
}
