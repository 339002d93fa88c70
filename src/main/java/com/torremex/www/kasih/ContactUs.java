/*
 * Shows a contact screen that loads the call number, SMS number and email from the API, fades them
 * in, and lets the user send a message through an email-and-message form. onCreate builds the
 * screen and drawer, starts the contact-info request, then wires the listeners. The info callback
 * fills telephone, smsNumber and email, and the tap handlers for the phone and email rows read
 * those fields later. Sending runs validateForm, then buildEmailBody, then a network check, then
 * an asynchronous post covered by a loading dialog that each response path dismisses. The back key
 * closes an open drawer before it leaves the screen.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputLayout;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.ContactUsItems;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.torremex.www.kasih.utils.DrawerManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUs extends BaseActivity {
    /**
     * Set by setupScreen from DrawerManager; onResume and handleBack check it for null before use.
     */
    private com.mikepenz.materialdrawer.Drawer drawer;

    private EditText emailField;
    private EditText messageField;

    private TextView telText;
    private TextView emailText;
    private ScrollView scrollView;
    private ImageView notificationIcon;
    private Button sendButton;
    /**
     * Filled only by a successful contact-info response and null until then.
     */
    private String telephone, smsNumber, email;
    /**
     * Created for each send and dismissed in every branch of that send's callback.
     */
    private MaterialDialog progressDialog;
    private TextInputLayout emailInput, messageInput;
    private ImageView whatsAppIcon;


    /**
     * Called only from a successful contact-info response, so the rows appear only once they hold
     * loaded data. All three views are revealed together after 500 ms, each with its own fade
     * direction; telText and emailText start INVISIBLE from setupScreen, so they keep their layout
     * space while hidden.
     */
    private void startAnimations() {

        telText.postDelayed(new Runnable() {
            @Override
            public void run() {
                telText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(telText);
            }
        }, 500L);


        emailText.postDelayed(new Runnable() {
            @Override
            public void run() {
                emailText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(emailText);
            }
        }, 500L);

        whatsAppIcon.postDelayed(new Runnable() {
            public void run() {
                whatsAppIcon.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(whatsAppIcon);
            }
        }, 500L);

    }

    /**
     * Uses the cached id and token. Fields and texts change only when the returned ContactUsItems
     * is non-null and getIsSucceeded() holds. Otherwise, including the empty failure callback, the rows
     * stay invisible and telephone stays null, so the dial shortcut does nothing.
     */
    private void loadContactInfo() {
        ApiClient.getInstance(this.getApplicationContext()).getService().getContactUs(AppState.cachedId, AppState.languageId).enqueue(new Callback<ContactUsItems>() {
            @Override
            public void onResponse(Call<ContactUsItems> call, Response<ContactUsItems> response) {
                if (response.body() != null) {
                    ContactUsItems contactUsItems = response.body();
                    if (contactUsItems.getIsSucceeded()) {
                        telephone = contactUsItems.getContactCallNumber();
                        smsNumber = contactUsItems.getContactSmsNumber();
                        email = contactUsItems.getContactEmail();
                        // Tel_st is a format string, and the number is inserted as its argument.
                        telText.setText(getResources().getString(R.string.Tel_st, telephone));

                        // Concatenating with an empty string turns a null email into the text null
                        // instead of passing null as the argument.
                        emailText.setText(getResources().getString(R.string.EmailT_st, "" + email));
                        startAnimations();
                    }
                }
            }

            @Override
            public void onFailure(Call<ContactUsItems> call, Throwable t) {

            }
        });

    }

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout;
     * toolbar is assigned here but is not declared in this class.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        notificationIcon = findViewById(R.id.notification);
        emailField = findViewById(R.id.emailEdit);
        messageField = findViewById(R.id.messageEdit);
        telText = findViewById(R.id.Tel);
        emailText = findViewById(R.id.Email);
        scrollView = findViewById(R.id.scrollContact);
        sendButton = findViewById(R.id.sendButton);
        emailInput = findViewById(R.id.emailInput);
        messageInput = findViewById(R.id.messageInput);
        whatsAppIcon = findViewById(R.id.whatsApp);

    }

    private void setupScreen() {
        // Replaces the process-wide default handler, so from now on uncaught exceptions on any
        // thread go to this CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), ContactUs.class, "ContactUs"));
        this.setContentView(R.layout.activity_contact_us);
        // Keeps the keyboard hidden when the screen opens, even though the form has edit fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews();
        this.setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setToolbarTitle(this.getResources(), R.string.ContactUs_st, null);
        // Index 6 is the same item that onResume reselects; the built drawer is stored back into
        // the field.
        DrawerManager drawerManager = new DrawerManager(drawer, 6);
        drawer = drawerManager.buildDrawer(this, toolbar);
        notificationIcon.setVisibility(View.GONE);
        // Hidden until startAnimations fades them in after a successful load.
        telText.setVisibility(View.INVISIBLE);
        emailText.setVisibility(View.INVISIBLE);
        AppUtils.tintEditText(emailField, Colors.editTextColor);
        AppUtils.tintEditText(messageField, Colors.editTextColor);

    }

    private RequestBody buildEmailBody() {
        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject();
            jsonBody.put("Email", emailField.getText().toString().trim());
            jsonBody.put("Message", messageField.getText().toString().trim());
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Marks one invalid field: it shakes the field, clears its text, shows the message on its
     * TextInputLayout, focuses it and scrolls until the field's bottom edge is in view. Because
     * the text is cleared, a rejected email has to be typed again in full.
     */
    private void showFieldError(EditText editText, TextInputLayout textInputLayout, int resource) {
        YoYo.with(Techniques.Shake).playOn(editText);
        editText.setText("");
        textInputLayout.setError(getResources().getString(resource));
        editText.requestFocus();
        scrollView.smoothScrollTo(0, editText.getBottom());
    }

    private void setListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless all three checks in validateForm pass.
                if (validateForm()) {
                    RequestBody emailBody = buildEmailBody();
                    // Without a connection, no dialog opens and no request is made.
                    if (DialogUtils.ensureInternet(ContactUs.this, false)) {
                        progressDialog = DialogUtils.showLoadingDialog(ContactUs.this);
                        progressDialog.show();
                        // The cached id and language id go with the body, as in loadContactInfo.
                        ApiClient.getInstance(getApplicationContext()).getService().sendContactMessage(emailBody, AppState.cachedId, AppState.languageId).enqueue(new Callback<DataResponse>() {
                            @Override
                            public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                                if (response.body() != null) {
                                    DataResponse dataResponse = response.body();
                                    // On success the form is emptied, and a dialog that cannot be
                                    // cancelled and closes only through its OK button confirms the
                                    // send.
                                    if (dataResponse.getIsSucceeded()) {
                                        progressDialog.dismiss();
                                        emailField.setText("");
                                        messageField.setText("");
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(ContactUs.this);
                                        builder.title(R.string.contactUsSend_st);
                                        builder.content(R.string.thanksWeWillContact_st);
                                        builder.contentColor(Colors.dialogColor);
                                        builder.titleColor(Colors.dialogColor);
                                        builder.positiveColor(Colors.dialogColor);
                                        builder.positiveText(R.string.oK_st);
                                        builder.callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        });

                                        builder.cancelable(false);
                                        builder.show();
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(ContactUs.this, "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A response without a body, which Retrofit gives for non-2xx
                                    // replies, ends the same way as a refused send.
                                    progressDialog.dismiss();
                                    Toast.makeText(ContactUs.this, "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<DataResponse> call, Throwable t) {
                                // A failed call closes the loading dialog with a message; the typed text is
                                // kept.
                                progressDialog.dismiss();
                                Toast.makeText(ContactUs.this, "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }
        });

        telText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number exists only after a successful load, so before that a tap does
                // nothing.
                if (telephone != null) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + telephone));
                    startActivity(intent);
                }
            }
        });

        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] to = {email};
                // A mailto URI with ACTION_SENDTO limits the choice to apps that handle email; the
                // address is also passed as EXTRA_EMAIL.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Example Application");
                intent.putExtra(Intent.EXTRA_TEXT, "Dears \n");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.SendEmail_st)));
            }
        });

        whatsAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens WhatsApp with a fixed number and empty text, independent of the loaded
                // contact data.
                AppUtils.openWhatsApp(ContactUs.this, "+15555550100", "");
            }
        });
    }


    /**
     * Clears old errors first so a corrected field drops its message, then checks in order that
     * the email is not blank, that AppUtils.isValidEmail accepts it, and that the message is not
     * blank. It stops at the first failure, so at most one field shows an error, and input of only
     * spaces counts as blank because of trim.
     */
    private boolean validateForm() {
        emailInput.setError(null);
        messageInput.setError(null);

        if (emailField.getText().toString().trim().length() < 1) {
            showFieldError(emailField, emailInput, R.string.pleaseAddEmail_st);
            return false;
        } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
            showFieldError(emailField, emailInput, R.string.pleaseAddValidEmail_st);
            return false;
        } else if (messageField.getText().toString().trim().length() < 1) {
            showFieldError(messageField, messageInput, R.string.pleaseAddaMessage_st);
            return false;
        }
        return true;

    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));

    }

    @Override
    public void onBackPressed() {
        // Going through handleBack makes the back key close an open drawer first.
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupScreen comes first because the info callback and setListeners both use the bound
        // views.
        super.onCreate(savedInstanceState);
        setupScreen();
        AppUtils.prepareActivity(this);
        loadContactInfo();
        setListeners();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawer != null) {
            // Marks the contact item again, index 6 as in setupScreen, on return to this screen;
            // false keeps the drawer from firing that item's click action.
            drawer.setSelection(6L, false);
        }
    }

    /**
     * With the drawer open, back only closes it; otherwise the activity goes back and the slide
     * transition is applied right after.
     */
    public void handleBack() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
            ActivityTransitions.overrideSlideTransition(this);

        }
    }
}
