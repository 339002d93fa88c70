/*
 * Drives the SignUp screen against the StoreServer from Host.server(). A valid number leads to
 * VerifyActivity with a code sent, and malformed numbers are stopped on the device. A country
 * picked in CountriesActivity changes the calling code, a failed country list ends
 * CountriesActivity's progress with a toast, and server refusals show as field errors. submit
 * types a number, clicks the button and waits until a screen starts or the number field shows an
 * error, so each test reads a single outcome. setUp clears tempSessionToken so the token checks
 * see only what the test's own sign-up stored.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;
    /**
     * One-element array so the runUntil lambda can store the intent it finds, since a lambda
     * cannot assign a local variable.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // As Splash leaves it for a new user on an English device.
        AppState.cachedPhone = "en";
        AppState.languageId = "2";
        AppState.tempSessionToken = null;
    }

    /**
     * setup() runs the screen to resumed. The controller itself is returned so a test can later
     * deliver a new intent to the same SignUp instance.
     */
    private ActivityController<SignUp> signUpScreen() {
        return Robolectric.buildActivity(SignUp.class, new Intent(RuntimeEnvironment.getApplication(), SignUp.class)).setup();
    }

    private Intent submit(SignUp screen, String number) throws Exception {
        ((EditText) screen.findViewById(R.id.PhoneEdit)).setText(number);
        screen.findViewById(R.id.button).performClick();
        // Reset so the result is null unless this wait itself polls a started screen.
        started[0] = null;
        // The assignment runs on every poll before the error check, so whatever ends the wait,
        // started[0] holds the last intent polled: an intent on success, or null when the field
        // error or the 5000 limit ended it.
        Host.runUntil(() -> (started[0] = Host.nextStarted()) != null
                || ((EditText) screen.findViewById(R.id.PhoneEdit)).getError() != null, 5000);
        return started[0];
    }

    /**
     * Null when the field has no error, which is what the empty-number row expects.
     */
    private String errorOf(SignUp screen) {
        CharSequence error = ((EditText) screen.findViewById(R.id.PhoneEdit)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void numberWithLeadingZeroGoesToVerifyWithItsCode() throws Exception {
        SignUp screen = signUpScreen().get();
        // With no country chosen the screen shows Jordan, and its calling code is put in front of
        // the typed digits.
        assertEquals("Jordan", ((EditText) screen.findViewById(R.id.CountryEdit)).getText().toString());

        // The leading 0 is dropped: 0799010001 becomes 799010001 behind 962. The extra carries
        // 962799010001 without a plus, while the server keeps the code under +962799010001.
        Intent next = submit(screen, "0799010001");

        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("962799010001", next.getStringExtra("userPhone"));
        assertNotNull(server.lastCode("+962799010001"));
        // The temporary token is held both in AppState and in preferences, and the two must match.
        assertNotNull(AppState.tempSessionToken);
        assertEquals(AppState.tempSessionToken, AppUtils.loadString("TempSessionToken", screen));
    }

    @Test
    public void badNumbersAreRefusedBeforeSending() throws Exception {
        SignUp screen = signUpScreen().get();
        // Each row is the typed number and the expected field error. The empty row expects no
        // error and no started screen, so the click does nothing. The too-long row has 11 digits,
        // and the too-short row has 8 counting its leading zero.
        String[][] cases = {
                {"", null},
                {"79901ab02", screen.getString(R.string.WrongNumbercontainscharacter_st)},
                {"79901000211", screen.getString(R.string.WrongNumberTooLong_st)},
                {"07990100", screen.getString(R.string.WrongNumberTooShort_st)},
        };
        for (String[] each : cases) {
            ((EditText) screen.findViewById(R.id.PhoneEdit)).setText(each[0]);
            screen.findViewById(R.id.button).performClick();
            // A short fixed run, because a refused number produces nothing that could end a wait.
            Host.run(100);
            // The typed number is the assertion message, so a failure names its row.
            assertEquals(each[0], each[1], errorOf(screen));
            assertNull(each[0], Host.nextStarted());
        }
        // Sent with Jordan's code, the too-long number would be kept under +96279901000211. No
        // code under that key shows it never reached the server.
        assertNull(server.lastCode("+96279901000211"));
    }

    @Test
    public void countryChosenFromTheListIsUsedForTheNumber() throws Exception {
        ActivityController<SignUp> controller = signUpScreen();
        SignUp screen = controller.get();
        screen.findViewById(R.id.CountryEdit).performClick();
        Intent toCountries = Host.nextStarted();
        assertEquals(CountriesActivity.class.getName(), toCountries.getComponent().getClassName());

        CountriesActivity countries = Host.open(toCountries);
        ListView list = countries.findViewById(R.id.searchList);
        // The list fills asynchronously from the server, and 3 is the country count the server's
        // data gives. Filtering is checked only after that, so it does not run on an empty list.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000);
        ((EditText) countries.findViewById(R.id.searchEdit)).setText("emir");
        assertEquals(1, list.getAdapter().getCount());
        // Picks the only remaining row: position 0, id 0, with no view.
        list.performItemClick(null, 0, 0);

        // CountriesActivity answers by starting SignUp with a CountryId extra, not with an
        // activity result. In the server data, 229 is the id of the filtered country.
        Intent back = Host.nextStarted();
        assertEquals(SignUp.class.getName(), back.getComponent().getClassName());
        assertEquals("229", back.getStringExtra("CountryId"));
        // Delivers the intent to the existing SignUp instance, which must refill both the country
        // and the code fields from it.
        controller.newIntent(back);
        assertEquals("United Arab Emirates", ((EditText) screen.findViewById(R.id.CountryEdit)).getText().toString());
        assertEquals("+971", ((EditText) screen.findViewById(R.id.CodeEdit)).getText().toString());

        // The new code replaces Jordan's, giving 971 followed by 509901003.
        Intent next = submit(screen, "509901003");
        assertEquals("971509901003", next.getStringExtra("userPhone"));
        assertNotNull(server.lastCode("+971509901003"));
    }

    /** A country list the store does not give (connection dropped, or an error status) ends the progress and says so. */
    @Test
    public void failedCountryListEndsTheProgressAndSaysSo() throws Exception {
        // Status 0 and status 500 run in turn on the same SignUp. The finally block clears the
        // forced failure so later tests get the list again.
        SignUp screen = signUpScreen().get();
        try {
            for (int status : new int[]{0, 500}) {
                // Cleared each round, so the latest toast is the one this round produced.
                ShadowToast.reset();
                Host.server().fail("Country/GetCountries", status);
                screen.findViewById(R.id.CountryEdit).performClick();
                CountriesActivity countries = Host.open(Host.nextStarted());
                View progress = countries.findViewById(R.id.progressBar);
                // runUntil returns true only if the progress bar was gone before the limit. The
                // status is the message, so a failure names the round.
                assertTrue("" + status, Host.runUntil(() -> progress.getVisibility() == View.GONE, 5000));
                assertEquals(countries.getString(R.string.SomeWrong_st), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            Host.server().fail("Country/GetCountries", null);
        }
    }

    @Test
    public void serverRefusalsShowOnTheNumberField() throws Exception {
        // The first sign-up of 799010004 succeeds, and a second SignUp sends the same number
        // inside the server's resend wait.
        assertNotNull(submit(signUpScreen().get(), "799010004"));

        // The same number again within the resend wait: error 8.
        SignUp again = signUpScreen().get();
        assertNull(submit(again, "799010004"));
        assertEquals(again.getString(R.string.NeedToWait_st), errorOf(again));

        // A calling code typed too long makes a number the server refuses (error 1).
        SignUp wrongCode = signUpScreen().get();
        ((EditText) wrongCode.findViewById(R.id.CodeEdit)).setText("+96299999");
        assertNull(submit(wrongCode, "799010005"));
        assertEquals(wrongCode.getString(R.string.PleaseMobileNumber_st), errorOf(wrongCode));
        assertNull(server.lastCode("+96299999799010005"));
    }
}
