/*
 * Shows one product fetched by id, lets the user pick options or a quantity, and writes the chosen
 * item into the basket JSON kept by AppState.userStore. newInstance packs the arguments and
 * onCreate reads them back. onCreateView binds the views and starts the request, and its response
 * builds the list footer, the header and the options adapter. Option clicks and stepper changes
 * rewrite priceText, and that text is later parsed as the item's total. Pressing add validates,
 * checks the price limit, builds the item JSON, merges it with the stored basket, saves it and
 * notifies the host activity in onDataSaved.
 */
package com.torremex.www.kasih.addToBasket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.torremex.www.kasih.ImageActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.items.AddToBasketNetworkItems;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.stepertouch.OnValueChangeListener;
import com.torremex.www.kasih.stepertouch.StepperTouch;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.DialogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailsFragment extends Fragment implements ApiCallback, View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Set in onAttach and used to inflate views, show messages and dialogs, and start activities;
     * it stays null if the fragment is attached to a non-Activity context.
     */
    Activity activity;
    String itemName;
    String itemId;
    String imageUrl;
    /**
     * Filled in bindItemHeader from the first price entry, each turned into a string with "" +, so
     * a null value becomes the text "null".
     */
    String priceValue;
    String priceId;
    String priceUnit;
    String description;
    String brandName;
    String brandId;
    String categoryId;

    RelativeLayout youtubeLayout;
    TextView labelText, titleText, priceText, descriptionText;
    ImageView productImage;

    LinearLayout addToCartButton;
    /**
     * Null until the details response arrives. onChildClick changes the options' selected flags in
     * place, and the totals and buildBasketItem read those flags back.
     */
    AddToBasketNetworkItems basketItem;

    ExpandableListView optionsListView;
    OptionsExpandableAdapter optionsAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; it posts the 7 second
     * fallback that hides the spinner.
     */
    Handler handler = new Handler();

    ProgressBar loadingBar;
    LinearLayout quantityLayout;

    StepperTouch quantityStepper;
    /**
     * Kept as text and parsed with Integer.parseInt before it is handed to the stepper.
     */
    String quantity = "1";
    String instructions = "";
    boolean hasOnlineOrdering;
    ApiHelper requestParams;
    EditText instructionsEditText;

    /**
     * runningTotal is set by recalculateTotal from type 2 options only, while computedTotal is set
     * by updateTotalPrice from every selected option or from the quantity.
     */
    double runningTotal = 0;
    private double computedTotal = 0;


    private TextView footerPriceText;

    public ItemDetailsFragment() {

    }

    /**
     * These argument keys must match the ones read back in onCreate.
     */
    public static ItemDetailsFragment newInstance(String itemName, String itemId, String imageUrl, boolean hasOnlineOrdering, String brandName, String brandId) {
        Bundle args = new Bundle();
        args.putString("selectedTitle", itemName);
        args.putString("selectedId", itemId);
        args.putString("selectedImageURL", imageUrl);
        args.putBoolean("HasOnlineOrdering", hasOnlineOrdering);
        args.putString("selectedBrandName", brandName);
        args.putString("selectedBrandId", brandId);
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Returns a copy of the array without the element at pos.
    public static JSONArray removeArrayItem(JSONArray jarray, int pos) {

        // Example: for elements [a, b, c] and pos 1 the result is [a, c]; if pos is negative or
        // not below length(), every element is copied.
        JSONArray Njarray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Njarray;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept, because later code casts it to host activity types.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is set only by newInstance, so the fragment must be created through it
        // for these reads to find values.
        itemName = getArguments().getString("selectedTitle");
        itemId = getArguments().getString("selectedId");
        imageUrl = getArguments().getString("selectedImageURL");
        hasOnlineOrdering = getArguments().getBoolean("HasOnlineOrdering");
        brandName = getArguments().getString("selectedBrandName");
        brandId = getArguments().getString("selectedBrandId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.items_details_fragment, container, false);

        // Views are bound and the request started only when isAdded() is true. Otherwise the inflated
        // layout is returned empty.
        if (isAdded()) {
            // bindViews must run first: loadItemDetails uses loadingBar and the requestParams
            // created there.
            bindViews(view);
            loadItemDetails();

            addToCartButton.setOnClickListener(this);
            optionsListView.setOnGroupClickListener(this);
            optionsListView.setOnChildClickListener(this);
        }

        return view;
    }

    private void addInstructionsFooter() {
        // Without online ordering no footer is made and instructionsEditText stays null;
        // buildBasketItem and the instructions update in loadBasketQuantity read it, and both are
        // reached only when hasOnlineOrdering is true.
        if (hasOnlineOrdering) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            View listFooterView = layoutInflater.inflate(R.layout.add_items_footer, null, false);
            // Called in onResponse before setAdapter; older platform versions of ListView accept
            // header and footer views only before an adapter is set.
            optionsListView.addFooterView(listFooterView);

            instructionsEditText = listFooterView.findViewById(R.id.instructionsEditText);

            AppUtils.tintEditText(instructionsEditText, Color.parseColor("#000000"));

        }
    }


    private void bindItemHeader() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // A null root gives the header no parent layout params; the list supplies its own when the
        // view is added.
        View listHeaderView = layoutInflater.inflate(R.layout.add_items_header, null, false);

        optionsListView.addHeaderView(listHeaderView);

        // The response values replace the ones passed through the arguments, so the basket entry
        // uses the server's name, id and image.
        itemName = basketItem.getName();
        itemId = "" + basketItem.getId();
        categoryId = "" + basketItem.getCategoryId();
        // get(0) needs at least one image and one price entry; an empty list throws
        // IndexOutOfBoundsException here.
        imageUrl = "" + basketItem.getProductItemImageModel().get(0).getUrl();
        description = basketItem.getDescription();
        priceValue = "" + basketItem.getPrices().get(0).getPrice();
        priceId = "" + basketItem.getPrices().get(0).getId();
        priceUnit = "" + basketItem.getPrices().get(0).getUnit();

        titleText = listHeaderView.findViewById(R.id.title);
        labelText = listHeaderView.findViewById(R.id.label);
        youtubeLayout = listHeaderView.findViewById(R.id.youtubeLayout);
        priceText = listHeaderView.findViewById(R.id.price);
        descriptionText = listHeaderView.findViewById(R.id.description);
        productImage = listHeaderView.findViewById(R.id.productImage);

        quantityLayout = listHeaderView.findViewById(R.id.quantityLayout);
        quantityStepper = listHeaderView.findViewById(R.id.stepperTouch);
        // The stepper allows 1 to 100 and starts at 1, so a quantity of zero can't be picked.
        quantityStepper.setTapEnabled(true);
        quantityStepper.stepper.setMin(1);
        quantityStepper.stepper.setValue(1);
        quantityStepper.stepper.setMax(100);

        // Items with options are always added with quantity 1 in buildBasketItem, so the stepper
        // is hidden for them.
        if (basketItem.hasOptions()) {
            quantityLayout.setVisibility(View.GONE);
        } else {
            quantityLayout.setVisibility(View.VISIBLE);
        }

        if (hasOnlineOrdering) {
            addToCartButton.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.heart_pulse);
            addToCartButton.startAnimation(animation);
        } else {
            addToCartButton.setVisibility(View.GONE);
            quantityLayout.setVisibility(View.GONE);
        }

        labelText.setVisibility(View.GONE);
        titleText.setText("" + basketItem.getName());

        if (basketItem.getVideoUrl() != null) {
            youtubeLayout.setVisibility(View.VISIBLE);

            youtubeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The video link is read again at click time and opened by any app that
                    // handles ACTION_VIEW for that URI.
                    String url = "" + basketItem.getVideoUrl();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
            });
        } else {
            youtubeLayout.setVisibility(View.GONE);
        }

        // A price of zero or less hides priceText and leaves footerPriceText unset. Example: unit
        // "U" and price "2.5" show "U 2.5".
        if (basketItem.getPrices().get(0).getPrice() > 0) {

            priceText.setText(priceUnit + " " + priceValue);
            footerPriceText.setText(priceUnit + " " + priceValue);
            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setVisibility(View.GONE);
        }


        // Both a real null and the literal text "null" count as no description.
        if (description == null || description.equals("null")) {
            descriptionText.setVisibility(View.GONE);
            descriptionText.setText(description + " ");
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(description + " ");
        }


        RequestCreator creator = Picasso.get().load(imageUrl);
        creator.placeholder(R.drawable.long_place_holder);
        // A width of 0 tells Picasso to keep the aspect ratio while scaling the image to 600 px
        // high.
        creator.resize(0, 600);
        creator.into(productImage);
        // Each stepper change recomputes the total, so for an item without options priceText shows
        // quantity times unit price.
        quantityStepper.stepper.setOnValueChangeListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value, boolean fromUser) {
                updateTotalPrice();

            }
        });

        productImage.setOnClickListener(this);
    }

    /**
     * Every field is stored as a string, and later code depends on that. For example,
     * postBasketItems compares ItemIncludedInTotalPriceLimitation with "true" and parses
     * ItemTotalPrice as a number.
     */
    private void buildBasketItem() {
        JSONObject jsonObject_draft = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject_draft.put("ItemId", "" + itemId);
            jsonObject_draft.put("ItemName", "" + itemName);
            jsonObject_draft.put("ItemCategoryId", "" + categoryId);
            jsonObject_draft.put("ItemURL", "" + imageUrl);
            jsonObject_draft.put("ItemPrice", "" + priceValue);
            jsonObject_draft.put("ItemPriceId", "" + priceId);
            jsonObject_draft.put("ItemPriceUnit", "" + priceUnit);
            jsonObject_draft.put("ItemBrandId", "" + brandId);
            jsonObject_draft.put("ItemBrandName", "" + brandName);
            jsonObject_draft.put("HasOptions", "" + basketItem.hasOptions());
            jsonObject_draft.put("ItemInstructions", "" + instructionsEditText.getText().toString().trim());

            // Items with options get a fresh unique id per add, so each configuration becomes its
            // own entry. Items without options reuse itemId, and postBasketItems replaces their
            // earlier entry.
            if (basketItem.hasOptions()) {
                jsonObject_draft.put("ItemQuantity", "1");
                jsonObject_draft.put("ItemUniqueId", "" + AppUtils.generateUniqueId());
            } else {
                jsonObject_draft.put("ItemQuantity", "" + quantityStepper.stepper.getValue());
                jsonObject_draft.put("ItemUniqueId", "" + itemId);
            }

            // ItemTotalPrice is priceText with the unit removed, for example "U 7.5" becomes "
            // 7.5"; the leading space is ignored by Double.parseDouble. If priceText does not
            // contain the unit, the key is left out.
            if (priceText.getText().toString().contains(priceUnit)) {
                jsonObject_draft.put("ItemTotalPrice", "" + priceText.getText().toString().replace(priceUnit, ""));
            }

            jsonObject_draft.put("ItemIncludedInTotalPriceLimitation", "" + basketItem.isIncludedInTotalPriceLimitation());

            // Only selected option items are written, each tagged with the id of its option group.
            for (int i = 0; i < basketItem.getOptions().size(); i++) {
                for (int j = 0; j < basketItem.getOptions().get(i).getItems().size(); j++) {
                    JSONObject option_object = new JSONObject();
                    if (basketItem.getOptions().get(i).getItems().get(j).isSelected()) {
                        option_object.put("optionId", "" + basketItem.getOptions().get(i).getItems().get(j).getProductOptionItemId());
                        option_object.put("optionPrice", "" + basketItem.getOptions().get(i).getItems().get(j).getPrice());
                        option_object.put("optionName", "" + basketItem.getOptions().get(i).getItems().get(j).getName());
                        option_object.put("optionParentId", basketItem.getOptions().get(i).getOptionId());
                        jsonArray.put(option_object);
                    }
                }
            }

            jsonObject_draft.put("itemOptions", jsonArray);

        } catch (JSONException e) {
        }

        postBasketItems(jsonObject_draft);
    }

    /**
     * The single-item basket is built first as the value to save when no stored basket exists.
     */
    private void postBasketItems(final JSONObject item) {
        final JSONObject joq = new JSONObject();
        JSONArray jojq = new JSONArray();

        try {
            jojq.put(item);
            joq.put("BasketItems", jojq);
        } catch (JSONException e) {
        }

        // In mode 0 the stored basket JSON arrives in the errMsg argument, and a null errMsg is
        // treated as no stored basket.
        AppState.userStore.loadData("Basket", 0, new ApiCallback() {
            @Override
            public void onDataSaved(String result, int mode) {
            }

            @Override
            public void onSuccess(String result, final String errMsg, int mode) {
                if (errMsg != null) {
                    JSONArray ja_data = null;
                    try {
                        switch (mode) {
                            case 0:
                                JSONObject jo = new JSONObject(errMsg);
                                JSONArray ja_data_temp = jo.getJSONArray("BasketItems");
                                ja_data = ja_data_temp;

                                // For items without options, an entry whose ItemId equals the new
                                // string id is dropped, so the new entry replaces it rather than
                                // adding a second line.
                                if (!basketItem.hasOptions()) {
                                    for (int i = 0; i < ja_data.length(); i++) {
                                        JSONObject itemObj = ja_data.getJSONObject(i);
                                        Object existing_id = itemObj.get("ItemId");
                                        Object current_id = item.get("ItemId");

                                        if (existing_id.equals(current_id)) {
                                            ja_data = removeArrayItem(ja_data, i);
                                        }
                                    }
                                }

                                // The limit applies to this item's displayed total plus
                                // ItemTotalPrice of every stored entry flagged "true". Example:
                                // limit 50, current 20, stored 15 and 10 gives 45, which is saved;
                                // one more stored 10 gives 55, which shows the dialog and saves
                                // nothing.
                                double currentPrice = 0;
                                if (basketItem.isIncludedInTotalPriceLimitation()) {

                                    if (priceText.getText().toString().contains(priceUnit)) {
                                        currentPrice = Double.parseDouble(priceText.getText().toString().replace(priceUnit, ""));
                                    } else {
                                        currentPrice = Double.parseDouble(priceText.getText().toString());
                                    }

                                    for (int i = 0; i < ja_data.length(); i++) {
                                        JSONObject itemObj = ja_data.getJSONObject(i);

                                        if (itemObj.get("ItemIncludedInTotalPriceLimitation").equals("true")) {
                                            // A flagged entry without ItemTotalPrice makes get
                                            // throw JSONException; the catch below then ends the
                                            // call and nothing is saved.
                                            currentPrice = currentPrice + Double.parseDouble(itemObj.get("ItemTotalPrice").toString());
                                        }
                                    }

                                    if (currentPrice > basketItem.getTotalPriceLimit()) {
                                        DialogUtils.showPriceLimitDialog(activity, basketItem.getTotalPriceLimit(), basketItem.getPrices().get(0).getUnit());
                                        return;
                                    }
                                }
                                ja_data.put(item);

                                joq.put("BasketItems", ja_data);

                                // Passing this fragment as the callback routes the save result to
                                // onDataSaved.
                                AppState.userStore.saveData("Basket", joq.toString(), 0, ItemDetailsFragment.this, requestParams.url, requestParams.token);
                                break;
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    try {
                        // No stored basket exists yet, so the basket is saved holding only the new
                        // item.
                        joq.put("BasketItems", jojq);
                        AppState.userStore.saveData("Basket", joq.toString(), 0, ItemDetailsFragment.this, requestParams.url, requestParams.token);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onError(String result, int mode) {

            }

            @Override
            public void onDataChanged(String result, String errMsg, int mode) {

            }
        }, requestParams.url, requestParams.token);
    }

    /**
     * Sets runningTotal to the base price plus the selected type 2 option prices. Only type 2
     * groups count here, unlike updateTotalPrice, which counts every group.
     */
    private void recalculateTotal() {
        // The sum is not rounded here, unlike in updateTotalPrice. Example: base "5" and a
        // selected type 2 option at 1.5 show "U 6.5".
        runningTotal = (Double.parseDouble(priceValue));

        for (int i = 0; i < basketItem.getOptions().size(); i++) {
            if (basketItem.getOptions().get(i).getType() == 2) {
                for (int j = 0; j < basketItem.getOptions().get(i).getItems().size(); j++) {
                    if (basketItem.getOptions().get(i).getItems().get(j).isSelected()) {
                        runningTotal += basketItem.getOptions().get(i).getItems().get(j).getPrice();
                    }
                }
            }
        }

        priceText.setText(priceUnit + " " + runningTotal);
        footerPriceText.setText(priceUnit + " " + runningTotal);
    }

    /**
     * Every type 2 group must have at least one selected item. The first group with none triggers
     * a message naming it and returns false, which stops the add. Type 1 groups never block the
     * add.
     */
    private boolean validateRequiredOptions() {
        if (basketItem.hasOptions()) {
            for (int i = 0; i < basketItem.getOptions().size(); i++) {
                List<Boolean> hasSelectedRequired = new ArrayList<>();
                if (basketItem.getOptions().get(i).getType() == 2) {

                    for (int j = 0; j < basketItem.getOptions().get(i).getItems().size(); j++) {
                        hasSelectedRequired.add(basketItem.getOptions().get(i).getItems().get(j).isSelected());
                    }

                    if (!(hasSelectedRequired.contains(true))) {

                        AppUtils.showMessage(activity, activity.getResources().getString(R.string.SelectOption_st) + " " + basketItem.getOptions().get(i).getName());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void loadItemDetails() {
        // The request runs only when the internet check passes. The spinner is shown, and a 7000
        // ms fallback is posted that hides it if no response cancels it first.
        if (DialogUtils.ensureInternet(activity, true)) {
            loadingBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideLoadingRunnable, 7000);

            // The item is requested by itemId together with AppState.cachedId and the current
            // language id.
            ApiClient.getInstance(activity).getService().getItemDetails(itemId, AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<AddToBasketNetworkItems>() {
                @Override
                public void onResponse(retrofit2.Call<AddToBasketNetworkItems> call, Response<AddToBasketNetworkItems> response) {
                    handler.removeCallbacks(hideLoadingRunnable);
                    loadingBar.setVisibility(View.GONE);
                    // A null body, as with an unsuccessful HTTP response, leaves the screen empty
                    // apart from the hidden spinner.
                    if (response.body() != null) {
                        basketItem = response.body();

                        if (basketItem != null) {
                            // The footer and header are added first, then an adapter is set.
                            // bindItemHeader writes footerPriceText, so bindViews must already
                            // have run.
                            addInstructionsFooter();
                            bindItemHeader();

                            if (basketItem.hasOptions()) {
                                showOptionsList();
                            } else {
                                // Headers and footers are shown through the adapter, so one is set
                                // even for items with no options.
                                optionsListView.setAdapter(new OptionsExpandableAdapter(activity, basketItem));
                                if (hasOnlineOrdering) {
                                    // The stepper and instructions are pre-filled from any
                                    // matching entry already in the stored basket.
                                    loadBasketQuantity(itemId);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<AddToBasketNetworkItems> call, Throwable t) {
                    AppUtils.showMessage(activity, "Failed to load Data");
                }
            });
        }
    }

    /**
     * Scans the stored basket for entries with this itemId. The last match supplies quantity and
     * instructions. With no match, quantity goes back to "1" and instructions keeps its previous
     * value.
     */
    private void loadBasketQuantity(final String itemId) {
        AppState.userStore.loadData("Basket", 0, new ApiCallback() {
            @Override
            public void onDataSaved(String result, int mode) {

            }

            @Override
            public void onSuccess(String result, final String errMsg, int mode) {
                if (errMsg != null) {
                    try {
                        switch (mode) {
                            case 0:
                                JSONObject jo = new JSONObject(errMsg);
                                JSONArray ja_data = jo.getJSONArray("BasketItems");
                                quantity = "1";
                                for (int i = 0; i < ja_data.length(); i++) {
                                    JSONObject itemObj = ja_data.getJSONObject(i);
                                    Object existing_id = itemObj.get("ItemId");
                                    // Stored ids are strings written by buildBasketItem, so the id
                                    // is compared as a string.
                                    if (existing_id.equals("" + itemId)) {
                                        quantity = itemObj.getString("ItemQuantity");
                                        instructions = itemObj.getString("ItemInstructions");
                                    }
                                }
                                if (hasOnlineOrdering) {
                                    // The stored quantity was written from the stepper's integer
                                    // value, so it parses as an int.
                                    quantityStepper.stepper.setValue(Integer.parseInt(quantity));
                                    instructionsEditText.setText("" + instructions);
                                }
                                break;
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // With no stored basket, the stepper is reset to 1.
                    quantity = "1";
                    quantityStepper.stepper.setValue(Integer.parseInt(quantity));
                }
            }

            @Override
            public void onError(String result, int mode) {

            }

            @Override
            public void onDataChanged(String result, String errMsg, int mode) {

            }
        }, requestParams.url, requestParams.token);
    }

    Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingBar != null)
                loadingBar.setVisibility(View.GONE);
        }
    };

    /**
     * Looks up the views of items_details_fragment and creates requestParams, whose url and token
     * every userStore call below uses.
     */
    private void bindViews(View view) {
        optionsListView = view.findViewById(R.id.listViewOptions);
        loadingBar = view.findViewById(R.id.progressBar);
        addToCartButton = view.findViewById(R.id.addToCartButton);
        footerPriceText = view.findViewById(R.id.priceFooter);
        // MULTIPLY with black tints the spinner black.
        loadingBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        requestParams = new ApiHelper(getContext());
    }

    private void showOptionsList() {

        // The adapter is created once for each list. The pager makes a page's list again when it
        // comes back to it, and then the new list needs the adapter too.
        if (optionsListView.getExpandableListAdapter() == null) {
            optionsAdapter = new OptionsExpandableAdapter(activity, basketItem);

            optionsListView.setAdapter(optionsAdapter);
        }
        // Every group is expanded so all options are visible at once. recalculateTotal then shows
        // the starting price including any type 2 items selected in advance.
        int count = optionsAdapter.getGroupCount();

        for (int i = 0; i < count; i++) {
            optionsListView.expandGroup(i);
        }

        recalculateTotal();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View itemView, int groupPosition, long id) {
        // Returning true consumes the click, so the list's own handling doesn't toggle the group a
        // second time.
        if (parent.isGroupExpanded(groupPosition)) {
            optionsListView.collapseGroup(groupPosition);
        } else {
            optionsListView.expandGroup(groupPosition);
        }
        return true;
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View itemView, int groupPosition, int childPosition, long id) {
        // Type 1 groups allow several selections, so a click just flips the clicked item.
        if (basketItem.getOptions().get(groupPosition).getType() == 1) {
            if (basketItem.getOptions().get(groupPosition).getItems().get(childPosition).isSelected()) {
                basketItem.getOptions().get(groupPosition).getItems().get(childPosition).setSelected(false);
            } else {
                basketItem.getOptions().get(groupPosition).getItems().get(childPosition).setSelected(true);
            }
            optionsAdapter.notifyDataSetChanged();
        } else if (basketItem.getOptions().get(groupPosition).getType() == 2) {
            for (int j = 0; j < basketItem.getOptions().get(groupPosition).getItems().size(); j++) {
                if (!basketItem.getOptions().get(groupPosition).getItems().get(childPosition).isSelected()) {
                    basketItem.getOptions().get(groupPosition).getItems().get(j).setSelected(true);
                }
                if (j != childPosition) {
                    basketItem.getOptions().get(groupPosition).getItems().get(j).setSelected(false);
                }
            }
        }

        optionsAdapter.notifyDataSetChanged();

        // Returning false leaves the list's default child-click handling in place.
        updateTotalPrice();

        return false;
    }

    /**
     * With options, the total is the base price plus every selected option in every group, at
     * quantity 1. Without options, it is quantity times price. The result is rounded to 2 places.
     * Example: price 2.5 and quantity 3 give "U 7.5".
     */
    private void updateTotalPrice() {
        computedTotal = 0;
        if (basketItem.hasOptions()) {

            for (int i = 0; i < basketItem.getOptions().size(); i++) {
                for (int j = 0; j < basketItem.getOptions().get(i).getItems().size(); j++) {
                    if (basketItem.getOptions().get(i).getItems().get(j).isSelected()) {
                        computedTotal += basketItem.getOptions().get(i).getItems().get(j).getPrice();
                    }
                }
            }
            computedTotal += Double.parseDouble(priceValue);
        } else {
            double quantity = (double) quantityStepper.stepper.getValue();
            computedTotal = quantity * Double.parseDouble(priceValue);
        }

        computedTotal = AppUtils.round(computedTotal, 2);

        priceText.setText(priceUnit + " " + computedTotal);
        footerPriceText.setText(priceUnit + " " + computedTotal);
    }

    @Override
    public void onClick(View v) {
        // The product image opens ImageActivity with a shared-element transition named "image" on
        // API 21 and above.
        switch (v.getId()) {
            case R.id.productImage:
                Intent intent = new Intent(activity, ImageActivity.class);
                intent.putExtra("Title", basketItem.getName());
                intent.putExtra("ImageURL", imageUrl);
                intent.putExtra("FromCheckOut", false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, productImage, "image");
                    activity.startActivity(intent, options.toBundle());
                } else {
                    activity.startActivity(intent);
                }
                break;
            case R.id.addToCartButton:

                // This check compares the item's displayed total alone against the limit.
                // postBasketItems repeats the check with the stored entries added in.
                if (!validateRequiredOptions()) {
                    return;
                }

                if (basketItem != null) {
                    if (basketItem.isIncludedInTotalPriceLimitation()) {

                        double itemMaxPrice = 0;
                        // priceText normally reads "unit value"; removing the unit leaves text
                        // that parses, such as " 7.5".
                        if (priceText.getText().toString().contains(priceUnit)) {
                            itemMaxPrice = Double.parseDouble(priceText.getText().toString().replace(priceUnit, ""));
                        } else {
                            itemMaxPrice = Double.parseDouble(priceText.getText().toString());
                        }

                        if (itemMaxPrice > basketItem.getTotalPriceLimit()) {
                            DialogUtils.showPriceLimitDialog(activity, basketItem.getTotalPriceLimit(), basketItem.getPrices().get(0).getUnit());
                            return;
                        }
                    }
                    buildBasketItem();
                }

            // The add case reaches here and simply breaks.
            default:
                break;
        }
    }

    /**
     * Left empty because this fragment is handed only to saveData, and only onDataSaved is handled
     * for that call.
     */
    @Override
    public void onSuccess(String result, final String errMsg, int mode) {
    }

    @Override
    public void onError(String result, int mode) {

    }

    @Override
    public void onDataChanged(String result, String errMsg, int mode) {

    }

    /**
     * After a save, the button is disabled and the host activity is told to refresh its basket.
     * The button is enabled again after 1000 ms, so taps within that second are ignored. Any
     * exception from the host call is swallowed.
     */
    @Override
    public void onDataSaved(String result, int mode) {
        if (activity instanceof AddToBasketActivity) {
            try {
                addToCartButton.setEnabled(false);
                ((AddToBasketActivity) activity).updateBasket(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addToCartButton.setEnabled(true);
                    }
                }, 1000);

            } catch (Exception e) {
            }
        } else if (activity instanceof AddToBasketPager) {
            try {
                addToCartButton.setEnabled(false);
                ((AddToBasketPager) activity).updateBasket(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addToCartButton.setEnabled(true);
                    }
                }, 1000);

            } catch (Exception e) {
            }
        }
    }
}
