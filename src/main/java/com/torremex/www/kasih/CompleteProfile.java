/*
 * Collects a new user's first and last name, optional birthday, gender and marital status, and
 * whether they are a customer, then posts them as JSON to the completeProfile service. Widget
 * listeners keep genderValue, maritalStatusValue, isCustomer and the birthday text current. The
 * save button runs validateForm, then buildRequestBody, then the network call, which is guarded by
 * a 10-second timeout posted on handler. A successful reply stores the "isCompleted" and
 * "IsCustomer" preferences, starts ReferralCode and finishes this screen. Back presses show
 * DialogUtils.showCannotGoBackDialog instead of the default back behaviour.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.ganfra.materialspinner.MaterialSpinner;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteProfile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private EditText firstNameField, lastNameField, birthdayField;
    private MaterialSpinner genderSpinner;
    private MaterialSpinner statusSpinner;
    private ScrollView scrollView;
    private MaterialDialog loadingDialog;
    private Button saveButton;
    /**
     * These hold the codes sent to the server: "" while a spinner shows its prompt, otherwise "1"
     * or "2". buildRequestBody leaves out any field that is still empty.
     */
    private String genderValue = "", maritalStatusValue = "";
    private RadioGroup customerRadioGroup;
    /**
     * Set by the radio group listener; it starts true because setupListeners checks the customer
     * button after installing that listener.
     */
    private boolean isCustomer;
    /**
     * Picks which field onDateSet fills; the birthday click sets it to 0, the only value onDateSet
     * acts on.
     */
    private int dateTarget;

    Calendar calendar;
    /**
     * Built during field initialization with this activity as the date listener, opening on
     * today's month and day in the year 2001. The assignment inside the argument list fills
     * calendar before the following get calls read it, because Java evaluates arguments left to
     * right.
     */
    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, 2001, (calendar = Calendar.getInstance()).get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    /**
     * Created on the main thread during construction, so timeoutRunnable runs there and can touch
     * the dialog and views.
     */
    private Handler handler = new Handler();

    // Runs when the server has not answered in time
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            // This only dismisses the dialog and shows a message; the Retrofit call is not
            // cancelled, so a reply that arrives later still reaches onResponse and can navigate
            // on success.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                AppUtils.showMessage(CompleteProfile.this, "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };

    /**
     * Must run after setContentView, since each lookup searches the inflated complete_profile
     * layout.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.scrollview);
        genderSpinner = findViewById(R.id.GenderSpinner);
        statusSpinner = findViewById(R.id.StatusSpinner);
        firstNameField = findViewById(R.id.FirstName);
        lastNameField = findViewById(R.id.LastName);
        birthdayField = findViewById(R.id.birthday);
        saveButton = findViewById(R.id.buttonSave);

        firstNameField.requestFocus();
        customerRadioGroup = findViewById(R.id.CustomerRadioGroup);
    }

    private void setupGenderSpinner() {
        ArrayAdapter genderAdapter;
        // AppState.cachedPhone is compared with "ar" to choose the label set; a null value falls
        // through to the English labels.
        String language = AppState.cachedPhone;

        if (language != null && language.equals("ar")) {
            String[] genderArray = {"الجنس", "ذكر", "أنثى"};
            genderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, genderArray);
        } else {
            String[] genderArray = {"Gender", "Male", "Female"};
            genderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, genderArray);
        }
        genderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt label, so choosing it clears the value, while 1 and 2
                // map straight to the codes "1" and "2". For example, picking "Female" yields
                // genderValue "2".
                if (position == 0) {
                    genderValue = "";
                } else if (position == 1) {
                    genderValue = "1";
                } else if (position == 2) {
                    genderValue = "2";
                } else if (position == -1) {
                    genderValue = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                genderValue = "";
            }
        });


        // Starts on the prompt, so genderValue stays "" until the user picks an option.
        genderSpinner.setSelection(0);

    }

    private void setupStatusSpinner() {

        ArrayAdapter statusAdapter;

        String language = AppState.cachedPhone;

        if (language != null && language.equals("ar")) {
            String[] statusArray = {"الحالة الإجتماعية", "أعزب", "متزوج"};
            statusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, statusArray);
        } else {
            String[] statusArray = {"Marital Status", "Single", "Married"};
            statusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, statusArray);
        }

        statusAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same mapping as the gender spinner: 0 is the prompt, "Single" gives "1" and
                // "Married" gives "2".
                if (position == 0) {
                    maritalStatusValue = "";
                } else if (position == 1) {
                    maritalStatusValue = "1";
                } else if (position == 2) {
                    maritalStatusValue = "2";
                } else if (position == -1) {
                    maritalStatusValue = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                maritalStatusValue = "";
            }
        });


        statusSpinner.setSelection(0);
    }

    private void setupUi() {
        // Keeps the keyboard hidden when the screen opens, even though bindViews requests focus on
        // the first name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so this CrashHandler receives
        // uncaught exceptions from every thread, not just from this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, CompleteProfile.class, "CompleteProfile"));
        setContentView(R.layout.complete_profile);
        // Order matters: views are bound after the layout is set, and listeners come last so that
        // the spinner and radio setup calls find their widgets.
        bindViews();
        setupGenderSpinner();
        setupStatusSpinner();
        setupListeners();
    }

    private void setupListeners() {

        Calendar now = Calendar.getInstance();
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
        // Capping the picker at the current moment keeps future dates out of the birthday field.
        datePickerDialog.setMaxDate(now);
        datePickerDialog.dismissOnPause(true);
        datePickerDialog.showYearPickerFirst(true);
        datePickerDialog.setAccentColor(Color.parseColor("#0169AF"));

        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = 0;
                datePickerDialog.show(getFragmentManager(), "Dialog");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs before the body is built, so a request is only sent when both
                // names have at least three non-space characters.
                if (validateForm()) {
                    RequestBody body = buildRequestBody();
                    // With no connection, nothing is sent and neither the loading dialog nor the
                    // timeout is started.
                    if (DialogUtils.ensureInternet(CompleteProfile.this, false)) {
                        loadingDialog = DialogUtils.showLoadingDialog(CompleteProfile.this);
                        loadingDialog.show();

                        // Arms the 10000 ms timeout; both callbacks remove it, so it fires only if
                        // the call is still pending after ten seconds.
                        handler.postDelayed(timeoutRunnable, 10000);

                        // Sends the JSON body with AppState.cachedId and AppState.languageId.
                        // Retrofit delivers the callbacks on the Android main thread, so they can
                        // update views directly.
                        ApiClient.getInstance(getApplicationContext()).getService()
                                .completeProfile(body, AppState.cachedId, AppState.languageId)
                                .enqueue(new Callback<DefaultResponse>() {
                                    @Override
                                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                                        // Removed first so the timeout's message cannot appear
                                        // after a reply has arrived.
                                        handler.removeCallbacks(timeoutRunnable);

                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();

                                        // If response.body() is null, the dialog closes and nothing
                                        // else happens.
                                        if (response.body() != null) {
                                            if (response.body().getIsSucceeded()) {
                                                // These values are saved before the next screen
                                                // starts; "isCompleted" is stored as the string
                                                // "true", while IsCustomer is stored as a boolean.
                                                AppUtils.savePreference("isCompleted", "true", CompleteProfile.this);
                                                AppUtils.saveBoolean("IsCustomer", isCustomer, CompleteProfile.this);

                                                Intent intent = new Intent(CompleteProfile.this, ReferralCode.class);
                                                startActivity(intent);
                                                // finish removes this screen from the back stack, so
                                                // pressing back in ReferralCode does not return
                                                // here.
                                                finish();
                                            } else
                                                Toast.makeText(CompleteProfile.this, "Please Complete the Required Fields", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();

                                        handler.removeCallbacks(timeoutRunnable);

                                        Toast.makeText(CompleteProfile.this, "Something went wrong please try again later", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }

            }
        });

        customerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.CustomerRadioButton) {
                    isCustomer = true;
                } else
                    isCustomer = false;

            }
        });

        // Called after the listener is set, so it fires onCheckedChanged and makes isCustomer true
        // by default.
        customerRadioGroup.check(R.id.CustomerRadioButton);
    }

    /**
     * Builds a JSON object in which the names are trimmed, CountryId is always "113" and
     * IsCustomer is a boolean. Optional fields are added only when filled: with no birthday,
     * gender "2" and no status, the body holds FirstName, LastName, CountryId, IsCustomer and
     * Gender "2". On JSONException it returns null.
     */
    private RequestBody buildRequestBody() {

        try {

            JSONObject body = new JSONObject();

            body.put("FirstName", firstNameField.getText().toString().trim());
            body.put("LastName", lastNameField.getText().toString().trim());
            body.put("CountryId", "113");
            body.put("IsCustomer", isCustomer);

            // A length above 1 skips the empty field; any date from onDateSet is longer, for
            // example "1990-1-5".
            if (birthdayField.getText().toString().trim().length() > 1)
                body.put("BirthDate", birthdayField.getText().toString().trim());

            // matches("") is a regex match that is true only for the empty string, so the prompt
            // position leaves the key out.
            if(!maritalStatusValue.matches(""))
                body.put("MaritalStatusId", maritalStatusValue);

            if (!genderValue.matches(""))
                body.put("Gender", genderValue);

            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());


        } catch (JSONException je) {

            return null;

        }

    }

    /**
     * Checks the first name and then the last name, stopping at the first failure: it shakes and
     * focuses that field and scrolls to it. An empty field gets no message, while a one- or
     * two-character value shows minumumChar_st. For example, "  Al " trims to "Al", length 2, so
     * the second check rejects it.
     */
    private boolean validateForm() {

        // Clearing focus first lets the later requestFocus move to whichever field failed.
        firstNameField.clearFocus();
        lastNameField.clearFocus();

        if (firstNameField.getText().toString().trim().length() < 1) {

            YoYo.with(Techniques.Shake).playOn(firstNameField);
            firstNameField.requestFocus();
            scrollToView(firstNameField);
            return false;
        }

        if (firstNameField.getText().toString().trim().length() < 3) {

            YoYo.with(Techniques.Shake).playOn(firstNameField);
            firstNameField.requestFocus();
            scrollToView(firstNameField);
            AppUtils.showMessage(this, getResources().getString(R.string.minumumChar_st));

            return false;
        }

        if (lastNameField.getText().toString().trim().length() < 1) {

            YoYo.with(Techniques.Shake).playOn(lastNameField);
            scrollToView(lastNameField);
            lastNameField.requestFocus();
            return false;
        }

        if (lastNameField.getText().toString().trim().length() < 3) {

            YoYo.with(Techniques.Shake).playOn(lastNameField);
            scrollToView(lastNameField);
            lastNameField.requestFocus();
            AppUtils.showMessage(this, getResources().getString(R.string.minumumChar_st));

            return false;
        }

        return true;
    }

    /**
     * Posts the scroll to the current thread's queue so it runs after the ongoing focus change and
     * shake have been handled. smoothScrollTo targets the child's bottom edge, measured in its
     * parent's coordinates.
     */
    private void scrollToView(final View childView) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, childView.getBottom());

            }
        });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so the system back key does not leave this screen
        // directly.
        DialogUtils.showCannotGoBackDialog(CompleteProfile.this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setupUi, so whatever AppUtils.prepareActivity sets on the activity is in
        // place before the layout is inflated.
        AppUtils.prepareActivity(this);

        setupUi();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        String date;
        // monthOfYear is zero-based like Calendar, hence the +1. The parts are not zero-padded, so
        // 1995, month index 2 and day 7 give "1995-3-7".
        date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

        if (dateTarget == 0) {
            birthdayField.setText(date);
        }

    }
}
