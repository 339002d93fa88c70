/*
 * Tests the profile flow end to end in Robolectric. The drawer opens ProfileActivity, and its edit
 * button starts EditProfile. EditProfile's save empties the basket only after a confirmation
 * dialog, then finishes with RESULT_OK. Passing that result back to ProfileActivity makes it load
 * the profile again and show the new values. A second test checks that EditProfile's validation
 * stops a save before the dialog appears. Both tests store a basket first, so the test can check
 * whether it was cleared or kept.
 */
package com.torremex.www.kasih;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
    /**
     * One item with quantity 2, matching the BasketNumber of 2 that storeBasket writes, so both
     * stores hold the same basket.
     */
    private static final String BASKET = "{\"BasketItems\":[{\"ItemId\":\"4\",\"ItemName\":\"Falafel\",\"ItemQuantity\":\"2\"}]}";

    @Test
    public void profileFromDrawerIsEditedSavedAndShownAgain() throws Exception {
        // Host.signedInMaster returns a running Master for a user signed in with this mobile, and
        // the profile values asserted below belong to that user.
        Master master = Host.signedInMaster("+962791401001");
        storeBasket(master);

        // Drawer position 1 must lead to ProfileActivity; the intent is checked before the screen
        // is opened from it.
        Intent profileIntent = Host.drawerItem(master, 1);
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        ProfileActivity profile = Host.open(profileIntent);
        final TextView name = profile.findViewById(R.id.nameText);
        // The name arrives asynchronously, so this polls for up to 10000 ms until the text matches
        // rather than reading it at once.
        assertTrue(Host.runUntil(() -> "Sami Haddad".equals(name.getText().toString()), 10000));
        assertEquals("+962791401001", ((TextView) profile.findViewById(R.id.mobileText)).getText().toString());
        assertEquals("Jordan", ((TextView) profile.findViewById(R.id.countryText)).getText().toString());
        assertEquals("Customer", ((TextView) profile.findViewById(R.id.typeText)).getText().toString());

        profile.findViewById(R.id.editButton).performClick();
        // Host.nextStarted returns the intent the edit button started, carrying the profile fields
        // as extras for EditProfile.
        Intent editIntent = Host.nextStarted();
        assertEquals("null", editIntent.getStringExtra("Birthdate"));
        EditProfile edit = Host.open(editIntent);
        EditText firstName = edit.findViewById(R.id.FirstName);
        // EditProfile fills its fields from those extras, so the first name appears without
        // another request.
        assertEquals("Sami", firstName.getText().toString());
        firstName.setText("Samir");
        ((Spinner) edit.findViewById(R.id.GenderSpinner)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.StatusSpinner)).setSelection(2);
        ((RadioButton) edit.findViewById(R.id.MerchantRadioButton)).performClick();
        // Clicking the birthday field opens the date picker; Host.run lets it show before the
        // chosen date is delivered straight to onDateSet.
        edit.findViewById(R.id.birthday).performClick();
        Host.run(100);
        // The month argument is zero-based, as in DatePickerDialog: 4 here becomes May, which is
        // why the profile later shows 1990-05-12.
        edit.onDateSet(null, 1990, 4, 12);
        // Save leaves the screen waiting for the basket confirmation, so nothing below it has
        // taken effect yet.
        edit.findViewById(R.id.buttonSave).performClick();

        // The basket is emptied only after the confirmation.
        assertEquals(2, AppUtils.getInt("BasketNumber", edit));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After confirmation the request completes asynchronously, so the test waits up to 10000
        // ms for EditProfile to finish.
        assertTrue(Host.runUntil(edit::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, AppUtils.getInt("BasketNumber", edit));
        // The clear keeps the JSON wrapper and empties only its item array.
        assertEquals("{\"BasketItems\":[]}", Host.load("Basket"));
        // IsChanged is set by a successful save, and IsCustomer follows the merchant radio button
        // chosen above.
        assertTrue(AppUtils.getBooleanPref("IsChanged", edit));
        assertFalse(AppUtils.getBooleanPref("IsCustomer", edit));

        // Robolectric does not return the result by itself; delivering RESULT_OK is what makes
        // ProfileActivity load the profile again.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(Host.runUntil(() -> "Samir Haddad".equals(name.getText().toString()), 10000));
        // Spinner position 1 shows as Male, position 2 as Married, and the merchant choice as
        // Merchant.
        assertEquals("1990-05-12", ((TextView) profile.findViewById(R.id.birthDateText)).getText().toString());
        assertEquals("Male", ((TextView) profile.findViewById(R.id.genderText)).getText().toString());
        assertEquals("Married", ((TextView) profile.findViewById(R.id.statusText)).getText().toString());
        assertEquals("Merchant", ((TextView) profile.findViewById(R.id.typeText)).getText().toString());
    }

    /** Each missing field stops the save before the basket dialog: no dialog, nothing sent, basket kept. */
    @Test
    public void editProfileStopsAtAnEmptyNameOrAMissingChoice() throws Exception {
        // Signs in without opening Master, because EditProfile is started directly here.
        Host.signIn("+962791401002", true);
        // The extras mimic what ProfileActivity passes, with Status given as the text null so the
        // marital status spinner stays at its hint.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)
                .putExtra("Gender", "1").putExtra("FirstName", "Sami").putExtra("LastName", "Haddad")
                .putExtra("Birthdate", "1990-05-12").putExtra("Status", "null").putExtra("CountryId", "113")
                .putExtra("IsCustomer", true);
        EditProfile edit = Host.open(intent);
        // The basket is stored after EditProfile opens, so the asserts below show that the
        // rejected saves did not touch it.
        storeBasket(edit);
        Host.run(100);
        EditText firstName = edit.findViewById(R.id.FirstName);

        // Whitespace counts as empty: the save moves focus to the name field and shows no dialog.
        firstName.setText("  ");
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(firstName.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());

        // Name given, marital status still at its hint.
        firstName.setText("Samir");
        // With a valid name, the unset marital status alone must still block the dialog.
        edit.findViewById(R.id.buttonSave).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals(2, AppUtils.getInt("BasketNumber", edit));
        assertEquals(BASKET, Host.load("Basket"));
        // Every rejected save leaves EditProfile open.
        assertFalse(edit.isFinishing());
    }

    /**
     * The count goes to shared preferences through AppUtils, while the basket JSON is written
     * through Host.save, so the asserts read them from different places.
     */
    private void storeBasket(Activity activity) throws Exception {
        AppUtils.saveInt("BasketNumber", 2, activity);
        Host.save("Basket", BASKET);
    }
}
