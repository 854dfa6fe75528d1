/*
 * Checks through the "Part Lookup" form that choosing a part code fills the related fields.
 * part_code is filled from a local list and is read at once. code is filled by a remote lookup, so
 * the test waits for the value before reading the view.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

/** Lookups (form "Part Lookup": picking a part looks up its other columns). */
public class LookupTest extends AppTestBase {

    @Test
    public void pickedPartFillsDescriptionAndPriceFromTheLookupList() {
        FormActivity form = openForm("Part Lookup");
        // Picking index 1 fills the description and the price. Picking index 2 afterwards empties
        // the description, so each pick replaces what the earlier one filled.
        pick(form, "part_code", 1);
        assertEquals("Washer M8", field("part_description").getValue());
        assertEquals("0.05", find(fieldView(form, "part_price"), EditText.class).getText().toString());
        pick(form, "part_code", 2);
        assertEquals("", field("part_description").getValue());
    }

    @Test
    public void supplierPartIsLookedUpRemotely() {
        FormActivity form = openForm("Part Lookup");
        pick(form, "code", 0);
        waitFor("remote lookup", () -> "Steel bracket".equals(field("description").getValue()));
        assertEquals("Steel bracket", find(fieldView(form, "description"), EditText.class).getText().toString());
    }
}
