/*
 * Lets the user edit a profile received as intent extras and sends it to the server as one JSON
 * body. onCreate reads the extras and builds the layout and spinners. It then preselects spinner
 * positions and field visibility from the extra values. On Save, validateInputs runs and may copy
 * the typed birthdate into the birthdate field. buildProfileBody then reads the trimmed name
 * fields plus the gender and status codes that the spinner listeners keep up to date.
 * submitProfile shows a loading dialog and arms a 10 second timeout on the shared handler, and
 * both Retrofit callbacks cancel it before acting.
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
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.CrashHandler;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.ganfra.materialspinner.MaterialSpinner;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the profile fields passed in as intent extras and sends them as one JSON update. Saving
 * goes through a dialog that clears the basket, and the profile is sent only after the basket
 * store answers through onDataSaved.
 */
public class EditProfile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, com.torremex.www.kasih.network.ApiCallback {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;


    /**
     * Chooses what Save does: false routes through showClearBasketDialog, true calls submitProfile
     * at once.
     */
    boolean confirmed = false;

    private String gender;
    private String firstName;
    private String lastName;
    private String birthdate;
    private String maritalStatus;
    private String countryId;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText birthdateField;
    private Button saveButton;
    /**
     * These codes are sent as Gender and MaritalStatusId. An empty string means no real choice
     * (the hint row or no selection), and "1" or "2" match spinner positions 1 and 2.
     * validateInputs rejects the empty string, so a request always carries "1" or "2" for both.
     */
    private String genderCode = "";
    private String statusCode = "";
    private MaterialSpinner genderSpinner;
    private MaterialSpinner statusSpinner;
    private ScrollView scrollView;
    private RadioGroup customerRadioGroup;
    private boolean isCustomer;
    private MaterialDialog progressDialog;
    /**
     * Shared by submitProfile and its callbacks: timeoutRunnable is posted here, and either
     * Retrofit callback removes it.
     */
    private Handler handler = new Handler();
    /**
     * Runs 10 seconds after submitProfile posts it, unless a callback removed it first. If a
     * loading dialog exists, it dismisses it and shows an error message; otherwise it closes the
     * screen. The request itself is not cancelled, so a later successful response can still finish
     * the activity.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                AppUtils.showMessage(EditProfile.this, "Server Internal Error Please Try Later");
            } else {
                finish();
            }
        }
    };
    private com.torremex.www.kasih.network.ApiHelper apiSession;

    Calendar calendar = Calendar.getInstance();
    /**
     * Opens on the year 2001 with today's month and day. setupListeners adds today as the maximum
     * date, so no future birthdate can be picked.
     */
    DatePickerDialog datePicker = DatePickerDialog.newInstance(this, 2001,
            calendar.get(Calendar.MONTH),  calendar.get(Calendar.DAY_OF_MONTH));
    /**
     * 0 means the birthdate field; onDateSet writes the picked date only for that target.
     */
    private int pickerTarget;
    /**
     * Passed to the basket save and matched in onDataSaved. Changing it in one place alone
     * stops the profile from being submitted.
     */
    private int saveRequestCode = 100;

    //region Methods
    private void showClearBasketDialog() {
        // Cancel only dismisses, so nothing is sent. OK dismisses and starts clearBasket, and the
        // store's answer in onDataSaved is what triggers submitProfile.
        final MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(EditProfile.this);
        materialDialogBuilder.title(getResources().getString(R.string.app_name))
                .content(getResources().getString(R.string.DeleteBasketDesc_st))
                .contentColor(Colors.black)
                .titleColor(Colors.black)
                .positiveColor(Colors.black)
                .negativeColor(Colors.black)
                .positiveText(R.string.oK_st)
                .negativeText(R.string.cancel_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        clearBasket();
                    }
                })
                .show();
    }

    /**
     * Resets the local basket count to 0, then stores {"BasketItems":[]} with saveRequestCode. If
     * building the JSON throws, the store call is skipped, so onDataSaved never fires for it.
     */
    private void clearBasket() {
        AppUtils.saveInt("BasketNumber", 0, this);

        JSONObject request = new JSONObject();

        try {
            request.put("BasketItems", new JSONArray());
            // Reads url and token from apiSession, which onCreate creates before any listener can
            // reach this.
            AppState.userStore.saveData("Basket",
                    request.toString(), saveRequestCode, this, apiSession.url, apiSession.token);
        } catch (JSONException e) {
        }
    }

    private final void scrollToView(final View view) {
        // Posting defers the scroll to a later pass of the main message loop, after pending layout
        // work. view.getTop() is therefore read from laid-out positions; it is the view's offset
        // within its parent.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // onCreate calls equals on gender and maritalStatus, so the caller must supply both
        // extras. IsCustomer defaults to true when absent.
        gender = (String) intent.getStringExtra("Gender");
        firstName = (String) intent.getStringExtra("FirstName");
        lastName = (String) intent.getStringExtra("LastName");
        // A Birthdate extra holding the literal text "null" marks a profile without a birthdate.
        // The birthdate field is then shown and required, and validateInputs replaces this value
        // with the typed one.
        birthdate = (String) intent.getStringExtra("Birthdate");
        maritalStatus = (String) intent.getStringExtra("Status");
        countryId = (String) intent.getStringExtra("CountryId");
        isCustomer = intent.getBooleanExtra("IsCustomer", true);
    }

    private void bindViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        saveButton = (Button) findViewById(R.id.buttonSave);
        firstNameField = (EditText) findViewById(R.id.FirstName);
        lastNameField = (EditText) findViewById(R.id.LastName);
        birthdateField = (EditText) findViewById(R.id.birthday);
        genderSpinner = (MaterialSpinner) findViewById(R.id.GenderSpinner);
        statusSpinner = (MaterialSpinner) findViewById(R.id.StatusSpinner);
        scrollView = findViewById(R.id.scrollview);
        customerRadioGroup = findViewById(R.id.CustomerRadioGroup);

    }

    private void setupGenderSpinner() {
        String[] mItems;
        ArrayAdapter<String> adapter;
        // Labels follow AppState.cachedPhone: "ar" picks the first array, and anything else,
        // including null, picks the English one. Both arrays keep a hint at position 0 and the two
        // choices at 1 and 2, and the listener below relies on that order.
        if (AppState.cachedPhone != null && AppState.cachedPhone.equals("ar")) {
            mItems = new String[]{"الجنس", "ذكر", "أنثى"};

        adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mItems);
        } else {
            mItems = new String[]{"Gender", "Male", "Female"};

            adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mItems);
        }

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position 0 is the hint and -1 means no selection; both clear the code. For example,
            // picking the second choice at position 2 sets genderCode to "2".
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                if (pos == 0) {
                    genderCode = "";
                } else if (pos == 1) {
                    genderCode = "1";
                } else if (pos == 2) {
                    genderCode = "2";
                } else if (pos == -1) {
                    genderCode = "";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                genderCode = "";
            }
        });
        // Starts on the hint, so genderCode stays empty until onCreate preselects from the Gender
        // extra or the user picks.
        genderSpinner.setSelection(0);
    }

    private void setupStatusSpinner() {
        String[] mItems;
        ArrayAdapter<String> adapter;

        // Same language rule and position layout as the gender spinner; positions 1 and 2 become
        // status codes "1" and "2".
        if (AppState.cachedPhone != null && AppState.cachedPhone.equals("ar")) {
            mItems = new String[]{"الحالة الإجتماعية", "أعزب", "متزوج"};

            adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mItems);
        } else {
            mItems = new String[]{"Marital Status", "Single", "Married"};

         adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mItems);
        }

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        statusSpinner.setAdapter(adapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                if (pos == 0) {
                    statusCode = "";
                } else if (pos == 1) {
                    statusCode = "1";
                } else if (pos == 2) {
                    statusCode = "2";
                } else if (pos == -1) {
                    statusCode = "";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                statusCode = "";
            }
        });
        statusSpinner.setSelection(0);

    }

    private void setupLayout() {
        // Keeps the soft keyboard closed when the screen opens, even though the first name field
        // is given focus later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the default handler for uncaught exceptions on all threads without their own. It
        // therefore replaces any earlier default, not only for this screen.
        Thread
                .setDefaultUncaughtExceptionHandler(new CrashHandler(
                        EditProfile.this, EditProfile.class,"EditProfile"));

        setContentView(R.layout.activity_edit__profile);
        // Views must be bound before the spinner setups, which set adapters and listeners on
        // genderSpinner and statusSpinner.
        bindViews();
        setupStatusSpinner();
        setupGenderSpinner();

        materialMenu = new MaterialMenuDrawable(this, Colors.white,
                MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle(getResources().getString(R.string.Edityourprofile_st));
        }
        // The arrow direction follows the language; values other than "ar" and "en" leave the
        // drawable's default.
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (AppState.cachedPhone.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }
    }

    private void setupListeners() {

        Calendar now = Calendar.getInstance();
        datePicker.setVersion(DatePickerDialog.Version.VERSION_1);
        datePicker.setMaxDate(now);
        datePicker.dismissOnPause(true);
        datePicker.showYearPickerFirst(true);
        datePicker.setAccentColor(Color.parseColor("#0169AF"));

        birthdateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerTarget = 0;
                datePicker.show(getFragmentManager(), "Dialog");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Validation runs first and may store the typed birthdate. Only a form that passes
                // reaches the dialog or the request.
                if (validateInputs()) {
                    if (!confirmed) {
                        showClearBasketDialog();
                    } else {
                        submitProfile();
                    }
                }
            }
        });
    }

    private RequestBody buildProfileBody() {
        // Returns null if any put throws JSONException. With org.json, put with a null value
        // removes the name, so a null birthdate or countryId leaves that key out. IsCustomer goes
        // in as a JSON boolean and the other fields as strings.
        RequestBody body = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("FirstName", firstNameField.getText().toString().trim());
            bodyJson.put("LastName", lastNameField.getText().toString().trim());
            bodyJson.put("BirthDate", birthdate);
            bodyJson.put("MaritalStatusId", statusCode);
            bodyJson.put("Gender", genderCode);
            bodyJson.put("CountryId", countryId);
            bodyJson.put("IsCustomer", isCustomer);
            body = RequestBody.create(MediaType.parse("application/json; " +
                    "charset=utf-8"), bodyJson.toString());

        } catch (JSONException e) {

        }
        return body;
    }

    private void submitProfile() {
        RequestBody body = buildProfileBody();

        // With no connection, nothing is sent and no loading dialog or timeout is started.
        if (com.torremex.www.kasih.utils.DialogUtils.ensureInternet(this, false)) {
            progressDialog = com.torremex.www.kasih.utils.DialogUtils.showLoadingDialog(this);
            progressDialog.show();

            // Armed before enqueue so that a silent server still ends the loading state after
            // 10000 ms.
            handler.postDelayed(timeoutRunnable, 10000);
            ApiClient.getInstance(getApplicationContext()).getService().updateProfile(body, AppState.cachedId, AppState.languageId).enqueue(new Callback<DefaultResponse>() {
                @Override
                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {

                    handler.removeCallbacks(timeoutRunnable);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // When body() is null, no message is shown; the loading dialog is already
                    // dismissed.
                    if (response.body() != null) {
                        // On success, the IsChanged and IsCustomer preferences are stored and
                        // RESULT_OK is set before finishing, so the caller can tell the profile
                        // changed. An unsuccessful result keeps the screen open for corrections.
                        if (response.body().getIsSucceeded()) {
                            AppUtils.saveBoolean("IsChanged", true, EditProfile.this);
                            AppUtils.saveBoolean("IsCustomer", isCustomer, EditProfile.this);

                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(EditProfile.this, "Please Complete the Required Fields", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<DefaultResponse> call, Throwable t) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    handler.removeCallbacks(timeoutRunnable);

                    Toast.makeText(EditProfile.this, "Something went wrong please try again later", Toast.LENGTH_SHORT).show();
                }


            });
        }
    }

    /**
     * Checks fields in screen order and stops at the first problem, shaking it and scrolling to
     * it. The order is first name, last name, gender, then the birthdate field (only when the
     * extra was "null"), then marital status. A non-empty birthdate field is copied into birthdate
     * as a side effect. isValid stays true, so reaching the end means valid.
     */
    private boolean validateInputs() {

        boolean isValid = true;

        firstNameField.clearFocus();
        lastNameField.clearFocus();

        if (firstNameField.getText().toString().trim().length() < 1) {
            YoYo.with(Techniques.Shake).playOn(firstNameField);
            scrollToView(firstNameField);
            firstNameField.requestFocus();
            return false;
        } else if (lastNameField.getText().toString().trim().length() < 1) {
            YoYo.with(Techniques.Shake).playOn(lastNameField);
            scrollToView(lastNameField);
            lastNameField.requestFocus();
            return false;
        } else if (genderCode.matches("")) {
            YoYo.with(Techniques.Shake).playOn(genderSpinner);
            scrollToView(genderSpinner);
            return false;
        } else if (birthdate != null && birthdate.equals("null")) {
            if (birthdateField.getText().toString().trim().length() < 1) {
                YoYo.with(Techniques.Shake).playOn(birthdateField);
                scrollToView(birthdateField);
                birthdateField.requestFocus();
                return false;
            } else {
                // The text onDateSet wrote, for example "2001-3-7", becomes the value sent as
                // BirthDate.
                birthdate = birthdateField.getText().toString();
            }
        }
        // This is a separate if because the birthdate branch falls through to here when it passes
        // or does not apply.
        if (statusCode.matches("")) {
            YoYo.with(Techniques.Shake).playOn(statusSpinner);

            scrollToView(statusSpinner);
            return false;
        }

        return isValid;
    }
    //endregion

    //region Overridden Methods
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created first because clearBasket reads its url and token.
        apiSession = new com.torremex.www.kasih.network.ApiHelper(getApplicationContext());

        // Extras are read before the layout is built. The preselection below needs the spinners
        // already bound and given adapters and listeners.
        readIntentExtras();
        setupLayout();
        AppUtils.prepareActivity(this);
        setupListeners();

        // Status "1" keeps the spinner visible on position 1. Status "2" hides it and fixes the
        // code at "2", so that choice can't be changed here. Any other value leaves the hint and
        // an empty code, which validation rejects until the user picks. statusCode is set
        // directly, so validation does not wait for the listener.
        if (maritalStatus.equals("1")) {
            statusSpinner.setVisibility(View.VISIBLE);
            statusSpinner.setSelection(1);
            statusSpinner.setEnabled(true);
            statusCode = "1";
        } else if (maritalStatus.equals("2")) {
            statusSpinner.setVisibility(View.GONE);
            statusCode = "2";
            statusSpinner.setSelection(2);
        }

        // Only the selection is set here; genderCode comes from the listener when the spinner
        // reports the new position.
        if (gender.equals("1")) {
            genderSpinner.setSelection(1);
        } else if (gender.equals("2")) {
            genderSpinner.setSelection(2);
        }
        if (birthdate != null && birthdate.equals("null")) {
            birthdateField.setVisibility(View.VISIBLE);
        } else {
            birthdateField.setVisibility(View.GONE);
        }
        // append leaves the cursor after the prefilled text, and focus goes to the first name.
        lastNameField.append(lastName);
        firstNameField.requestFocus();
        firstNameField.append(firstName);

        if (isCustomer) {
            customerRadioGroup.check(R.id.CustomerRadioButton);

        } else {
            customerRadioGroup.check(R.id.MerchantRadioButton);
        }

        // Registered after the initial check, so preselecting a button does not run it. After
        // that, each change updates isCustomer, which is sent as IsCustomer and stored on success.
        customerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.CustomerRadioButton) {
                    isCustomer = true;
                } else {
                    isCustomer = false;
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDataSaved(String key, int requestCode) {
        // Only the basket save started by clearBasket uses saveRequestCode; any other request code
        // is ignored.
        if (requestCode == saveRequestCode) {
            submitProfile();
        }
    }

    @Override
    public void onSuccess(String key, String value, int requestCode) {

    }

    @Override
    public void onError(String key, int requestCode) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1, and no zero padding is added, so 7 March 2001
        // gives "2001-3-7".
        String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        if (pickerTarget == 0) {
            birthdateField.setText(date);
        }
    }

    @Override
    public void onDataChanged(String key, String value, int requestCode) {

    }

    //endregion
}
