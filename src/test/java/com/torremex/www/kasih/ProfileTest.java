package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.network.ApiCallback;
import com.torremex.www.kasih.network.ApiHelper;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String BASKET = "{\"BasketItems\":[{\"ItemId\":\"4\",\"ItemName\":\"Falafel\",\"ItemQuantity\":\"2\"}]}";

    private final String[] stored = new String[2];

    @Test
    public void profileFromDrawerIsEditedSavedAndShownAgain() throws Exception {
        Host.signIn("+962791401001", true);
        Master master = Host.open(new Intent(RuntimeEnvironment.getApplication(), Master.class));
        storeBasket(master);

        Intent profileIntent = drawerItem(master, 1);
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        ProfileActivity profile = Host.open(profileIntent);
        final TextView name = profile.findViewById(R.id.nameText);
        assertTrue(Host.runUntil(() -> "Sami Haddad".equals(name.getText().toString()), 10000));
        assertEquals("+962791401001", ((TextView) profile.findViewById(R.id.mobileText)).getText().toString());
        assertEquals("Jordan", ((TextView) profile.findViewById(R.id.countryText)).getText().toString());
        assertEquals("Customer", ((TextView) profile.findViewById(R.id.typeText)).getText().toString());

        profile.findViewById(R.id.editButton).performClick();
        Intent editIntent = Host.nextStarted();
        assertEquals("null", editIntent.getStringExtra("Birthdate"));
        EditProfile edit = Host.open(editIntent);
        EditText firstName = edit.findViewById(R.id.FirstName);
        assertEquals("Sami", firstName.getText().toString());
        firstName.setText("Samir");
        ((Spinner) edit.findViewById(R.id.GenderSpinner)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.StatusSpinner)).setSelection(2);
        ((RadioButton) edit.findViewById(R.id.MerchantRadioButton)).performClick();
        edit.findViewById(R.id.birthday).performClick();
        Host.run(100);
        edit.onDateSet(null, 1990, 4, 12);
        edit.findViewById(R.id.buttonSave).performClick();

        // The basket is emptied only after the confirmation.
        assertEquals(2, AppUtils.getInt("BasketNumber", edit));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Host.runUntil(edit::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, AppUtils.getInt("BasketNumber", edit));
        assertEquals("{\"BasketItems\":[]}", loadStored(edit, "Basket"));
        assertTrue(AppUtils.getBooleanPref("IsChanged", edit));
        assertFalse(AppUtils.getBooleanPref("IsCustomer", edit));

        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(Host.runUntil(() -> "Samir Haddad".equals(name.getText().toString()), 10000));
        assertEquals("1990-05-12", ((TextView) profile.findViewById(R.id.birthDateText)).getText().toString());
        assertEquals("Male", ((TextView) profile.findViewById(R.id.genderText)).getText().toString());
        assertEquals("Married", ((TextView) profile.findViewById(R.id.statusText)).getText().toString());
        assertEquals("Merchant", ((TextView) profile.findViewById(R.id.typeText)).getText().toString());
    }

    /** Each missing field stops the save before the basket dialog: no dialog, nothing sent, basket kept. */
    @Test
    public void editProfileStopsAtAnEmptyNameOrAMissingChoice() throws Exception {
        Host.signIn("+962791401002", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)
                .putExtra("Gender", "1").putExtra("FirstName", "Sami").putExtra("LastName", "Haddad")
                .putExtra("Birthdate", "1990-05-12").putExtra("Status", "null").putExtra("CountryId", "113")
                .putExtra("IsCustomer", true);
        EditProfile edit = Host.open(intent);
        storeBasket(edit);
        Host.run(100);
        EditText firstName = edit.findViewById(R.id.FirstName);

        firstName.setText("  ");
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(firstName.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());

        // Name given, marital status still at its hint.
        firstName.setText("Samir");
        edit.findViewById(R.id.buttonSave).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals(2, AppUtils.getInt("BasketNumber", edit));
        assertEquals(BASKET, loadStored(edit, "Basket"));
        assertFalse(edit.isFinishing());
    }

    private void storeBasket(Activity activity) throws Exception {
        AppUtils.saveInt("BasketNumber", 2, activity);
        ApiHelper where = new ApiHelper(activity);
        stored[1] = null;
        AppState.userStore.saveData("Basket", BASKET, 0, callback(), where.url, where.token);
        assertTrue(Host.runUntil(() -> "saved".equals(stored[1]), 5000));
    }

    private String loadStored(Activity activity, String key) throws Exception {
        ApiHelper where = new ApiHelper(activity);
        stored[1] = null;
        AppState.userStore.loadData(key, 0, callback(), where.url, where.token);
        assertTrue(Host.runUntil(() -> "loaded".equals(stored[1]), 5000));
        return stored[0];
    }

    private ApiCallback callback() {
        return new ApiCallback() {
            @Override
            public void onSuccess(String key, String value, int requestCode) {
                stored[0] = value;
                stored[1] = "loaded";
            }

            @Override
            public void onDataChanged(String key, String value, int requestCode) {
            }

            @Override
            public void onDataSaved(String key, int requestCode) {
                stored[1] = "saved";
            }

            @Override
            public void onError(String key, int requestCode) {
            }
        };
    }

    /** Taps the drawer item at position and returns the screen it started. */
    private static Intent drawerItem(Activity host, int position) throws Exception {
        while (Host.nextStarted() != null) {
            // earlier starts (the permission request) are not this job's
        }
        RecyclerView list = find(host.getWindow().getDecorView());
        list.scrollToPosition(position);
        Host.run(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Host.nextStarted();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
