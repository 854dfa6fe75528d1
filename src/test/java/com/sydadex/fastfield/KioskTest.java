/*
 * Runs a kiosk account's form through submit, restart and the exit check. After submit the form
 * finishes, and the completion screen starts a new form with a fresh submission id. On back press
 * a wrong password shows an error and keeps both the form and kiosk mode; the account's login
 * password finishes the form and ends kiosk mode.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Kiosk mode, a new form after each submit; leaving needs the account password. */
public class KioskTest extends AppTestBase {

    @Test
    public void eachSubmitStartsANewKioskFormAndLeavingNeedsThePassword() {
        FormActivity form = startForm(openMenu(loginAs("kiosk", "kiosk123"), 6), "Parts Order");
        String first = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Walk-in customer");
        submitForm(form, "Done");
        waitFor("the kiosk completion screen", form::isFinishing);

        KioskCompleteActivity complete = startNext(KioskCompleteActivity.class);
        complete.findViewById(R.id.btn_kiosk_start_new).performClick();
        FormActivity next = awaitNext(FormActivity.class);
        assertNotEquals(first, GlobalState.getInstance().currentForm.getSubmissionId());

        next.onBackPressed();
        enterKioskPassword("guess");
        assertTrue(latestDialogShows(R.string.pwd_entered_is_incorrect));
        assertFalse(next.isFinishing());
        assertTrue(GlobalState.getInstance().isKioskMode());

        // The error is dismissed first, so the latest dialog again holds the kioskPassword field.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        enterKioskPassword("kiosk123");
        assertTrue(next.isFinishing());
        assertFalse(GlobalState.getInstance().isKioskMode());
    }

    /**
     * Fills the latest dialog's password field and confirms; that dialog must be the password
     * prompt.
     */
    private static void enterKioskPassword(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.kioskPassword)).setText(password);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
