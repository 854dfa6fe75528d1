/*
 * Drives an opened form through three paths and checks what each leaves behind: the summary list,
 * submit blocked by validation, and the draft kept when the form is left. Each test opens a form
 * by name, acts on field views found by their keys, and reads the result from the next activity, a
 * dialog or the stored instance. The submission id of GlobalState's current form ties the form on
 * screen to the instance stored for it.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The form summary, validation blocking submit, and the draft saved on leaving the form. */
public class FormMenuTest extends AppTestBase {

    @Test
    public void summaryListsTheFieldsWhoseSummaryRuleHolds() {
        FormActivity form = openForm("Field Survey");
        // The form's next navigation item is tapped before the "safe" field view is looked up.
        tapNav(form, R.id.menu_form_activity_item_next);
        // The child tagged 0 in the "safe" field is clicked; the summary then shows one row
        // reading "Safe", so this click is what makes that field's summary rule hold.
        fieldView(form, "safe").findViewWithTag(0).performClick();
        tapMenu(form, R.id.menu_item_form_summary);
        SummaryActivity summary = startNext(SummaryActivity.class);
        RecyclerView items = summary.findViewById(R.id.rvSummary);
        assertEquals(1, items.getAdapter().getItemCount());
        assertTrue(texts(items).toString(), texts(items).contains("Safe"));
    }

    @Test
    public void emptyRequiredFieldsBlockSubmitAndAreListed() {
        FormActivity form = openForm("Parts Order");
        type(form, "quantity", "12");
        tapSubmit(form);
        assertTrue(latestDialogShows(R.string.form_submit_validation_errors_msg));
        // Confirming the first dialog opens a second one whose list rows are ValidationItem
        // objects.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ListAdapter errors = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < errors.getCount(); i++) {
            ValidationItem item = (ValidationItem) errors.getItem(i);
            // Only "field" rows are kept, so rows of other types don't affect the check; the order
            // is asserted as well, customer_name before bulk_notes.
            if (item.type.equals("field")) {
                fields.add(item.fieldKey);
            }
        }
        assertEquals(List.of("customer_name", "bulk_notes"), fields);

        // Filling both listed fields leaves no errors, so the next submit shows FormSubmitDialog
        // in place of the validation message.
        type(form, "customer_name", "Acme");
        type(form, "bulk_notes", "Crate it");
        tapSubmit(form);
        assertTrue("with no errors submit goes on", waitForDialog(form, "FormSubmitDialog").isShowing());
    }

    @Test
    public void leavingTheFormSavesItAsInProgress() {
        FormActivity form = openForm("Field Survey");
        type(form, "site", "Depot");
        // The id is read while the form is still current, because the stored draft is looked up by
        // it afterwards.
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        tapUp(form);
        assertTrue(form.isFinishing());
        leave(form);
        // The draft may be stored after the activity finishes, so the lookup is polled until the
        // stored form holds the typed site value.
        waitFor("draft saved", () -> {
            Form saved = LibraryUtils.retrieveFormInstanceForm(id, form);
            return saved != null && "Depot".equals(saved.getField("site").getValue());
        });
        // Exactly one in-progress instance is expected after leaving.
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(form, FormStatus.IN_PROGRESS));
    }
}
