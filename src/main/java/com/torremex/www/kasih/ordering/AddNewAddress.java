/*
 * Runs a screen where the user fills in a new address and posts it to the server. On create it
 * sets up the layout and toolbar and starts an asynchronous fetch of the city list. Choosing a
 * city sets CityId and clears the area. The map image opens MapActivity to pick coordinates, and
 * the area field opens AreaActivity for the chosen city. Both pickers report back through
 * onActivityResult, which writes into the latitude, longitude, address and AreaId fields that
 * validation also reads. Save runs validateInputs, builds a JSON body from those fields and, on a
 * succeeded response, finishes with RESULT_OK.
 */
package com.torremex.www.kasih.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.kasih.AreaActivity;
import com.torremex.www.kasih.BaseBlackActivity;
import com.torremex.www.kasih.R;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.CityItems;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import fr.ganfra.materialspinner.MaterialSpinner;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddress extends BaseBlackActivity {


    /**
     * The last city list received; spinner position n maps to index n-1 here, because position 0
     * holds the prompt entry.
     */
    private CityItems cityItems;

    private ArrayAdapter<String> cityAdapter;

    private ScrollView scrollview;
    private EditText addressName, addressDetails,AreaEditText, BuildingNom, FloorNom, ApartmentNom;
    /**
     * An empty string means nothing has been picked yet. validateInputs blocks saving while
     * latitude or AreaId is empty, and AreaId is cleared again whenever the city changes.
     */
    private String latitude = "", longitude = "",AreaId="";
    private String GlobalAddress ;
    /**
     * Server id of the selected city as text; empty while the prompt row, position -1 or nothing
     * is selected.
     */
    private String CityId = "";
    /**
     * Spinner labels: the prompt string at index 0, followed by the city names in server order.
     */
    private ArrayList<String> cityNames = new ArrayList<>();
    private TextView AddressTextView ;
    private ImageView notification ,basket,MapImageView;
    private MaterialSpinner CitySpinner;
    private Button saveButton ;
    /**
     * Request codes that let onActivityResult tell a map result (1) from an area result (5).
     */
    private int PLACE_PICKER_REQUEST = 1  , areaFlag = 5;



    /**
     * Posts the scroll through a Handler so it runs after the current click handling ends. It then
     * scrolls until the view's top edge, taken from getTop in its parent's coordinates, is at the
     * top of the ScrollView.
     */
    private final void scrollToView(final View smoothFoc) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0, smoothFoc.getTop());
            }
        });
    }


    /**
     * The same deferred scroll, but aimed 30 pixels above the view's bottom edge. For example, a
     * view whose bottom is at 800 scrolls the content so that y=770 sits at the top of the
     * viewport.
     */
    private final void scrollToBottom(final View smoothFoc) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0, (smoothFoc.getBottom() - 30));
            }
        });
    }


    /**
     * Binds each widget from the layout, hides the basket icon and tints the six text fields
     * black. It must run after setContentView and before any listener is attached to these views.
     */
    private void initViews() {
        addressName = findViewById(R.id.addressName);
        addressDetails = findViewById(R.id.addressDetails);
        CitySpinner = findViewById(R.id.CitySpinner);
        scrollview = findViewById(R.id.scrollview);
        saveButton = findViewById(R.id.saveButton);
        toolbar = findViewById(R.id.toolbar);
        notification = findViewById(R.id.notification);
        AddressTextView = findViewById(R.id.AddressTextView);
        MapImageView = findViewById(R.id.MapImageView);
        BuildingNom = findViewById(R.id.BuildingNom);
        FloorNom = findViewById(R.id.FloorNom);
        ApartmentNom = findViewById(R.id.ApartmentNom);
        AreaEditText = findViewById(R.id.AreaEditText);
        basket = findViewById(R.id.basket);
        basket.setVisibility(View.GONE);
        AppUtils.tintEditText(addressName, Colors.black);
        AppUtils.tintEditText(addressDetails, Colors.black);
        AppUtils.tintEditText(BuildingNom, Colors.black);
        AppUtils.tintEditText(FloorNom, Colors.black);
        AppUtils.tintEditText(ApartmentNom,Colors.black);
        AppUtils.tintEditText(AreaEditText,Colors.black);
    }

    /**
     * On failure a message is shown and the spinner gets no cities. CityId then stays empty, so
     * saving always stops at the city check.
     */
    private void loadCities() {
        // The first argument is passed as the fixed string "113" together with the current
        // language id. The call runs asynchronously.
        Call<CityItems> call = ApiClient.getInstance(getApplicationContext())
                .getService().getCities("113", AppState.languageId);
        call.enqueue(new Callback<CityItems>() {
            @Override
            public void onResponse(Call<CityItems> call, Response<CityItems> response) {
                // A non-2xx response has a null body, so it is ignored without a toast and the
                // spinner stays empty.
                if (response.body() != null) {
                    cityItems = response.body();
                    if (cityItems !=  null) {
                        populateCitySpinner();
                    }
                }
            }
            @Override
            public void onFailure(Call<CityItems> call, Throwable t) {
                Toast.makeText(AddNewAddress.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The steps run in order: the crash handler is installed first, the layout is inflated before
     * initViews binds it, and materialMenu and the title are changed only after setupToolbar.
     */
    private void setupActivity() {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Replaces the process-wide default handler for uncaught exceptions on every thread, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.getApplicationContext(), AddNewAddress.class, "AddNewAddress"));
        setContentView(R.layout.activity_add_new_address);
        initViews();
        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(),R.string.AddNewAddress_st,null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow just finishes the screen, without the slide transition that
                // onBackPressed adds.
                finish();
            }
        });
        notification.setVisibility(View.GONE);


    }

    /**
     * Sends every value as a JSON string, including CityId, AreaId and the coordinates, so CityId
     * "7" goes out as "CityId":"7". The text fields are trimmed first, while latitude and
     * longitude go in exactly as MapActivity returned them. A JSONException makes the method
     * return null instead of throwing.
     */
    private RequestBody buildAddressRequestBody() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("Address", addressDetails.getText().toString().trim());
            requestBody.put("Name", addressName.getText().toString().trim());
            requestBody.put("CityId", CityId);
            requestBody.put("AreaId", AreaId);
            requestBody.put("BuildingNumber", BuildingNom.getText().toString().trim());
            requestBody.put("Floor",FloorNom.getText().toString().trim());
            requestBody.put("Apartment",ApartmentNom.getText().toString().trim());
            requestBody.put("Latitude", latitude);
            requestBody.put("Longitude", longitude);
            // OkHttp encodes the JSON text with the charset named in the media type, UTF-8 here.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody.toString());
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the spinner from the fetched cities: names are copied in server order, then the
     * prompt string is placed in front. Spinner position 3 therefore means getCitiesList().get(2).
     */
    private void populateCitySpinner() {
        if (cityItems.getCitiesList() != null) {
            if (cityNames != null) {
                cityNames.clear();
            }
            int citysCount = cityItems.getCitiesList().size();
            for (int i = 0 ; i < citysCount ; i++) {
                cityNames.add(cityItems.getCitiesList().get(i).getName());
            }
            // Inserting at index 0 after the loop shifts every city one place to the right; the
            // minus one in onItemSelected undoes this offset.
            cityNames.add(0, getResources().getString(R.string.City_st));
            cityAdapter = createCityAdapter(this, cityAdapter, cityNames, CitySpinner);
            CitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A position of -1 is handled like the prompt row: city, area and the area
                    // text are all cleared.
                    if (position == -1) {
                        CityId = "";
                        AreaId = "";
                        AreaEditText.setText("");
                        return;
                    }
                    if (position == 0) {
                        CityId = "";
                        AreaId = "";
                        AreaEditText.setText("");
                    } else {
                        // Reads the position from the spinner rather than the callback argument
                        // and turns the city id into a string by appending "". Each city change
                        // also clears the area, since the area picker was opened with the previous
                        // CityId.
                        CityId = cityItems.getCitiesList().get(CitySpinner.getSelectedItemPosition() - 1).getId()+"";
                        AreaId = "";
                        AreaEditText.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CityId = "";
                    AreaId = "";
                    AreaEditText.setText("");
                }
            });
        }
        // Puts the spinner on the prompt row after each load.
        CitySpinner.setSelection(0);
    }

    /**
     * Builds a fresh adapter over the given names list, which ArrayAdapter keeps by reference
     * rather than copying. It attaches the adapter, clears any error mark on the spinner and
     * returns the adapter, which the caller stores in cityAdapter.
     */
    private ArrayAdapter<String> createCityAdapter(Activity ctx, ArrayAdapter<String> adapter, ArrayList<String> names, MaterialSpinner spinner) {
        adapter = new ArrayAdapter<String>(ctx, R.layout.spinner_item2, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setError(null);
        return adapter;
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, shaking that field and
     * scrolling to it. The order is map location, a name of at least 3 characters, city, area,
     * building number, then details of at least 10 characters. Floor and apartment lose their old
     * errors but are never checked, so they may be empty. Earlier errors and focus are cleared
     * first, so only the current failure is marked.
     */
    private boolean validateInputs() {
        addressName.setError(null);
        addressDetails.setError(null);
        BuildingNom.setError(null);
        FloorNom.setError(null);
        ApartmentNom.setError(null);
        addressName.clearFocus();
        addressDetails.clearFocus();
        BuildingNom.clearFocus();
        FloorNom.clearFocus();
        ApartmentNom.clearFocus();

        // matches("") is true only for an empty string, so this is an emptiness test; latitude
        // stays empty until a map result arrives.
        if (latitude.matches("")) {
            YoYo.with(Techniques.Shake).playOn(MapImageView);
            scrollToView(MapImageView);
            return false;
        } else if (addressName.getText().toString().trim().length() < 3) {
            addressName.setError(getResources().getString(R.string.minumumAdressChar_st));
            YoYo.with(Techniques.Shake).playOn(addressName);
            scrollToBottom(addressName);
            addressName.requestFocus();
            return false;
        } else if (CityId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(CitySpinner);
            scrollToBottom(CitySpinner);
            return false;
        } else if (AreaId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(AreaEditText);
            scrollToBottom(AreaEditText);
            return false;
        } else if (BuildingNom.getText().toString().trim().length() < 1) {
            BuildingNom.setError(getResources().getString(R.string.minimumBuildingNumber_st));
            YoYo.with(Techniques.Shake).playOn(BuildingNom);
            scrollToBottom(BuildingNom);
            BuildingNom.requestFocus();
            return false;
        } else if (addressDetails.getText().toString().trim().length() < 10) {
            addressDetails.setError(getResources().getString(R.string.minumumAdressDeatialsChar_st));
            YoYo.with(Techniques.Shake).playOn(addressDetails);
            scrollToBottom(addressDetails);
            addressDetails.requestFocus();
            return false;
        }

        return true;
    }


    /**
     * Wraps the base context with ViewPump so the app's view-inflation interceptors apply to this
     * screen's layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Only RESULT_OK results are used; a cancelled picker leaves earlier values as they were. A
     * map result overwrites the details field with the picked address, and that field is checked
     * against the 10-character minimum.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                latitude = data.getStringExtra("Latitude");
                longitude = data.getStringExtra("Longitude");
                GlobalAddress = data.getStringExtra("GlobalAddress");
                addressDetails.setText(GlobalAddress);
                AddressTextView.setText(GlobalAddress);

            }
        }else if (requestCode == areaFlag) {
        if (resultCode == Activity.RESULT_OK) {
            AreaId = data.getStringExtra("AreaId");
            AreaEditText.setText(data.getStringExtra("AreaName"));
        }
    }
    }

    /**
     * Runs the default back handling, then calls the slide transition helper for this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the listeners below are attached, because initViews binds the views they
        // use.
        setupActivity();
        loadCities();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when validation and the internet check both pass.
                // A network failure shows the usual something-went-wrong message.
                if (validateInputs())
                {
                    // Built right after validation, so the body holds the field values that were
                    // just checked.
                    RequestBody rb = buildAddressRequestBody();
                    if (DialogUtils.ensureInternet(AddNewAddress.this, false)) {
                        // Posts the body together with AppState.cachedId and the language id; the
                        // IsSucceeded flag in the reply decides the outcome.
                        ApiClient
                                .getInstance(getApplicationContext()).getService().addAddress(rb, AppState.cachedId, AppState.languageId)
                                .enqueue(new Callback<DataResponse>()
                                {
                                    @Override
                                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                                        if (response.body() != null) {
                                            DataResponse responseBody = response.body();
                                            if (responseBody != null) {
                                                // On success the screen returns RESULT_OK to its
                                                // caller and closes. A refused save shows the
                                                // complete-the-required-fields message and keeps the
                                                // screen open with its inputs.
                                                if (responseBody.getIsSucceeded())
                                                {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                } else {
                                                    Toast.makeText(AddNewAddress.this, getResources().getString(R.string.Pleasecompletetherequiredfields_st),Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        }
                                    }
                                    @Override
                                    public void onFailure(Call<DataResponse> call, Throwable t)
                                    {
                                        Toast.makeText(AddNewAddress.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
            }
        });


        // Opens the map picker; REORDER_TO_FRONT brings an existing MapActivity forward instead of
        // creating a new one. Its result arrives under PLACE_PICKER_REQUEST.
        MapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddNewAddress.this, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, PLACE_PICKER_REQUEST);
            }
        });
        // The area field works as a button. With no city chosen it shakes the city spinner
        // instead; otherwise it opens AreaActivity with the current CityId and waits for a result
        // under areaFlag.
        AreaEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CityId.matches("")) {
                    YoYo.with(Techniques.Shake).playOn(CitySpinner);
                    scrollToBottom(CitySpinner);
                } else {
                    Intent intent = new Intent(AddNewAddress.this, AreaActivity.class);
                    intent.putExtra("CityId",CityId);
                    startActivityForResult(intent, areaFlag);
                }

            }
        });

    }


}
