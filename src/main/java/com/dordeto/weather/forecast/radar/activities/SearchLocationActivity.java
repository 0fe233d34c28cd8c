/*
 * Searches for places as the user types. Each edit passes through a 400 ms debounce to a local
 * lookup in ApplicationModules. An empty local result, the keyboard's search action or a tap on
 * the recent-search label sends a geocode request instead. Server results are saved, then read
 * back through the same local lookup to fill the list, and a 10 s timeout falls back to a local
 * search if no reply has been used by then. currentQuery, pendingQuery and serverSearchPending
 * decide which replies still apply. Tapping a row saves that address unless it is already stored,
 * then finishes.
 */
package com.dordeto.weather.forecast.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordeto.weather.forecast.radar.adapter.SearchLocationAdapter;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.utils.DialogHelper;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.FamousCity;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.ResultSearch;
import com.dordeto.weather.forecast.radar.models.search.SearchAddress;
import com.dordeto.weather.forecast.radar.models.search.SearchAddressEntity;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.VolleyRequester;
import com.dordeto.weather.forecast.radar.network.WeatherUrls;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {
    private TextView tv_recent_address_searched;
    private ListView lv_search_location;
    private EditText edt_search_location;
    private ImageView iv_close;
    private SearchLocationAdapter addressAdapter;
    /**
     * Backing list for the adapter; the local path caps it at 50 entries, the server path does
     * not.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private PublishSubject<String> searchSubject;
    private View container_search, progressBar;
    /**
     * Raw text of the field, updated on every edit; local results whose key differs from it are
     * dropped.
     */
    private String currentQuery = "";
    /**
     * Query last sent to the server, reset to empty once its reply or timeout is handled;
     * searchLocal ignores text equal to it.
     */
    private String pendingQuery = "";
    private Handler handler;
    private boolean keyboardVisible = false;
    /**
     * True from sending a server request until its reply is shown or the timeout fires; whichever
     * comes first clears it, so only one of them updates the list.
     */
    private boolean serverSearchPending = false;

    /**
     * Plain finish, reached from the back key through the finishActivity override.
     */
    private void onBack() {
        finish();
    }

    private void setupSearchDebounce() {
        searchSubject = PublishSubject.create();
        // Only text that stays unchanged for 400 ms is passed on, delivered on the main thread:
        // typing "Par" then "Pari" within 400 ms runs one lookup, for "Pari".
        searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String text) {
                        if (text != null && !text.isEmpty()) {
                            searchLocal(text);
                        }
                    }
                });
    }

    private void setupKeyboardListener() {
        container_search.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root view height minus the container's height; a gap above 200 px is taken to
                // mean the soft keyboard is open.
                int heightDiff = container_search.getRootView().getHeight() - container_search.getHeight();
                keyboardVisible = heightDiff > 200;
            }
        });
    }

    private void initViews() {
        container_search = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        iv_close = findViewById(R.id.iv_close);
        tv_recent_address_searched = findViewById(R.id.tv_recent_address_searched);
        edt_search_location = findViewById(R.id.et_search_location);
        lv_search_location = findViewById(R.id.lv_search_location);
        // The label stays hidden until a local search returns rows.
        tv_recent_address_searched.setVisibility(View.GONE);

        setupSearchDebounce();
        setupKeyboardListener();

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With text present the icon clears it; on an empty field it first hides the
                // keyboard, and only a later tap, with the keyboard gone, leaves the screen.
                if (edt_search_location.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getActivityContext(), edt_search_location);
                    } else {
                        onBackPressed();
                    }
                } else {
                    edt_search_location.setText("");
                }
            }
        });

        tv_recent_address_searched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_recent_address_searched.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), edt_search_location);
                // The label acts as a button that asks the server for the trimmed text.
                searchOnServer(edt_search_location.getText().toString().trim());
            }
        });

        edt_search_location.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // currentQuery is updated before branching so any local result for older text
                // still on its way is discarded; clearing the field empties the list at once,
                // without the debounce.
                currentQuery = edt_search_location.getText().toString();
                if (edt_search_location.getText().toString().isEmpty()) {
                    tv_recent_address_searched.setVisibility(View.GONE);
                    addresses.clear();
                    refreshAddressList();
                } else {
                    searchSubject.onNext(edt_search_location.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edt_search_location.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action sends the trimmed text straight to the server,
                // skipping the local lookup.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    tv_recent_address_searched.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getActivityContext(), edt_search_location);
                    searchOnServer(edt_search_location.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public synchronized void finishActivity() {
        onBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Famous cities are seeded off the main thread so reading their data does not hold up the
        // layout; failures are only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    loadFamousCities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    public void loadFamousCities() {
        // Stored cities are read first; the "Famous_Cities" data is read and saved only when none
        // are stored.
        List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
        if (famousCities == null || famousCities.isEmpty()) {
            String famousCitiesData = WeatherUtils.readData(this, "Famous_Cities");
            DialogHelper.saveFamousCities(this, famousCitiesData);
        }
    }

    public void refreshAddressList() {
        // A new adapter is built on each refresh over the same addresses list.
        addressAdapter = new SearchLocationAdapter(this, addresses, this);
        lv_search_location.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        lv_search_location.setVisibility(View.VISIBLE);
    }

    /**
     * This fires 10 s after a server search starts. If no matching response has cleared
     * serverSearchPending by then, it hides the progress bar and falls back to a local search.
     * pendingQuery is reset only after that local call, because searchLocal returns early while
     * the text equals pendingQuery.
     */
    Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            if (serverSearchPending) {
                serverSearchPending = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                searchLocal(edt_search_location.getText().toString().trim());
                pendingQuery = "";
            }
        }
    };

    public void scheduleSearchTimeout() {
        // Created on first use and bound to the looper of the calling thread.
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the earlier callback means only the latest server search has a live 10 s
        // timeout.
        handler.removeCallbacks(searchTimeout);
        handler.postDelayed(searchTimeout, 10000);
    }

    private void searchOnServer(String searchText) {
        if (WeatherUtils.isNetworkAvailable(this)) {
            // pendingQuery is set before the request so debounced lookups of this same text return
            // early instead of racing the server reply.
            pendingQuery = searchText;
            this.progressBar.setVisibility(View.VISIBLE);
            serverSearchPending = true;
            DebugLog.loge("searchOnServer");
            new VolleyRequester().sendTypedRequestWithData(WeatherUrls.buildGeocodeUrl(searchText), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, searchText);
            scheduleSearchTimeout();
        } else {
            // Without a network only a toast appears; no state changes and no timeout is
            // scheduled.
            Toast.makeText(getActivityContext(), this.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void searchLocal(String searchText) {
        // For example, a local lookup for "Paris" finds nothing, so "Paris" goes to the server and
        // becomes pendingQuery; another debounced "Paris" stops here until the reply or the
        // timeout resets it.
        if (pendingQuery.equals(searchText)) {
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, searchText, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String queryKey, List<Address> results) {
                // Results are applied only if the key handed back matches the current text, so
                // replies for text already edited away are dropped.
                if (currentQuery.equals(queryKey)) {
                    try {
                        addresses.clear();
                        // The list is capped at 50 entries, so 120 matches show the first 50.
                        if (results.size() >= 50) {
                            addresses.addAll(new ArrayList<Address>(results.subList(0, 50)));
                        } else {
                            addresses.addAll(results);
                        }
                        refreshAddressList();
                        if (addresses.isEmpty()) {
                            tv_recent_address_searched.setVisibility(View.GONE);
                            // With no local match, the same text goes to the server, which marks
                            // it pending and blocks repeat local lookups of it.
                            searchOnServer(searchText);
                        } else {
                            tv_recent_address_searched.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            }
        });
    }

    private void saveSearchResults(String query, ResultSearch resultSearch) {
        // Nothing is stored for an empty query, or for a reply that failed to parse or has no
        // results list.
        if (query == null || query.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = WeatherUtils.getSearchKey(query);
        List<SearchAddressEntity> results = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // A result whose geometry or location is missing throws and is skipped, while the
            // others are still saved; country_name is always left empty.
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity entity = new SearchAddressEntity();
                entity.address_name = address.getFormatted_address();
                entity.country_name = "";
                entity.latitude = address.getGeometry().getLocation().getLat();
                entity.longitude = address.getGeometry().getLocation().getLng();
                results.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        searchAddress.results = results;
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }

    private ResultSearch parseResultSearch(String json) {
        try {
            Gson gson = new Gson();
            // Parsed in two steps, first to a JsonObject and then to ResultSearch; any parse error
            // yields null, which onResponse treats as no usable reply.
            JsonObject jsonObject = gson.fromJson(json,
                    JsonObject.class);
            return gson.fromJson(jsonObject,
                    new TypeToken<ResultSearch>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResponse(RequestType route, String response, String searchText) {
        super.onResponse(route, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        // Only location replies are handled; any other route does nothing here.
        if (route.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch searchResult = parseResultSearch(response);
            if (searchResult != null) {
                // Results are stored under the search key whether or not they are still wanted.
                // They are shown only if the text is unchanged (spaces around it aside, as the
                // search key sends it trimmed) and a server search is still pending, meaning the
                // timeout has not already fallen back.
                saveSearchResults(searchText, searchResult);
                if (searchText.trim().equals(currentQuery.trim()) && serverSearchPending) {
                    serverSearchPending = false;
                    // Instead of using the parsed list, the results are read back through the
                    // local lookup for currentQuery; unlike searchLocal, this path keeps every row
                    // rather than capping at 50.
                    ApplicationModules.getInstants().searchLocal(this, currentQuery,
                            new ApplicationModules.SearchLocalListener() {
                                @Override
                                public void onSuccess(String queryKey, List<Address> results) {
                                    // The progress bar, the label and pendingQuery are reset
                                    // whatever the key, but the list is replaced only if the
                                    // field's untrimmed text still equals it.
                                    progressBar.setVisibility(View.GONE);
                                    tv_recent_address_searched.setVisibility(View.GONE);
                                    pendingQuery = "";
                                    if (edt_search_location.getText().toString().equals(queryKey)) {
                                        try {
                                            addresses.clear();
                                            addresses.addAll(results);
                                            refreshAddressList();
                                        } catch (Exception e) {
                                            DebugLog.loge(e);
                                        }
                                        if (addresses.isEmpty()) {
                                            UtilsLib.showToast(getActivityContext(), getString(R.string.lbl_no_result_found));
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                // A row counts as a duplicate when a saved address has a non-null formatted
                // address equal to the row's, ignoring case.
                List<Address> addressList = Preference.getAddressList(getActivityContext());
                boolean isDuplicated = false;
                if (addressList != null) {
                    for (int i = 0; i < addressList.size(); i++) {
                        boolean hasAddress = addressList.get(i).getFormatted_address() != null;
                        if (addresses.get(position).getFormatted_address().equalsIgnoreCase(addressList.get(i).getFormatted_address()) & hasAddress) {
                            isDuplicated = true;
                            break;
                        }
                    }
                }
                // Only a new address is stored and placed in the RESULT_OK result intent; a
                // duplicate just closes the screen without setting a result.
                if (!isDuplicated) {
                    Preference.addDataBase(this, addresses.get(position));
                    Intent resultIntent = new Intent();
                    this.setResult(RESULT_OK, resultIntent);
                    resultIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
                }
                this.finish();
                break;
        }
    }
}
