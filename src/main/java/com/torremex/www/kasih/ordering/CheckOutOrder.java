/*
 * Shows the stored basket as a checkout screen. The user picks a delivery address and a date, may
 * apply a promotion code and a balance deduction, and then submits the order to the server.
 * onCreate builds the views and calls loadOrderSetup, and the basket is loaded from LocalDatabase
 * only after that response arrives; onSuccess parses and sorts it and calls refreshList, which
 * ends in updateTotals. updateTotals reads the shared fields items, orderSetupItems, promoItems,
 * deliveryResponse, addressId and userBalance, so every listener that changes one of them calls it
 * again. The checkout button runs the promotion checks and then placeOrder, which validates,
 * builds the JSON body, posts it and clears the basket on success.
 */
package com.torremex.www.kasih.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.CompleteProfile;
import com.torremex.www.kasih.ImageActivity;
import com.torremex.www.kasih.Master;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.addToBasket.AddToBasketActivity;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.api.ErrorDialog;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.data.LocalDatabase;
import com.torremex.www.kasih.items.AddOrderPayfortModel;
import com.torremex.www.kasih.items.AddressItems;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.items.PromoCodeModel;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.ButtonClickListener;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.FancyGifDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.ganfra.materialspinner.MaterialSpinner;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiCallback to receive basket loads and saves from LocalDatabase, and
 * OrderAdapter.OnCustomListClicked to receive delete and image taps from the list rows.
 */
public class CheckOutOrder extends BaseBlackActivity implements ApiCallback, OrderAdapter.OnCustomListClicked {

    private ImageView notification, basket;
    private ListView listviewCheckOut;
    private TextView emptyText;
    private ProgressBar progressBar;
    private Button checkOutMainButton, cancelMainButton;

    private LinearLayout bottomLayout;
    private RelativeLayout userBalanceRelativeLayout;
    private TextView userBalanceTextView, subTotal, grandTotal, delivery, tax, taxTotal, orderTotal;
    private RelativeLayout GrandLayout;
    private ArrayAdapter<String> addressAdapter;
    private ImageView promoImage;
    private EditText promoEditText;
    private Button promoButton;
    private TextView promoLabel, promoText, promoTotal;
    private View ErrorPromoView;
    private TextView ErrorPromoText;
    private AppCompatCheckBox redeemCheckBox;
    private LinearLayout addNewAddress, promoLinear;
    private MaterialSpinner addressSpinner;
    private TextView addressTxt;
    private LinearLayout addressLayout;
    /**
     * Delivery fee of the selected address, taken from getDeliveryFees when an address is chosen.
     * It is set back to 0 by loadOrderSetup and whenever no address is selected, and updateTotals
     * adds it to the order total.
     */
    private double deliveryResponse;
    /**
     * Order setup returned by the server and null until loadOrderSetup's response arrives.
     * updateTotals reads its tax, and the date card serializes it with Gson for DateTimeActivity;
     * while it is null, tapping the date card does nothing.
     */
    private OrderSetupItems orderSetupItems;
    private CardView promoCodeCardView, DateTimeCard;
    private TextView dateTimeTextView;
    /**
     * The loading dialog of the current promo or order request, replaced by each new request. The
     * timeout runnable and every response callback dismiss it.
     */
    private MaterialDialog loading;
    private EditText instructionsEditText;
    private Context context;
    /**
     * Created while the activity is constructed, so the runnables posted to it run on the thread
     * that created the activity.
     */
    private Handler handler = new Handler();
    /**
     * Timeout guard posted 10000 ms after a promo or order request starts, and each response path
     * removes it first. If it fires while a loading dialog exists, it dismisses the dialog and
     * shows a generic message; with no dialog ever created, it closes the screen.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (loading != null) {
                loading.dismiss();
                AppUtils.showMessage(CheckOutOrder.this, "Something went wrong please try again later");
            } else {
                finish();
            }

        }
    };


    //DataBase
    private LocalDatabase db;
    /**
     * Supplies the url and token that are passed to every LocalDatabase load and save below.
     */
    private ApiHelper apiHelper;
    /**
     * Reflection type for Basket, built in onSuccess and passed to AppState.jsonHelper to parse
     * the stored JSON.
     */
    private Type listType;
    /**
     * Save code passed by clearBasket. onDataSaved reloads the basket only for code 10, so clearing
     * does not trigger a reload.
     */
    private int deleteFromDataBase = 100;

    /**
     * Parsed basket, null until the first onSuccess. Most methods below read it without a null
     * check, so they require the basket to have loaded first.
     */
    private Basket items;

    //Adapter
    private OrderAdapter adapter;

    //DateTime
    private String StartDate = "";

    ArrayList<Integer> brandsIds = new ArrayList<>();

    //Addresses
    private ArrayList<String> addressNames = new ArrayList<>();

    /**
     * Address list from the server, null until loadAddresses succeeds; onResume fetches it only
     * while it is still null.
     */
    private AddressItems addressItems;
    /**
     * Id of the selected address as text, where empty means none is selected. matches("") is true
     * only for the empty string, so a blank of spaces would count as selected.
     */
    private String addressId = "";

    /**
     * Starts at 0. updateTotals subtracts it from the total when redeemCheckBox is checked and
     * floors the result at zero.
     */
    private double userBalance = 0;
    /**
     * Rounded sum of item prices from the last updateTotals run. The checkout button compares it
     * with the promotion's minimum order amount.
     */
    private double subTotalPrice = 0;
    /**
     * Last successful validatePromoCode response. It is stored for every status, but only status 4
     * changes the totals and the order body, and resetPromoCode sets it back to null.
     */
    private PromoCodeModel promoItems;

    /**
     * Request code for AddNewAddress. It must differ from dateTimeFlag so that onActivityResult
     * can tell the two results apart.
     */
    private int addNewAddressFlag = 17;

    /**
     * Request code for DateTimeActivity, matched in onActivityResult to read StartDate.
     */
    private int dateTimeFlag = 1;

    /**
     * Finds the activity-level views, so it must run after setContentView; views inside the list
     * footer are found later in setupViews.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        notification = findViewById(R.id.notification);
        basket = findViewById(R.id.basket);
        listviewCheckOut = findViewById(R.id.listviewCheckOut);
        // In normal transcript mode the list scrolls to the newest row on data changes only when
        // its end is already visible.
        listviewCheckOut.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        emptyText = findViewById(R.id.emptyText);
        progressBar = findViewById(R.id.progressBar);
        checkOutMainButton = findViewById(R.id.checkOutMainButton);
        cancelMainButton = findViewById(R.id.cancelMainButton);
        bottomLayout = findViewById(R.id.bottomLayout);
        // Tints the spinning drawable of the progress bar with colorPrimaryDark by multiplying its
        // colors.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Builds the layout, the toolbar, the list footer and the dialog-driven inputs; onCreate calls
     * it before the database and network work starts.
     */
    private void setupViews() {
        // Keeps the soft keyboard hidden when the screen opens, because the promo and instruction
        // fields take their text through dialogs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Replaces the process-wide default uncaught exception handler, not just this screen's,
        // with a CrashHandler given CompleteProfile.class and this screen's name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                getApplicationContext(), CompleteProfile.class, "CheckOutOrder"));

        // Must come before bindViews, since findViewById finds nothing until a layout is set.
        setContentView(R.layout.activity_check_out_order);

        apiHelper = new ApiHelper(getApplicationContext());

        bindViews();
        // Shown until onSuccess decides between the list and the empty state.
        progressBar.setVisibility(View.VISIBLE);

        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.Order_st, null);
        // Alpha 255 draws the toolbar background fully opaque.
        toolbar.getBackground().setAlpha(255);

        // The navigation arrow closes checkout without touching the basket.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hides the toolbar's notification and basket icons on this screen.
        notification.setVisibility(View.GONE);
        basket.setVisibility(View.GONE);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds totals, address, promotion and instructions. As a list footer it
        // scrolls after the basket rows and takes the list position just past the last item, so
        // every view in it is looked up through footer.
        View footer = inflator.inflate(R.layout.order_footer, null, false);
        listviewCheckOut.addFooterView(footer);

        redeemCheckBox = footer.findViewById(R.id.redeemCheckBox);

        //UserBalance
        userBalanceRelativeLayout = footer.findViewById(R.id.userBalanceRelativeLayout);
        userBalanceTextView = footer.findViewById(R.id.userBalanceTextView);

        subTotal = footer.findViewById(R.id.subTotal);
        grandTotal = footer.findViewById(R.id.grandTotal);
        GrandLayout = footer.findViewById(R.id.GrandLayout);

        delivery = footer.findViewById(R.id.delivery);
        tax = footer.findViewById(R.id.tax);
        taxTotal = footer.findViewById(R.id.taxTotal);
        orderTotal = footer.findViewById(R.id.orderTotal);

        addNewAddress = footer.findViewById(R.id.addNewAddress);
        addressSpinner = footer.findViewById(R.id.addressSpinner);
        addressTxt = footer.findViewById(R.id.addressTxt);
        addressLayout = footer.findViewById(R.id.addressLayout);

        instructionsEditText = footer.findViewById(R.id.instructionsEditText);

        //Promo
        promoCodeCardView = footer.findViewById(R.id.promoCodeCardView);
        promoImage = footer.findViewById(R.id.promoImage);
        promoEditText = footer.findViewById(R.id.promoEditText);
        promoButton = footer.findViewById(R.id.promoButton);

        promoLabel = footer.findViewById(R.id.promoLabel);
        promoText = footer.findViewById(R.id.promoText);
        promoTotal = footer.findViewById(R.id.promoTotal);
        promoLinear = footer.findViewById(R.id.promoLinear);

        ErrorPromoView = footer.findViewById(R.id.ErrorPromoView);
        ErrorPromoText = footer.findViewById(R.id.ErrorPromoText);

        // The promotion card is always shown here; setupPromoField then starts its button
        // disabled.
        promoCodeCardView.setVisibility(View.VISIBLE);
        setupPromoField();
        AppUtils.tintEditText(instructionsEditText, Colors.black);

        // Toggling the balance deduction recomputes every total at once.
        redeemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotals();

            }
        });

        // Taps on the promo field open an input dialog instead of typing in place. Submitting
        // copies the text into the field, which lets the TextWatcher enable promoButton, and
        // validates the code right away.
        promoEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(CheckOutOrder.this);
                builder.title(R.string.EnterPromoCode_st);
                builder.inputType(InputType.TYPE_CLASS_TEXT);
                builder.positiveText(R.string.Submit_st);
                builder.widgetColor(Colors.black);
                builder.positiveColor(Colors.black);
                builder.negativeText(R.string.cancel_st);
                builder.negativeColor(Colors.black);
                // Limits the promo input to between 2 and 20 characters, with colorAccent marking
                // a length outside that range.
                builder.inputRangeRes(2, 20, R.color.colorAccent);
                builder.input(R.string.PromoCode_st, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        promoEditText.setText(input);
                        applyPromoCode();
                    }
                });

                builder.show();

            }
        });

        // The special request is only copied into instructionsEditText here; buildOrderBody reads
        // it when the order is sent.
        instructionsEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(CheckOutOrder.this);
                builder.title(R.string.EnterSpecialRequestCheckOut_st);
                builder.inputType(InputType.TYPE_CLASS_TEXT);
                builder.positiveText(R.string.oK_st);
                builder.widgetColor(Colors.black);
                builder.positiveColor(Colors.black);
                builder.negativeText(R.string.cancel_st);
                builder.negativeColor(Colors.black);
                builder.input(R.string.SpecialRequestCheckOut_st, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        instructionsEditText.setText(input);
                    }
                });

                builder.show();

            }
        });

        // The date card and its label live in the activity layout, not in the footer, so they are
        // found on the activity.
        DateTimeCard = findViewById(R.id.DateTimeCard);
        dateTimeTextView = findViewById(R.id.dateTimeTextView);
        DateTimeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker needs the order setup, so nothing opens until loadOrderSetup has
                // stored it.
                if (orderSetupItems != null) {
                    String myJson = new Gson().toJson(orderSetupItems);

                    Intent intent = new Intent(CheckOutOrder.this, DateTimeActivity.class);
                    // REORDER_TO_FRONT brings an existing DateTimeActivity in the task forward
                    // instead of creating a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("myJson", myJson);
                    startActivityForResult(intent, dateTimeFlag);
                }

            }
        });

    }

    /**
     * Shown by validateOrder when addresses exist but none is selected. Rows sit at positions 0 to
     * size minus one, so scrolling to size reaches the footer; with 3 items, position 3 is the
     * footer holding the spinner, which is then shaken.
     */
    private void showChooseAddressDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.ChooseYourAddress_st));
        builder.content(getResources().getString(R.string.ChooseYourAddressDesc_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                listviewCheckOut.smoothScrollToPosition(items.getBasketItems().size());
                YoYo.with(Techniques.Shake).playOn(addressSpinner);
            }
        });
        builder.show();

    }

    private void showMinimumOrderDialog() {
        // Builds the text from the description, the first item's price unit and the minimum; for
        // example, unit X and minimum 50 give the description followed by "X 50". It needs a
        // non-empty basket and a non-null promoItems.
        String message = getResources().getString(R.string.MinimumOrderAmountDesc_st) + " " + items.getBasketItems().get(0).getItemPriceUnit() + " " + promoItems.getMinimumOrderAmount();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.MinimumOrderAmount_st));
        builder.content(message);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.show();


    }

    /**
     * OK simulates a tap on addNewAddress, which opens AddNewAddress for a result. That listener
     * exists only when setupListeners ran.
     */
    private void showEmptyAddressDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.EmptyAddress_st));
        builder.content(getResources().getString(R.string.EmptyAddressDesc_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                addNewAddress.performClick();
            }
        });
        builder.show();

    }

    /**
     * OK simulates a tap on the date card, which opens the picker only when the order setup is
     * loaded.
     */
    private void showChooseDateTimeDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.ChooseYourDateTime_st));
        builder.content(getResources().getString(R.string.ChooseYourDateTimeDesc_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                DateTimeCard.performClick();
            }
        });
        builder.show();

    }

    /**
     * Shown by validateOrder when the basket list is null or has no items.
     */
    private void showEmptyBasketDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.EmptyBasket_st));
        builder.content(getResources().getString(R.string.EmptyBasketDesc_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Runs its checks in a fixed order: connection, basket, address list, selected address, date.
     * The first failure shows its dialog and returns false, so the user meets one problem at a
     * time. items must be non-null on entry.
     */
    private boolean validateOrder() {

        if (!DialogUtils.ensureInternet(this, false)) {
            return false;
        }

        // A null list and an empty list take separate branches that show the same dialog.
        if (items.getBasketItems() == null) {
            showEmptyBasketDialog();
            return false;
        } else if (items.getBasketItems().size() < 1) {
            showEmptyBasketDialog();
            return false;
        } else if (addressItems == null || addressItems.getAddresses() == null) {
            showEmptyAddressDialog();
            return false;
        } else if (addressItems.getAddresses().size() < 1) {
            showEmptyAddressDialog();
            return false;
        } else if (addressId.matches("")) {
            showChooseAddressDialog();
            return false;
        } else if (StartDate.matches("")) {
            showChooseDateTimeDialog();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when offline or when the field is empty. Otherwise it locks the promo controls,
     * shows loading with the 10 s timeout, and sends the trimmed code with "0", cachedId and
     * languageId. A null body unlocks the controls with a message, isSucceeded false shows the
     * not-true error, and any other response is routed on its status.
     */
    private void applyPromoCode() {

        if (!DialogUtils.ensureInternet(this, false)) {
            return;
        }

        if (promoEditText.getText().toString().length() > 0) {

            promoButton.setEnabled(false);
            promoEditText.setEnabled(false);
            ErrorPromoText.setVisibility(View.GONE);
            ErrorPromoView.setVisibility(View.GONE);

            loading = DialogUtils.showLoadingDialog(this);
            loading.show();
            handler.postDelayed(runnable, 10000);

            ApiClient.getInstance(context).getService()
                    .validatePromoCode(promoEditText.getText().toString().trim(), "0",
                            AppState.cachedId, AppState.languageId).enqueue(new Callback<PromoCodeModel>() {
                @Override
                public void onResponse(Call<PromoCodeModel> call, Response<PromoCodeModel> response) {

                    // Removes the timeout first, so it cannot fire after this response has been
                    // handled and show an error or close the screen.
                    handler.removeCallbacks(runnable);
                    if (loading != null) {
                        loading.dismiss();
                    }

                    if (response.body() != null) {

                        if (response.body().getIsSucceeded()) {

                            // promoItems is stored before the switch, so rejected statuses also
                            // leave it non-null; at checkout a non-null code with a status other
                            // than 4 goes straight to placeOrder.
                            promoItems = response.body();
                            int statues = promoItems.getPromotionCodeStatus();
                            // A status outside 0 to 5 matches no case, so promoButton and
                            // promoEditText stay disabled as they were set before the request.
                            switch (statues) {
                                // Statuses 0, 1 and 2 to 3 each show their own error string,
                                // unlock the controls, mark the false icon and hide the discount
                                // row.
                                case 0:
                                    promoButton.setEnabled(true);
                                    promoEditText.setEnabled(true);
                                    ErrorPromoText.setVisibility(View.VISIBLE);
                                    ErrorPromoView.setVisibility(View.VISIBLE);
                                    ErrorPromoText.setText(getResources().getString(R.string.PromoExpired_st));
                                    promoImage.setBackgroundResource(R.drawable.false_icon);
                                    promoImage.setVisibility(View.VISIBLE);
                                    promoButton.getBackground().setAlpha(255);
                                    promoEditText.getBackground().setAlpha(255);
                                    promoLinear.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    promoButton.setEnabled(true);
                                    promoEditText.setEnabled(true);
                                    ErrorPromoText.setVisibility(View.VISIBLE);
                                    ErrorPromoView.setVisibility(View.VISIBLE);
                                    ErrorPromoText.setText(getResources().getString(R.string.PromoUsed_st));
                                    promoImage.setBackgroundResource(R.drawable.false_icon);
                                    promoImage.setVisibility(View.VISIBLE);
                                    promoButton.getBackground().setAlpha(255);
                                    promoEditText.getBackground().setAlpha(255);
                                    promoLinear.setVisibility(View.GONE);
                                    break;
                                case 2:
                                case 3:
                                    promoButton.setEnabled(true);
                                    promoEditText.setEnabled(true);
                                    ErrorPromoText.setVisibility(View.VISIBLE);
                                    ErrorPromoView.setVisibility(View.VISIBLE);
                                    ErrorPromoText.setText(getResources().getString(R.string.PromoInvalidNumber_st));
                                    promoImage.setBackgroundResource(R.drawable.false_icon);
                                    promoImage.setVisibility(View.VISIBLE);
                                    promoButton.getBackground().setAlpha(255);
                                    promoEditText.getBackground().setAlpha(255);
                                    promoLinear.setVisibility(View.GONE);
                                    break;
                                // Accepted code: the button turns into Cancel, which calls
                                // resetPromoCode, while promoEditText stays disabled so the
                                // applied code cannot be edited. Totals are recomputed only for
                                // promotion types 0 and 1.
                                case 4:

                                    promoButton.setEnabled(true);
                                    promoButton.setText(getResources().getString(R.string.cancel_st));
                                    promoButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            resetPromoCode();
                                        }
                                    });
                                    promoImage.setBackgroundResource(R.drawable.true_icon);
                                    promoImage.setVisibility(View.VISIBLE);
                                    promoButton.getBackground().setAlpha(255);
                                    promoEditText.getBackground().setAlpha(255);

                                    if (promoItems.getPromotionType() == 0 || promoItems.getPromotionType() == 1) {
                                        updateTotals();
                                    }
                                    break;
                                // Clearing the text runs the TextWatcher, which disables
                                // promoButton again; the minimum dialog then reads the promoItems
                                // just stored.
                                case 5:

                                    promoButton.setEnabled(true);
                                    promoEditText.setEnabled(true);
                                    promoEditText.setText("");
                                    promoImage.setBackgroundResource(R.drawable.false_icon);
                                    promoImage.setVisibility(View.GONE);
                                    promoButton.getBackground().setAlpha(255);
                                    promoEditText.getBackground().setAlpha(255);
                                    promoLinear.setVisibility(View.GONE);
                                    showMinimumOrderDialog();
                                    break;
                            }

                        } else {
                            ErrorPromoText.setVisibility(View.VISIBLE);
                            ErrorPromoView.setVisibility(View.VISIBLE);
                            ErrorPromoText.setText(getResources().getString(R.string.PromoNotTrue_st));
                            promoButton.setEnabled(true);
                            promoEditText.setEnabled(true);
                            promoImage.setBackgroundResource(R.drawable.false_icon);
                            promoImage.setVisibility(View.VISIBLE);
                            promoButton.getBackground().setAlpha(255);
                            promoLinear.setVisibility(View.GONE);
                            promoEditText.getBackground().setAlpha(255);
                        }
                    } else {
                        AppUtils.showMessage(CheckOutOrder.this, "ServerError 1");
                        promoButton.setEnabled(true);
                        promoEditText.setEnabled(true);
                    }

                }

                @Override
                public void onFailure(Call<PromoCodeModel> call, Throwable t) {
                    handler.removeCallbacks(runnable);
                    if (loading != null) {
                        loading.dismiss();
                    }
                    AppUtils.showMessage(CheckOutOrder.this, "ServerError 2");
                    promoButton.setEnabled(true);
                    promoEditText.setEnabled(true);

                }
            });

        }

    }

    /**
     * Shown at checkout when the field holds text but no validation response has been stored; OK
     * shakes the Use button.
     */
    private void showPromoNotSubmittedDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.PromoCodeNotSubmitted_st));
        builder.content(getResources().getString(R.string.PromoCodeNotSubmittedDesc_st));
        builder.contentGravity(com.afollestad.materialdialogs.GravityEnum.CENTER);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                YoYo.with(Techniques.Shake).playOn(promoButton);
            }
        });
        builder.show();

    }

    /**
     * Shown for addOrder error codes 38 and 48; OK reopens the date picker.
     */
    private void showScheduleUnavailableDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getResources().getString(R.string.app_name));
        builder.content(getResources().getString(R.string.ScheduladNotAvailable_st));
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                DateTimeCard.performClick();
            }
        });
        builder.show();

    }

    /**
     * Creates the adapter on the first call and later hands the new list to updateItems. The click
     * listener is attached again each time, and the totals are recomputed because the list may
     * have changed.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new OrderAdapter(this, R.layout.order_items, items.getBasketItems());
            listviewCheckOut.setAdapter(adapter);
        } else {
            adapter.updateItems(items.getBasketItems());
        }
        adapter.setListener(this);
        updateTotals();
    }

    /**
     * Recomputes every footer amount. For example, items of 10.00 and 5.50 give a subtotal of
     * 15.5, and a type 0 promotion of 10 takes 1.55, leaving 13.95. With tax 0.15 the label reads
     * 15% and the tax 2.09, the order total is 13.95 + 2.0925 + delivery 3 = 19.0425, and it shows
     * 19.04.
     */
    private void updateTotals() {
        // Reset first, so an empty or missing basket leaves subTotalPrice at 0 for the
        // minimum-order check.
        subTotalPrice = 0;
        if (items.getBasketItems() != null) {
            if (items.getBasketItems().size() > 0) {

                // These rows are hidden on every recompute, but redeemCheckBox.isChecked is still
                // read below.
                redeemCheckBox.setVisibility(View.GONE);
                userBalanceRelativeLayout.setVisibility(View.GONE);

                GrandLayout.setVisibility(View.GONE);

                //calc total of each item
                double total = 0;
                for (int i = 0; i < items.getBasketItems().size(); i++) {
                    // Prices are stored as strings; a non-numeric one makes Double.parseDouble
                    // throw NumberFormatException.
                    total = total + Double.parseDouble(items.getBasketItems().get(i).getItemTotalPrice());
                }

                //format my total <to two decimals>
                total = AppUtils.round(total, 2);
                subTotalPrice = total;

                // Every amount on the screen uses the price unit of the first basket item.
                subTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + total);

                // The discount applies only to an accepted code with status 4. This if has no
                // braces, so its body is the whole nested block that follows.
                if (promoItems != null && promoItems.getIsSucceeded() && promoItems.getPromotionCodeStatus() == 4)
                    if (promoItems.getPromotionType() != null) {
                        promoLinear.setVisibility(View.VISIBLE);
                        if (promoItems.getPromotionType() == 0) {
                            // The label truncates with intValue, so a value of 12.5 shows 12%
                            // while the calculation uses 12.5.
                            promoLabel.setText(getResources().getString(R.string.Discount_st) + "(" + promoItems.getValue().intValue() + "%)");

                            // Percentage discount: a total of 15.5 and a value of 10 give 1.55
                            // off, leaving 13.95.
                            double perc = total * (promoItems.getValue() / 100);
                            perc = AppUtils.round(perc, 2);
                            promoText.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + perc);

                            total = total - perc;
                            promoTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + AppUtils.round(total, 2));

                        } else if (promoItems.getPromotionType() == 1) {
                            promoLabel.setText(getResources().getString(R.string.Discount_st) + "");
                            promoText.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + promoItems.getValue());

                            // Fixed discount floored at zero; for example, a total of 8 and a
                            // value of 10 give 0, shown as "0.0".
                            if (total <= promoItems.getValue()) {
                                total = 0;
                                promoTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + "0.0");
                            } else {
                                total = total - promoItems.getValue();
                                promoTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + AppUtils.round(total, 2));
                            }

                        }
                    }

                // The balance deduction is also floored at zero; for example, a balance of 20
                // against a total of 13.95 leaves 0.
                if (redeemCheckBox.isChecked()) {
                    if (userBalance < total) {
                        total = total - userBalance;

                    } else {
                        total = 0;
                    }

                }

                grandTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + AppUtils.round(total, 2));


                // orderSetupItems must be loaded here. The fraction times 100 is cast to int,
                // which truncates; for example, 0.15 shows as 15.
                double getTax = orderSetupItems.getTax();
                double taxP = (getTax * 100);
                int tax = (int) taxP;


                this.tax.setText("(" + tax + "%)");
                // Tax is charged on the total after the discount and the balance deduction.
                taxTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + AppUtils.round((total * getTax), 2));

                // Adds the unrounded tax; rounding happens only once, after the delivery fee.
                double orderTotal = total + (total * getTax);
                // With no address the delivery label asks for an area in red; deliveryResponse is
                // 0 in that state because the spinner listeners reset it.
                if (addressId.matches("")) {
                    delivery.setText(getResources().getString(R.string.selectArea_st));
                    delivery.setTextColor(getResources().getColor(R.color.redColor));

                } else

                    if (deliveryResponse == 0) {
                        delivery.setText(getResources().getString(R.string.Free_st));
                        delivery.setTextColor(getResources().getColor(R.color.redColor));


                    } else {
                        delivery.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + deliveryResponse);
                        delivery.setTextColor(getResources().getColor(R.color.gray));
                    }
                 // The delivery fee is added after tax, so it is not taxed.
                 orderTotal = orderTotal + deliveryResponse;
                 orderTotal = AppUtils.round(orderTotal, 2);
                this.orderTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + orderTotal);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(baseContext));
    }

    @Override
    public void onSuccess(String key, String json, int value) {
        if (json != null) {
            listviewCheckOut.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            listType = new TypeToken<Basket>() {
            }.getType();
            items = AppState.jsonHelper.fromJson(json, listType);
            // Sorts rows by brand id, ignoring case. Collections.sort is stable, so items with the
            // same brand keep their stored order.
            Collections.sort(items.getBasketItems(), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {

                    Basket.BasketItem basketItem1 = (Basket.BasketItem) o1;
                    Basket.BasketItem basketItem2 = (Basket.BasketItem) o2;
                    return basketItem1.getItemBrandId().
                            compareToIgnoreCase(basketItem2.getItemBrandId());
                }
            });

            refreshList();
            // Checked after refreshList, so an empty basket still resets the totals before the
            // empty state hides the list.
            if (items.getBasketItems() == null || items.getBasketItems().size() <= 0) {
                emptyText.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                listviewCheckOut.setVisibility(View.GONE);
            }

        } else {
            listviewCheckOut.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String key, int value) {

    }

    @Override
    public void onDataChanged(String key, String json, int value) {

    }

    /**
     * Returns a new array with every element except index pos; for example, [a, b, c] with pos 1
     * gives [a, c]. An out-of-range pos gives a full copy. Any exception is printed and the
     * elements copied so far are returned.
     */
    public static JSONArray removeJsonArrayItem(JSONArray jsonarr, int pos) {
        JSONArray res = new JSONArray();
        try {
            for (int i = 0; i < jsonarr.length(); i++) {
                if (i != pos)
                    res.put(jsonarr.get(i));
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;

    }

    @Override
    public void onDeleteClicked(final int index) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.deleteOrder_st);
        builder.content(R.string.deleteOrderDesc_st);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.negativeColor(Colors.black);
        builder.positiveText(R.string.Yes_st);
        builder.negativeText(R.string.No_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();

                //sync data
                removeBasketItem(items.getBasketItems().get(index).getItemUniqueId());

            }
        });

        builder.show();

    }

    @Override
    public void onDataSaved(String key, int value) {
        if (value == 10) {
            db.loadData("Basket", 0, this, apiHelper.url, apiHelper.token);
        }
    }

    /**
     * Reads the stored basket, drops the entry whose ItemUniqueId matches, decrements the basket
     * counter by one, and saves with code 10 so onDataSaved reloads the list.
     */
    private void removeBasketItem(String id) {
        final String itemUniqueId = id;
        // A fresh object holding only BasketItems is saved, so any other top-level keys of the
        // stored basket are not kept.
        final JSONObject databaseJsonObject = new JSONObject();

        db.loadData("Basket", 0, new ApiCallback() {
            @Override
            public void onSuccess(String key, String json, int value) {
                // Acts only on a non-null json delivered with value 0, the code passed to loadData
                // above.
                if (json != null && value == 0) {
                    JSONArray databaseJsonArray;
                    try {
                        JSONObject databaseJsonObjectResponse = new JSONObject(json);
                        databaseJsonArray = databaseJsonObjectResponse.getJSONArray("BasketItems");
                        for (int j = 0; j < databaseJsonArray.length(); j++) {
                            // get returns the stored object and equals compares it with the String
                            // id, so the stored ItemUniqueId must be a String to match.
                            if (databaseJsonArray.getJSONObject(j).get("ItemUniqueId").equals(itemUniqueId)) {
                                databaseJsonArray = removeJsonArrayItem(databaseJsonArray, j);
                            }
                        }

                        databaseJsonObject.put("BasketItems", databaseJsonArray);
                        // Lowers the stored BasketNumber by one, read and written through AppUtils
                        // with this activity as context.
                        AppUtils.saveInt("BasketNumber", (AppUtils.getInt("BasketNumber", CheckOutOrder.this) - 1), CheckOutOrder.this);
                        // saved with code 10 so that onDataSaved reloads the basket
                        db.saveData("Basket", databaseJsonObject.toString(), 10, CheckOutOrder.this, apiHelper.url, apiHelper.token);

                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onError(String key, int value) {

            }

            @Override
            public void onDataChanged(String key, String json, int value) {

            }

            @Override
            public void onDataSaved(String key, int value) {

            }
        }, apiHelper.url, apiHelper.token);


    }

    /**
     * Empties the stored basket and resets the basket counter to 0. It saves with code 100, so
     * onDataSaved does not reload.
     */
    private void clearBasket() {
        // The counter is reset before the save is attempted, so it is 0 even if building the JSON
        // fails.
        AppUtils.saveInt("BasketNumber", 0, getApplicationContext());
        try {
            JSONObject databaseJsonObject = new JSONObject();
            databaseJsonObject.put("BasketItems", new JSONArray());
            db.saveData("Basket", databaseJsonObject.toString(),
                    deleteFromDataBase, CheckOutOrder.this, apiHelper.url, apiHelper.token);
        } catch (JSONException e) {
        }
    }

    /**
     * Puts the promo controls back as they were before a code was applied. Clearing the text runs
     * the TextWatcher, which disables promoButton again until new text is typed; dropping
     * promoItems then removes the discount from the totals.
     */
    private void resetPromoCode() {
        promoButton.setText(getResources().getString(R.string.Use_st));
        promoButton.setEnabled(true);
        promoEditText.setEnabled(true);
        promoEditText.setText("");
        promoImage.setVisibility(View.GONE);
        promoButton.getBackground().setAlpha(255);
        promoEditText.getBackground().setAlpha(255);

        // Replaces the Cancel listener installed by status 4 with the normal apply action.
        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPromoCode();
            }
        });

        promoItems = null;
        promoLinear.setVisibility(View.GONE);
        updateTotals();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new address reloads the list and selects its first entry. A returned date is stored as
        // StartDate, with its "T" replaced by a space for display. When AppState.cachedPhone
        // equals "ar", it also goes through AppUtils.localizeDigits.
        if (requestCode == addNewAddressFlag) {
            if (resultCode == RESULT_OK) {
                // true makes loadAddresses select spinner position 1, the first address.
                loadAddresses(true);
            }
        } else if (requestCode == dateTimeFlag) {
            if (resultCode == RESULT_OK) {
                // data is read without a null check, so DateTimeActivity must return an Intent
                // with RESULT_OK.
                StartDate = data.getStringExtra("StartDate");
                if (AppState.cachedPhone.equals("ar")) {
                    dateTimeTextView.setText(AppUtils.localizeDigits(StartDate.replace("T", " ")));
                } else {
                    dateTimeTextView.setText(StartDate.replace("T", " "));
                }

            }
        }

    }

    /**
     * The basket loads only after order setup arrives, because updateTotals reads its tax. A null
     * body does nothing further, and a network failure closes the screen.
     */
    private void loadOrderSetup() {

        ApiClient.getInstance(context).getService()
                .getOrderSetup(AppState.cachedId,
                        AppState.languageId).enqueue(new Callback<OrderSetupItems>() {
            @Override
            public void onResponse(Call<OrderSetupItems> call, Response<OrderSetupItems> response) {


                if (response.body() != null) {
                    orderSetupItems = response.body();

                    // Clears any fee so the totals start without delivery until an address is
                    // picked.
                    deliveryResponse = 0;

                    if (orderSetupItems != null) {
                        db.loadData("Basket", 0, CheckOutOrder.this,
                                apiHelper.url, apiHelper.token);
                    }


                }

            }

            @Override
            public void onFailure(Call<OrderSetupItems> call, Throwable t) {
                finish();
            }
        });


    }

    /**
     * With isNew it selects the first address after loading. Failures are ignored and addressItems
     * stays null, so the next onResume tries again.
     */
    private void loadAddresses(boolean isNew) {

        ApiClient.getInstance(this).getService()
                .getAddressList(AppState.cachedId, AppState.languageId).enqueue(new Callback<AddressItems>() {
            @Override
            public void onResponse(Call<AddressItems> call, Response<AddressItems> response) {
                if (response.body() != null) {
                    addressItems = response.body();
                    if (addressItems != null) {
                        if (addressItems.getIsSucceeded()) {

                            setupAddressSpinner();
                            if (isNew)
                                addressSpinner.setSelection(1);

                        }

                    }
                }

            }

            @Override
            public void onFailure(Call<AddressItems> call, Throwable t) {

            }
        });

    }

    /**
     * Rebuilds the names from the addresses and installs a new adapter each time. Spinner
     * positions are offset by one from getAddresses(): the listener reads index position minus
     * one, so position 1 is address 0, and -1 means nothing is chosen.
     */
    private void setupAddressSpinner() {

        if (addressItems.getAddresses() != null) {
            if (addressNames != null) {
                addressNames.clear();
            }

            for (int i = 0; i < addressItems.getAddresses().size(); i++) {
                addressNames.add(addressItems.getAddresses().get(i).getName());
            }

            addressAdapter = createAddressAdapter(this, addressAdapter, addressNames, addressSpinner);
            addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == -1) {

                        // With no address chosen, its id, label and fee are cleared and the totals
                        // redrawn.
                        addressId = "";
                        addressTxt.setText("");
                        if (orderSetupItems != null) {
                            deliveryResponse = 0;
                        }

                        updateTotals();


                    } else {
                        if (addressItems.getAddresses() != null) {

                            // Appending "" turns the numeric id into the string that addressId
                            // holds.
                            addressId = addressItems.getAddresses().get(addressSpinner.getSelectedItemPosition() - 1).getId() + "";
                            addressTxt.setText(addressItems.getAddresses().get(addressSpinner.getSelectedItemPosition() - 1).getCityName() + " , " +
                                    addressItems.getAddresses().get(addressSpinner.getSelectedItemPosition() - 1).getAddress());
                            deliveryResponse = addressItems.getAddresses().get(addressSpinner.getSelectedItemPosition() - 1).getDeliveryFees();

                            updateTotals();


                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    addressId = "";
                    addressTxt.setText("");
                    if (orderSetupItems != null) {
                         deliveryResponse = 0;
                    }
                    updateTotals();
                }
            });
        }


    }

    /**
     * Builds the addOrder JSON: one entry per basket item with string fields and its options, then
     * address, instructions, fixed payment and delivery values, date, balance flag and promotion
     * data. It returns null if building fails.
     */
    private RequestBody buildOrderBody() {

        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray orderItems = new JSONArray();
            JSONArray orderItemOptions;

            for (int i = 0; i < items.getBasketItems().size(); i++) {
                JSONObject orderItem = new JSONObject();
                orderItem.put("CategoryId", "" + items.getBasketItems().get(i).getItemCategoryId());
                // BrandId is always "1" for every item.
                orderItem.put("BrandId", "1");
                orderItem.put("ItemID", "" + items.getBasketItems().get(i).getItemId());
                orderItem.put("Quantity", "" + items.getBasketItems().get(i).getItemQuantity());
                orderItem.put("PriceId", "" + items.getBasketItems().get(i).getItemPriceId());
                orderItem.put("SpecialInstructions", "" + items.getBasketItems().get(i).getItemInstructions());

                orderItemOptions = new JSONArray();
                JSONObject orderItemOption = new JSONObject();
                // Adds one entry per option. Only HasOptions equal to exactly "true" sends real
                // ids with Quantity "1"; otherwise each option becomes an entry of empty strings.
                // An item with no options gets an empty array.
                for (int j = 0; j < items.getBasketItems().get(i).getItemOptions().size(); j++) {
                    JSONObject jsonObjectOption = new JSONObject();

                    if (items.getBasketItems().get(i).getHasOptions().equals("true")) {
                        jsonObjectOption.put("OptionId", "" + items.getBasketItems().get(i).getItemOptions().get(j).getOptionParentId());
                        jsonObjectOption.put("ProductOptionItemId", "" + items.getBasketItems().get(i).getItemOptions().get(j).getOptionId());
                        jsonObjectOption.put("Quantity", "1");
                        orderItemOptions.put(jsonObjectOption);
                    } else {
                        jsonObjectOption.put("OptionId", "");
                        jsonObjectOption.put("ProductOptionItemId", "");
                        jsonObjectOption.put("Quantity", "");
                        orderItemOptions.put(jsonObjectOption);
                    }
                }
                orderItem.put("OrderItemOptions", orderItemOptions);
                orderItems.put(orderItem);

            }

            jsonObject.put("OrderItems", orderItems);
            jsonObject.put("ShippingAddressId", "" + addressId);
            jsonObject.put("SpecialInstructions", "" + instructionsEditText.getText().toString());
            // PaymentsType and OrderDeliveryMethod are sent as the fixed value "1".
            jsonObject.put("PaymentsType", "1");
            jsonObject.put("OrderDeliveryMethod", "1");

            // StartDate is sent as DateTimeActivity returned it, with ":00" appended;
            // validateOrder ensures it is not empty.
            jsonObject.put("DeliveryDate", StartDate + ":00");
            jsonObject.put("ShippingAddressId", "" + addressId);
            // The balance flag mirrors the checkbox as the string "true" or "false".
            if (redeemCheckBox.isChecked()) {
                jsonObject.put("DeductFromBalance", "true");
            } else {
                jsonObject.put("DeductFromBalance", "false");
            }

            // Promotion fields are added only for an accepted code with status 4.
            if (promoItems != null && promoItems.getIsSucceeded()) {

                if (promoItems.getPromotionCodeStatus() == 4) {
                    jsonObject.put("PromotionType", "" + promoItems.getPromotionType());
                    jsonObject.put("PromotionCode", "" + promoEditText.getText().toString().trim());

                    // For type 0, DiscountAmount is the percentage as a fraction rounded to two
                    // decimals; for example, a value of 15 is sent as "0.15".
                    if (promoItems.getPromotionType() == 0) {
                        double total = 0;
                        for (int i = 0; i < items.getBasketItems().size(); i++) {
                            total = total + Double.parseDouble(items.getBasketItems().get(i).getItemTotalPrice());
                        }

                        //format my total <to two decimals>
                        total = AppUtils.round(total, 2);
                        double promotionValue = promoItems.getValue();
                        promotionValue = (promotionValue / 100);
                        promotionValue = AppUtils.round(promotionValue, 2);
                        jsonObject.put("DiscountAmount", "" + promotionValue);
                    } else if (promoItems.getPromotionType() == 1) {
                        // For type 1 the fixed value is sent unchanged.
                        jsonObject.put("DiscountAmount", "" + promoItems.getValue());
                    }
                }

            }

            // Sends the JSON as a UTF-8 request body with media type application/json.
            return RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Runs only when validateOrder passes. It shows loading with the 10 s timeout, builds the body
     * and posts it with cachedId and languageId.
     */
    private void placeOrder() {

        if (validateOrder()) {
            loading = DialogUtils.showLoadingDialog(CheckOutOrder.this);
            loading.show();
            handler.postDelayed(runnable, 10000);


            RequestBody orderJson = buildOrderBody();

            ApiClient.getInstance(context).getService()
                    .addOrder(orderJson, AppState.cachedId, AppState.languageId)
                    .enqueue(new Callback<AddOrderPayfortModel>() {
                        @Override
                        public void onResponse(Call<AddOrderPayfortModel> call, Response<AddOrderPayfortModel> response) {

                            if (response.body() != null) {

                                if (response.body().getIsSucceeded()) {
                                    {

                                        // Clears the stored basket with code 100, so no reload
                                        // follows; the timeout is removed right after.
                                        clearBasket();
                                        handler.removeCallbacks(runnable);
                                        // Keeps the loading dialog up for 1500 ms before it is
                                        // swapped for the success dialog.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loading != null) {
                                                    loading.dismiss();
                                                }

                                                FancyGifDialog.Builder builder = new FancyGifDialog.Builder(CheckOutOrder.this);
                                                builder.setTitle(CheckOutOrder.this.getResources().getString(R.string.PendingForReview_st));
                                                builder.setMessage(CheckOutOrder.this.getResources().getString(R.string.TanksForOrder_st));
                                                builder.setNegativeText(getResources().getString(R.string.Home_st));
                                                builder.setPositiveColor("#cf0a2c");
                                                builder.setPositiveText(CheckOutOrder.this.getResources().getString(R.string.OrderHistory_st));
                                                builder.setNegativeColor("#585555");
                                                builder.setGifResource(R.drawable.maqloba_order);
                                                // The dialog cannot be dismissed without a button,
                                                // and both buttons go to Master and close checkout.
                                                builder.setCancelable(false);

                                                builder.setPositiveListener(new ButtonClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        Intent intent = new Intent(CheckOutOrder.this, Master.class);
                                                        // Only the order-history button adds the
                                                        // CheckOutOrder extra for Master.
                                                        intent.putExtra("CheckOutOrder", "CheckOutOrder");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                        // With CLEAR_TOP, an existing Master in the task has
                                                        // the activities above it finished; setFlags then
                                                        // addFlags keeps both flags.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });

                                                builder.setNegativeListener(new ButtonClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        Intent intent = new Intent(CheckOutOrder.this, Master.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                        startActivity(intent);
                                                        finish();

                                                    }
                                                });

                                                builder.show();


                                            }
                                        }, 1500);
                                    }
                                } else {

                                    handler.removeCallbacks(runnable);
                                    if (loading != null) {
                                        loading.dismiss();
                                    }

                                    // Routes on the first error's code, so getErrors must hold at
                                    // least one entry. 37 and 47 show the order-time dialog with
                                    // true and false, 38 and 48 the schedule dialog, 45 the server
                                    // message, 46 the busy dialog, and any other code goes to
                                    // ErrorDialog.
                                    if (response.body().getErrors().get(0).getErrorCode() == 37) {
                                        DialogUtils.showOrderTimeDialog(new WeakReference<>(CheckOutOrder.this), response.body().getOrderPossibilityResult(), true);

                                    } else if (response.body().getErrors().get(0).getErrorCode() == 47) {
                                        DialogUtils.showOrderTimeDialog(new WeakReference<>(CheckOutOrder.this), response.body().getOrderPossibilityResult(), false);

                                    } else if (response.body().getErrors().get(0).getErrorCode() == 38 ||
                                            response.body().getErrors().get(0).getErrorCode() == 48) {
                                        showScheduleUnavailableDialog();

                                    } else if (response.body().getErrors().get(0).getErrorCode() == 45) {
                                        DialogUtils.showErrorDialog(new WeakReference<>(CheckOutOrder.this),
                                                response.body().getErrors().get(0).getErrorMessage());

                                    } else if (response.body().getErrors().get(0).getErrorCode() == 46) {
                                        DialogUtils.showBusyDialog(new WeakReference<>(CheckOutOrder.this));
                                    } else {
                                        ErrorDialog.showError(new WeakReference<>(CheckOutOrder.this),
                                                response.body().getErrors().get(0).getErrorCode(),
                                                response.body().getErrors().get(0).getErrorMessage());
                                    }

                                }

                            } else {
                                // A null body, as Retrofit gives for unsuccessful HTTP codes,
                                // shows a generic toast.
                                Toast.makeText(CheckOutOrder.this, getResources().
                                        getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                                handler.removeCallbacks(runnable);
                                if (loading != null) {
                                    loading.dismiss();
                                }


                            }

                        }

                        @Override
                        public void onFailure(Call<AddOrderPayfortModel> call, Throwable t) {
                            // Network or conversion failure: the timeout is removed before the
                            // toast so it cannot fire later.
                            handler.removeCallbacks(runnable);
                            Toast.makeText(CheckOutOrder.this, getResources().
                                    getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            if (loading != null) {
                                loading.dismiss();
                            }


                        }
                    });

        }

    }


    /**
     * Called from onCreate only when a connection is present, so offline these buttons get no
     * listeners.
     */
    private void setupListeners() {
        checkOutMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A typed but unsubmitted code stops checkout. For an accepted code, a non-zero
                // minimum above the subtotal shows its dialog instead; for example, minimum 50
                // with subtotal 45 is blocked, while subtotal 50 proceeds because the test is
                // strictly greater.
                if (promoEditText.getText().toString().length() > 0 && promoItems == null) {
                    showPromoNotSubmittedDialog();
                } else if (promoItems != null && promoItems.getPromotionCodeStatus() == 4) {
                    if (promoItems.getMinimumOrderAmount() != 0) {
                        if (promoItems.getMinimumOrderAmount() > subTotalPrice) {
                            showMinimumOrderDialog();

                        } else {
                            placeOrder();
                        }

                    } else {
                        placeOrder();
                    }

                } else {
                    placeOrder();
                }

            }
        });

        // OK empties the stored basket and closes the screen, while Cancel only dismisses the
        // dialog.
        cancelMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(CheckOutOrder.this);
                builder.title(getResources().getString(R.string.CancelOrder_st));
                builder.content(getResources().getString(R.string.CancelOrderDesc_st));
                builder.contentColor(Colors.black);
                builder.titleColor(Colors.black);
                builder.positiveColor(Colors.black);
                builder.negativeColor(Colors.black);
                builder.positiveText(R.string.oK_st);
                builder.negativeText(R.string.cancel_st);
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        clearBasket();
                        finish();

                    }
                });
                builder.show();
            }
        });

        addNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result comes back to onActivityResult under addNewAddressFlag.
                Intent intent = new Intent(CheckOutOrder.this, AddNewAddress.class);
                startActivityForResult(intent, addNewAddressFlag);

            }
        });

        listviewCheckOut.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the item's page. position indexes items directly, and getItemId must be a
                // numeric string for Integer.parseInt.
                if (items != null) {
                    Intent intent = new Intent(CheckOutOrder.this, AddToBasketActivity.class);
                    intent.putExtra("Title", items.getBasketItems().get(position).getItemName());
                    intent.putExtra("id", Integer.parseInt(items.getBasketItems().get(position).getItemId()));
                    intent.putExtra("UrlImage", items.getBasketItems().get(position).getItemURL());
                    intent.putExtra("HasOnlineOrdering", true);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * A new adapter is always built, installed on the spinner with its error cleared, and returned
     * for the caller to keep in addressAdapter.
     */
    private ArrayAdapter<String> createAddressAdapter(final Activity activity, ArrayAdapter<String> adapter, ArrayList<String> stringArrayList, MaterialSpinner spinner) {
        adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item2,
                stringArrayList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setError(null);
        return adapter;
    }

    /**
     * The Use button starts disabled at alpha 125 of 255. The watcher enables it and makes it
     * opaque while the field has text, and hides the result icon when the field is emptied.
     */
    private void setupPromoField() {
        promoButton.setEnabled(false);
        promoButton.getBackground().setAlpha(125);

        promoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    promoButton.setEnabled(true);
                    // mutate gives this button its own drawable state, so the alpha change does
                    // not show on other views sharing the same background.
                    promoButton.getBackground().mutate().setAlpha(255);

                } else {
                    promoImage.setVisibility(View.GONE);
                    promoButton.setEnabled(false);
                    promoButton.getBackground().mutate().setAlpha(125);
                }
            }
        });

        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPromoCode();
            }
        });
    }

    /**
     * context holds this activity directly and serves as the context for ApiClient.
     * Listeners, order setup and so the basket are set up only when a connection is present at
     * creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = CheckOutOrder.this;
        setupViews();

        // Created before loadOrderSetup, whose response callback loads the basket through db.
        db = new LocalDatabase();

        if (DialogUtils.ensureInternet(CheckOutOrder.this, true)) {

            loadOrderSetup();
            setupListeners();
        }

    }


    @Override
    protected void onResume() {
        // Also runs right after onCreate, when addressItems is null and the address list is
        // fetched. At that first resume orderSetupItems is normally still null, so the basket
        // comes from loadOrderSetup; on later resumes it is reloaded through AppState.userStore.
        super.onResume();

        if (addressItems == null) {
            loadAddresses(false);
        }

        if (orderSetupItems != null) {
            AppState.userStore.loadData("Basket", 0, this,
                    apiHelper.url, apiHelper.token);
        }

    }

    @Override
    public void onImageClicked(View view, int position) {

        Intent intentImage = new Intent(CheckOutOrder.this, ImageActivity.class);
        intentImage.putExtra("Title", items.getBasketItems().get(position).getItemName());
        intentImage.putExtra("ImageURL", items.getBasketItems().get(position).getItemURL());
        intentImage.putExtra("FromCheckOut", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(CheckOutOrder.this, view, "image");

            startActivity(intentImage, options.toBundle());
        } else {
            startActivity(intentImage);
        }

    }

}
