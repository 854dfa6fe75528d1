/*
 * Checks sub-form fields of the "Equipment Log" form. In the first test the value typed in a
 * single sub-form must land in the parent field. In the second, two items are added to a
 * multi-list through SubFormActivity, counted in the list, returned to the form and submitted.
 * Each child activity is started with startNext, and its result is handed to the activity that
 * opened it with returnResult, innermost first: sub-form to list, then list to form.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonArray;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;

/** Sub-forms (form "Equipment Log"). */
public class SubFormTest extends AppTestBase {

    @Test
    public void singleSubFormValuesComeBackToTheForm() {
        FormActivity form = openForm("Equipment Log");
        fieldView(form, "inspector").findViewById(R.id.subformPicker).performClick();
        SubFormActivity sub = startNext(SubFormActivity.class);
        type(sub, "inspector_name", "Dana");
        tapUp(sub);
        returnResult(form, sub);
        assertEquals("Dana", field("inspector").getSubformPage(0).getField("inspector_name").getValue());
        assertTrue(texts(fieldView(form, "inspector")).contains("Dana"));
    }

    @Test
    public void multiListCollectsSubFormItems() {
        FormActivity form = openForm("Equipment Log");
        fieldView(form, "equipment").findViewById(R.id.subformPicker).performClick();
        SubFormMultiListActivity list = startNext(SubFormMultiListActivity.class);
        // The multi-list opens a first sub-form by itself, which is why a SubFormActivity follows
        // here with no tap.
        SubFormActivity sub = startNext(SubFormActivity.class);
        type(sub, "tag", "P-7");
        tapUp(sub);
        returnResult(list, sub);
        ListView items = list.findViewById(R.id.listSubFormMultiItems);
        assertEquals(1, items.getAdapter().getCount());
        list.findViewById(R.id.fab_sub_form_multi_list_add_instance).performClick();
        sub = startNext(SubFormActivity.class);
        type(sub, "tag", "P-8");
        tapUp(sub);
        returnResult(list, sub);
        // The same adapter is read after each result, so the count shows the list refreshing in
        // place: 1 after P-7, 2 after P-8.
        assertEquals(2, items.getAdapter().getCount());
        tapUp(list);
        returnResult(form, list);
        assertEquals("P-7", field("equipment").getSubformPage(0).getField("tag").getValue());
        // The field summary is expected to show the item count, here 2.
        assertTrue(texts(fieldView(form, "equipment")).contains("2"));

        // Each submitted item carries its own instance id.
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        submitForm(form, "Done");
        waitFor("submit", form::isFinishing);
        JsonArray submitted = backend.submission(id).getAsJsonArray("equipment");
        assertEquals(2, submitted.size());
        // Two different reserved_instanceGuid values show that each list item went out as its own
        // instance.
        assertNotEquals(submitted.get(0).getAsJsonObject().get("reserved_instanceGuid"), submitted.get(1).getAsJsonObject().get("reserved_instanceGuid"));
    }
}
