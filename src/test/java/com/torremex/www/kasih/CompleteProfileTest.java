/*
 * Drives the profile-completion screen against StoreServer under Robolectric. The first test fills
 * the names, picks a birthday in the date dialog, sets both spinners and the merchant option, then
 * saves. It checks the activity that opens next, the preferences the screen wrote, and the profile
 * read back from the server. The second test checks that bad names stop the save before anything
 * is sent or started.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.widget.EditText;

import com.torremex.www.kasih.items.ProfileItems;
import com.torremex.www.kasih.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    /** CompleteProfile as Splash and VerifyActivity start it: no extras. */
    private CompleteProfile open() throws Exception {
        return Host.open(new Intent(RuntimeEnvironment.getApplication(), CompleteProfile.class));
    }

    private ProfileItems profile(String mobile) throws Exception {
        // Reads back what the server stored for a mobile by sending that number's server-issued
        // token as a bearer header, so assertions see the saved record rather than screen state.
        return Host.api().getProfile("bearer " + server.accessToken(mobile), "2").execute().body();
    }

    private void type(CompleteProfile screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void filledProfileIsSavedThenReferralCodeOpens() throws Exception {
        // Each test signs in with its own mobile, so profile records on the server do not mix
        // between tests.
        Host.signIn("+962799040001", false);
        CompleteProfile screen = open();
        type(screen, R.id.FirstName, "Rana");
        type(screen, R.id.LastName, "Khalil");
        screen.findViewById(R.id.birthday).performClick();
        Host.run(100);
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Dialog");
        // Months are zero-based here: month 4 is May, so the field shows 1990-5-12 unpadded while
        // the server stores 1990-05-12T00:00:00.
        picker.onDayOfMonthSelected(1990, 4, 12);
        // The OK button belongs to the picker library's layout, so its id is resolved by name at
        // run time instead of through an R constant.
        picker.getView().findViewById(screen.getResources().getIdentifier("mdtp_ok", "id", screen.getPackageName())).performClick();
        assertEquals("1990-5-12", ((EditText) screen.findViewById(R.id.birthday)).getText().toString());
        ((MaterialSpinner) screen.findViewById(R.id.GenderSpinner)).setSelection(2);
        ((MaterialSpinner) screen.findViewById(R.id.StatusSpinner)).setSelection(2);
        // The merchant choice is what makes IsCustomer false both in preferences and in the saved
        // profile.
        screen.findViewById(R.id.MerchantRadioButton).performClick();
        Host.run(100);

        screen.findViewById(R.id.buttonSave).performClick();
        // Saving waits on a server round trip, so the test allows up to five seconds for the next
        // started activity.
        Intent started = Host.awaitStarted(5000);

        assertEquals(ReferralCode.class.getName(), started.getComponent().getClassName());
        assertEquals("true", AppUtils.loadString("isCompleted", screen));
        assertFalse(AppUtils.getBooleanPref("IsCustomer", screen));
        ProfileItems saved = profile("+962799040001");
        assertEquals("Rana", saved.getFirstName());
        assertEquals("Khalil", saved.getLastName());
        assertEquals("1990-05-12T00:00:00", saved.getBirthDate());
        assertEquals(Integer.valueOf(2), saved.getGenderType());
        assertEquals(Integer.valueOf(2), saved.getMeritalStatusType());
        assertFalse(saved.getIsCustomer());
    }

    @Test
    public void missingOrShortNamesAreNotSent() throws Exception {
        Host.signIn("+962799040002", false);
        CompleteProfile screen = open();

        type(screen, R.id.LastName, "Khalil");
        screen.findViewById(R.id.buttonSave).performClick();
        Host.run(300);
        // With the first name empty the save is dropped silently, with no toast, unlike the
        // short-name case below.
        assertNull(ShadowToast.getLatestToast());

        type(screen, R.id.FirstName, "Rana");
        // A two-letter last name is too short and gets the minimum-characters toast.
        type(screen, R.id.LastName, "Kh");
        screen.findViewById(R.id.buttonSave).performClick();
        Host.run(300);
        assertEquals(screen.getString(R.string.minumumChar_st), ShadowToast.getTextOfLatestToast());

        // Neither attempt may start an activity or write a first name, which the server still
        // reports as null.
        assertNull(Host.nextStarted());
        assertNull(profile("+962799040002").getFirstName());
    }
}
