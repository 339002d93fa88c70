/*
 * Tests VerifyActivity, the code-entry screen that SignUp leads to, against StoreServer. A right
 * code stores the tokens and routes by the account's state, while a short or wrong code is handled
 * on the screen. Resend works after the countdown, and the wrong-number link returns to SignUp.
 * signedUp makes the sign-up call directly through Host.api() and stores the temporary token where
 * SignUp would, so tests begin at VerifyActivity without driving SignUp. open then cuts the
 * countdown short, and enterCode waits for either a started screen or a shown MaterialDialog.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    private StoreServer server;
    /**
     * One-element array so the runUntil lambda can hand back the intent it finds.
     */
    private final Intent[] started = new Intent[1];

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        AppState.cachedPhone = "en";
        AppState.languageId = "2";
    }

    /** Signs the number up as SignUp does and returns the intent SignUp starts VerifyActivity with. */
    private Intent signedUp(String digits) throws Exception {
        // Sends the digits with a leading plus, CountryId "113" and language "2", matching
        // AppState.languageId. getData() is the temporary token. A response with no body throws
        // here instead of opening the screen.
        String tempSessionToken = Host.api().signUp(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                "{\"MobileNumber\":\"+" + digits + "\",\"CountryId\":\"113\"}"), "2").execute().body().getData();
        AppState.tempSessionToken = tempSessionToken;
        AppUtils.savePreference("TempSessionToken", tempSessionToken, RuntimeEnvironment.getApplication());
        return new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class).putExtra("userPhone", digits);
    }

    /** Opens the screen with its resend countdown at its last seconds, so the countdown's timer ends soon. */
    private VerifyActivity open(Intent intent) throws Exception {
        VerifyActivity screen = Host.open(intent);
        screen.secondsLeft = 2;
        return screen;
    }

    private Intent enterCode(VerifyActivity screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.PhoneEdit)).setText(code);
        screen.findViewById(R.id.verifyButton).performClick();
        started[0] = null;
        // instanceof also rules out a null dialog. A positive button with visibility 0
        // (View.VISIBLE) means the dialog has been built and shown.
        Host.runUntil(() -> (started[0] = Host.nextStarted()) != null
                || ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == 0, 5000);
        return started[0];
    }

    @Test
    public void rightCodeSavesTheSessionAndOpensCompleteProfileForANewUser() throws Exception {
        VerifyActivity screen = open(signedUp("962799020001"));

        // A new user is sent to CompleteProfile. AccessToken is stored with a "bearer " prefix and
        // mirrored in AppState.cachedId, isCompleted is "false", the number is kept with its plus,
        // and TempSessionToken is removed.
        Intent next = enterCode(screen, server.lastCode("+962799020001"));

        assertEquals(CompleteProfile.class.getName(), next.getComponent().getClassName());
        assertEquals("bearer " + server.accessToken("+962799020001"), AppUtils.loadString("AccessToken", screen));
        assertEquals(server.sessionToken("+962799020001"), AppUtils.loadString("SessionToken", screen));
        assertEquals(AppState.cachedId, AppUtils.loadString("AccessToken", screen));
        assertEquals("false", AppUtils.loadString("isCompleted", screen));
        assertEquals("+962799020001", AppUtils.loadString("customerMobile", screen));
        assertNull(AppUtils.loadString("TempSessionToken", screen));
    }

    @Test
    public void returningUsersGoToReferralCodeOrMasterByTheirReferral() throws Exception {
        // Both users are signed in first, and the second adds the first's code. This leaves 0002
        // with no referral and 0003 with one.
        Host.signIn("+962799020002", true);
        String referrerCode = Host.api().getUserCode("bearer " + server.accessToken("+962799020002"), "2").execute().body().getData();
        Host.signIn("+962799020003", true);
        Host.api().addReferralCode(referrerCode, "bearer " + server.accessToken("+962799020003"), "2").execute();
        // Both sign in again on a new device; the stand-in lets the code be sent again at once.
        AppUtils.removePreference("isCompleted", RuntimeEnvironment.getApplication());
        AppUtils.removePreference("IsCustomer", RuntimeEnvironment.getApplication());
        // The old value is kept for the finally block. A wait of 0 lets signedUp send new codes to
        // numbers signed up moments before.
        com.google.gson.JsonElement wait = server.data().get("CodeResendSeconds");
        server.data().addProperty("CodeResendSeconds", 0);
        try {
            // A completed user with no referral goes to ReferralCode. isCompleted and IsCustomer
            // must come back from the server's answer, since both were removed above.
            Intent withoutReferral = enterCode(open(signedUp("962799020002")), server.lastCode("+962799020002"));
            assertEquals(ReferralCode.class.getName(), withoutReferral.getComponent().getClassName());
            assertEquals("true", AppUtils.loadString("isCompleted", RuntimeEnvironment.getApplication()));
            assertTrue(AppUtils.getBooleanPref("IsCustomer", RuntimeEnvironment.getApplication()));

            // A completed user with a referral goes straight to Master with the openAppCount
            // extra.
            Intent withReferral = enterCode(open(signedUp("962799020003")), server.lastCode("+962799020003"));
            assertEquals(Master.class.getName(), withReferral.getComponent().getClassName());
            assertEquals("openAppCount", withReferral.getStringExtra("openAppCount"));
        } finally {
            server.data().add("CodeResendSeconds", wait);
        }
    }

    @Test
    public void wrongCodeShowsADialogAndClearsTheField() throws Exception {
        VerifyActivity screen = open(signedUp("962799020004"));
        EditText codeField = screen.findViewById(R.id.PhoneEdit);

        // Fewer than 4 characters are not sent.
        codeField.setText("12");
        screen.findViewById(R.id.verifyButton).performClick();
        // A fixed run, because a code that is not sent produces nothing to wait for. The typed
        // text must stay as it was.
        Host.run(200);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("12", codeField.getText().toString());

        String right = server.lastCode("+962799020004");
        // "0000" unless that is the right code, in which case "1111", so the entry is always
        // wrong.
        String wrong = right.equals("0000") ? "1111" : "0000";
        // Null means the dialog, not a started screen, ended the wait. The field is emptied and no
        // access token is saved.
        assertNull(enterCode(screen, wrong));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.WrongcodeDialog_st), dialog.getContentView().getText().toString());
        assertEquals("", codeField.getText().toString());
        assertNull(AppUtils.loadString("AccessToken", screen));
    }

    @Test
    public void resendIsOfferedAfterTheCountdownAndSendsANewCode() throws Exception {
        VerifyActivity screen = open(signedUp("962799020005"));
        Button resend = screen.findViewById(R.id.resendButton);
        // Resend starts disabled. With secondsLeft at 2, the countdown ends and enables it well
        // within the 3000 limit.
        assertFalse(resend.isEnabled());
        Host.runUntil(resend::isEnabled, 3000);
        assertTrue(resend.isEnabled());

        String first = server.lastCode("+962799020005");
        // The server's clock as it is when the countdown has run its 58 s.
        server.setNow(LocalDateTime.now().plusSeconds(58));
        try {
            resend.performClick();
            // The click disables resend again while the new code is requested.
            assertFalse(resend.isEnabled());
            // Waits for the server to hold a different code under the same number, which is then
            // checked as accepted.
            Host.runUntil(() -> !first.equals(server.lastCode("+962799020005")), 3000);
            String second = server.lastCode("+962799020005");
            assertNotEquals(first, second);
            // Shortens the countdown that the resend restarted, as open does for the first one.
            screen.secondsLeft = 2;
            assertEquals(CompleteProfile.class.getName(), enterCode(screen, second).getComponent().getClassName());
        } finally {
            server.setNow(null);
        }
    }

    @Test
    public void wrongNumberGoesBackToSignUp() throws Exception {
        VerifyActivity screen = open(signedUp("962799020006"));
        screen.findViewById(R.id.wrong).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the number being verified.
        assertTrue(dialog.getContentView().getText().toString().endsWith("962799020006"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Intent back = Host.nextStarted();
        assertEquals(SignUp.class.getName(), back.getComponent().getClassName());
        // The flag brings an existing SignUp forward instead of stacking a new one. The temporary
        // token is removed, while the code sent earlier stays on the server.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertNull(AppUtils.loadString("TempSessionToken", screen));
        assertNotNull(server.lastCode("+962799020006"));
    }
}
