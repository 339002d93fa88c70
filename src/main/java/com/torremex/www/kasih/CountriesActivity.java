/*
 * Lets the user pick a country from a list supplied by the server, narrow it with a
 * case-insensitive substring typed in the search box, and send the choice to SignUp. loadCountries
 * fetches the list once, and showAllCountries copies the names into allCountryNames, whose
 * positions match the response list. filterCountries builds filteredCountryNames by reading those
 * same positions. The list view switches between two adapters, one per name list, and each adapter
 * keeps the same ArrayList, which is cleared and refilled in place. A tap matches the shown name
 * back to the full list to find the country's id and calling code.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.CountriesItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;
import com.torremex.www.kasih.utils.Colors;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class CountriesActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Intent intent;
    private EditText searchEdit;
    private ListView countriesList;
    /**
     * Latest response; it stays null if the request fails or returns no body, and then both list
     * builders do nothing.
     */
    private CountriesItems countriesItems;
    private ProgressBar progressBar;
    /**
     * Index i holds the name of response entry i, which filterCountries and the tap handler depend
     * on.
     */
    private ArrayList<String> allCountryNames = new ArrayList<>();
    private ArrayList<String> filteredCountryNames = new ArrayList<>();
    /**
     * Created once and reused; refilling its list and calling notifyDataSetChanged updates what it
     * shows.
     */
    private ArrayAdapter<String> allAdapter;
    private ArrayAdapter<String> filteredAdapter ;
    private MaterialMenuDrawable menuDrawable;

    private void loadCountries() {
        // Tints the spinner with the dark primary colour; MULTIPLY blends that colour with the
        // drawable's own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        // When offline, the spinner never shows and the list stays empty.
        if (DialogUtils.ensureInternet(this, false)) {
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.getInstance(this.getApplicationContext()).getService().getCountries(AppState.languageId).enqueue(new Callback<CountriesItems>() {
                @Override
                public void onResponse(Call<CountriesItems> call, Response<CountriesItems> response) {
                    if (response.body() != null) {
                        countriesItems = response.body();
                    } else {
                        // With no body, countriesItems keeps its value, so on the first load
                        // showAllCountries shows nothing.
                        AppUtils.showMessage(CountriesActivity.this, getResources().getString(R.string.SomeWrong_st));
                    }

                    showAllCountries();

                    progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onFailure(Call<CountriesItems> call, Throwable t) {

                    progressBar.setVisibility(View.GONE);
                    AppUtils.showMessage(CountriesActivity.this, getResources().getString(R.string.SomeWrong_st));
                }
            });
        }
    }

    private void setupViews() {

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), CountriesActivity.class, "CountriesActivity"));
        setContentView(R.layout.activity_countries);
        toolbar = findViewById(R.id.toolbar);
        searchEdit = findViewById(R.id.searchEdit);
        countriesList = findViewById(R.id.searchList);
        progressBar = findViewById(R.id.progressBar);
        menuDrawable = new MaterialMenuDrawable(this, -1, MaterialMenuDrawable.Stroke.THIN);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(menuDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow closes the screen without the slide transition that the back
                // key adds.
                finish();
            }
        });

        menuDrawable.setIconState(MaterialMenuDrawable.IconState.ARROW);
        // "ar" and "en" pass true and false to setRTLEnabled. Any other value, or null, skips the call.
        if (AppState.cachedPhone!=null){
            if (AppState.cachedPhone.equals("ar")){
                menuDrawable.setRTLEnabled(true);
            }else if (AppState.cachedPhone.equals("en")){
                menuDrawable.setRTLEnabled(false);
            }
        }
        // Transparent at both ends with dividerColor in the middle, so each one-pixel divider
        // fades out toward the list edges.
        int[] colors = {0, Colors.dividerColor, 0};
        countriesList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        countriesList.setDividerHeight(1);


    }

    /**
     * Rebuilds filteredCountryNames from every response entry whose name contains filterString,
     * ignoring case; for example "an" keeps Canada and Japan but not Peru. Each name is read from
     * allCountryNames at the entry's index, so showAllCountries must have filled that list first.
     * The response callback does this right after it sets countriesItems.
     */
    private void filterCountries(String filterString) {

        if (countriesItems!= null && countriesItems.getCountriesList() != null ){
            if (filteredCountryNames!= null){
                filteredCountryNames.clear();
            }
            for (int i = 0; i < countriesItems.getCountriesList().size(); i++) {
                if (allCountryNames.get(i).toLowerCase().contains(filterString.toLowerCase())) {
                    filteredCountryNames.add(countriesItems.getCountriesList().get(i).getName());
                }
            }

            // The first filter creates the adapter and later filters reuse it; setAdapter runs
            // either way because the list may be showing allAdapter.
            if (filteredAdapter==null){
                filteredAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, filteredCountryNames);
                countriesList.setAdapter(filteredAdapter);
            }else {
                filteredAdapter.notifyDataSetChanged();
                countriesList.setAdapter(filteredAdapter);
            }
        }
    }

    /**
     * Refills allCountryNames in response order and shows it through allAdapter, which is created
     * on first use. It runs after the load and again whenever the search box becomes empty.
     */
    private void showAllCountries() {

        if (countriesItems!= null && countriesItems.getCountriesList() != null ) {

            if (allCountryNames!= null){
                allCountryNames.clear();
            }
            for (int i = 0; i <countriesItems.getCountriesList().size() ; i++) {
                allCountryNames.add(countriesItems.getCountriesList().get(i).getName());
            }

            if (allAdapter==null){
                allAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, allCountryNames);
                countriesList.setAdapter(allAdapter);
            }else {
                allAdapter.notifyDataSetChanged();
                countriesList.setAdapter(allAdapter);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.overrideSlideTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        loadCountries();


        // Only afterTextChanged does anything; the other two callbacks are empty.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box brings back the full list, and any other text filters it.
                if (searchEdit.getText().toString() != null) {
                    if (searchEdit.getText().toString().length() == 0) {
                        showAllCountries();
                    }
                    else if (!searchEdit.getText().toString().matches("")) {
                        filterCountries(searchEdit.getText().toString());
                    }
                }

                }

        });

        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions differ between the full and filtered adapters, so the tapped name is
                // looked up in allCountryNames to find its response entry.
                String itemValue = (String) parent.getAdapter().getItem(position).toString();
                for (int i = 0; i < allCountryNames.size(); i++) {
                    if (allCountryNames.get(i).equals(itemValue)) {
                        intent = new Intent(CountriesActivity.this, SignUp.class);
                        // REORDER_TO_FRONT brings an existing SignUp instance forward instead of
                        // stacking a new one, and this picker finishes right after.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The id is sent as a string, while the calling code and the name are
                        // passed as the response gives them.
                        intent.putExtra("CountryId", "" + countriesItems.getCountriesList().get(i).getId());
                        intent.putExtra("CallingCode", countriesItems.getCountriesList().get(i).getCallingCode());
                        intent.putExtra("CountryName", countriesItems.getCountriesList().get(i).getName());
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
