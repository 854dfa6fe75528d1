/*
 * Exercises the password reset dialog from two entry points: the reset link in the login dialog,
 * and a login with an expired password. From the link, the reset is sent twice. The first name is
 * rejected and shows the inline error row; the second is accepted and leads to a confirmation
 * dialog while the reset dialog closes.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** Password reset, from the login dialog's link and for an expired password. */
public class PasswordResetTest extends AppTestBase {

    @Test
    public void resetRequestShowsTheBackendsAnswer() {
        StartActivity start = launchToLogin();
        AlertDialog login = loginDialog(start);
        ((EditText) login.findViewById(R.id.username)).setText("nobody@example.com");
        // Sending without editing the reset dialog submits the name typed at login. Its rejection
        // keeps the dialog open and shows the error text instead.
        login.findViewById(R.id.resetPassword).performClick();
        Dialog reset = waitForDialog(start, "passwordReset");

        reset.findViewById(R.id.yes_reset).performClick();
        // settle() lets the backend's answer reach the dialog before its error row is read.
        settle();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.password_reset_error_layout).getVisibility());
        assertEquals(start.getString(R.string.reset_pwd_send_error), ((TextView) reset.findViewById(R.id.password_reset_error)).getText().toString());

        ((EditText) reset.findViewById(R.id.username_reset)).setText("supervisor@example.com");
        reset.findViewById(R.id.yes_reset).performClick();
        waitFor("email sent", () -> latestDialogShows(R.string.reset_email_sent_msg));
        assertFalse(reset.isShowing());
    }

    @Test
    public void expiredPasswordLeadsToTheReset() {
        StartActivity start = launchToLogin();
        // Logging in with the expired account opens the reset dialog by itself. The dialog shows
        // the expiry message with the user name already filled in.
        enterLogin(start, "expired", "expired123");
        Dialog reset = waitForDialog(start, "passwordReset");
        assertEquals(start.getString(R.string.password_expired_msg), ((TextView) reset.findViewById(R.id.reset_message)).getText().toString());
        assertEquals("expired", ((EditText) reset.findViewById(R.id.username_reset)).getText().toString());
    }
}
