/*
 * Reads the title, category id and brand extras from the launching intent, sets up the window,
 * toolbar and a basket button, and on first creation places a ProductsFragment into
 * R.id.container. The order in onCreate matters: the extras must be loaded before setupViews puts
 * Title in the toolbar and before the id is parsed for the fragment. Going back plays the slide
 * transition.
 */
package com.torremex.www.kasih.ordering;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.products.ProductsFragment;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Activity that hosts ProductsFragment for the leaf category whose id is passed in the launching
 * intent, with the basket icon leading to CheckOutOrder.
 */
public class ItemsListActivity extends BaseBlackActivity {
    private ImageView notification, basket;

    /**
     * Filled from the intent extras; each is null when its extra is missing, and only id is
     * parsed.
     */
    private String Title, id, selectedBrandName, selectedBrandId;

    /**
     * The launching intent must carry extras, and "id" must be a decimal integer string.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        Title = intent.getExtras().getString("Title");
        id = intent.getExtras().getString("id");
        selectedBrandName = intent.getExtras().getString("selectedBrandName");
        selectedBrandId = intent.getExtras().getString("selectedBrandId");
    }

    private void setupViews() {
        // Sets the process-wide default handler for uncaught exceptions, for every thread and not
        // only this screen's, each time the activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), ItemsListActivity.class, "ItemsListActivity"));
        setContentView(R.layout.sub_dining);
        // toolbar and materialMenu are fields of BaseBlackActivity; toolbar is assigned here
        // before setupToolbar is called.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        setupToolbar();
        // The menu icon shows as a back arrow.
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(this.getResources(), 0, Title);

        notification.setVisibility(View.GONE);
        basket.setVisibility(View.VISIBLE);
        // CheckOutOrder opens on top of this screen; this activity is not finished and stays in
        // the back stack.
        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemsListActivity.this, CheckOutOrder.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump, so views inflated by this activity pass through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, once the activity has begun to finish.
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentExtras();
        AppUtils.prepareActivity(this);
        setupViews();
        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // For example, id "42" gives category 42; a missing or non-numeric id makes
            // Integer.parseInt throw NumberFormatException here. The other arguments are passed to
            // ProductsFragment as they are.
            transaction.replace(R.id.container, ProductsFragment.newInstance(Integer.parseInt(id), Title, false, selectedBrandName, selectedBrandId));
            transaction.commit();
        }
    }
}
