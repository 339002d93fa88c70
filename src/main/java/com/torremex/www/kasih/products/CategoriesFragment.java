/*
 * Shows one level of product categories under a parent category as a list, loads more pages as the
 * list nears its end, and opens either a deeper category screen or an item list when a row is
 * tapped. onCreateView binds the views, resets paging and calls loadCategories for page 1. The
 * adapter calls back into loadNextPage from getView, and each new page is appended to the same
 * list the adapter shows. The categories field, currentPage and loading are shared by both load
 * paths and by the click handler. An empty or failed first load reveals a state panel with
 * staggered animations, and the retry button on the no-connection panel starts the first load
 * again.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.CategoriesItems;
import com.torremex.www.kasih.ordering.ItemsListActivity;
import com.torremex.www.kasih.ordering.SubCatigory;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class CategoriesFragment extends Fragment {
    private View networkLayout;
    private RelativeLayout circleLayout;
    private ImageView stateImage;
    private TextView stateTitle;
    private TextView stateDescription;
    private Button retryButton;

    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Holds the page 1 response. Later pages are appended into its list, so the positions the
     * click handler sees match the rows the adapter draws.
     */
    private CategoriesItems categories;
    /**
     * Holds only the latest next-page response, whose rows are copied into categories.
     */
    private CategoriesItems nextCategories;

    /**
     * Last page requested. It starts at 1 because loadCategories always asks for page "1".
     */
    private int currentPage = 1;
    /**
     * Parent whose children are listed. It is read from the arguments in onCreate and sent as a
     * string on every request.
     */
    private int parentCategoryId;

    /**
     * Passed to the adapter and to each started activity under the same extra names newInstance
     * uses.
     */
    private String brandName, brandId;

    /**
     * Set when a next-page request starts. A non-empty page or a page that can't be fetched clears
     * it, so no further page is requested only after an empty page.
     */
    private boolean loading;

    private CategoryAdapter adapter;

    /**
     * Set only in onAttach, and only when the context is an Activity. Network checks, resource
     * lookups and intents all go through it.
     */
    private Activity activity;

    public CategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Fetches page 1 for the parent category and chooses what to show. A body with no rows gives
     * the empty panel, while a null body (which Retrofit returns for an unsuccessful HTTP
     * response) or a failed call gives the no-connection panel. Otherwise the rows go to
     * showCategories. It replaces categories as a whole, so a retry starts the list over.
     */
    private void loadCategories() {
        progressBar.setVisibility(View.VISIBLE);
        if (NetworkUtils.isConnected(activity)) {
            ApiClient.getInstance(activity).getService().getCategories(
                    parentCategoryId + "",
                    "1" ,
                    AppState.cachedId,
                    AppState.languageId
            ).enqueue(new Callback<CategoriesItems>() {
                @Override
                public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                    progressBar.setVisibility(View.GONE);

                    if (response.body() != null) {
                        categories = response.body();
                        if (categories != null) {
                            if (categories.getCategoryModel() == null || categories.getCategoryModel().size() < 1) {
                                showEmptyState();
                            }else {
                                showCategories();
                            }
                        }
                    }else {
                        showNoInternet();
                    }
                }

                @Override
                public void onFailure(Call<CategoriesItems> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    showNoInternet();
                }
            });
        }else {
            // No request is made, so the spinner shown above is hidden at once.
            progressBar.setVisibility(View.GONE);
            showNoInternet();
        }
    }

    /**
     * Arguments survive fragment re-creation, unlike constructor parameters. onCreate reads them
     * back under these keys, so the key strings must match there.
     */
    public static CategoriesFragment newInstance(int parentCategoryId, String brandName, String brandId) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, parentCategoryId);
        args.putString("selectedBrandName", brandName);
        args.putString("selectedBrandId", brandId);
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the adapter once per view and later hands it the current list. After a page append
     * it is the same list object, so the call serves to make the ListView redraw with the added
     * rows.
     */
    private void showCategories() {
        if (adapter == null) {
            adapter = new CategoryAdapter(activity, R.layout.sub_categories_items, categories.getCategoryModel(), this, brandName, brandId);
            listView.setAdapter(adapter);
        }else {
            adapter.updateCategories(categories.getCategoryModel());
        }
    }

    /**
     * Sets the image and texts at once, then fades in the circle, image, title and description at
     * 250, 500, 750 and 750 ms. No retry button is revealed for an empty result.
     */
    private void showEmptyState() {
        networkLayout.setVisibility(View.VISIBLE);
        stateImage.setBackgroundResource(R.drawable.no_item);
        stateTitle.setText(activity.getResources().getString(R.string.noItemsFragmentTitle_st));
        stateDescription.setText(activity.getResources().getString(R.string.noItemsFragmentDesc_st));

        circleLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(circleLayout);
            }
        }, 250);

        stateImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateImage);
            }
        }, 500);

        stateTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateTitle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateTitle);
            }
        }, 750);

        stateDescription.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescription.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateDescription);
            }
        }, 750);
    }

    /**
     * Uses the same staggered reveal as the empty panel, adding the retry button at 1000 ms.
     */
    private void showNoInternet() {
        networkLayout.setVisibility(View.VISIBLE);
        stateImage.setBackgroundResource(R.drawable.no_internet);
        stateTitle.setText(activity.getResources().getString(R.string.noIntenetFragmentTitle_st));
        stateDescription.setText(activity.getResources().getString(R.string.noIntenetFragmentDesc_st));

        circleLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(circleLayout);
            }
        }, 250);

        stateImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateImage);
            }
        }, 500);

        stateTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateTitle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateTitle);
            }
        }, 750);

        stateDescription.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescription.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(stateDescription);
            }
        }, 750);

        retryButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(retryButton);
            }
        }, 1000);

        // Hides the panel and puts each child back to INVISIBLE so a later reveal can fade them in
        // again, then restarts from page 1 through loadCategories.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkLayout.setVisibility(View.GONE);
                circleLayout.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.INVISIBLE);
                stateTitle.setVisibility(View.INVISIBLE);
                stateDescription.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                loadCategories();
            }
        });
    }

    /**
     * The loading flag and page counter change before the network check. A non-empty response clears
     * the flag; with no connection or a failed request, the flag and the page counter are set back.
     */
    public void loadNextPage() {
        // getView can call this for each of the last rows drawn, and this guard keeps one request
        // in flight. After an empty page the flag stays set, so scrolling never asks past the last
        // page.
        if (loading) return;
        loading = true;
        // Example: after page 1, currentPage becomes 2 and page "2" is requested. If that call
        // fails it drops back to 1, and the next scroll near the end asks for page 2 again.
        currentPage = currentPage + 1;
        if (NetworkUtils.isConnected(activity)) {
            progressBar.setVisibility(View.VISIBLE);

            // Hide the progress bar if no answer arrives in time
            handler.postDelayed(hideProgressRunnable, 7000);

            ApiClient.getInstance(activity).getService().getCategories(
                    parentCategoryId + "",
                    currentPage + "",
                    AppState.cachedId,
                    AppState.languageId
            ).enqueue(new Callback<CategoriesItems>() {
                @Override
                public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                    // Cancels the timeout so it can't hide a spinner shown by a later request.
                    handler.removeCallbacks(hideProgressRunnable);

                    if (response.body() != null) {
                        nextCategories = response.body();
                        if (nextCategories != null) {
                            if (nextCategories.getCategoryModel() == null || nextCategories.getCategoryModel().size() < 1) {
                                // Leaving loading set marks the end of the data. currentPage keeps
                                // the empty page's number.
                                loading = true;
                            }else {
                                loading = false;
                                // Appends to the list the adapter already holds, so the new rows
                                // appear once showCategories notifies it.
                                categories.getCategoryModel().addAll(nextCategories.getCategoryModel());
                                showCategories();
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    }else {
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        currentPage = currentPage - 1;
                    }
                }

                @Override
                public void onFailure(Call<CategoriesItems> call, Throwable t) {
                    // Cancels the pending timeout for the same reason as in onResponse.
                    handler.removeCallbacks(hideProgressRunnable);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    currentPage = currentPage - 1;
                }
            });
        }else {
            // The spinner was never shown here, so only the flag and counter are undone.
            loading = false;
            currentPage = currentPage - 1;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other context, activity stays null, yet the other methods rely on it being set.
        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when arguments were set, as newInstance does. The values
        // are read here so they exist before onCreateView starts loading.
        parentCategoryId = getArguments().getInt(ARG_PAGE);
        brandName = getArguments().getString("selectedBrandName");
        brandId = getArguments().getString("selectedBrandId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemLayout = inflater.inflate(R.layout.sub_page, container, false);

        // When the fragment isn't attached, the layout is still returned, but no views are bound
        // and nothing loads.
        if (isAdded()) {
            listView = itemLayout.findViewById(R.id.gridview);

            progressBar = itemLayout.findViewById(R.id.progressBar);
            // Tints the spinner's drawable with the dark primary color using MULTIPLY.
            progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark),
                    PorterDuff.Mode.MULTIPLY);
            networkLayout = itemLayout.findViewById(R.id.NetworkLayout);
            circleLayout = itemLayout.findViewById(R.id.circle);
            stateImage = itemLayout.findViewById(R.id.NetworkImage);
            stateTitle = itemLayout.findViewById(R.id.stateText);
            stateDescription = itemLayout.findViewById(R.id.stateDescText);
            retryButton = itemLayout.findViewById(R.id.sendButton);

            // A new view gets its own adapter, and paging starts again from the first page.
            adapter = null;
            currentPage = 1;
            loading = false;
            // With no connection the panel is shown directly. loadCategories would reach the same
            // panel only after flashing the spinner.
            if (!NetworkUtils.isConnected(activity)) {
                showNoInternet();
            }else {
                loadCategories();
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes categories directly, which matches the adapter rows because
                    // both read the same list. Rows with subcategories open SubCatigory and the
                    // rest open ItemsListActivity, each with the same four extras.
                    if (categories.getCategoryModel().get(position).getHasSubCategory()) {

                        Intent intent = new Intent(activity, SubCatigory.class);
                        intent.putExtra("Title", categories.getCategoryModel().get(position).getName());
                        intent.putExtra("id", categories.getCategoryModel().get(position).getId() + "");
                        intent.putExtra("selectedBrandId", brandId);
                        intent.putExtra("selectedBrandName", brandName);
                        startActivity(intent);

                    } else {

                        Intent intent = new Intent(activity, ItemsListActivity.class);
                        intent.putExtra("Title", categories.getCategoryModel().get(position).getName());
                        intent.putExtra("id", categories.getCategoryModel().get(position).getId() + "");
                        intent.putExtra("selectedBrandId", brandId);
                        intent.putExtra("selectedBrandName", brandName);
                        startActivity(intent);

                    }
                }
            });
        }

        return itemLayout;
    }
    /**
     * Bundle key under which newInstance stores the parent category id and onCreate reads it.
     */
    private static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();
    /**
     * Timeout action posted by loadNextPage. The null check covers a run before onCreateView has
     * bound the spinner.
     */
    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
    };
}
