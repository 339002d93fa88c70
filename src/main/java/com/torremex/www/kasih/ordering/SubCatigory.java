/*
 * Screen that reads a title, an id and header extras from its launching intent, sets up a toolbar
 * whose back arrow finishes the activity, and places a CategoriesFragment for that id in
 * R.id.container. onCreate fixes the order of steps: the extras are read before setupViews because
 * the toolbar title comes from them. The fragment is added only on first creation, so a restored
 * fragment is not replaced.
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
import com.torremex.www.kasih.products.CategoriesFragment;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SubCatigory extends BaseBlackActivity {
    private Intent myIntent;
    private ImageView notification, basket;

    /**
     * Each is read with its field name as key; Bundle.getString returns null for a missing key.
     */
    private String Title, id, HeaderImage, HeaderText, HasDailyDish;

    /**
     * getExtras must be non-null, so the activity has to be started with at least one extra.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        Title = intent.getExtras().getString("Title");
        id = intent.getExtras().getString("id");
        HeaderImage = intent.getExtras().getString("HeaderImage");
        HeaderText = intent.getExtras().getString("HeaderText");
        HasDailyDish = intent.getExtras().getString("HasDailyDish");
    }

    private void initViews() {
        // toolbar is a field of the base activity; it is assigned here, before setupToolbar runs
        // in the numbered steps.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        basket.setVisibility(View.VISIBLE);

    }

    private void setupViews() {

        // Sets the process-wide default handler, so uncaught exceptions on any thread without its
        // own handler reach CrashHandler, not only those from this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), SubCatigory.class, "SubCatigory"));
        // 1. Set Content View
        setContentView(R.layout.sub_dining);
        // 2. Set up all Views
        initViews();
        // 3. Set up Toolbar
        setupToolbar();
        materialMenu.setIconState(com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW);
        // Title comes from loadIntentExtras, which onCreate runs before this method.
        setToolbarTitle(this.getResources(), 0, Title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notification.setVisibility(View.GONE);
        // initViews made basket visible, but it is hidden again here, so after onCreate it is gone
        // and its click handler takes effect only once it is shown.
        basket.setVisibility(View.GONE);

        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubCatigory.this, CheckOutOrder.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context routes view inflation in this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing the activity, so the slide
        // transition is set for that exit.
        ActivityTransitions.overrideSlideTransition(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentExtras();
        AppUtils.prepareActivity(this);
        setupViews();
        // On recreation the fragment manager restores the earlier fragment itself; adding it only
        // on first creation avoids placing a second one.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // id must be a decimal integer string, or parseInt throws NumberFormatException and
            // onCreate fails; the other two arguments are fixed values passed as given.
            transaction.replace(R.id.container, CategoriesFragment.newInstance(Integer.parseInt(id), "Kasih", "1"));
            transaction.commit();

        }
    }


}
