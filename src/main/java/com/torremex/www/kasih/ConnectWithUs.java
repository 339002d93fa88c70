/*
 * Shows a screen of links to a brand's social channels and website, with a toolbar and navigation
 * drawer. setupUi hides the logo and the five link rows, then animateViews fades them in one by
 * one on staggered delays. setupClickListeners, which onCreate calls after setupUi, wires each row
 * to an external view intent or to WhatsApp, and the logo to the Brands screen. The drawer is
 * built with entry 7, which is reselected on each resume, and back closes an open drawer before it
 * leaves the screen.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.Drawer;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DrawerManager;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ConnectWithUs extends BaseActivity {

    private Drawer drawer;
    private ImageView notificationIcon,logoImage;
    private RelativeLayout facebookLayout,instagramLayout,whatsAppLayout,youtubeLayout,websiteLayout;

    /**
     * Each reveal is posted on its own view, so it runs on the main thread after the given delay:
     * the logo at 500 ms, then one row every 250 ms from 1000 to 2000 ms. The views must already
     * be INVISIBLE, as setupUi leaves them, or they would be visible before fading in.
     */
    private void animateViews()
    {
        logoImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                logoImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(logoImage);
            }
        },500);
        facebookLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                facebookLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(facebookLayout);
            }
        },1000);
        instagramLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                instagramLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(instagramLayout);
            }
        },1250);
        whatsAppLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                whatsAppLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(whatsAppLayout);
            }
        },1500);
        youtubeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                youtubeLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(youtubeLayout);
            }
        },1750);
        websiteLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                websiteLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(websiteLayout);
            }
        },2000);


    }

    private void bindViews()
    {
        // toolbar is not declared in this class; it must be assigned here before setupUi hands it
        // to buildDrawer.
        toolbar = findViewById(R.id.toolbar);
        notificationIcon = findViewById(R.id.notification);
        logoImage = findViewById(R.id.logoApp);
        facebookLayout = findViewById(R.id.facebook);
        instagramLayout = findViewById(R.id.instagram);
        whatsAppLayout = findViewById(R.id.whatsApp);
        youtubeLayout = findViewById(R.id.youtube);
        websiteLayout = findViewById(R.id.website);
    }


    private void setupUi()
    {
        Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( getApplicationContext(), ConnectWithUs.class, "ConnectWithUs" ) );
        setContentView(R.layout.activity_connect_with_us);
        bindViews();
        setupToolbar();
        // materialMenu is not declared in this class either; it is set to the burger icon state.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setToolbarTitle(getResources(), R.string.ConnectWithUs_st, null);

        // Receives drawer's current value, null on first setup. The 7 must match the one passed to
        // drawer.setSelection in onResume.
        drawer = new DrawerManager(drawer, 7)
        .buildDrawer(this,toolbar);

        // The notification icon is hidden on this screen.
        notificationIcon.setVisibility(View.GONE);

        // Hidden until animateViews fades them in
        whatsAppLayout.setVisibility(View.INVISIBLE);
        facebookLayout.setVisibility(View.INVISIBLE);
        instagramLayout.setVisibility(View.INVISIBLE);
        youtubeLayout.setVisibility(View.INVISIBLE);
        websiteLayout.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.INVISIBLE);

        // Picasso starts loading the bundled splash_logo drawable while the logo is still
        // invisible, ahead of its fade-in at 500 ms.
        Picasso.get().load(R.drawable.splash_logo).into(logoImage);

        animateViews();

    }

    /**
     * Starts an ACTION_VIEW intent for the URL and lets the system pick the app that handles it.
     */
    private void openUrl(String url) {
        Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
        openURL.setData(Uri.parse(url));
        startActivity(openURL);
    }

    private void setupClickListeners() {
        instagramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://www.instagram.com/examplebrand");
            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent facebookIntent;
                // Open the Facebook app, fall back to the web page
                try {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "123456789012345"));
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + "123456789012345"));
                    startActivity(facebookIntent);
                }

            }
        });

        youtubeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://www.youtube.com/channel/UCexampleChannelId0000000");
            }
        });

        whatsAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WhatsApp is opened through AppUtils.openWhatsApp rather than through openUrl.
                AppUtils.openWhatsApp(ConnectWithUs.this,"+962790000000","");
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://www.brand.example/");
            }
        });

        // The logo opens the page of the brand these channels belong to.
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent brandIntent = new Intent(ConnectWithUs.this, Brands.class);
                // Passes the app name as "Title" and a fixed id of "1", both as strings.
                brandIntent.putExtra("Title", getResources().getString(R.string.app_name));
                brandIntent.putExtra("id", "1");
                startActivity(brandIntent);
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void handleBack() {
        // While drawer.isDrawerOpen() holds, back calls drawer.closeDrawer() instead of leaving the screen.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            // This branch runs only when no drawer is open; the slide transition is applied after
            // super.onBackPressed has started the exit.
            super.onBackPressed();

            ActivityTransitions.overrideSlideTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupUi must come first because it binds the views that setupClickListeners attaches
        // listeners to.
        setupUi();

        setupClickListeners();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same 7 as in buildDrawer. The null check covers a resume before setupUi has assigned
        // drawer.
        if (drawer != null)
            drawer.setSelection(7, false);

    }

}
