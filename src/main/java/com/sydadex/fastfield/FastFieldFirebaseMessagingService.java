/*
 * Handles Firebase messaging: registering the device's push token with the server and turning
 * dispatch data messages into an on-screen prompt. registerDeviceForNotification fetches the
 * current token asynchronously and compares it with the one stored in shared preferences for the
 * current user. Only on a change does it run DoRegisterTask in the background. That task sends the
 * token through LibraryUtils and stores it locally only after the server accepts it, so a failed
 * registration is tried again on the next call. onMessageReceived reacts only to Dispatch messages
 * addressed to the logged-in user.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.Notification;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import java.time.Instant;

public class FastFieldFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FastFieldFirebaseMessag";

    public FastFieldFirebaseMessagingService() {
        super();
    }

    /**
     * Static, so callers need no service instance. The real work runs in the Task listener after
     * Firebase returns the token, so this method returns before any registration happens.
     */
    public static void registerDeviceForNotification() {

        try {
            Log.i(TAG, String.format("registerDeviceForNotification: Start %s", System.currentTimeMillis()));
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {

                Log.i(TAG, String.format("registerDeviceForNotification, onCompleteListener: TaskResponseStart %s %s", System.currentTimeMillis(), Instant.now()));

                // A failed token request is logged with its exception message, or an empty string
                // if there is none, and nothing is registered.
                if (!task.isSuccessful()) {
                    Utilities.logError(TAG, String.format("getInstanceId failed: %s", (task.getException() != null ? task.getException().getMessage() : "")));
                    return;
                }
                // Get the new token
                String newToken = ((task.getResult() != null ? task.getResult() : ""));
                GlobalState gs = GlobalState.getInstance();
                SharedPreferences settings = gs.getSharedPreferences();

                if (!Utilities.stringIsBlank(newToken) && settings != null) {
                    // Tokens are stored per user; user id 42 uses the key "42_firebase_token". A
                    // user with no stored token therefore registers even if another user on this
                    // device already did.
                    String settingStorageKey = gs.getCurrentUserId() + "_firebase_token";
                    String storedToken = settings.getString(settingStorageKey, "");

                    if (Utilities.stringIsBlank(storedToken) || !newToken.equals(storedToken)) {       // New token, send it to the server
                        (new DoRegisterTask()).execute(newToken);
                    } else {
                        Utilities.logInfo(TAG, "registerDeviceForNotification: Firebase-generated token exists and is a match.");
                    }

                } else { // Something bad happened, we shouldn't get here
                    Utilities.logError(TAG, String.format("Firebase-generated token null or blank. User: %s", GlobalState.getInstance().getCurrentUserId()));
                }

                Log.i(TAG, String.format("registerDeviceForNotification: onCompleteListener: End %s", Instant.now()));
            });
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("Exception in registerDeviceForNotification(): %s", e.getMessage()));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // If the message has data, deal with it here.
        if (remoteMessage.getData().size() > 0) {
            // Messages with no data payload are ignored.
            Log.i(TAG, "onMessageReceived data payload: " + remoteMessage.toIntent().toUri(0));

            Notification notification = new Notification(remoteMessage.getData());

            if ("Dispatch".equalsIgnoreCase(notification.getMessageType())) {
                // First make sure we're logged in.
                // Also make sure the person logged in is the one currently receiving the dispatch

                GlobalState gs = GlobalState.getInstance();
                // The username match is case-insensitive. A dispatch for another user, or one that
                // arrives while logged out, is dropped silently.
                if (gs.isLoggedIn() && gs.getCurrentUserName().equalsIgnoreCase(notification.getUserName())) {

                    gs.setNotificationTargetUserName(notification.getUserName());

                    Intent intent = new Intent(this, AlertNotificationActivity.class);
                    intent.putExtra("type", "dispatch_notification");
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service, not from an activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", "You Have Been Dispatched A Form");
                    intent.putExtra("message", "You have been dispatched a form to your in-box.  Would you like to open this form now?");

                    // Dispatch specific data
                    intent.putExtra("dispatchId", notification.getDispatchId());
                    // The dispatch ids ride along so the alert screen can open the specific
                    // dispatched form.
                    intent.putExtra("dispatchRecipientId", notification.getDispatchRecipientId());

                    startActivity(intent);
                }
            }
        }
    }
    //-------------
    private static class DoRegisterTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "DoRegisterTask";

        /**
         * Set when doInBackground starts and read again in onPostExecute. The duration logged
         * there covers the background work plus the hand-off to the UI thread.
         */
        long mStart;

        @Override
        protected Boolean doInBackground(Object... params) {

            Boolean ok = false;
            try {
                String token = (String) params[0];
                GlobalState gs = GlobalState.getInstance();
                SharedPreferences settings = gs.getSharedPreferences();

                mStart = System.currentTimeMillis();
                Log.i(TAG, String.format("doInBackground - Calling LibraryUtils.registerPushNotificationToken. Start: %s %s", mStart, Instant.now()));

                // A false result leaves the stored token unchanged, so the next
                // registerDeviceForNotification call sends the same token again.
                ok = LibraryUtils.registerPushNotificationToken(token);

                Log.i(TAG, String.format("doInBackground: Returned from LibraryUtils.registerPushNotificationToken call %s", Instant.now() ));

                if (!ok) {
                    Utilities.logInfo(TAG, String.format("Token didn't register. Account might not have notifications enabled, token may already exist, or there was a remote error. UserId: %s", GlobalState.getInstance().getCurrentUserId()));
                } else {    // It registered remotely, so flag it locally
                    SharedPreferences.Editor editor = settings.edit();
                    // Uses the same "<userId>_firebase_token" key as
                    // registerDeviceForNotification, so the next comparison finds a match and
                    // skips registration.
                    editor.putString(String.format("%s_firebase_token", GlobalState.getInstance().getCurrentUserId()), token);
                    editor.apply();
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("Exception calling remote device registration: %s", e.getMessage()));
            }

            long end = System.currentTimeMillis();
            Log.i(TAG, String.format("doInBackground: End %s; Time in doInBackground: %sms %s", end, end- mStart, Instant.now()));
            // ok stays false if registerPushNotificationToken throws.
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            long end = System.currentTimeMillis();
            Utilities.logInfo(TAG, String.format("onPostExecute - Register Device For Notifications Complete. Successful = %s; End: %s; Duration: %sms; %s",
                    ok, end, end - mStart, Instant.now()));
        }
    }
}
