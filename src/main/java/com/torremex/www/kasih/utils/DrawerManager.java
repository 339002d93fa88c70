/*
 * Builds the app's navigation drawer with the MaterialDrawer library and routes item clicks to
 * screens. The caller constructs it with the index of the item to show as selected, then calls
 * buildDrawer with its activity and toolbar. buildDrawer assembles eleven fixed items whose
 * identifiers 0 to 10 match their list order, but the click listener switches on list position, so
 * reordering the items in addDrawerItems changes which screen each one opens. Most positions start
 * an activity through a shared intent field, while positions 8 and 10 open the store listing and a
 * dialog instead.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.torremex.www.kasih.ChangeLanguageSettings;
import com.torremex.www.kasih.ConnectWithUs;
import com.torremex.www.kasih.ContactUs;
import com.torremex.www.kasih.InviteFriends;
import com.torremex.www.kasih.Master;
import com.torremex.www.kasih.ProfileActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.branches.Branches;
import com.torremex.www.kasih.ordering.OrderHistory;
import com.torremex.www.kasih.ordering.SubCatigory;

public class DrawerManager {

    /**
     * Holds the drawer passed to the constructor until buildDrawer replaces it with the newly
     * built one, which is also returned.
     */
    private Drawer drawer;


    /**
     * Shared by every click: each position with a switch case assigns a fresh Intent here before
     * it is started, while positions 8 and 10 leave it untouched and never reach the branch that
     * reads it.
     */
    private Intent intent;
    /**
     * List index, 0 for home through 10 for developer, marked selected when the drawer is built,
     * so each screen can highlight its own entry.
     */
    private int selectedPosition;

    /**
     * All items share one style, white text in both states with drawerSelectedColor as the
     * selected background; only name, icon and identifier differ, and each identifier equals the
     * item's position in addDrawerItems.
     */
    private PrimaryDrawerItem homeItem = new PrimaryDrawerItem()
            .withName(R.string.app_name)
            .withIdentifier(0)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_home_icon)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    private PrimaryDrawerItem profileItem = new PrimaryDrawerItem()
            .withName(R.string.MyProfile_st)
            .withIdentifier(1)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_profile)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    private PrimaryDrawerItem ordersItem = new PrimaryDrawerItem()
            .withName(R.string.MyOrders_st)
            .withIdentifier(2)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_order_icon)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);

    private PrimaryDrawerItem branchesItem = new PrimaryDrawerItem()
            .withName(R.string.OurBranches_st)
            .withIdentifier(3)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_branches_icon)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);

    private PrimaryDrawerItem recipesItem = new PrimaryDrawerItem()
            .withName(R.string.OurRecipes_st)
            .withIdentifier(4)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.recipe_icon)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    private PrimaryDrawerItem inviteItem = new PrimaryDrawerItem()
            .withName(R.string.InviteFriends_st)
            .withIdentifier(5)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.invite)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    private PrimaryDrawerItem contactItem = new PrimaryDrawerItem()
            .withName(R.string.ContactUs_st)
            .withIdentifier(6)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.contact_drawer)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);

    private PrimaryDrawerItem connectItem = new PrimaryDrawerItem()
            .withName(R.string.ConnectWithUs_st)
            .withIdentifier(7)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.connect_drawer)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);

    /**
     * Has no case in the switch; its click is handled by the position == 8 branch, which opens the
     * store listing.
     */
    private PrimaryDrawerItem rateItem = new PrimaryDrawerItem()
            .withName(R.string.RateOurApp_st)
            .withIdentifier(8)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.playstore_white)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    private PrimaryDrawerItem languageItem = new PrimaryDrawerItem()
            .withName(R.string.Language_st)
            .withIdentifier(9)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_language)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    /**
     * Also has no switch case; a click at position 10 shows the website dialog.
     */
    private PrimaryDrawerItem developerItem = new PrimaryDrawerItem()
            .withName(R.string.AppDeveloper_st)
            .withIdentifier(10)
            .withSelectedColorRes(R.color.drawerSelectedColor)
            .withIcon(R.drawable.drawer_developed)
            .withTextColorRes(R.color.white)
            .withSelectedTextColorRes(R.color.white);


    /**
     * Only records the arguments; nothing is built until buildDrawer is called.
     */
    public DrawerManager(Drawer drawer, int position) {
        this.selectedPosition = position;
        this.drawer = drawer;
    }


    /**
     * The click listener captures the given activity, so every screen, store link and dialog it
     * opens is started from that activity.
     */
    public Drawer buildDrawer(final Activity activity, Toolbar toolbar) {

        // homeItem.withSetSelected(true) marks home selected on the shared item, and
        // withSelectedItemByPosition at the end then applies selectedPosition, so a screen passing
        // 3 is built with Our Branches as its selection.
        DrawerBuilder drawerManagerBuilder = new DrawerBuilder()
                .withActivity(activity)
                .withSliderBackgroundColorRes(R.color.drawerbackLoli)
                .withToolbar(toolbar)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        homeItem.withSetSelected(true),
                        profileItem,
                        ordersItem,
                        branchesItem,
                        recipesItem,
                        inviteItem,
                        contactItem,
                        connectItem,
                        rateItem,
                        languageItem,
                        developerItem
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // Positions count from 0 in the order given to addDrawerItems, e.g.
                        // tapping Our Branches gives 3 and builds an Intent for Branches; 8 and 10
                        // match no case and leave intent as it was.
                        switch (position) {
                            case 0:
                                intent = new Intent(activity, Master.class);
                                break;
                            case 1:
                                intent = new Intent(activity, ProfileActivity.class);
                                break;
                            case 2:
                                intent = new Intent(activity, OrderHistory.class);
                                break;
                            case 3:
                                intent = new Intent(activity, Branches.class);
                                break;
                            case 4:
                                intent = new Intent(activity, SubCatigory.class);
                                // The recipes item reuses SubCatigory with the recipes title and
                                // fixed id, brand name and brand id extras rather than opening a
                                // screen of its own.
                                intent.putExtra("Title", activity.getResources().getString(R.string.OurRecipes_st));
                                intent.putExtra("id", "1");
                                intent.putExtra("selectedBrandName", "Kasih");
                                intent.putExtra("selectedBrandId", "1");
                                break;
                            case 5:
                                intent = new Intent(activity, InviteFriends.class);
                                break;
                            case 6:
                                intent = new Intent(activity, ContactUs.class);
                                break;
                            case 7:
                                intent = new Intent(activity, ConnectWithUs.class);
                                break;
                            case 9:
                                intent = new Intent(activity, ChangeLanguageSettings.class);
                                break;

                        }

                        // Positions 10 and 8 are tested before intent is read because neither sets
                        // it; without this order an intent left from an earlier click would be
                        // started again.
                        if (position == 10) {
                            // Hands the activity to DialogUtils to show the dialog; no activity is
                            // started for this item.
                            DialogUtils.showWebsiteDialog(activity);
                        } else if (position == 8) {
                            /*Rate this Application*/
                            String app_package_name = activity.getPackageName();
                            // The market: URI opens the Play Store app at this package's listing;
                            // when nothing can handle it, startActivity throws
                            // ActivityNotFoundException and the web listing URL is opened instead.
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                            } catch (ActivityNotFoundException ex) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
                            }
                        } else if (intent != null) {
                            // setFlags replaces any flags already on the intent; REORDER_TO_FRONT
                            // brings an already running instance of the target screen forward
                            // instead of stacking a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            if (position == 0) {
                                // For home, CLEAR_TOP is added so the activities above an existing
                                // Master are finished; Android ignores REORDER_TO_FRONT when
                                // CLEAR_TOP is also set, so home is reached by unwinding the
                                // stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            activity.startActivity(intent);
                        }


                        // Returning false leaves the click unconsumed, so the drawer library
                        // carries on with its default handling, which closes the drawer.
                        return false;
                    }
                }).withSelectedItemByPosition(selectedPosition);

        drawer = drawerManagerBuilder.build();
        // Runs after build because the drawer layout exists only then; passing null removes the
        // shadow drawn at the start edge.
        drawer.getDrawerLayout().setDrawerShadow(null, Gravity.START);
        return drawer;
    }


}
