/*
 * Shows a read-only dialog that lists the details of one FastFieldLocation as label/value rows.
 * newInstance stores the location in the fragment arguments. onCreateDialog reads it back and has
 * createAdapterData turn it into a list of string pairs, which LocationInfoAdapter binds to the
 * dialog's ListView. The only button closes the dialog.
 */
package com.sydadex.fastfield.dialog;

import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;
import static java.util.Objects.requireNonNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.adapters.LocationInfoAdapter;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.GlobalState;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationCaptureInfoDialog extends AppCompatDialogFragment {
  // Keys.
  private static String LOCATION_KEY = "locationKey";

  /**
   * Label/value rows shown in the list, in display order; rebuilt from scratch each time
   * onCreateDialog runs, so a re-created dialog does not repeat rows.
   */
  private List<Pair<String,String>> mLocationItems;

  /**
   * Use this factory instead of the constructor: the location travels in the arguments Bundle,
   * which the fragment framework keeps when it re-creates the dialog, so it is still there for
   * onCreateDialog.
   */
  public static LocationCaptureInfoDialog newInstance(@NonNull FastFieldLocation location) {
    Bundle args = new Bundle();
    args.putParcelable(LOCATION_KEY, location);

    LocationCaptureInfoDialog fragment = new LocationCaptureInfoDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Bundle args = requireArguments();
    // A dialog built without newInstance has no location, so requireNonNull throws a
    // NullPointerException carrying this message before any row is built.
    FastFieldLocation location = requireNonNull(
      args.getParcelable(LOCATION_KEY),
      "FastFieldLocation must be supplied via newInstance call."
    );

    // Must run before the adapter is created below, because the adapter is handed mLocationItems
    // as it stands at that moment.
    createAdapterData(location);

    // Use the Builder class for convenient dialog construction.
    Activity activity = getActivity();
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_location_info, null);

    LocationInfoAdapter adapter =
      new LocationInfoAdapter(activity, R.layout.row_location_info, mLocationItems);

    ListView listView = view.findViewById(R.id.list_view_location_info);
    listView.setAdapter(adapter);

    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setView(view)
      .setTitle(R.string.location_details)
      .setIcon(R.drawable.location_on_outline)
      .setPositiveButton(R.string.ok, (paramDialog, id) -> {
        // Skips the dismiss call when the host activity is already finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed())
          return;

        dismiss();
      })
      .create();

    return dialog;
  }

  /**
   * Builds the rows in a fixed order: street, locality and area parts, postal code and country,
   * then latitude and longitude, then feature name, phone, premises and URL. Each optional row
   * appears only when stringIsBlank does not report its value as blank, so the list holds between
   * two and fifteen rows.
   */
  private void createAdapterData(FastFieldLocation location) {
    mLocationItems = new ArrayList<>();
    GlobalState gs = GlobalState.getInstance();
    // Prints at most seven fraction digits and drops trailing zeros; with HALF_UP a latitude of
    // 37.123456789 shows as 37.1234568, while 12.5 stays 12.5.
    DecimalFormat mLocationFormatter = new DecimalFormat("#.#######");
    mLocationFormatter.setRoundingMode(RoundingMode.HALF_UP);

    // Latitude and longitude are always included; other attributes only if they are populated.
    if (!stringIsBlank(location.getSubThoroughfare())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.sub_thoroughfare), location.getSubThoroughfare());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getThoroughfare())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.thoroughfare), location.getThoroughfare());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getSubLocality())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.sub_locality), location.getSubLocality());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getLocality())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.locality), location.getLocality());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getSubAdminArea())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.sub_administrative_area), location.getSubAdminArea());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getAdminArea())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.administrative_area), location.getAdminArea());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getPostalCode())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.postal_zip_code), location.getPostalCode());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getCountryName())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.country), location.getCountryName());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getCountryCode())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.country_code), location.getCountryCode());
      mLocationItems.add(row);
    }

    // Only the displayed text is rounded by the formatter; the location object itself is not
    // changed.
    Pair<String,String> rowLatitude =
      new Pair<>(
        gs.getString(R.string.latitude),
        mLocationFormatter.format(location.getLatitude())
      );
    mLocationItems.add(rowLatitude);

    Pair<String,String> rowLongitude =
      new Pair<>(
        gs.getString(R.string.longitude),
        mLocationFormatter.format(location.getLongitude())
      );
    mLocationItems.add(rowLongitude);

    if (!stringIsBlank(location.getFeatureName())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.feature_name), location.getFeatureName());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getPhone())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.phone), location.getPhone());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getPremises())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.premises), location.getPremises());
      mLocationItems.add(row);
    }

    if (!stringIsBlank(location.getUrl())) {
      Pair<String,String> row = new Pair<>(gs.getString(R.string.url), location.getUrl());
      mLocationItems.add(row);
    }
  }
}
