/*
 * Shows a cancelable dialog with a search field above a vertical list of countries and narrows the
 * list as the user types. On creation the layout is inflated and the views are looked up. A
 * background task then loads the full list of country names and a map from name to an integer into
 * two shared fields, and the adapter receives them when the task finishes. Each text change starts
 * another background task that filters the shared list by case-insensitive substring and gives the
 * result to the same adapter. The keyboard opens shortly after the dialog is shown and closes when
 * it is dismissed.
 */
package com.brivora.shoto.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.CountryAdapter;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.BaseEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Country selector dialog with a searchable list of countries
 */

public class CountrySelectorDialog extends AbstractDialog {

    ViewGroup container;
    BaseEditText searchView;
    BaseRecyclerView countryList;
    CountryAdapter adapter;
    /**
     * Filled by fetchData in the background and read by every filter task; it stays null until the
     * load finishes.
     */
    HashMap<String, Integer> hashCountryList;
    /**
     * The full list, whose order decides the display order. If a filter runs before this is
     * loaded, the loop over null throws, the exception is reported, and the adapter gets the empty
     * lists created just before the loop.
     */
    List<String> countriesList;

    public CountrySelectorDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDefault(R.layout.dialog_country_selector);

        // Must come after setupDefault, because setupDialog looks up views in the layout that call
        // inflates.
        setupDialog();
    }

    @Override
    public void show() {
        super.show();

        // Posted rather than called directly so it runs after show() returns. searchView is
        // already set here because show() triggers onCreate on first display.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.showKeyboard();
            }
        }, 500);        //Show keyboard with slight delay
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Hides the keyboard after the dialog closes, using the field's own context.
        searchView.hideKeyboard(searchView.getContext());
    }

    /**
     * setup UI elements of the dialog
     */
    public void setupDialog() {
        container = (ViewGroup) findViewById(R.id.container);
        searchView = (BaseEditText)findViewById(R.id.searchView);
        countryList = (BaseRecyclerView) findViewById(R.id.countryList);

        // Starts the data load before the text watcher is attached, so the first filter usually
        // finds the lists already set.
        setupCountryList();

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own filter task, and nothing cancels earlier ones.
                if (s != null) {
                    filterCountries(s.toString());
                }
            }
        });

        this.setCancelable(true);
    }

    /**
     * setup the countries list component
     */
    private void setupCountryList() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        countryList.setLayoutManager(manager);

        adapter = new CountryAdapter();
        countryList.setAdapter(adapter);

        fetchData();
    }

    /**
     * filter the list of countries based on search term
     */
    private void filterCountries(final String filter) {
        new VoidTask() {
            HashMap<String, Integer> filteredHashCountryList;
            List<String> filteredCountries;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    filteredHashCountryList = new HashMap<>();
                    filteredCountries = new ArrayList<>();

                    // An empty filter, for example after clearing the box, hands back the shared
                    // full list and map themselves rather than filtered copies.
                    if (TextUtils.isEmpty(filter)) {
                        filteredHashCountryList = hashCountryList;
                        filteredCountries = countriesList;
                    } else {
                        for (String country : countriesList) {
                            // Both sides are lowercased, so the filter "ind" keeps "India" and
                            // "Indonesia". Null entries are skipped.
                            if (country != null && country.toLowerCase().contains(filter.toLowerCase())) {
                                filteredCountries.add(country);
                                // Copies each kept name's value from the full map, so the adapter
                                // can still look up every name it shows.
                                filteredHashCountryList.put(country, hashCountryList.get(country));
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Replaces the adapter's data with whatever the background step produced, which is
                // empty lists if that step threw.
                adapter.setData(filteredCountries, filteredHashCountryList);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * fetch the countries data
     */
    private void fetchData() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // The pair holds the name-keyed map first and the ordered name list second.
                Pair<HashMap<String, Integer>, List<String>> pair = Util.getCountryList();
                hashCountryList = pair.first;
                countriesList = pair.second;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                adapter.setData(countriesList, hashCountryList);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }
}
