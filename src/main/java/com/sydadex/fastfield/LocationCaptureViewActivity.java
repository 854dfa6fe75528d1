package com.sydadex.fastfield;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.databinding.ActivityLocationCaptureViewBinding;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Captures a location: the device's current one, or a point the user taps on the map. Save adds
 * the street address when the geocoder finds one and returns the FastFieldLocation under
 * "location". When started for a form field ("fieldKey", "parentFieldKey" for a sub-form field),
 * the location is also set as that field's value, because the host does not store a value for
 * location pickers.
 */
public class LocationCaptureViewActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "LocationCaptureViewAct";
    private static final float MAP_ZOOM = 17f;

    private String mFieldKey;
    private String mParentFieldKey;
    private LatLng mUserLatLng;
    private Marker mMarker;
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLocationCaptureViewBinding binding = ActivityLocationCaptureViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_title_map);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mParentFieldKey = extras.getString("parentFieldKey");
        }

        // Once granted, onResume starts the location updates.
        if (!Utilities.permissionLocation(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_location, mapFragment).commit();
        }
        // Without Play services the map never becomes ready; saving still uses the device location.
        mapFragment.getMapAsync(this);

        binding.fabLocationSave.setOnClickListener(v -> saveLocation());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationServiceHelper.getInstance(this).onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationServiceHelper.getInstance(this).onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (Utilities.permissionLocation(this)) {
            googleMap.setMyLocationEnabled(true);
        }
        FastFieldLocation current = LocationServiceHelper.getInstance(this).getLocationObject();
        if (current != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current.getLatitude(), current.getLongitude()), MAP_ZOOM));
        }
        // A tapped point replaces the device location as a user-defined location.
        googleMap.setOnMapClickListener(latLng -> {
            mUserLatLng = latLng;
            if (mMarker == null) {
                mMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
            } else {
                mMarker.setPosition(latLng);
            }
        });
    }

    private void saveLocation() {
        JSONObject json = new JSONObject();
        try {
            if (mUserLatLng != null) {
                json.put("latitude", mUserLatLng.latitude);
                json.put("longitude", mUserLatLng.longitude);
                json.put("isUserDefinedLocation", true);
            } else {
                FastFieldLocation current = LocationServiceHelper.getInstance(this).getLocationObject();
                if (current == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.no_location_service_available)
                            .setMessage(R.string.no_location_service_available_msg)
                            .setPositiveButton(R.string.ok, (dialog, which) -> { })
                            .show();
                    return;
                }
                json.put("latitude", current.getLatitude());
                json.put("longitude", current.getLongitude());
                json.put("horizontal_accuracy", current.getHorizontal_accuracy());
                json.put("vertical_accuracy", current.getVertical_accuracy());
            }
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("saveLocation: %s", e.getMessage()));
            return;
        }
        new GeocodeLocationTask(this, progressDialog).execute(json);
    }

    private void finishWithLocation(FastFieldLocation location) {
        if (mFieldKey != null) {
            Form form = GlobalState.getInstance().currentForm;
            Field field = mParentFieldKey != null ? form.getSubFormField(mParentFieldKey, mFieldKey) : form.getField(mFieldKey);
            if (field != null) {
                field.setValue(location);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("location", location);
        intent.putExtra("fieldKey", mFieldKey);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    /**
     * Adds the geocoder's address for the coordinates, when there is one, and builds the
     * FastFieldLocation off the UI thread.
     */
    private static class GeocodeLocationTask extends AsyncTask<JSONObject, String, FastFieldLocation> {
        private final WeakReference<LocationCaptureViewActivity> activity;
        private final Context applicationContext;
        private final SharedProgressDialog progressDialog;

        GeocodeLocationTask(LocationCaptureViewActivity act, SharedProgressDialog progressDialog) {
            activity = new WeakReference<>(act);
            applicationContext = act.getApplicationContext();
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() != null && !activity.get().isFinishing()) {
                progressDialog.showProgress(activity.get(), activity.get().getString(R.string.location_getting_info));
            }
        }

        @Override
        protected FastFieldLocation doInBackground(JSONObject... params) {
            JSONObject json = params[0];
            if (Geocoder.isPresent()) {
                try {
                    List<Address> addresses = new Geocoder(applicationContext, Locale.getDefault())
                            .getFromLocation(json.getDouble("latitude"), json.getDouble("longitude"), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        List<String> lines = new ArrayList<>();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            lines.add(address.getAddressLine(i));
                        }
                        json.put("formatted_address", TextUtils.join(", ", lines));
                        json.put("address", address.getAddressLine(0));
                        json.put("subThoroughfare", address.getSubThoroughfare());
                        json.put("thoroughfare", address.getThoroughfare());
                        json.put("subLocality", address.getSubLocality());
                        json.put("locality", address.getLocality());
                        json.put("subAdminArea", address.getSubAdminArea());
                        json.put("adminArea", address.getAdminArea());
                        json.put("postalCode", address.getPostalCode());
                        json.put("countryName", address.getCountryName());
                        json.put("countryCode", address.getCountryCode());
                        json.put("featureName", address.getFeatureName());
                        json.put("phone", address.getPhone());
                        json.put("premises", address.getPremises());
                        json.put("url", address.getUrl());
                    }
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Utilities.logError(TAG, String.format("Geocoding failed: %s", e.getMessage()));
                }
            }
            return new FastFieldLocation(json);
        }

        @Override
        protected void onPostExecute(FastFieldLocation location) {
            LocationCaptureViewActivity act = activity.get();
            if (act != null && !act.isFinishing()) {
                progressDialog.hideProgress();
                act.finishWithLocation(location);
            }
        }
    }
}
