package com.sydadex.fastfield.dialog;

import static com.sydadex.fastfield.utility.ImageUtils.convertDpToPixel;
import static com.sydadex.fastfield.utility.MappingUtils.launchMapIntent;
import static com.sydadex.fastfield.utility.Utilities.logError;
import static com.sydadex.fastfield.utility.Utilities.logInfo;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;

import java.util.List;

/**
 * DialogFragment class containing a map upon which all task locations are displayed.
 */
public class LocationsMapDialog extends DialogFragment implements OnMapReadyCallback,
  GoogleMap.OnInfoWindowClickListener {

  /**
   * Tag used for log messages.
   */
  private final static String TAG = "LocationsMapDialog";

  private List<MapDetail> mMapDetailList;

  /**
   * With the no-arg constructor the list stays null. No pins are added, the bounds are null, and
   * the camera is not moved.
   */
  public LocationsMapDialog(List<MapDetail> list) {
    mMapDetailList = list;
  }

  public LocationsMapDialog() {
  }

  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    LayoutInflater inflater = requireActivity().getLayoutInflater();
    // Overriding onBackPressed bypasses the dialog's own cancel check, so back still works despite
    // setCancelable(false). It removes the map fragment first, then dismisses only while the
    // activity is alive.
    AlertDialog alert = new AlertDialog(getActivity(), getTheme()) {
      @Override
      public void onBackPressed() {
        removeFragment();
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
          dismiss();
        }
      }
    };

    alert.setTitle(R.string.task_locations);
    alert.setCancelable(false);
    View v = inflater.inflate(R.layout.dialog_locations_map, null);

    // Inflate and set the layout for the dialog.
    alert.setView(v);
    // The dialog closes itself after the button click. This handler only removes the map fragment.
    alert.setButton(Dialog.BUTTON_NEGATIVE, GlobalState.getInstance().getString(R.string.close_uc),
      (dialog, id) -> removeFragment());
    alert.create();

    return alert;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // The map fragment is looked up once the activity exists. If it is not found, onMapReady is
    // never called and no pins are shown.
    super.onActivityCreated(savedInstanceState);
    SupportMapFragment mapFrag =
      (SupportMapFragment) getParentFragmentManager().findFragmentById(R.id.map);

    if (mapFrag != null) {
      mapFrag.getMapAsync(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getDialog() != null && getDialog().getWindow() != null) {
      // Enforce size of the dialog.
      ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
      // Stretches the dialog window to fill the screen in both directions. This is done here
      // because the window exists only once the dialog is showing.
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }
  }

  /**
   * Removes the map fragment through the activity's fragment manager.
   */
  private void removeFragment() {
    Fragment fragmentToRemove = getParentFragmentManager().findFragmentById(R.id.map);
    FragmentTransaction transaction;

    if (fragmentToRemove != null && getActivity() != null) {
      transaction = getActivity().getSupportFragmentManager().beginTransaction();
      transaction.remove(fragmentToRemove);
      transaction.commit();
    }
  }

  @Override
  public void onMapReady(GoogleMap map) {
    LatLngBounds mapBounds;

    map.getUiSettings().setZoomControlsEnabled(true);
    map.setOnInfoWindowClickListener(this);
    // Pins must be added before the camera moves, because the bounds come from the pins that were
    // placed.
    mapBounds = createMapPins(map);
    map.setInfoWindowAdapter(new CustomInfoWindowAdapter());

    // Keeps 30 dp between the outermost pins and the map edge.
    int padding = Math.round(convertDpToPixel((float) 30));

    // Null when no pin was placed, in which case the camera stays at its default position.
    if (mapBounds != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, padding));
    }

    enableMyLocation(map);
  }

  private LatLngBounds createMapPins(GoogleMap map) {
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    LatLng latlng;
    // 1-based pin label. It advances for every list entry, so for [A, null, C] the pins read 1 and
    // 3.
    int i = 1;

    if (mMapDetailList != null && !mMapDetailList.isEmpty()) {
      for (MapDetail mapDetail : mMapDetailList) {
        // Only map details with proper location information get a pin.
        if (mapDetail != null && mapDetail.getLocation() != null
          && mapDetail.getLocation().getLatitude() != null
          && mapDetail.getLocation().getLongitude() != null) {
          // A failure on one entry is logged and skipped, so the other pins are still drawn. Its
          // point is left out of the bounds because include() comes after addMarker.
          try {
            latlng = new LatLng(mapDetail.getLocation().getLatitude(),
              mapDetail.getLocation().getLongitude());

            map.addMarker(new MarkerOptions()
              .position(latlng)
              .title(mapDetail.getLocation().getAddress())
              .snippet(!stringIsBlank(mapDetail.getSnippet())
                ? String.format("%s\n%s", mapDetail.getSnippet(),
                getString(R.string.click_for_directions))
                : getString(R.string.click_for_directions)
              )
              .icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.writeTextOnDrawable(getContext(),
                R.drawable.map_pin, Integer.toString(i), 15.0F, 2, 1.0F)))
            );
            boundsBuilder.include(latlng);
          } catch (Exception e) {
            logError(TAG, String.format("createMapPins: %s", e.getMessage()));
          }
        }
        // Pin numbers follow the position in the list, skipped entries included.
        i++;
      }
    }

    try {
      // build() throws IllegalStateException when no point was included. That case is logged and
      // null is returned.
      bounds = boundsBuilder.build();
    } catch (Exception e) {
      logInfo(TAG, String.format(
        "createMapPins - Error, likely no Lat/Lon values included: %s", e.getMessage()));
    }

    return bounds;
  }

  /**
   * Responds to the click on detail marker on the map. Launches the devices mapping application
   * and shows directions from the devices current location to the one on the selected pin.
   *
   * @param marker Selected pin marker.
   */
  @Override
  public void onInfoWindowClick(Marker marker) {
    if (marker == null || marker.getPosition() == null || getActivity() == null
      || getActivity().isFinishing()) {
      // Nothing to do if nothing provided to us or the parent activity is gone.
      return;
    }

    LatLng position = marker.getPosition();
    // Opens the device map app with the tapped marker's coordinates.
    launchMapIntent(getActivity(), position.latitude, position.longitude);
  }

  private void enableMyLocation(GoogleMap map) {
    // Only proceed while the activity is still alive.
    if (getActivity() != null && !getActivity().isFinishing()) {
      final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
      // Permission is only checked, never requested. setMyLocationEnabled throws SecurityException
      // without it, so the my-location layer stays off unless it was already granted.
      int grantResult = ContextCompat.checkSelfPermission(getActivity(), permission);
      boolean permissionGranted = (grantResult == PackageManager.PERMISSION_GRANTED);

      // Enabling location if permission is granted, and map is not null.
      if (permissionGranted && map != null) {
        map.setMyLocationEnabled(true);
      }
    }
  }

  /**
   * Custom info window adapter class.
   */
  class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * One view is inflated per adapter and reused for every marker. render overwrites both texts
     * each time, so nothing carries over from a previous marker.
     */
    private final View mWindow = getLayoutInflater().inflate(R.layout.map_custom_info_window, null);

    @Override
    public View getInfoWindow(Marker marker) {
      render(marker, mWindow);
      return mWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
      // The map consults this only when getInfoWindow returns null. getInfoWindow always returns a
      // view, so this is never used.
      return null;
    }

    /**
     * Provides best context to user that a marker is tappable for directions. Uses title and
     * snippet of marker to provide the information. Default texts exist if neither are provided.
     *
     * @param marker Map marker that is in selected state.
     * @param view   View to populate with text.
     */
    private void render(Marker marker, View view) {
      String title = marker.getTitle();
      LatLng position = marker.getPosition();
      TextView titleUi = view.findViewById(R.id.map_custom_info_title);

      if (!stringIsBlank(title)) {
        titleUi.setText(title);
      } else if (position != null) {
        // For example "Lat, Lon: 37.7749, -122.4194" when the marker has no title.
        String latlong = String.format("Lat, Lon: %s, %s",
          position.latitude, position.longitude);
        titleUi.setText(latlong);
      } else {
        titleUi.setText("");
      }

      String snippet = marker.getSnippet();
      TextView snippetUi = view.findViewById(R.id.map_custom_info_snippet);

      if (!stringIsBlank(snippet)) {
        snippetUi.setText(snippet);
      } else {
        snippetUi.setText("");
      }
    }
  }
}
