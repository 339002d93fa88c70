/*
 * Reads the item's extras first, because the title feeds both the toolbar and the fragment. It
 * then builds the basket views with a basket intent that brings an existing CheckOutOrder forward.
 * Last, it puts the item's details fragment into the container.
 */
package com.torremex.www.kasih.addToBasket;

import android.content.Intent;
import android.os.Bundle;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.ordering.CheckOutOrder;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;

/**
 * Shows one item ("Title", "id" as int, "UrlImage", "HasOnlineOrdering") in an
 * ItemDetailsFragment, with the basket badge and footer as in AddToBasketPager.
 */
public class AddToBasketActivity extends BasketHostActivity {

    private String title, urlImage;
    private int id;
    private boolean hasOnlineOrdering;

    private void readIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        // A missing id becomes 0 and reaches the fragment as the string "0".
        id = intent.getIntExtra("id", 0);
        urlImage = intent.getStringExtra("UrlImage");
        // Defaults to true, so a caller that omits the flag opens an orderable item.
        hasOnlineOrdering = intent.getBooleanExtra("HasOnlineOrdering", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        AppUtils.prepareActivity(this);
        // The handler is set for every thread in the process, replacing whatever handler an
        // earlier screen installed.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), AddToBasketActivity.class, "AddToBasketActivity"));
        // REORDER_TO_FRONT returns to the CheckOutOrder this screen was opened from, if any.
        Intent openBasket = new Intent(this, CheckOutOrder.class);
        openBasket.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setupBasketViews(R.layout.activity_add_to_basket, title, openBasket);
        // No brand is sent with a basket line, so the fragment gets none.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ItemDetailsFragment.newInstance(title, "" + id, urlImage, hasOnlineOrdering, null, null))
                    .commit();
        }
    }
}
