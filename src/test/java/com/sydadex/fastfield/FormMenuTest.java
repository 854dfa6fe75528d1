package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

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

/** Jobs 21 (summary), 22 (validation blocking submit) and 23 (draft saved on leaving the form). */
public class FormMenuTest extends FormTestBase {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void summaryListsTheFieldsWhoseSummaryRuleHolds() {
        FormActivity form = openForm(103);
        tapNav(form, R.id.menu_form_activity_item_next);
        fieldView(form, "safe").findViewWithTag(0).performClick();
        tapMenu(form, R.id.menu_item_form_summary);
        SummaryActivity summary = startNext(SummaryActivity.class);
        RecyclerView items = summary.findViewById(R.id.rvSummary);
        assertEquals(1, items.getAdapter().getItemCount());
        assertTrue(texts(items).toString(), texts(items).contains("Safe"));
    }

    @Test
    public void emptyRequiredFieldsBlockSubmitAndAreListed() {
        FormActivity form = openForm(101);
        type(form, "quantity", "12");
        form.findViewById(R.id.fab_form_submit).performClick();
        assertEquals(form.getString(R.string.form_submit_validation_errors_msg), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle();
        ListAdapter errors = latestDialog().getListView().getAdapter();
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < errors.getCount(); i++) {
            ValidationItem item = (ValidationItem) errors.getItem(i);
            if (item.type.equals("field")) {
                fields.add(item.fieldKey);
            }
        }
        assertEquals(List.of("customer_name", "bulk_notes"), fields);

        type(form, "customer_name", "Acme");
        type(form, "bulk_notes", "Crate it");
        form.findViewById(R.id.fab_form_submit).performClick();
        shadowIdle();
        assertEquals(form.getString(R.string.submit_form_prompt), message(latestDialog()));
    }

    @Test
    public void leavingTheFormSavesItAsInProgress() {
        FormActivity form = openForm(103);
        type(form, "site", "Depot");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        tapUp(form);
        assertTrue(form.isFinishing());
        lastStarted.pause().stop();
        waitFor("draft saved", () -> {
            Form saved = LibraryUtils.retrieveFormInstanceForm(id, form);
            return saved != null && "Depot".equals(saved.getField("site").getValue());
        });
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(form, FormStatus.IN_PROGRESS));
    }
}
