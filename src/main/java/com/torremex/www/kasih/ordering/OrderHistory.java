/*
 * Shows the signed-in user's order history and lets each order be viewed, rated or placed again.
 * On start the stored copy of page 1 is read from AppState.userStore; onSuccess shows it, then
 * loadOrders fetches page 1 from the server, shows it and writes it back, and loadMoreOrders
 * appends later pages to the same list. Reordering runs as a chain: the dialog clears the stored
 * basket with request code 100, onDataSaved then fetches the old order's lines, postBasket stores
 * them with code 17, and onDataSaved opens checkout. The items field backs the adapter and is read
 * by every click handler, and each network call shows the progress bar with a 7-second fallback
 * that hides it.
 */
package com.torremex.www.kasih.ordering;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.kasih.BaseActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.branches.BranchDetails;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.items.OrderHistoryItems;
import com.torremex.www.kasih.items.ReorderModel;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;
import com.torremex.www.kasih.utils.NetworkUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistory extends BaseActivity implements ApiCallback, SwipeRefreshLayout.OnRefreshListener, OrderHistoryAdapter.OnCustomListClicked {


    private OrderHistoryAdapter adapter;
    private ListView listview;
    /**
     * Current response whose order list backs the adapter; loadOrders replaces it, loadMoreOrders
     * appends to its list, and click positions index into it.
     */
    private OrderHistoryItems items;
    private Type listType;
    private ApiHelper apiHelper;
    private ProgressBar progressBar;
    private TextView emptyText;
    private SwipeRefreshLayout swipeContainer;
    private Drawer drawer;
    private ImageView notification;
    /**
     * Id of the order being placed again, carried from the confirm dialog to the reorder request.
     */
    private int ReorderOrderId;
    private EditText FeedBackEdit;
    private RatingBar ratingBar;
    private TextView rateUsDesc;
    private ReorderModel reorderModel;
    private Handler handler = new Handler();
    /**
     * Hides the progress bar if no reply has come within the delay each request posts; every reply
     * and failure removes it first.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Request code for the basket-clearing save; onDataSaved matches it to start the reorder.
     */
    private int deleteFromDataBase = 100;
    /**
     * Last page shown; loadMoreOrders raises it before asking and lowers it again when the page
     * cannot be fetched.
     */
    private int currentPage = 1;
    /**
     * Guards loadMoreOrders against overlapping calls. After a reply it stays set only if an empty
     * page arrives, so an empty page stops further paging.
     */
    private boolean relatedLoading;
    private LinearLayout RateUsContainer;
    /**
     * Holds only the latest extra page; its orders are copied into items.
     */
    private OrderHistoryItems newleyItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, BranchDetails.class, "BranchDetails"));
        setContentView(R.layout.activity_order_history);

        apiHelper = new ApiHelper(getApplicationContext());
        initViews();


        // Tints the indeterminate spinner with the black colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        notification.setVisibility(View.GONE);

        materialMenu = new MaterialMenuDrawable(this, Colors.primaryBlue, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setToolbarTitle(getResources(), R.string.OrderHistory_st, null);
        DrawerManager drawerManager;
        // The drawer field is still null here and is assigned from buildDrawer on the next line;
        // the 2 matches the entry onResume selects.
        drawerManager = new DrawerManager(drawer, 2);
        drawer = drawerManager.buildDrawer(this, toolbar);


        // Reads page 1 from the local store. The result arrives in onSuccess, and the key
        // must match the one written in loadOrders.
        AppState.userStore.loadData(ApiClient.baseUrl + "Order/GetUserOrders?pageNumber=" + "1", 0, this, apiHelper.url, apiHelper.token);
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        notification = findViewById(R.id.notification);
        listview = findViewById(R.id.listview);
        progressBar = findViewById(R.id.progressBar);
        emptyText = findViewById(R.id.emptyText);
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (drawer != null) {
            // Marks entry 2 as selected again without running its click action.
            drawer.setSelection(2L, false);
        }

    }

    @Override
    public void onDataSaved(String key, int requestCode) {
        // Code 100 comes from clearBasket and 17 from postBasket; each save result moves the
        // reorder chain one step.
        if (requestCode == deleteFromDataBase) {
            reorder(ReorderOrderId);
        } else if (requestCode == 17) {
            startActivity(new Intent(this, CheckOutOrder.class));
        }
    }

    @Override
    public void onError(String key, int requestCode) {
    }

    @Override
    public void onSuccess(String url, String response, int requestCode) {
        // A null response still triggers the network fetch, so a missing stored copy only delays
        // the list.
        if (response != null) {

            listType = new TypeToken<OrderHistoryItems>() {
            }.getType();
            items = AppState.jsonHelper.fromJson(response, listType);
            // An empty or missing list shows the empty message and leaves the adapter untouched.
            if (items.getUserOrderModel() != null && items.getUserOrderModel().size() > 0) {
                emptyText.setVisibility(View.GONE);
                updateAdapter();
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
            // The stored page is shown first and then replaced by the fresh one from loadOrders.
            loadOrders();
        } else {
            loadOrders();
        }
    }

    @Override
    public void onDataChanged(String key, String response, int requestCode) {

    }

    private void updateAdapter() {
        // Built once; later calls hand the existing adapter the current list instead of creating a
        // new one.
        if (adapter == null) {
            adapter = new OrderHistoryAdapter(this, R.layout.order_history_items, items.getUserOrderModel(), this);
            listview.setAdapter(adapter);
        } else {
            adapter.setItems(items.getUserOrderModel());
        }
        // Set on every call, even though the constructor already received the same listener.
        adapter.setOnCustomListClickedListener(this);
    }

    @Override
    public void onRefresh() {
        // An offline refresh only stops the indicator. A successful one resets paging so the next
        // load-more asks for page 2.
        if (NetworkUtils.isConnected(this)) {
            currentPage = 1;
            relatedLoading = false;
            loadOrders();
        } else {
            swipeContainer.setRefreshing(false);
        }
    }

    public void loadOrders() {
        // Nothing runs if ensureInternet reports no connection, so no indicator or timeout is
        // started then.
        if (DialogUtils.ensureInternet(this, true)) {
            swipeContainer.setRefreshing(true);
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000);
            // Always asks for page 1, whatever currentPage holds, and replaces items, so orders
            // appended by loadMoreOrders leave the list.
            ApiClient.getInstance(this.getApplicationContext()).getService().getUserOrders("" + 1, AppState.cachedId, AppState.languageId).enqueue(new Callback<OrderHistoryItems>() {
                @Override
                public void onResponse(@NonNull Call<OrderHistoryItems> call, @NonNull Response<OrderHistoryItems> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);

                    if (response.body() != null) {
                        items = response.body();
                        if (items != null) {

                            if (items.getUserOrderModel() != null && items.getUserOrderModel().size() > 0) {
                                emptyText.setVisibility(View.GONE);
                                updateAdapter();
                            } else {
                                emptyText.setVisibility(View.VISIBLE);
                            }

                            // Stores the fresh page so the next start can show it before the
                            // network replies.
                            String output = new Gson().toJson(response.body());
                            AppState.userStore.saveData(ApiClient.baseUrl + "Order/GetUserOrders?pageNumber=" + "1", output, 0, null, apiHelper.url, apiHelper.token);
                        }
                    }

                }

                @Override
                public void onFailure(@NonNull Call<OrderHistoryItems> call, @NonNull Throwable t) {

                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    // A failed fetch keeps whatever list is already shown.
                    Toast.makeText(OrderHistory.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onRateOrderClick(int position) {
        // The position indexes the current items list, so it must match what the adapter shows.
        showRateDialog("" + items.getUserOrderModel().get(position).getId(), position);
    }

    @Override
    public void onViewOrderClick(int position) {
        Intent intent = new Intent(this, OrderDetails.class);
        // The order id is passed as a string extra under the key "Id".
        intent.putExtra("Id", "" + items.getUserOrderModel().get(position).getId());
        startActivity(intent);
    }

    @Override
    public void onReOrderClick(int position) {
        // Kept in a field because reorder runs only after the basket-clear request returns in
        // onDataSaved.
        ReorderOrderId = items.getUserOrderModel().get(position).getId();
        showReorderDialog();
    }

    private void showReorderDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.Reorder_st));
        builder.content(getResources().getString(R.string.ReorderDesc_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.negativeText(R.string.cancel_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Confirming starts the chain at clearBasket; onDataSaved continues it.
                dialog.dismiss();
                clearBasket();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                dialog.dismiss();
            }
        });
        builder.show();
    }


    public void closeDrawerOrExit() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
            ActivityTransitions.overrideSlideTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        closeDrawerOrExit();
    }

    private void reorder(int orderId) {
        if (DialogUtils.ensureInternet(this, true)) {
            swipeContainer.setRefreshing(true);
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000);
            // Fetches the lines of the chosen order; each becomes a basket item and the whole list
            // replaces the basket.
            ApiClient.getInstance(this).getService().reorder("" + orderId, AppState.cachedId, AppState.languageId).enqueue(new Callback<ReorderModel>() {
                @Override
                public void onResponse(@NonNull Call<ReorderModel> call, @NonNull Response<ReorderModel> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    // A reply without a body ends the chain with no message and no checkout.
                    if (response.body() != null) {
                        reorderModel = response.body();
                        JSONArray reOrderJson = new JSONArray();
                        // An order with no lines still posts an empty basket list.
                        for (int i = 0; i < reorderModel.getData().size(); i++) {
                            reOrderJson.put(buildItemJson(reorderModel.getData().get(i)));
                        }
                        postBasket(reOrderJson);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ReorderModel> call, @NonNull Throwable t) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    Toast.makeText(OrderHistory.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Converts one reordered line into basket item JSON with every value stored as text; a
     * JSONException leaves the object holding only the keys put so far.
     */
    private JSONObject buildItemJson(ReorderModel.Datum model) {
        JSONObject objectToJson = new JSONObject();
        JSONArray optionsArray = new JSONArray();
        try {
            objectToJson.put("ItemId", model.getId() + "");
            objectToJson.put("ItemLabel", model.getLabel() + "");
            objectToJson.put("ItemName", model.getName() + "");
            objectToJson.put("ItemCategoryId", model.getCategoryId() + "");
            objectToJson.put("ItemURL", model.getUrl() + "");
            objectToJson.put("ItemPrice", model.getPrice() + "");
            objectToJson.put("ItemPriceId", model.getPriceId() + "");
            objectToJson.put("ItemPriceUnit", model.getCurrencyAbbreviation() + "");
            // Brand fields are fixed constants, not taken from the model.
            objectToJson.put("ItemBrandId", 1 + "");
            objectToJson.put("ItemBrandName", "exampleBrand" + "");
            // Options are not copied: HasOptions is false and itemOptions is an empty array.
            objectToJson.put("HasOptions", "false");
            // org.json removes a key when put is given null, so storing an empty string keeps the
            // key present.
            if (model.getInstructions() != null) {
                objectToJson.put("ItemInstructions", model.getInstructions());
            } else {
                objectToJson.put("ItemInstructions", "");
            }
            objectToJson.put("ItemQuantity", model.getQuantity() + "");
            // The item id also serves as the unique id, so two lines of the same item share it.
            objectToJson.put("ItemUniqueId", model.getId() + "");
            double price = model.getPrice();
            int quantity = model.getQuantity();
            // For price 4.5 and quantity 3 this gives 13.5, stored as "13.5".
            double totalPrice = price * quantity;
            objectToJson.put("ItemTotalPrice", String.valueOf(totalPrice));
            objectToJson.put("itemOptions", optionsArray);
        } catch (JSONException e) {

        }

        return objectToJson;
    }

    /**
     * Request code 17 makes onDataSaved open checkout once the basket is stored.
     */
    private void postBasket(JSONArray ListOfItems) {
        // Wraps the list as {"BasketItems": [...]}, the same shape clearBasket writes.
        JSONObject objectToJson = new JSONObject();
        try {
            objectToJson.put("BasketItems", ListOfItems);
        } catch (JSONException ignore) {
        }
        AppState.userStore.saveData("Basket", objectToJson.toString(), 17, this, apiHelper.url, apiHelper.token);
    }

    private void clearBasket() {
        // Resets the stored basket counter together with the basket itself.
        AppUtils.saveInt("BasketNumber", 0, this);
        JSONObject objectToJson = new JSONObject();
        try {
            objectToJson.put("BasketItems", new JSONArray());
            // The save result comes back in onDataSaved with code 100, which starts reorder; if
            // building the JSON throws, no save is made and the reorder does not start.
            AppState.userStore.saveData("Basket", objectToJson.toString(), deleteFromDataBase, OrderHistory.this, apiHelper.url, apiHelper.token);
        } catch (JSONException ignore) {
        }
    }


    public void loadMoreOrders() {
        if (relatedLoading) {
            return;
        }
        relatedLoading = true;
        // Raised before the request so the call asks for the next page; from 1 it fetches page 2.
        currentPage += 1;
        if (NetworkUtils.isConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000);
            swipeContainer.setRefreshing(true);
            ApiClient.getInstance(this.getApplicationContext()).getService().getUserOrders("" + currentPage, AppState.cachedId, AppState.languageId).enqueue(new Callback<OrderHistoryItems>() {
                @Override
                public void onResponse(@NonNull Call<OrderHistoryItems> call, @NonNull Response<OrderHistoryItems> response) {
                    handler.removeCallbacks(runnable);
                    swipeContainer.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        newleyItems = response.body();
                        if (newleyItems != null) {
                            // A page with at least one order reopens paging; a blocked state from
                            // an empty page is cleared only by onRefresh.
                            if (newleyItems.getUserOrderModel() != null && newleyItems.getUserOrderModel().size() >= 1) {
                                relatedLoading = false;
                                // Appends to the list the adapter already holds, so items must
                                // have been loaded before this runs.
                                items.getUserOrderModel().addAll(newleyItems.getUserOrderModel());
                                if (items.getUserOrderModel() != null && items.getUserOrderModel().size() > 0) {
                                    updateAdapter();
                                }
                            } else {
                                relatedLoading = true;
                            }
                        }
                    } else {
                        // A failed page is asked for again by the next load-more.
                        relatedLoading = false;
                        currentPage -= 1;
                    }
                }

                @Override
                public void onFailure(@NonNull Call<OrderHistoryItems> call, @NonNull Throwable t) {

                    handler.removeCallbacks(runnable);
                    swipeContainer.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    relatedLoading = false;
                    // Undoes the increment, for example from 2 back to 1, so the next call retries
                    // page 2.
                    currentPage -= 1;
                    Toast.makeText(OrderHistory.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline, the page number and guard are restored without a request or message.
            relatedLoading = false;
            currentPage -= 1;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The custom view's widgets are looked up only after show, and the send button reads them
     * through buildRatingBody, so rating and feedback come from this dialog.
     */
    public void showRateDialog(String orderId, int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.RateOrder_st);
        builder.customView(R.layout.rate_us_dialog, true);
        builder.positiveText(R.string.Send_st);
        builder.negativeText(R.string.cancel_st);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.titleGravity(GravityEnum.CENTER);
        builder.titleColorRes(R.color.white);
        builder.btnSelector(R.drawable.dialog_selecteor);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.cancelable(false);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                RequestBody body = buildRatingBody(orderId);
                // The position captured when the dialog opened picks the row that the reply marks
                // as rated.
                ApiClient.getInstance(OrderHistory.this).getService().rateOrder(body, AppState.cachedId, AppState.languageId).enqueue(new Callback<DataResponse>() {
                    @Override
                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                        if (response.body() == null) {
                            Toast.makeText(OrderHistory.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppUtils.showMessage(OrderHistory.this, getResources().getString(R.string.ThankyouforratingUs_st));
                        // Retrofit calls onResponse for HTTP error statuses too, so the row is
                        // marked rated only when the answer has a body.
                        items.getUserOrderModel().get(position).setIsRated(true);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<DataResponse> call, Throwable t) {
                        Toast.makeText(OrderHistory.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
        MaterialDialog dialog = builder.build();
        // The window is adjusted after build and before show to set the background colour and the
        // open and close animation.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rateUsColor)));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        View customView = dialog.getCustomView();
        if (customView != null) {
            FeedBackEdit = customView.findViewById(R.id.FeedBackEdit);
            ratingBar = customView.findViewById(R.id.ratingBar);
            AppUtils.tintEditText(FeedBackEdit, Colors.white);
            RateUsContainer = customView.findViewById(R.id.RateUsContainer);

            rateUsDesc = customView.findViewById(R.id.rateUsDesc);
            rateUsDesc.setText(getResources().getString(R.string.rateUsDesc_st));
            // Tapping outside the feedback field hides the keyboard
            RateUsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedBackEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // With no focused view, a new unattached View only supplies a window token for
                    // hideSoftInputFromWindow.
                    View view = getCurrentFocus();
                    if (view == null) {
                        view = new View(OrderHistory.this);
                    }
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }
    }

    /**
     * Builds the JSON body from the order id, the star rating as text and the trimmed feedback; 4
     * stars gives RateValue "4.0" since getRating returns a float. Returns null if a JSONException
     * occurs.
     */
    private RequestBody buildRatingBody(String orderId) {
        try {
            JSONObject objectToJson = new JSONObject();
            objectToJson.put("OrderId", orderId);
            objectToJson.put("RateValue", "" + ratingBar.getRating());
            objectToJson.put("CustomerFeedback", FeedBackEdit.getText().toString().trim());
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), objectToJson.toString());

        } catch (JSONException ignore) {
        }
        return null;
    }
}
