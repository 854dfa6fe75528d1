/*
 * Opens the Field Survey form, drives its field views page by page and then checks the values held
 * by the model that field(name) returns rather than what the views show. Pages are changed with
 * the form's next menu item, and a field's view is absent on other pages, as the null for site on
 * page two shows. The tests cover text entry with formatting, choice and acknowledgement taps,
 * date, time and timer pickers, and adding a repeating section.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Fill a form (form "Field Survey": three pages, a repeating section). */
public class FormFillTest extends AppTestBase {

    /**
     * Values are converted on entry: crew is stored as the integer 4, and the ten typed phone
     * digits 5551234567 come back as (555) 123-4567.
     */
    @Test
    public void typedTextGoesIntoTheEntryFields() {
        FormActivity form = openForm("Field Survey");
        assertEquals("Fill in every field", ((TextView) fieldView(form, "intro").findViewById(R.id.description)).getText().toString());
        type(form, "site", "North yard");
        type(form, "crew", "4");
        type(form, "remarks", "Gate locked");
        type(form, "phone", "5551234567");
        assertEquals("North yard", field("site").getValue());
        assertEquals(4, field("crew").getValue());
        assertEquals("Gate locked", field("remarks").getValue());
        assertEquals("(555) 123-4567", field("phone").getValue());
    }

    @Test
    public void choiceFieldsOnTheNextPageKeepWhatIsTapped() {
        FormActivity form = openForm("Field Survey");
        tapNav(form, R.id.menu_form_activity_item_next);
        assertNull(fieldView(form, "site"));
        // The safe and tidy options are found by view tag, so tapping the view tagged 1 stores 1
        // and the one tagged 4 stores 4.
        find(fieldView(form, "powered"), CompoundButton.class).performClick();
        fieldView(form, "safe").findViewWithTag(1).performClick();
        fieldView(form, "tidy").findViewWithTag(4).performClick();
        fieldView(form, "ack").findViewById(R.id.ack_button).performClick();
        assertEquals(true, field("powered").getValue());
        assertEquals(1, field("safe").getValue());
        assertEquals("Safe", field("safety_note").getValue()); // a text variable gives the yes score
        assertEquals(4, field("tidy").getValue());
        assertEquals(true, field("ack").getValue());
    }

    @Test
    public void dateTimeAndTimerFields() throws InterruptedException {
        FormActivity form = openForm("Field Survey");
        tapNav(form, R.id.menu_form_activity_item_next);
        fieldView(form, "visit_day").findViewById(R.id.datePicker).performClick();
        ShadowDialog.getLatestDialog().cancel(); // backing out of the picker leaves the field empty
        shadowIdle();
        assertNull(field("visit_day").getValue());
        fieldView(form, "visit_day").findViewById(R.id.datePicker).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 2 here is March, which the check below
        // reads as 2025-03-14.
        day.updateDate(2025, 2, 14);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        fieldView(form, "visit_time").findViewById(R.id.datePicker).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only parts of each value's string form are compared: characters 0 to 10 for the date and
        // 11 to 19 for the time.
        assertEquals("2025-03-14", field("visit_day").getValue().toString().substring(0, 10));
        assertEquals("09:30:00", field("visit_time").getValue().toString().substring(11, 19));

        View timer = fieldView(form, "on_site");
        timer.findViewById(R.id.btn_timer_start_pause).performClick();
        // The start/pause button is tapped twice around a real 1.1 second sleep, so at least one
        // whole second must be recorded.
        Thread.sleep(1100); // the timer reads the wall clock
        timer.findViewById(R.id.btn_timer_start_pause).performClick();
        assertTrue(Integer.parseInt(field("on_site").getValue().toString()) >= 1);
    }

    @Test
    public void addingARepeatingSectionGivesItsOwnFields() {
        FormActivity form = openForm("Field Survey");
        tapNav(form, R.id.menu_form_activity_item_next);
        tapNav(form, R.id.menu_form_activity_item_next);
        type(form, "item_name", "Pump");
        // Adding a section gives its fields ids with _1 appended and the header Item(1), while the
        // first instance keeps its plain ids; the added copy is index 0 of the section's repeating
        // sections, and its first field holds Valve.
        fieldView(form, "item").findViewById(R.id.btn_section_add).performClick();
        shadowIdle();
        type(form, "item_name_1", "Valve");
        assertEquals("Item(1)", ((TextView) fieldView(form, "item_1").findViewById(R.id.txtSectionHeader)).getText().toString());
        assertEquals("Pump", field("item_name").getValue());
        assertEquals("Valve", GlobalState.getInstance().currentForm.getSectionMap().get("item").getRepeatingSections().get(0).getField().get(0).getValue());
    }
}
