/*
 * Abstract base for the place search dialogs. It builds a full-window layout with a search field,
 * a results list, a description and a loading screen, sets up a Places client, and registers on
 * the event bus. Typing runs through SearchTextWatcher, which queries autocomplete with this
 * dialog's client and fills the adapter, and clicking a result calls the subclass's onItemClicked.
 * Subclasses supply the description text and the click handling. Their event handlers close the
 * dialog through dismiss, which undoes the bus registration made in onCreate.
 */
package com.brivora.shoto.views.dialogs.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.location.LocationAdapter;
import com.brivora.shoto.interfaces.OnItemClickListener;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.textViews.CustomSearchView;

abstract public class LocationPickerDialog extends AbstractDialog implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        OnItemClickListener {
    protected RecyclerView recyclerView;
    protected BaseTextView description;
    protected CustomSearchView searchView;
    protected CenteredLoadingScreen centeredLoadingScreen;
    protected LocationAdapter adapter;

    /**
     * Created in onCreate and shared with subclasses and SearchTextWatcher for autocomplete and
     * place fetches.
     */
    PlacesClient client;

    /**
     * Rebuilt by SearchTextWatcher on each accepted response, with one line of prediction text per
     * result.
     */
    StringBuilder mResult;

    public LocationPickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Title removal has to come before setContentView, because Android rejects window features
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));

        setContentView(getLayout());
        setCancelable(true);

        makeFullScreen();
        // Whatever makeFullScreen applied, FLAG_FULLSCREEN is cleared here, so the status bar
        // stays visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setupViews();

        String apiKey = getContext().getString(R.string.google_api_key);

        // Places initialization is process-wide, so it runs only the first time any picker is
        // created.
        if (!Places.isInitialized()) {
            Places.initialize(getContext(), apiKey);
        }

        // Create a new Places client instance.
        client = Places.createClient(getContext());

        // This registration is paired with the unregister in dismiss.
        EventBus.getDefault().register(this);
    }

    protected int getLayout() {
        return R.layout.dialog_location_picker;
    }

    protected void setupViews() {
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        // The loading screen starts hidden; subclasses start it on their updating events.
        centeredLoadingScreen.stopLoading();

        description = findViewById(R.id.description);
        description.setText(getDescription());

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        setupHeaderView();
        setupAdapter();

        // The list stays hidden until a non-empty autocomplete response makes it visible.
        recyclerView.setVisibility(View.GONE);
    }

    protected abstract String getDescription();

    protected void setupHeaderView() {
        searchView = findViewById(R.id.searchView);
        searchView.setRoundCorners();
        searchView.addTextChangedListener(new SearchTextWatcher(this));

        if (android.os.Build.VERSION.SDK_INT > 21) {
            searchView.setShowSoftInputOnFocus(true);
        }

        searchView.setCursorVisible(true);
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type as soon as the dialog appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    protected void setupAdapter() {
        adapter = new LocationAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConnected(Bundle bundle) {
        centeredLoadingScreen.stopLoading();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Activity activity;

        // The error dialog needs an Activity: it is taken from the context if the context is one,
        // or else from the owner activity. With neither, nothing is shown.
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else {
            activity = getOwnerActivity();
        }

        if (activity != null) {
            GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.getErrorCode(), activity, 0
            ).show();
        }
    }

    @Override
    public void dismiss() {
        searchView.hideKeyboard(getContext());

        EventBus.getDefault().unregister(this);

        super.dismiss();
    }
}
