/*
 * Shows the splash layout, then after 1500 ms starts StartActivity and finishes itself. A repeated
 * launcher launch into an already running task finishes at once instead. Notification extras with
 * message type "Dispatch" and a recipient id are copied into GlobalState during the delay, before
 * StartActivity runs. onDestroy cancels the pending start.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Splash screen shown at launch; opens {@link StartActivity} after a short delay.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Delay in milliseconds before StartActivity is opened.
     */
    private final int SPLASH_LENGTH = 1500;
    private Handler h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Only launches without extras are checked, so a notification launch proceeds even when
        // this is not the task root.
        if (extras == null && !isTaskRoot()) {
            // Launched again from the launcher while the app is already running.
            // Don't create a new one.
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    getIntent().getAction() != null &&
                    getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                Utilities.logInfo(TAG, "onCreate, SplashActivity not task root. App presumed to already be running and launched again from app launcher.");
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash);

        // Scheduled before the extras are read, but the delay means the GlobalState flags below
        // are set before StartActivity starts.
        loadChildSelector();

        Utilities.logInfo(TAG, "onCreate intent.toUri: " + getIntent().toUri(0));

        if (extras != null) {
            String messageType = extras.getString("MessageType", "");
            String dispatchRecipientId = extras.getString("DispatchRecipientId", "");
            String userName = extras.getString("UserName", null);

            // Both values must be non-blank. The type check ignores case, so "dispatch" also
            // matches; the user name may be null.
            if (!Utilities.stringIsBlank(messageType)
                    && !Utilities.stringIsBlank(dispatchRecipientId)) {

                if (messageType.equalsIgnoreCase("Dispatch")) {
                    GlobalState.getInstance().setDispatchLaunch(true);
                    GlobalState.getInstance().setLaunchToken(dispatchRecipientId);
                    GlobalState.getInstance().setNotificationTargetUserName(userName);
                }
            }
        }
    }

    private void loadChildSelector() {
        // Created on the main thread, so the delayed start runs on the main looper.
        h = new Handler();
        h.postDelayed(() -> {
            Intent intent = new Intent();
            intent.setClass(this.getBaseContext(), StartActivity.class);
            startActivity(intent);
            finish();
        }, SPLASH_LENGTH);

    }

    @Override
    protected void onDestroy() {
        if (h != null) {
            // Passing null removes every pending callback. A splash destroyed early, for example
            // by Back, then never opens StartActivity.
            h.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
