/*
 * Drawer screen showing the signed-in user's profile. setupUi builds the layout, the toolbar and
 * the drawer. loadProfile fetches the profile into profile, and showProfile writes it into the
 * text views. The edit button acts only after that, passing the values to EditProfile for a
 * result, and a RESULT_OK reply runs loadProfile again. onResume reselects this screen in the
 * drawer, and back closes the drawer before leaving.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.ProfileItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drawer screen showing the signed-in user's profile. Edit opens EditProfile with the profile's
 * values as extras, and the profile is loaded again when EditProfile saves.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches.
     */
    private static final int EDIT_PROFILE_REQUEST = 1;

    private Drawer drawer;
    private TextView nameText, mobileText, birthDateText, genderText, statusText, countryText, typeText;
    private Button editButton;
    /**
     * Null until the first response arrives; showProfile and openEditProfile read it.
     */
    private ProfileItems profile;

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        nameText = findViewById(R.id.nameText);
        mobileText = findViewById(R.id.mobileText);
        birthDateText = findViewById(R.id.birthDateText);
        genderText = findViewById(R.id.genderText);
        statusText = findViewById(R.id.statusText);
        countryText = findViewById(R.id.countryText);
        typeText = findViewById(R.id.typeText);
        editButton = findViewById(R.id.editButton);
    }

    private void setupUi() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), ProfileActivity.class, "ProfileActivity"));
        setContentView(R.layout.activity_profile);
        bindViews();
        // Must follow bindViews, because setupToolbar reads toolbar.
        setupToolbar();
        // Shows the burger icon, since this screen opens the drawer instead of going back.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setToolbarTitle(getResources(), R.string.MyProfile_st, null);
        // 1 is this screen's drawer position, which onResume selects again.
        drawer = new DrawerManager(drawer, 1).buildDrawer(this, toolbar);
    }

    private void loadProfile() {
        // Offline, nothing loads and the fields stay blank.
        if (DialogUtils.ensureInternet(this, false)) {
            ApiClient.getInstance(getApplicationContext()).getService().getProfile(AppState.cachedId, AppState.languageId).enqueue(new Callback<ProfileItems>() {
                @Override
                public void onResponse(Call<ProfileItems> call, Response<ProfileItems> response) {
                    // A reply without a body keeps the current profile, and a failed call is
                    // ignored.
                    if (response.body() != null) {
                        profile = response.body();
                        showProfile();
                    }
                }

                @Override
                public void onFailure(Call<ProfileItems> call, Throwable t) {

                }
            });
        }
    }

    private void showProfile() {
        nameText.setText(profile.getFirstName() + " " + profile.getLastName());
        mobileText.setText(profile.getMobileNumber());
        // Blank rather than "null" when no birth date is set.
        birthDateText.setText(birthDate() != null ? birthDate() : "");
        genderText.setText(codeText(profile.getGenderType(), R.string.Male_st, R.string.Female_st));
        statusText.setText(codeText(profile.getMeritalStatusType(), R.string.Single_st, R.string.Married_st));
        countryText.setText(profile.getCountryName());
        // true gives the customer text, and false gives the merchant text.
        typeText.setText(getResources().getString(profile.getIsCustomer() ? R.string.Customer_st : R.string.Merchant_st));
    }

    /**
     * The server sends "yyyy-MM-ddTHH:mm:ss"; only the date part is shown and edited. Null when
     * there is none.
     */
    private String birthDate() {
        // For example, "1990-05-12T00:00:00" gives "1990-05-12"; a value without "T" comes back
        // whole.
        return profile.getBirthDate() != null ? profile.getBirthDate().split("T")[0] : null;
    }

    /**
     * Codes 1 and 2 as EditProfile uses them for gender and marital status; anything else shows
     * nothing.
     */
    private String codeText(Integer code, int oneRes, int twoRes) {
        // code is an Integer, so null is checked before comparing; for example, gender 1 gives the
        // male text and 3 gives "".
        if (code != null && code == 1) {
            return getResources().getString(oneRes);
        } else if (code != null && code == 2) {
            return getResources().getString(twoRes);
        }
        return "";
    }

    /**
     * The extras are the ones EditProfile reads. "" + turns a missing birthdate into the text
     * "null", which EditProfile takes as "not set".
     */
    private void openEditProfile() {
        Intent intent = new Intent(this, EditProfile.class);
        intent.putExtra("Gender", "" + profile.getGenderType());
        intent.putExtra("FirstName", profile.getFirstName());
        intent.putExtra("LastName", profile.getLastName());
        intent.putExtra("Birthdate", "" + birthDate());
        intent.putExtra("Status", "" + profile.getMeritalStatusType());
        intent.putExtra("CountryId", "" + profile.getCountryId());
        intent.putExtra("IsCustomer", profile.getIsCustomer());
        // The result comes back to onActivityResult with EDIT_PROFILE_REQUEST.
        startActivityForResult(intent, EDIT_PROFILE_REQUEST);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit keeps the shown values and makes no new request.
        if (requestCode == EDIT_PROFILE_REQUEST && resultCode == RESULT_OK) {
            loadProfile();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; a second press leaves the screen with the slide
        // transition.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
            ActivityTransitions.overrideSlideTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUi();
        loadProfile();

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to edit until the profile has loaded.
                if (profile != null) {
                    openEditProfile();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawer != null) {
            // Position 1 matches the one given to DrawerManager, and false selects the item
            // without firing its click action.
            drawer.setSelection(1L, false);
        }
    }
}
