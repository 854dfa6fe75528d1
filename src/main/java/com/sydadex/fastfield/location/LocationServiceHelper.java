/*
 * Keeps the device's most recent location for the application. onResume subscribes this listener
 * to the GPS and network providers, and onPause unsubscribes it. onLocationChanged stores each
 * fix, and getLocationObject turns either that fix or the newest last known fix into a
 * FastFieldLocation. Calls arrive on the main looper, and destroy both stops updates and discards
 * the single shared instance.
 */
package com.sydadex.fastfield.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's latest location from the GPS and network providers while a screen that needs
 * location is resumed. One instance per application.
 */
public class LocationServiceHelper implements LocationListener {

    private static final String TAG = "LocationServiceHelper";
    /**
     * Minimum time between updates, in milliseconds; the distance passed with it is 0, so any
     * movement qualifies.
     */
    private static final long MIN_UPDATE_MILLIS = 5000;
    /**
     * getLastKnownLocation keeps the newer fix, and the strict time comparison keeps GPS when both
     * fixes have the same time.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationServiceHelper instance;

    private final Context context;
    private final LocationManager locationManager;
    private Location lastLocation;

    private LocationServiceHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the long-lived instance does not hold on to an
            // activity.
            instance = new LocationServiceHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops the updates and drops the instance with its last location.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            // Updates are removed before the reference is dropped; otherwise the location manager
            // would keep calling a listener that no one can reach.
            instance.onPause();
            instance = null;
        }
    }

    /**
     * Starts updates from every enabled provider; does nothing without the location permission.
     */
    public void onResume() {
        if (locationManager == null || !Utilities.permissionLocation(context)) {
            return;
        }
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Delivered on the main looper, so lastLocation is written on the main thread.
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // A revoked permission throws SecurityException and an unknown provider throws
                // IllegalArgumentException. Each is caught per provider, so one failing provider
                // does not stop the other from registering.
                Utilities.logError(TAG, String.format("onResume - provider %s: %s", provider, e.getMessage()));
            }
        }
    }

    public void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The latest update, else the providers' last known location; null when there is none.
     */
    public FastFieldLocation getLocationObject() {
        // lastLocation is not cleared by onPause, so the last fix from an earlier resume is still
        // used until destroy.
        Location location = lastLocation != null ? lastLocation : getLastKnownLocation();
        if (location == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            if (location.hasAccuracy()) {
                // When there is no accuracy, the key is left out and FastFieldLocation reads it as
                // null.
                json.put("horizontal_accuracy", (double) location.getAccuracy());
            }
            // Vertical accuracy exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                json.put("vertical_accuracy", (double) location.getVerticalAccuracyMeters());
            }
            return new FastFieldLocation(json);
        } catch (JSONException e) {
            // JSONObject.put throws only for NaN or infinite values; then no location is returned.
            Utilities.logError(TAG, String.format("getLocationObject: %s", e.getMessage()));
            return null;
        }
    }

    private Location getLastKnownLocation() {
        if (locationManager == null || !Utilities.permissionLocation(context)) {
            return null;
        }
        Location latest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // For example, with a GPS fix at time 1000 and a network fix at 2000, the network
                // fix is returned.
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Utilities.logError(TAG, String.format("getLastKnownLocation - provider %s: %s", provider, e.getMessage()));
            }
        }
        return latest;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The new fix replaces the old one whatever its accuracy, so a network fix can replace a
        // more precise GPS fix.
        lastLocation = location;
    }

    // Required before API 30, where these have no default implementation.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Ignored; a provider enabled while resumed starts sending updates only on the next onResume.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
