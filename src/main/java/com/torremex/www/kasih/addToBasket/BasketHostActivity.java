/*
 * Gives basket screens a shared toolbar and footer tied to the locally stored basket. Subclasses
 * call setupBasketViews from onCreate, which creates the ApiHelper and finds the views.
 * updateBasket needs both, and onResume calls it, so setupBasketViews has to run before the first
 * resume. Each call to updateBasket loads "Basket" asynchronously and rebuilds the badge and
 * footer from it.
 */
package com.torremex.www.kasih.addToBasket;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.Basket;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.BadgeView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A screen that adds items to the basket (AddToBasketPager, AddToBasketActivity): a toolbar with
 * the basket badge and a cart footer, both opening the basket, refreshed on every resume and after
 * each add (updateBasket).
 */
public abstract class BasketHostActivity extends BaseBlackActivity {

    private ImageView basketIcon;
    private RelativeLayout cartButton;
    private TextView footerPriceView, footerQuantityView;
    private BadgeView badgeView;
    /**
     * Created in setupBasketViews; only its url and token are used, passed as the last arguments
     * to AppState.userStore.loadData.
     */
    private ApiHelper basketStore;

    /**
     * Sets the layout, titles the toolbar and makes the basket icon and footer start openBasket.
     */
    protected void setupBasketViews(int layout, String title, final Intent openBasket) {
        basketStore = new ApiHelper(getApplicationContext());
        setContentView(layout);
        // toolbar is the inherited field, and it is assigned before the inherited setupToolbar
        // runs.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        basketIcon = (ImageView) findViewById(R.id.basket);
        cartButton = (RelativeLayout) findViewById(R.id.viewCartButton);
        footerPriceView = (TextView) findViewById(R.id.priceFooter);
        footerQuantityView = (TextView) findViewById(R.id.quantityFooter);
        setupToolbar();
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.app_name, title);

        // One listener serves both the toolbar icon and the footer, starting the same intent every
        // time.
        View.OnClickListener openBasketListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(openBasket);
            }
        };
        basketIcon.setOnClickListener(openBasketListener);
        cartButton.setOnClickListener(openBasketListener);
    }

    /**
     * Reads the local "Basket" and shows its line count on the badge and footer, with the total
     * (first line's unit + the sum of the lines' totals). An empty basket hides both.
     */
    public void updateBasket(final boolean animate) {
        AppState.userStore.loadData("Basket", 0, new ApiCallback() {
            @Override
            public void onSuccess(String key, String value, int requestCode) {
                // A null value, or a basket without a line list, counts as zero lines.
                Basket basket = value != null ? AppState.jsonHelper.fromJson(value, Basket.class) : null;
                int count = basket != null && basket.getBasketItems() != null ? basket.getBasketItems().size() : 0;
                // The previous badge is hidden and removed before a new one is made. An empty
                // basket therefore shows no badge, and repeated refreshes do not stack badges.
                if (badgeView != null) {
                    badgeView.hide(false);
                    badgeView.setVisibility(View.GONE);
                }
                cartButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                if (count > 0) {
                    double totalPrice = 0.0;
                    for (int i = 0; i < count; i++) {
                        // Line totals are strings, so a non-numeric total throws
                        // NumberFormatException inside this callback. Example: lines "10.50" and
                        // "4.25" add up to 14.75, which is passed to AppUtils.round with 2 places.
                        totalPrice += Double.parseDouble(basket.getBasketItems().get(i).getItemTotalPrice());
                    }
                    footerQuantityView.setText("" + count);
                    // Only the first line's unit is shown, whatever unit the other lines carry.
                    footerPriceView.setText(basket.getBasketItems().get(0).getItemPriceUnit() + " " + AppUtils.round(totalPrice, 2));
                    // onResume passes false, so returning to the screen shows the badge without
                    // animation.
                    badgeView = new BadgeView(BasketHostActivity.this, basketIcon);
                    badgeView.setText("" + count);
                    badgeView.show(animate);
                }
            }

            @Override
            public void onDataChanged(String key, String value, int requestCode) {
            }

            @Override
            public void onDataSaved(String key, int requestCode) {
            }

            // A failed load leaves the badge and footer as they were.
            @Override
            public void onError(String key, int requestCode) {
            }
        }, basketStore.url, basketStore.token);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBasket(false);
    }
}
