/*
 * Shows a non-cancelable alert dialog on top of an otherwise empty activity, with its title,
 * message and buttons taken from the launching intent's "title", "message", "type" and
 * "dispatchRecipientId" extras. For "dispatch_notification" and "form_already_open", Yes stores a
 * dispatch-launch flag and the recipient id as launch token in the shared GlobalState singleton,
 * then restarts LibraryListActivity and finishes. For "form_already_open", No clears that state
 * and restarts LibraryListActivity with a "continueCurrentForm" extra instead. Any other type,
 * including a missing one, shows only an OK button that finishes.
 */
package com.sydadex.fastfield.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.LibraryListActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.GlobalState;

public class AlertNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();

        if (callingIntent != null) {
            String message = callingIntent.getStringExtra("message");
            String type = callingIntent.getStringExtra("type");
            // A switch on a null String throws NullPointerException, so a missing "type" extra
            // becomes an empty string, which falls into the default branch.
            if (type == null)
                type = "";

            String title = callingIntent.getStringExtra("title");
            // Declared final because the button lambdas capture it; it is used only when the user
            // accepts, as the launch token.
            final String recipientId = callingIntent.getStringExtra("dispatchRecipientId");

            switch (type) {
                case "dispatch_notification":
                    // Show the message overlaid over an empty activity
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes_uc, (dialog, which) -> {
                                // Both values go into GlobalState before startActivity, so they
                                // are already set when LibraryListActivity is launched.
                                GlobalState.getInstance().setDispatchLaunch(true);
                                GlobalState.getInstance().setLaunchToken(recipientId);

                                Intent intent = new Intent();
                                intent.setClass(this, LibraryListActivity.class);
                                // With FLAG_ACTIVITY_CLEAR_TOP, any activities stacked above an
                                // existing LibraryListActivity in the task are removed.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            })
                            .setNegativeButton(R.string.no_uc, (dialog, which) -> {
                                // Declining a dispatch notification leaves GlobalState untouched
                                // and only closes this activity.
                                finish();
                            })
                            .create().show();
                    break;

                case "form_already_open":
                    // Show the message overlaid over an empty activity
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes_uc, (dialog, which) -> {
                                GlobalState.getInstance().setDispatchLaunch(true);
                                GlobalState.getInstance().setLaunchToken(recipientId);

                                Intent intent = new Intent();
                                intent.setClass(this, LibraryListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            })
                            .setNegativeButton(R.string.no_uc, (dialog, which) -> {
                                // Declining here clears both values that Yes would set, then
                                // relaunches the list with continueCurrentForm set to true.
                                GlobalState.getInstance().setDispatchLaunch(false);
                                GlobalState.getInstance().setLaunchToken(null);

                                Intent intent = new Intent();
                                intent.putExtra("continueCurrentForm", true);
                                intent.setClass(this, LibraryListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            })
                            .create().show();
                    break;

                default:
                    // Show the message overlaid over an empty activity
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                // OK only closes the activity and leaves GlobalState unchanged.
                                finish();
                            })
                            .create().show();
                    break;
            }
        }
    }
}
