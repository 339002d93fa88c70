/*
 * Lets the user pick an area of a city and hands the choice back to the caller. onCreate builds
 * the views and starts an asynchronous load of the city's areas. When the areas arrive, loadAreas
 * copies their names into allAreaNames, and filterAreas rebuilds shownAreaNames, which is the list
 * the adapter wraps. Typing reruns filterAreas, and a tap maps the shown name back to its entry in
 * areaItems to return that area's id and name.
 */
package com.torremex.www.kasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.items.AreaItems;
import com.torremex.www.kasih.utils.ActivityTransitions;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.CrashHandler;
import com.torremex.www.kasih.utils.DialogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

/**
 * Area picker for the city passed as "CityId". It loads the city's areas, filters them by typed
 * text, and returns the chosen "AreaId" and "AreaName" with RESULT_OK.
 */
public class AreaActivity extends BaseBlackActivity {

    private EditText searchEdit;
    private ListView listView;
    private AreaItems areaItems;
    /**
     * Names of every loaded area, in the same order as areaItems' list, so an index here is also
     * an index there.
     */
    private ArrayList<String> allAreaNames = new ArrayList<>();
    /**
     * Backing list of adapter; filterAreas changes it in place, so it must stay the same object.
     */
    private ArrayList<String> shownAreaNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private void setupViews() {
        // Replaces the default handler for uncaught exceptions for the whole process, not only for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), AreaActivity.class, "AreaActivity"));
        setContentView(R.layout.activity_area);
        toolbar = findViewById(R.id.toolbar);
        searchEdit = findViewById(R.id.searchEdit);
        listView = findViewById(R.id.listView);
        setupToolbar();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setToolbarTitle(getResources(), R.string.Area_st, null);
        // Each row comes from the area_items layout, with the name placed in its nameText view.
        adapter = new ArrayAdapter<>(this, R.layout.area_items, R.id.nameText, shownAreaNames);
        listView.setAdapter(adapter);
    }

    private void loadAreas(String cityId) {
        // When ensureInternet returns false nothing is requested, and the list stays empty.
        if (DialogUtils.ensureInternet(this, false)) {
            ApiClient.getInstance(getApplicationContext()).getService().getAreas(cityId, AppState.languageId).enqueue(new Callback<AreaItems>() {
                @Override
                public void onResponse(Call<AreaItems> call, Response<AreaItems> response) {
                    // A missing body or list keeps the previous names; a failed call is ignored as
                    // well.
                    if (response.body() != null && response.body().getAreasList() != null) {
                        areaItems = response.body();
                        allAreaNames.clear();
                        for (int i = 0; i < areaItems.getAreasList().size(); i++) {
                            allAreaNames.add(areaItems.getAreasList().get(i).getName());
                        }
                        // Applies whatever was typed before the response came, so the list matches
                        // the search box.
                        filterAreas(searchEdit.getText().toString());
                    }
                }

                @Override
                public void onFailure(Call<AreaItems> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Case-insensitive substring match; empty text shows every area.
     */
    private void filterAreas(String filterString) {
        shownAreaNames.clear();
        for (String name : allAreaNames) {
            // Both sides are lowercased, so for example "nor" matches both "North Area" and
            // "Manor".
            if (name.toLowerCase().contains(filterString.toLowerCase())) {
                shownAreaNames.add(name);
            }
        }
        // Needed because the adapter's list was changed directly rather than through the adapter.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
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
        setupViews();
        loadAreas(getIntent().getStringExtra("CityId"));

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the list follows the text one keystroke at a time.
                filterAreas(s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shown position differs from the position in areaItems once filtered, so the
                // area is found again by its name.
                int index = allAreaNames.indexOf(shownAreaNames.get(position));
                // index comes from indexOf, which finds the first equal name, so if two areas
                // share a name the first one's id is returned.
                Intent data = new Intent();
                // The id is sent as text; "" + turns it into a String whatever its type.
                data.putExtra("AreaId", "" + areaItems.getAreasList().get(index).getId());
                data.putExtra("AreaName", areaItems.getAreasList().get(index).getName());
                setResult(RESULT_OK, data);
                // Finishing delivers the result to the caller's onActivityResult.
                finish();
            }
        });
    }
}
