package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Job 18: rules and calculations run as the user changes values. */
public class RulesTest extends FormTestBase {

    @Test
    public void partsOrderRuleShowsAndRequiresBulkNotesAndTotalIsComputed() {
        FormActivity form = openForm(101);
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        type(form, "quantity", "12");
        type(form, "unit_price", "3.50");
        assertEquals(View.VISIBLE, fieldView(form, "bulk_notes").getVisibility());
        assertTrue(field("bulk_notes").getRequired());
        assertTrue(texts(fieldView(form, "total")).contains("42.00"));
        type(form, "quantity", "4");
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        assertFalse(field("bulk_notes").getRequired());
        assertTrue(texts(fieldView(form, "total")).contains("14.00"));
    }

    @Test
    public void fieldRuleScriptShowsAndRequiresAField() {
        FormActivity form = openForm(104);
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        type(form, "quantity", "12");
        assertEquals(View.VISIBLE, fieldView(form, "bulk_notes").getVisibility());
        assertTrue(field("bulk_notes").getRequired());
        type(form, "quantity", "3");
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        assertFalse(field("bulk_notes").getRequired());
    }

    @Test
    public void failingRuleScriptIsLoggedAndShownInTheDebugScripts() {
        List<String> errors = new ArrayList<>();
        GlobalState.getInstance().logEntriesLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    errors.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        GlobalState.getInstance().setDebug(true);
        FormActivity form = openForm(104);
        type(form, "quantity", "150");
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.contains("freightQuote")));
        assertEquals(View.VISIBLE, fieldView(form, "bulk_notes").getVisibility());

        tapMenu(form, R.id.menu_item_form_debug);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowIdle();
        TextView script = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(script.getText().toString().contains("freightQuote()"));
    }
}
