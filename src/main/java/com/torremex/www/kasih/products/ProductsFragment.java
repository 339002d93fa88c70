/*
 * Shows one category's products in a grid, or a brand's popular products when the IsMostPopular
 * argument is set. newInstance packs the arguments, onCreate reads them, and onCreateView resets
 * paging and calls loadProducts. Its InitialLoadCallback fills products and shows the grid, an
 * empty state, or a no-internet state with a retry button. loadMore fetches further pages through
 * LoadMoreCallback, which appends them to products and hands the grown list to the same adapter.
 * Tapping an item opens AddToBasketPager with the whole product list as JSON and the tapped
 * position.
 */
package com.torremex.www.kasih.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.addToBasket.AddToBasketPager;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.ordering.ProductsAdapter;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.NetworkUtils;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Set in onAttach; used as the Context for requests, resources and the adapter.
     */
    private Activity activity;
    /**
     * Null until the first non-empty load; onCreateView clears it for each new view.
     */
    private ProductsAdapter adapter;
    private View networkLayout;
    private RelativeLayout circleLayout;
    private ImageView networkImage;
    private TextView stateText;
    private TextView stateDescText;
    private Button sendButton;
    /**
     * products holds every page loaded so far; moreProducts holds only the last extra page.
     */
    private ProductsItems products, moreProducts;
    private InitialLoadCallback initialLoadCallback = new InitialLoadCallback();
    /**
     * categoryId is passed under the key "ARG_PAGE", but is no page number. page counts pages
     * from 1.
     */
    private int categoryId, page = 1;
    private String categoryName, selectedBrandName, selectedBrandId;
    /**
     * isMostPopular chooses the endpoint that loadProducts and loadMore call; loadingMore blocks
     * overlapping loadMore calls and stays true once an empty page arrives.
     */
    private boolean isMostPopular, loadingMore;
    private Handler handler = new Handler();
    /**
     * Hides the spinner if a loadMore reply has not come within 7 seconds.
     */
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    private LoadMoreCallback loadMoreCallback = new LoadMoreCallback();

    /**
     * The framework recreates fragments through this no-argument constructor, so every value must
     * come through newInstance's Bundle.
     */
    public ProductsFragment() {
    }

    /**
     * Always asks for page 1; the popular list is keyed by selectedBrandId and the other list by
     * categoryId. Offline, it shows the no-internet state instead, whose retry button calls this
     * method again.
     */
    private void loadProducts() {

        if (!NetworkUtils.isConnected(activity)) {
            showNoInternet();
        }
        else {
            progressBar.setVisibility(View.VISIBLE);

            if (isMostPopular) {

                ApiClient.getInstance(activity).getService().getPopularProducts("" + selectedBrandId, "1", AppState.cachedId, AppState.languageId)
                        .enqueue(initialLoadCallback);
            }
            else {
                ApiClient.getInstance(activity).getService().
                        getProductsByCategory("" + categoryId, "1", AppState.cachedId, AppState.languageId)
                        .enqueue(initialLoadCallback);
            }

        }

    }

    /**
     * Arguments travel in the Bundle and are read back in onCreate under the same keys.
     */
    public static ProductsFragment newInstance(int categoryId, String categoryName, boolean isMostPopular, String selectedBrandName, String selectedBrandId) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", categoryId);
        args.putString("CategoryName", categoryName);
        args.putString("selectedBrandName", selectedBrandName);
        args.putString("selectedBrandId", selectedBrandId);
        args.putBoolean("IsMostPopular", isMostPopular);
        ProductsFragment fragment = new ProductsFragment();
        // Arguments set here are kept across fragment recreation and read back in onCreate.
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * activity is null until onAttach receives an Activity. The adapter is created once per view, and later calls
     * hand it the grown list.
     */
    private void showProducts() {
        if (activity == null) {
            return;
        }
        if (adapter == null) {
            adapter = new ProductsAdapter(activity, R.string.app_name, products.getProductItems(), this, selectedBrandName, selectedBrandId);
            gridView.setAdapter(adapter);
        }
        else {
            adapter.setItems(products.getProductItems());
        }
    }

    private void showEmptyState() {
        networkLayout.setVisibility(View.VISIBLE);
        // The empty state is only reached when page 1 returned no items.
        networkImage.setBackgroundResource(R.drawable.no_item);
        stateText.setText(activity.getResources().getString(R.string.noItemsFragmentTitle_st));
        stateDescText.setText(activity.getResources().getString(R.string.noItemsFragmentDesc_st));
        // The circle, image and texts fade in at 250, 750 and 1000 ms; the retry button is not
        // shown in this state.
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

    /**
     * Same layout as the empty state, with a no-internet image and texts. The children fade in at
     * 250, 500 and 750 ms, and the retry button follows at 1000 ms.
     */
    private void showNoInternet() {
        networkLayout.setVisibility(View.VISIBLE);
        networkImage.setBackgroundResource(R.drawable.no_internet);
        stateText.setText(activity.getResources().getString(R.string.noIntenetFragmentTitle_st));
        stateDescText.setText(activity.getResources().getString(R.string.noIntenetFragmentDesc_st));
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
        }, 500);

        stateText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateText);
            }
        }, 750);

        stateDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateDescText);
            }
        }, 750);

        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(sendButton);
            }
        }, 1000);

        // Retry hides the layout and puts each child back to INVISIBLE, so the next empty or
        // no-internet state can fade them in again, then reloads page 1.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkLayout.setVisibility(View.GONE);
                circleLayout.setVisibility(View.INVISIBLE);
                networkImage.setVisibility(View.INVISIBLE);
                stateText.setVisibility(View.INVISIBLE);
                stateDescText.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                loadProducts();
            }
        });

    }

    /**
     * page advances before the connectivity check. When offline, both are set back, so a later
     * call asks for the same page again.
     */
    public void loadMore() {

        // Ignored while a page is pending or after an empty page has ended paging.
        if (loadingMore) return;
        loadingMore = true;
        page++;

        if (NetworkUtils.isConnected(activity)) {

            progressBar.setVisibility(View.VISIBLE);
            // After 7000 ms only the spinner is hidden; loadingMore stays set until a reply or
            // failure arrives.
            handler.postDelayed(hideProgressTask, 7000);

            if (isMostPopular) {

                ApiClient.getInstance(activity).getService().getPopularProducts("" + selectedBrandId, "" + page, AppState.cachedId, AppState.languageId)
                        .enqueue(loadMoreCallback);

            }
            else {
                ApiClient.getInstance(activity).getService().
                        getProductsByCategory("" + categoryId, "" + page, AppState.cachedId, AppState.languageId)
                        .enqueue(loadMoreCallback);
            }

        }
        else {
            loadingMore = false;
            page--;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; with any other context activity stays null and
        // showProducts returns at once.
        if (context instanceof Activity){
            activity= (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys written by newInstance; getArguments() must be non-null, so the fragment
        // has to be created through newInstance.
        categoryId = getArguments().getInt("ARG_PAGE");
        categoryName = getArguments().getString("CategoryName");
        selectedBrandName = getArguments().getString("selectedBrandName");
        selectedBrandId = getArguments().getString("selectedBrandId");
        isMostPopular = getArguments().getBoolean("IsMostPopular");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.items_fragment, container, false);

        // Views are bound and loading starts only while the fragment is attached to its activity.
        if (isAdded()) {

            gridView = (GridView) rootView.findViewById(R.id.listView);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            networkLayout = rootView.findViewById(R.id.NetworkLayout);
            circleLayout = (RelativeLayout) rootView.findViewById(R.id.circle);
            networkImage = (ImageView) rootView.findViewById(R.id.NetworkImage);
            stateText = (TextView) rootView.findViewById(R.id.stateText);
            stateDescText = (TextView) rootView.findViewById(R.id.stateDescText);
            sendButton = (Button) rootView.findViewById(R.id.sendButton);

            // A new view gets its own adapter, and paging starts again from the first page.
            adapter = null;
            page = 1;
            loadingMore = false;
            loadProducts();
            gridView.setOnItemClickListener(this);

        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, AddToBasketPager.class);
        // The whole products object, with every page loaded so far, is sent as JSON, and position
        // indexes into its item list.
        intent.putExtra("itemsObject", new Gson().toJson(products));
        intent.putExtra("position", position);
        intent.putExtra("CategoryName", categoryName);
        intent.putExtra("selectedBrandName", "" + selectedBrandName);
        intent.putExtra("selectedBrandId", "" + selectedBrandId);
        startActivity(intent);
    }

    /**
     * Handles replies for pages after the first. A non-empty page is appended and shown, while an
     * empty page leaves loadingMore true, so later loadMore calls do nothing. A missing body or a
     * failure steps page back and clears loadingMore. E.g. if page 3 fails, page returns to 2 and
     * the next loadMore asks for page 3 again.
     */
    private class LoadMoreCallback implements Callback<ProductsItems> {
        @Override
        public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {
             // The 7-second fallback is cancelled, since this reply hides the spinner itself.
             handler.removeCallbacks(hideProgressTask);

            if (response.body() != null) {
                moreProducts = response.body();
                if (moreProducts != null) {
                    if (moreProducts.getProductItems() == null || moreProducts.getProductItems().size() < 1) {
                        loadingMore = true;
                    }
                    else {
                        loadingMore = false;
                        // Appends in place, so the list the adapter already holds grows as well.
                        products.getProductItems().addAll(moreProducts.getProductItems());
                        if (products.getProductItems() != null && products.getProductItems().size() > 0) {
                            showProducts();
                        }
                    }

                    // The spinner is hidden after both an empty and a non-empty page.
                    progressBar.setVisibility(View.GONE);
                }
            }
            else {
                progressBar.setVisibility(View.GONE);
                loadingMore = false;
                page--;
            }
        }

        @Override
        public void onFailure(Call<ProductsItems> call, Throwable t) {
            handler.removeCallbacks(hideProgressTask);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            page--;
        }
    }

    /**
     * Handles the page 1 reply: a non-empty list is shown in the grid, an empty or null list shows
     * the empty state, and a null body or a failure shows the no-internet state with retry.
     */
    private class InitialLoadCallback implements Callback<ProductsItems> {
        @Override
        public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {

            progressBar.setVisibility(View.GONE);

            if (response.body() != null) {
                // Replaces products, so a retry or a new view starts again from page 1's items.
                products = response.body();

                if (products.getProductItems() != null && products.getProductItems().size() > 0) {
                    showProducts();
                }
                else {
                    showEmptyState();
                }

            }
            else {
                showNoInternet();
            }
        }

        @Override
        public void onFailure(Call<ProductsItems> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            showNoInternet();
        }
    }

}
