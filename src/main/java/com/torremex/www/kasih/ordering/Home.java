/*
 * Shows two category tiles on the home screen, fills them from a categories request, and opens a
 * product screen for each tile's category. onViewCreated starts loadCategories and binds the
 * tiles, and the Retrofit callback stores the response in items. Both click listeners read items,
 * so taps do nothing until a response has arrived. onResume repeats the request when the
 * "IsChanged" preference is set, then clears it. The first category fills the offers tile and
 * opens ItemsListActivity, and the second fills the category tile and opens PagerActivity.
 */
package com.torremex.www.kasih.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.CategoriesItems;
import com.torremex.www.kasih.products.PagerActivity;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Home extends Fragment {
    private ImageView offersImage, categoryImage;
    private Activity activity;
    private TextView offersTitle, categoryTitle;
    private CategoriesItems items;
    private Intent myIntent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            // Starting the request before the views are found works because Retrofit delivers the
            // callback on the main thread, after this method has returned.
            loadCategories();

            offersImage = view.findViewById(R.id.offersImage);
            categoryImage = view.findViewById(R.id.categoryImage);

            offersTitle = view.findViewById(R.id.offersTitle);
            categoryTitle = view.findViewById(R.id.categoryTitle);

            offersImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until a response has stored the tile's category. The brand extras are
                    // fixed values.
                    if (items != null && items.getCategoryModel() != null && items.getCategoryModel().size() > 0) {
                        myIntent = new Intent(activity, ItemsListActivity.class);
                        myIntent.putExtra("Title", items.getCategoryModel().get(0).getName());
                        myIntent.putExtra("id", items.getCategoryModel().get(0).getId() + "");
                        myIntent.putExtra("selectedBrandName", "Kasih");
                        myIntent.putExtra("selectedBrandId", "1");
                        activity.startActivity(myIntent);
                    }

                }
            });

            categoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs a second category; opens the pager at its first page.
                    if (items != null && items.getCategoryModel() != null && items.getCategoryModel().size() > 1) {
                        myIntent = new Intent(activity, PagerActivity.class);
                        myIntent.putExtra("Title", items.getCategoryModel().get(1).getName());
                        myIntent.putExtra("id", items.getCategoryModel().get(1).getId() + "");
                        myIntent.putExtra("position", 0);
                        myIntent.putExtra("selectedBrandName", "Kasih");
                        myIntent.putExtra("selectedBrandId", "1");
                        activity.startActivity(myIntent);
                    }

                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs on first display, but reloads only while the flag is set. Clearing
        // the flag after starting the request stops later resumes from repeating it.
        if (AppUtils.getBooleanPref("IsChanged", activity)) {
            loadCategories();
            AppUtils.saveBoolean("IsChanged", false, activity);
        }

    }

    private void loadCategories(){

        // Customer type is 1 when the "IsCustomer" preference is true and 2 otherwise; the other
        // arguments are fixed strings plus the cached id and language.
        int customerType;
        if (AppUtils.getBooleanPref("IsCustomer", activity)) {
            customerType = 1;
        } else {
            customerType = 2;
        }

        ApiClient.getInstance(activity).getService().getCategories("1", customerType, "1", AppState.cachedId, AppState.languageId)
                .enqueue(new Callback<CategoriesItems>() {
                    @Override
                    public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                        // A null body, as with a non-success HTTP status, leaves the previous
                        // items, images and titles in place.
                        if (response.body()!=null){
                            items = response.body();
                            // items is replaced even when fewer than two categories come back, so
                            // the offers tile may become tappable while its image and title stay
                            // unchanged.
                            if (items.getCategoryModel()!=null && items.getCategoryModel().size()>=2){
                                // Picasso shows the placeholder until each background image has
                                // loaded.
                                RequestCreator createOffers = Picasso.get().load(items.getCategoryModel().get(0).getBackgroundImageUrl());
                                createOffers.placeholder(R.drawable.place_holder);
                                createOffers.into(offersImage);

                                RequestCreator createCategory = Picasso.get().load(items.getCategoryModel().get(1).getBackgroundImageUrl());
                                createCategory.placeholder(R.drawable.place_holder);
                                createCategory.into(categoryImage);

                                offersTitle.setText(items.getCategoryModel().get(0).getName());
                                categoryTitle.setText(items.getCategoryModel().get(1).getName());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CategoriesItems> call, Throwable t) {
                        // A network or conversion failure only shows a toast; items keeps any
                        // earlier response.
                        Toast.makeText(activity, activity.getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
