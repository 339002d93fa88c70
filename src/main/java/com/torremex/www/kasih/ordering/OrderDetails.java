/*
 * Shows one order fetched from the server by the id in the launching Intent. The response fills a
 * ListView: a header with the order number, dates and a status image, rows through
 * OrderDetailsAdapter, and a footer with money totals. For status 6 the header offers rating,
 * which posts through rateOrder, and reorder. Reorder is a chain driven by the ApiCallback
 * methods: clear the stored basket, fetch the old order's items, save them as the new basket, then
 * open CheckOutOrder. The fetched items model, the 7000 ms spinner timeout and ReorderOrderId are
 * the state these steps share.
 */
package com.torremex.www.kasih.ordering;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.items.OrderDetailItems;
import com.torremex.www.kasih.items.ReorderModel;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DateUtils;
import com.torremex.www.kasih.utils.DialogUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Response;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ApiCallback for AppState.userStore.saveData, so each basket write reports back
 * here with the request code it was given.
 */
public class OrderDetails extends AppCompatActivity implements ApiCallback {

    private TextView OrderIdTxt, DateTxt, DeliveryDateTxt, orderStatusTxt;
    private LinearLayout ViewOrderLayout, RateOrderLayout, ReOrderLayout;
    private Toolbar toolbar;
    private com.balysv.materialmenu.MaterialMenuDrawable materialMenu;
    private ImageView notification, basket, image;
    private ProgressBar progressBar;
    private ListView listview;
    private ImageView bigImage;
    private RelativeLayout bigRelative;
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable runs
     * on the UI looper.
     */
    private Handler handler = new Handler();
    /**
     * Hides the spinner 7000 ms after a request starts unless a response handler removes it first.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    };
    /**
     * Order id read from the Intent by readOrderId; it is the request parameter and is shown in
     * the header.
     */
    private String id = "";
    /**
     * Set only when the details response arrives; updateItemsAdapter, bindTotals, bindOrderStatus
     * and the rating callback all read it, so none may run before that.
     */
    private OrderDetailItems items;
    /**
     * Created on the first data and refreshed in place after that by updateItemsAdapter.
     */
    private OrderDetailsAdapter adapter;
    /**
     * Supplies url and token to userStore.saveData; it is built in onCreate, before any basket
     * write can start.
     */
    private ApiHelper apiHelper;
    /**
     * Request code for the basket-clearing call. onDataSaved uses it to start the reorder
     * step, so it must differ from 17, the code used by postBasket.
     */
    private int deleteFromDataBase = 100;
    /**
     * Holds the last reorder response, the source of the basket rebuilt in reorder.
     */
    private ReorderModel reorderModel;
    /**
     * Set first in onCreate because setupUi passes weakContext.get() to CrashHandler.
     */
    private WeakReference<Context> weakContext;

    // footer items
    private TextView subTotal, grandTotal, delivery, tax, taxTotal, orderTotal;
    private LinearLayout addNewAddress;
    private CardView SpinnerCardView, InstuctionsCardView, promoCodeCardView;
    private android.widget.EditText instructionsEditText;
    private LinearLayout AlsoAddedLayout;
    // payment options.
    private TextView promoLabel, promoText, promoTotal;
    private LinearLayout promoLinear;
    private AppCompatCheckBox redeemCheckBox;
    private TextView userBalanceTextView, balanceLabelTextView;
    private RelativeLayout userBalanceRelativeLayout;
    // rating
    private EditText FeedBackEdit;
    private RatingBar ratingBar;
    private LinearLayout RateUsContainer;
    private TextView rateUsDesc;
    // delivery date and time
    private CardView DateTimeCard;
    // reorder
    private int ReorderOrderId;

    /**
     * Looks up the activity-level views, so it must run after setContentView. The spinner's
     * indeterminate drawable is tinted black with MULTIPLY.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        listview = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        bigImage = (ImageView) findViewById(R.id.bigImage);
        bigRelative = (RelativeLayout) findViewById(R.id.bigRelative);
    }

    private void setupUi() {
        // Keeps the keyboard hidden when the screen opens, even though the footer holds an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Thread.UncaughtExceptionHandler handler = new CrashHandler(weakContext.get(), OrderDetails.class, "OrderDetails");
        // Replaces the process-wide default handler, so an uncaught exception on any thread after
        // this goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        setContentView(R.layout.activity_order_details);
        initViews();
        progressBar.setVisibility(View.VISIBLE);

        materialMenu = new com.balysv.materialmenu.MaterialMenuDrawable(this, Colors.primaryBlue, com.balysv.materialmenu.MaterialMenuDrawable.Stroke.THIN);
        // With cachedPhone "ar" the back arrow is drawn right-to-left and with "en" left-to-right;
        // null or any other value leaves the drawable's default.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else {
                if (AppState.cachedPhone.equals("en")) {
                    materialMenu.setRTLEnabled(false);
                }
            }
        }
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        getSupportActionBar().setTitle(getResources().getString(R.string.OrderStatus_st));
        // Alpha 255 makes the toolbar background fully opaque.
        toolbar.getBackground().setAlpha(255);
        //Setting toolbar Navigation onClick
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notification.setVisibility(View.GONE);

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater1.inflate(R.layout.order_footer, null, false);
        // Header and footer are added here, before updateItemsAdapter sets an adapter; on older
        // API levels ListView rejects addHeaderView after setAdapter.
        listview.addFooterView(footer);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.order_history_items, null, false);
        listview.addHeaderView(header);

        // Looked up on the inflated header itself, because it is not in the activity's view tree
        // until the ListView lays it out.
        OrderIdTxt = header.findViewById(R.id.OrderIdTxt);
        DateTxt = header.findViewById(R.id.DateTxt);
        DeliveryDateTxt = header.findViewById(R.id.DeliveryDateTxt);
        orderStatusTxt = header.findViewById(R.id.orderStatusTxt);
        ViewOrderLayout = header.findViewById(R.id.ViewOrderLayout);
        RateOrderLayout = header.findViewById(R.id.RateOrderLayout);
        ReOrderLayout = header.findViewById(R.id.ReOrderLayout);
        image = header.findViewById(R.id.image);

        // order items footer
        // payment options
        subTotal = footer.findViewById(R.id.subTotal);
        grandTotal = footer.findViewById(R.id.grandTotal);
        delivery = footer.findViewById(R.id.delivery);
        tax = footer.findViewById(R.id.tax);
        taxTotal = footer.findViewById(R.id.taxTotal);
        orderTotal = footer.findViewById(R.id.orderTotal);
        addNewAddress = footer.findViewById(R.id.addNewAddress);
        SpinnerCardView = footer.findViewById(R.id.SpinnerCardView);
        InstuctionsCardView = footer.findViewById(R.id.InstuctionsCardView);
        instructionsEditText = footer.findViewById(R.id.instructionsEditText);
        AlsoAddedLayout = footer.findViewById(R.id.AlsoAddedLayout);
        // payment total
        promoCodeCardView = footer.findViewById(R.id.promoCodeCardView);
        promoLabel = footer.findViewById(R.id.promoLabel);
        promoText = footer.findViewById(R.id.promoText);
        promoTotal = footer.findViewById(R.id.promoTotal);
        promoLinear = footer.findViewById(R.id.promoLinear);
        redeemCheckBox = footer.findViewById(R.id.redeemCheckBox);
        userBalanceTextView = footer.findViewById(R.id.userBalanceTextView);
        balanceLabelTextView = footer.findViewById(R.id.balanceLabelTextView);
        userBalanceRelativeLayout = footer.findViewById(R.id.userBalanceRelativeLayout);
        DateTimeCard = footer.findViewById(R.id.DateTimeCard);
        // The footer layout also holds promo, spinner, instructions, also-added and date-time
        // cards; all are hidden here, leaving the totals rows that bindTotals fills.
        promoCodeCardView.setVisibility(View.GONE);
        SpinnerCardView.setVisibility(View.GONE);
        InstuctionsCardView.setVisibility(View.GONE);
        AlsoAddedLayout.setVisibility(View.GONE);
        DateTimeCard.setVisibility(View.GONE);
    }

    /**
     * The first call builds the adapter and attaches it; later calls pass the new item list and
     * model to the same adapter instead of resetting the ListView.
     */
    private void updateItemsAdapter() {
        if (adapter == null) {
            adapter = new OrderDetailsAdapter(OrderDetails.this, R.layout.order_details_items, items.getOrderItems(), items);
            listview.setAdapter(adapter);
        } else {
            adapter.updateData(items.getOrderItems(), items);
        }
    }

    /**
     * Fills the footer money rows from items. The discount branch sets subtotal, promo and grand
     * total; the redemption block runs after it and may overwrite grand total, so the order of
     * these steps matters.
     */
    private void bindTotals() {
        // Tax comes as a fraction and is shown as a whole percent; the cast truncates, so 0.15
        // shows "(15%)" and 0.155 shows "(15%)" too.
        int taxAmount = (int) (items.getTax() * 100);
        tax.setText("(" + taxAmount + "%)");
        delivery.setText(items.getCurrencyAbbreviation() + " " + items.getDeliveryFees());

        if (items.getDiscountAmount() != 0) {
            showTotalsWithDiscount();
        } else {
            showTotalsWithoutDiscount();
        }

        // The redeem checkbox is never offered here; a past redemption shows only as a read-only
        // balance row.
        redeemCheckBox.setVisibility(View.GONE);
        if (items.getRedemptionAmount() > 0) {
            userBalanceRelativeLayout.setVisibility(View.VISIBLE);
            userBalanceTextView.setText(items.getCurrencyAbbreviation() + " " + items.getRedemptionAmount());
            balanceLabelTextView.setText(getResources().getString(R.string.RedeemedCheckOut_st));

            // Example: subtotal 100.0, discount 10.0 and redemption 20.0 give a grand total of
            // 70.0, replacing the value the discount branch set.
            double total = AppUtils.round(items.getSubTotalAmount(), 2);
            total = total - items.getDiscountAmount() - items.getRedemptionAmount();
            grandTotal.setText(items.getCurrencyAbbreviation() + " " + AppUtils.round(total, 2));

        } else {
            userBalanceRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the header text and maps items.getStatus() to an image and a label. Both action
     * layouts are hidden first, so only status 6 can show them. A status outside 1 to 6 leaves the
     * image and status text as the layout defines them.
     */
    private void bindOrderStatus() {
        OrderIdTxt.setText(getResources().getString(R.string.OrderNumber_st) + " " + id);
        // Creation and delivery dates both use the DateUtils day and time formatters, joined by a
        // space.
        DateTxt.setText(getResources().getString(R.string.CreationDate_st) + " " + DateUtils.formatDay(items.getCreationDate()) + " " + DateUtils.formatTime(items.getCreationDate()));
        DeliveryDateTxt.setText(getResources().getString(R.string.DeliveryDate_st) + " " + DateUtils.formatDay(items.getDeliveryDate()) + " " + DateUtils.formatTime(items.getDeliveryDate()));

        RateOrderLayout.setVisibility(View.GONE);
        ReOrderLayout.setVisibility(View.GONE);
        switch (items.getStatus()) {
            case 1:
                Picasso.get().load(R.drawable.pending_for_review).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.PendingForReview_st));
                break;
            case 2:
                Picasso.get().load(R.drawable.approved).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.Approved_st));
                break;
            case 3:
                Picasso.get().load(R.drawable.order_is_cooked).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderInKitchen_st));
                break;
            case 4:
                Picasso.get().load(R.drawable.delivery_icon).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderReadyForDelivery_st));
                break;
            case 5:
                Picasso.get().load(R.drawable.canceled).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderIsCanceled_st));
                break;
            case 6:
                ReOrderLayout.setVisibility(View.VISIBLE);
                // Rating is offered once; a successful rating sets isRated and hides this layout.
                if (!items.getIsRated())
                    RateOrderLayout.setVisibility(View.VISIBLE);
                Picasso.get().load(R.drawable.closed).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderIsClosed_st));
                break;
        }

        // Listeners are attached for every status but fire only while their layouts are visible,
        // which happens only for status 6.
        RateOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rates by the model's id, not by the Intent's id string.
                showRateOrderDialog("" + items.getId());
            }
        });

        ReOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in a field because reorder runs later, from onDataSaved, after the
                // basket is cleared.
                ReorderOrderId = items.getId();
                showReorderDialog();
            }
        });

    }

    /**
     * Reads the rating dialog's current ratingBar and FeedBackEdit, so it only works after
     * showRateOrderDialog has bound them. Every value goes in as a JSON string, so 4 stars becomes
     * "4.0". Returns null if building the JSON fails.
     */
    private RequestBody buildRatingBody(String orderId) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("OrderId", orderId);
            jsonObject.put("RateValue", "" + ratingBar.getRating());
            // Feedback is trimmed, so blank input sends an empty string.
            jsonObject.put("CustomerFeedback", FeedBackEdit.getText().toString().trim());

        } catch (JSONException e) {
            return null;
        }
        // Sent with a JSON UTF-8 media type as the rateOrder body.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
    }

    /**
     * Confirms before anything changes: only OK starts the chain by clearing the stored basket,
     * and Cancel just dismisses.
     */
    private void showReorderDialog() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(getResources().getString(R.string.Reorder_st));
            dialogBuilder.content(getResources().getString(R.string.ReorderDesc_st));
        int color = Colors.black;
            dialogBuilder.contentColor(color);
            dialogBuilder.titleColor(color);
            dialogBuilder.positiveColor(color);
            dialogBuilder.negativeColor(color);
            dialogBuilder.positiveText(R.string.oK_st);
            dialogBuilder.negativeText(R.string.cancel_st);
            dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);
                    dialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    // Clearing first means the rebuilt basket holds only this order's items and
                    // nothing the user had added before.
                    clearBasket();
                }
            });
            dialogBuilder.show();
    }

    /**
     * Converts one reorder item to the basket item shape, storing every field as a string. Brand,
     * HasOptions, instructions and options get fixed values. Example: price 12.5 and quantity 3
     * give ItemTotalPrice "37.5". A JSONException returns whatever fields were added up to that
     * point.
     */
    private JSONObject buildBasketItemJson(ReorderModel.Datum newItem) {
        JSONObject itemJsonObject = new JSONObject();
        JSONArray itemOptionsJsonArray = new JSONArray();
        try {
            itemJsonObject.put("ItemId", "" + newItem.getId());
            itemJsonObject.put("ItemLabel", "" + newItem.getLabel());
            itemJsonObject.put("ItemName", "" + newItem.getName());
            itemJsonObject.put("ItemCategoryId", "" + newItem.getCategoryId());
            itemJsonObject.put("ItemURL", "" + newItem.getUrl());
            itemJsonObject.put("ItemPrice", "" + newItem.getPrice());
            itemJsonObject.put("ItemPriceId", "" + newItem.getPriceId());
            itemJsonObject.put("ItemPriceUnit", "" + newItem.getCurrencyAbbreviation());
            itemJsonObject.put("ItemBrandId", "" + 1);
            itemJsonObject.put("ItemBrandName", "" + "samplebrand");
            itemJsonObject.put("HasOptions", "" + false);
            itemJsonObject.put("ItemInstructions", "");
            itemJsonObject.put("ItemQuantity", "" + newItem.getQuantity());
            // ItemUniqueId reuses the item id, so two entries for the same item share it.
            itemJsonObject.put("ItemUniqueId", "" + newItem.getId());
            double price = newItem.getPrice() * newItem.getQuantity();
            itemJsonObject.put("ItemTotalPrice", String.valueOf(price));
            itemJsonObject.put("itemOptions", itemOptionsJsonArray);
        } catch (JSONException e) { }
        return itemJsonObject;
    }

    /**
     * Code 17 makes onDataSaved open CheckOutOrder once the new basket is stored. A
     * JSONException leaves an empty object, which is still sent.
     */
    private void postBasket(JSONArray basketJsonArray) {
        JSONObject basketJsonObject = new JSONObject();
        try {
            basketJsonObject.put("BasketItems", basketJsonArray);
        } catch (JSONException e) { }
        // Saved under the key "Basket" with apiHelper's url and token; the result comes back
        // through this activity's ApiCallback methods.
        AppState.userStore.saveData("Basket",
            basketJsonObject.toString(),
            17,
            OrderDetails.this,
            apiHelper.url,
            apiHelper.token);
    }

    /**
     * Subtotal and grand total both show the rounded subtotal. Tax and order total are the
     * server's amounts rounded to two places, not recomputed here.
     */
    private void showTotalsWithoutDiscount() {
        double priceBeforeTax = AppUtils.round(items.getSubTotalAmount(), 2);
        subTotal.setText(items.getCurrencyAbbreviation() + " " + priceBeforeTax);
        grandTotal.setText(items.getCurrencyAbbreviation() + " " + priceBeforeTax);

        double vatAmount = items.getTaxAmount();
        vatAmount = AppUtils.round(vatAmount, 2);
        taxTotal.setText(items.getCurrencyAbbreviation() + " " + vatAmount);

        double priceAfterTax = AppUtils.round(items.getTotalAmount(), 2);
        orderTotal.setText(items.getCurrencyAbbreviation() + " " + priceAfterTax);
    }

    /**
     * Shows the promo row and subtracts the discount from the subtotal for the promo total and
     * grand total; tax and order total are still the server's amounts.
     */
    private void showTotalsWithDiscount() {
        promoLabel.setText("" + getResources().getString(R.string.Discount_st));
        promoText.setText(items.getCurrencyAbbreviation() + " " + items.getDiscountAmount());
        promoLinear.setVisibility(View.VISIBLE);

        double priceBeforeTax = AppUtils.round(items.getSubTotalAmount(), 2);
        subTotal.setText(items.getCurrencyAbbreviation() + " " + priceBeforeTax);
        double grandTotalBeforeTax = priceBeforeTax;
        // A discount at or above the subtotal shows zero and keeps the grand total at the full
        // subtotal. Example: subtotal 50.0 and discount 60.0 give promo 0.0 and grand total 50.0,
        // while subtotal 80.0 and discount 30.0 give 50.0 for both.
        if (priceBeforeTax <= items.getDiscountAmount()) {
            promoTotal.setText(items.getCurrencyAbbreviation() + "0.0");
        } else {
            priceBeforeTax = priceBeforeTax - items.getDiscountAmount();
            promoTotal.setText(items.getCurrencyAbbreviation() + " " + AppUtils.round(priceBeforeTax, 2));
            grandTotalBeforeTax = priceBeforeTax;
        }
        grandTotal.setText(items.getCurrencyAbbreviation() + " " + AppUtils.round(grandTotalBeforeTax, 2));

        double totalTax = items.getTaxAmount();
        totalTax = AppUtils.round(totalTax, 2);
        taxTotal.setText(items.getCurrencyAbbreviation() + " " + totalTax);

        double priceAfterTax = AppUtils.round(items.getTotalAmount(), 2);
        orderTotal.setText(items.getCurrencyAbbreviation() + " " + priceAfterTax);
    }

    /**
     * Resets the stored BasketNumber to 0 and saves an empty BasketItems array; the
     * deleteFromDataBase code makes onDataSaved go on to reorder. A JSONException skips the save,
     * so the chain never starts.
     */
    private void clearBasket() {
        AppUtils.saveInt("BasketNumber", 0, OrderDetails.this);
        JSONObject basketJsonObject;
        try {
            basketJsonObject = new JSONObject();
            basketJsonObject.put("BasketItems", new JSONArray());
            AppState.userStore.saveData("Basket",
                    basketJsonObject.toString(),
                    deleteFromDataBase,
                    OrderDetails.this,
                    apiHelper.url,
                    apiHelper.token);
        } catch (JSONException e) { }
    }

    /**
     * The launching Intent must carry a String extra "Id"; with no extras bundle getExtras()
     * returns null and this line throws.
     */
    private void readOrderId() {
        id = getIntent().getExtras().getString("Id");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Setup order matters: weakContext before setupUi for the crash handler, the id before the
     * request, and apiHelper before any basket write.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakContext = new WeakReference<Context>(this);
        readOrderId();
        setupUi();
        apiHelper = new ApiHelper(this);

        // With no connection ensureInternet returns false and no request is made, so the header
        // and footer stay unfilled.
        if (DialogUtils.ensureInternet(OrderDetails.this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000);
            // Sends the order id with AppState.cachedId and languageId; Retrofit delivers the
            // callback on the main thread, so it can touch views directly.
            ApiClient.getInstance(OrderDetails.this).getService().getOrderDetails(id, AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<OrderDetailItems>() {
                @Override
                public void onResponse(retrofit2.Call<OrderDetailItems> call, Response<OrderDetailItems> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        items = response.body();
                        // Binding happens only when the order has at least one item; an empty or
                        // missing list leaves the screen unbound.
                        if (items != null && items.getOrderItems() != null && items.getOrderItems().size() > 0) {
                            updateItemsAdapter();
                            bindTotals();
                            bindOrderStatus();
                        }
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<OrderDetailItems> call, Throwable t) {
                    Toast.makeText(OrderDetails.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Tapping the full-screen overlay hides it together with the big image.
        bigRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bigRelative.setVisibility(View.GONE);
                bigImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The reorder flow runs as a chain. The dialog's OK calls clearBasket (code
     * deleteFromDataBase), then reorder fetches the old items, then postBasket (code 17), then
     * CheckOutOrder opens. Each step starts only after the previous request succeeds.
     * onError does nothing, so a failure anywhere stops the chain without a message.
     */
    @Override
    public void onDataSaved(String key, int requestCode) {
        // Any other request code has no effect.
        if (requestCode == deleteFromDataBase) {
            reorder(ReorderOrderId);
        } else if (requestCode == 17) {
            // CheckOutOrder opens on top, and this screen stays in the back stack.
            startActivity(new Intent(OrderDetails.this, CheckOutOrder.class));
        }
    }

    /**
     * Ignored, because these flows act only when a save completes.
     */
    @Override
    public void onSuccess(String key, String value, int requestCode) { }

    @Override
    public void onDataChanged(String key, String value, int requestCode) { }

    @Override
    public void onError(String key, int requestCode) { }

    /**
     * Fetches the earlier order's items, turns each into a basket entry in response order, then
     * passes the array to postBasket. Runs only from onDataSaved, after the basket is cleared.
     */
    private void reorder(int orderId) {
        if (DialogUtils.ensureInternet(OrderDetails.this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000);
            ApiClient.getInstance(OrderDetails.this).getService().reorder("" + orderId, AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<ReorderModel>() {
                @Override
                public void onResponse(retrofit2.Call<ReorderModel> call, Response<ReorderModel> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        reorderModel = response.body();
                        JSONArray basketJsonArray = new JSONArray();
                        // An empty data list still posts an empty basket; if that save succeeds,
                        // CheckOutOrder opens with nothing in it.
                        for (int i = 0; i < reorderModel.getData().size(); i++) {
                            basketJsonArray.put(buildBasketItemJson(reorderModel.getData().get(i)));
                        }
                        postBasket(basketJsonArray);
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ReorderModel> call, Throwable t) {
                    // Failure cancels the timeout as well, since the spinner is hidden here
                    // directly.
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(OrderDetails.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    /**
     * Builds a dialog around rate_us_dialog and binds its fields from the built dialog's custom
     * view right after showing it. Send posts the rating; on success the model is marked rated and
     * the header's rate layout is hidden.
     */
    public void showRateOrderDialog(String OrderId) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.title(R.string.RateOrder_st);
        dialogBuilder.customView(R.layout.rate_us_dialog, true);
        dialogBuilder.positiveText(R.string.Send_st);
        dialogBuilder.negativeText(R.string.cancel_st);
        int color = Colors.black;
        dialogBuilder.positiveColor(color);
        dialogBuilder.negativeColor(color);
        dialogBuilder.titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER);
        dialogBuilder.titleColorRes(R.color.white);
        dialogBuilder.btnSelector(R.drawable.dialog_selecteor);
        // Back presses and taps outside the dialog do not close it.
        dialogBuilder.cancelable(false);
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                RequestBody body = buildRatingBody(OrderId);
                ApiClient.getInstance(getApplicationContext()).getService().rateOrder(body, AppState.cachedId, AppState.languageId).enqueue(new retrofit2.Callback<DataResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<DataResponse> call, Response<DataResponse> response) {
                        if (response.body() == null) {
                            Toast.makeText(OrderDetails.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppUtils.showMessage(OrderDetails.this, getResources().getString(R.string.ThankyouforratingUs_st));
                        // Keeps the model in step with the hidden layout.
                        items.setIsRated(true);
                        RateOrderLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<DataResponse> call, Throwable t) {
                        Toast.makeText(OrderDetails.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        MaterialDialog dialog = dialogBuilder.build();
        // Background and animation are set after build and before show, when the window exists but
        // is not yet visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rateUsColor)));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 750 ms as the dialog appears.
        vibrator.vibrate(750);
        View view = dialog.getCustomView();
        // FeedBackEdit and ratingBar stay unset if the dialog has no custom view, yet
        // buildRatingBody reads them.
        if (view != null) {
            FeedBackEdit = view.findViewById(R.id.FeedBackEdit);
            ratingBar = view.findViewById(R.id.ratingBar);
            AppUtils.tintEditText(FeedBackEdit, Colors.white);
            RateUsContainer = view.findViewById(R.id.RateUsContainer);
            rateUsDesc = view.findViewById(R.id.rateUsDesc);
            rateUsDesc.setText(getResources().getString(R.string.rateUsDesc_st));
            RateUsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the container drops the text field's focus and hides the keyboard;
                    // when nothing holds focus, a new View stands in so a window token can still
                    // be requested.
                    FeedBackEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus == null)
                        currentFocus = new View(OrderDetails.this);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            });
        }
    }

}
