/*
 * Opens a form's location in an external map app through a geo: URI, using the address when one is
 * set and otherwise latitude and longitude. Each launch checks that some app can handle the intent
 * and shows a dialog when none can. Errors are logged and reported with an alert only while the
 * activity is still alive.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.FormsListItem;

public class MappingUtils {

   private static final String TAG = "MappingUtils";

   /**
    * The address wins over coordinates when both are present; with neither, nothing happens.
    */
   public static void startNavigation (Form thisForm, Activity mActivity) {

      if (formHasAddressLocation(thisForm)) {
         launchMapIntent(mActivity, thisForm.getLocation().getAddress());

      } else if (formHasLatLonLocation(thisForm)) {
         launchMapIntent(mActivity, thisForm.getLocation().getLatitude(), thisForm.getLocation().getLongitude());
      }
   }

   public static void launchMapIntent(Activity mActivity, String address) {

      try {
         // A null or blank address launches nothing and shows no dialog.
         if (!Utilities.stringIsBlank(address)) {

            // The address is percent-encoded so spaces, commas and ampersands stay inside the q
            // parameter; for example "1 Main St" becomes q=1%20Main%20St.
            Uri mIntentUri = Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(address)));

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mIntentUri);

            // Only launch when some app can handle the geo URI
            if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
               mActivity.startActivity(mapIntent);
            } else {
               showNoAppToHandleIntentDialog(mActivity);
            }
         }
      } catch (Exception ex) {
         String errorMessage = String.format("launchMapIntent - point of interest (address): '%s', error: %s", address, ex.getMessage());
         Utilities.logException(ex, errorMessage);
         Utilities.logError(TAG, errorMessage);

         // The alert is skipped when the activity is finishing or destroyed, since a dialog cannot
         // be attached to it then.
         if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            Utilities.showGenericAlertDialog(mActivity, 
               mActivity.getString(R.string.map_error_showing), 
               mActivity.getString(R.string.location_display_error), 
               false);
         }
      }
   }

   public static void launchMapIntent(Activity mActivity, Double latitude, Double longitude) {

      // Both coordinates are required; if either is null no map is opened and no dialog appears.
      if (latitude != null && longitude != null) {
         try {

            // %s formats each Double with Double.toString, which writes a dot decimal separator in
            // every locale; for example 40.7 and -74.0 give geo:0,0?q=40.7,-74.0.
            Uri mIntentUri = Uri.parse(String.format("geo:0,0?q=%s,%s", latitude, longitude));

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mIntentUri);

            // Only launch when some app can handle the geo URI
            if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
               mActivity.startActivity(mapIntent);
            } else {
               showNoAppToHandleIntentDialog(mActivity);
            }
         } catch (Exception ex) {
            String errorMessage = String.format("launchMapIntent - lat: '%s', long '%s', error: %s", latitude, longitude, ex.getMessage());
            Utilities.logException(ex, errorMessage);
            Utilities.logError(TAG, errorMessage);

            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
               Utilities.showGenericAlertDialog(mActivity,
                  mActivity.getString(R.string.map_error_showing),
                  mActivity.getString(R.string.location_display_error),
                  false);
            }
         }
      }
   }

   private static void showNoAppToHandleIntentDialog (Activity mActivity) {
      try {

         // Only the finishing state is checked here; a failure to show is caught and logged.
         if (mActivity != null && !mActivity.isFinishing()) {
            // Not cancelable, so the user has to tap OK to dismiss it.
            new AlertDialog.Builder(mActivity)
                  .setCancelable(false)
                  .setIcon(R.drawable.location_off_outline)
                  .setTitle(R.string.map_no_app_found)
                  .setMessage(R.string.map_no_app_found_msg)
                  .setPositiveButton(R.string.ok, (dialog, id) -> { })
                  .show();
         }

      } catch (Exception ex) {
         Utilities.logException(ex);
         Utilities.logError(TAG, String.format("showNoAppToHandleIntentDialog: %s", ex.getMessage()));
      }
   }

   // ============================================================================================
   // Shared Nav Functions
   // ============================================================================================

   public static boolean formHasAddressLocation (FormsListItem form) {
      // Any missing form or location, or a blank address, yields false instead of throwing.
      return (form != null &&
              form.getLocation() != null &&
            !Utilities.stringIsBlank(form.getLocation().getAddress()));
   }

   /**
    * Both coordinates must be non-null; zero values count as present.
    */
   public static boolean formHasLatLonLocation (FormsListItem form) {
      return (form != null &&
              form.getLocation() != null &&
              form.getLocation().getLatitude() != null &&
              form.getLocation().getLongitude() != null);
   }
}
