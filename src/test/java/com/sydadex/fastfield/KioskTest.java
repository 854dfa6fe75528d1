package com.sydadex.fastfield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 28: kiosk mode, a new form after each submit; leaving needs the account password. */
public class KioskTest extends AppTestBase {

    @Test
    public void eachSubmitStartsANewKioskFormAndLeavingNeedsThePassword() {
        FormActivity form = startKioskForm();
        String first = GlobalState.getInstance().currentForm.getSubmissionId();
        fillFirstText(form, "Walk-in customer");
        submitForm(form);
        waitFor("the kiosk completion screen", form::isFinishing);

        KioskCompleteActivity complete = startNext(KioskCompleteActivity.class);
        complete.findViewById(R.id.btn_kiosk_start_new).performClick();
        FormActivity next = awaitNext(FormActivity.class);
        assertNotEquals(first, GlobalState.getInstance().currentForm.getSubmissionId());

        next.onBackPressed();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.kioskPassword)).setText("kiosk123");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next.isFinishing());
        assertFalse(GlobalState.getInstance().isKioskMode());
    }

    @Test
    public void aWrongPasswordKeepsTheKioskForm() {
        FormActivity form = startKioskForm();
        form.onBackPressed();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.kioskPassword)).setText("guess");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(latestDialogShows(R.string.pwd_entered_is_incorrect));
        assertFalse(form.isFinishing());
        assertTrue(GlobalState.getInstance().isKioskMode());
    }

    /** Logs in as the kiosk user, opens the kiosk menu and starts the Parts Order form there. */
    private static FormActivity startKioskForm() {
        LibraryDetailActivity kiosk = openMenu(loginAs("kiosk", "kiosk123"), 6, LibraryDetailActivity.class);
        LibraryDetailFragment list = (LibraryDetailFragment) kiosk.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor("kiosk forms", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        shadowOf(list.getListView()).performItemClick(0);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        return awaitNext(FormActivity.class);
    }
}
