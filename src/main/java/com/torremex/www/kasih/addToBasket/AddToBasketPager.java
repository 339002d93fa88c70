/*
 * Reads the product list, start index, category title and brand from the intent, then sets up the
 * basket toolbar and footer under the category name. It hands the products and brand to
 * ProductPagerAdapter and jumps to the starting page.
 */
package com.torremex.www.kasih.addToBasket;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;

/**
 * Pages through the products of one list (sent by ProductsFragment as "itemsObject"), one
 * ItemDetailsFragment per product, starting at "position".
 */
public class AddToBasketPager extends BasketHostActivity {

    private ProductsItems products;
    private int position;
    private String categoryName, selectedBrandName, selectedBrandId;

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The list arrives as a JSON string and is parsed here, so the pages show only what that
        // string held, with no reload from the server.
        products = AppState.jsonHelper.fromJson(intent.getStringExtra("itemsObject"), ProductsItems.class);
        position = intent.getIntExtra("position", 0);
        categoryName = intent.getStringExtra("CategoryName");
        selectedBrandName = intent.getStringExtra("selectedBrandName");
        selectedBrandId = intent.getStringExtra("selectedBrandId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        AppUtils.prepareActivity(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), AddToBasketPager.class, "AddToBasketPager"));
        // A plain CheckOutOrder intent, without the reorder flag that AddToBasketActivity sets.
        setupBasketViews(R.layout.activity_add_to_basket_pager, categoryName, new Intent(this, CheckOutOrder.class));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ProductPagerAdapter(getSupportFragmentManager(), this, products, selectedBrandName, selectedBrandId));
        // Must follow setAdapter, since a pager with no adapter has no page to move to. ViewPager
        // clamps a position past the end to the last page.
        viewPager.setCurrentItem(position);
    }
}
