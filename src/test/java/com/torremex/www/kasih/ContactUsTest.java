/*
 * Exercises the contact screen against StoreServer. The first test waits for the store's phone and
 * email to load, sends a message, and checks the server's record, the emptied fields and the
 * success dialog. It then taps the phone, email and WhatsApp rows and inspects the intents they
 * start. The other two cover failure: server errors must close the loading dialog, show a toast
 * and keep the text, and form faults must be reported one at a time with nothing sent.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import storeapi.StoreServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    @Test
    public void storeContactsShownMessageSentAndLinksOpened() throws Exception {
        StoreServer server = Host.server();
        Master master = Host.signedInMaster("+962791403001");
        Intent intent = Host.drawerItem(master, 6);
        assertEquals(ContactUs.class.getName(), intent.getComponent().getClassName());
        ContactUs contact = Host.open(intent);

        final TextView tel = contact.findViewById(R.id.Tel);
        final TextView email = contact.findViewById(R.id.Email);
        // Tel becomes visible once the store's contacts have loaded; up to ten seconds are allowed
        // for that server call.
        assertTrue(Host.runUntil(() -> tel.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Tel: +96265000000", tel.getText().toString());
        assertEquals("Email: info@store.example", email.getText().toString());

        EditText emailField = contact.findViewById(R.id.emailEdit);
        EditText messageField = contact.findViewById(R.id.messageEdit);
        // The email is typed with surrounding spaces, and the server must receive it trimmed, as
        // asserted below.
        emailField.setText(" sami@mail.example ");
        messageField.setText("Is the falafel gluten free?");
        contact.findViewById(R.id.sendButton).performClick();
        // The send finishes asynchronously, so the latest dialog is polled until it is a
        // MaterialDialog titled Message sent.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Message sent".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10000));
        List<JsonObject> messages = server.contactMessages();
        // Messages pile up on the server, so the newest one is taken as this send.
        JsonObject sent = messages.get(messages.size() - 1);
        assertEquals("+962791403001", sent.get("MobileNumber").getAsString());
        assertEquals("sami@mail.example", sent.get("Email").getAsString());
        assertEquals("Is the falafel gluten free?", sent.get("Message").getAsString());
        assertEquals("", emailField.getText().toString());
        assertEquals("", messageField.getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Tapping the phone row opens the dialer with the number filled in rather than placing a
        // call.
        tel.performClick();
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+96265000000", dial.getDataString());

        email.performClick();
        // The email row starts a chooser, so the real SENDTO intent is unwrapped from
        // EXTRA_INTENT; the address appears both as the mailto target and in EXTRA_EMAIL.
        Intent mail = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@store.example", mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{"info@store.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        contact.findViewById(R.id.whatsApp).performClick();
        Intent whatsApp = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The WhatsApp link carries its own number, not the one shown in the Tel row.
        assertEquals("https://api.whatsapp.com/send?phone=15555550100&text=", whatsApp.getDataString());
    }

    /** A send the store answers with no body, or leaves unanswered, closes the loading dialog, says so and keeps the text. */
    @Test
    public void failedSendsCloseTheDialogAndSaySo() throws Exception {
        Host.signIn("+962791403003", true);
        ContactUs contact = Host.open(new Intent(RuntimeEnvironment.getApplication(), ContactUs.class));
        ((EditText) contact.findViewById(R.id.emailEdit)).setText("sami@mail.example");
        ((EditText) contact.findViewById(R.id.messageEdit)).setText("Hello");
        try {
            for (int status : new int[]{500, 0}) {
                // The toast shadow is reset on each pass so the assertion sees only this attempt's
                // toast.
                ShadowToast.reset();
                Host.server().fail("Setting/SendContactMessage", status);
                contact.findViewById(R.id.sendButton).performClick();
                // Right after the click the latest dialog is the loading one, which must be
                // dismissed once the failed request ends.
                MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
                assertTrue("" + status, Host.runUntil(() -> !loading.isShowing(), 5000));
                assertEquals("Something went wrong please try again", ShadowToast.getTextOfLatestToast());
                // The typed message survives the failure so it can be sent again.
                assertEquals("Hello", ((EditText) contact.findViewById(R.id.messageEdit)).getText().toString());
            }
        } finally {
            // Passing null lifts the forced failure even when an assertion failed, in case the
            // same server instance serves later sends.
            Host.server().fail("Setting/SendContactMessage", null);
        }
    }

    /** The form stops at the first fault in order (empty email, invalid email, empty message) and sends nothing. */
    @Test
    public void formFaultsAreShownOneAtATimeAndNothingIsSent() throws Exception {
        StoreServer server = Host.server();
        Host.signIn("+962791403002", true);
        ContactUs contact = Host.open(new Intent(RuntimeEnvironment.getApplication(), ContactUs.class));
        EditText emailField = contact.findViewById(R.id.emailEdit);
        EditText messageField = contact.findViewById(R.id.messageEdit);
        TextInputLayout emailInput = contact.findViewById(R.id.emailInput);
        TextInputLayout messageInput = contact.findViewById(R.id.messageInput);
        // Counting the messages first lets the final check show that this test added none.
        int before = server.contactMessages().size();

        messageField.setText("Hello");
        contact.findViewById(R.id.sendButton).performClick();
        // Email is checked first, so an empty email is reported even though a message is present.
        assertEquals("Please enter your email", "" + emailInput.getError());

        emailField.setText("sami@mail");
        contact.findViewById(R.id.sendButton).performClick();
        // An address with no domain suffix is rejected, and the field is wiped while the message
        // text is kept.
        assertEquals("Please enter a valid email", "" + emailInput.getError());
        assertEquals("", emailField.getText().toString());
        assertEquals("Hello", messageField.getText().toString());

        emailField.setText("sami@mail.example");
        // A message of only spaces counts as empty.
        messageField.setText("   ");
        contact.findViewById(R.id.sendButton).performClick();
        // Once the email is valid its earlier error is cleared, and focus moves to the faulty
        // message field.
        assertNull(emailInput.getError());
        assertEquals("Please write a message", "" + messageInput.getError());
        assertTrue(messageField.hasFocus());

        Host.run(300);
        // No loading dialog appeared in any of the three attempts, and the server recorded nothing
        // new.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, server.contactMessages().size());
    }
}
