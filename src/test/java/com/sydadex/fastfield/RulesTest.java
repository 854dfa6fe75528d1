/*
 * Checks that form rules react to typed values. The visibility and required state of bulk_notes
 * follow the quantity, and a total is computed from quantity and unit price. A third test attaches
 * a handler to the app's logger to catch SEVERE records from a failing rule script. It then reads
 * that script back through the form's debug menu.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Rules and calculations run as the user changes values. */
public class RulesTest extends AppTestBase {

    @Test
    public void partsOrderRuleShowsAndRequiresBulkNotesAndTotalIsComputed() {
        FormActivity form = openForm("Parts Order");
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        // 12 × 3.50 gives 42.00, and changing the quantity to 4 gives 4 × 3.50 = 14.00. A quantity
        // of 12 shows and requires bulk_notes; 4 hides it and releases it again.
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
        FormActivity form = openForm("Rules Check");
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        // In this form the quantity alone drives the rule: 12 shows and requires bulk_notes, 3
        // hides and releases it.
        type(form, "quantity", "12");
        assertEquals(View.VISIBLE, fieldView(form, "bulk_notes").getVisibility());
        assertTrue(field("bulk_notes").getRequired());
        type(form, "quantity", "3");
        assertEquals(View.GONE, fieldView(form, "bulk_notes").getVisibility());
        assertFalse(field("bulk_notes").getRequired());
    }

    /**
     * Messages of the SEVERE records that errorLog caught. JUnit builds a new instance for each
     * test method, so the list starts empty every time.
     */
    private final List<String> errors = new ArrayList<>();

    /** Collects the errors the app logs; the app's logger is JVM-wide, so it is taken off after each test. */
    private final Handler errorLog = new Handler() {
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
    };

    @After
    public void removeErrorLog() {
        // This runs after every test, including those that never added the handler. Removing a
        // handler that a logger does not hold changes nothing.
        GlobalState.getInstance().logEntriesLogger.removeHandler(errorLog);
    }

    @Test
    public void failingRuleScriptIsLoggedAndShownInTheDebugScripts() {
        // The handler is attached before the form opens, so errors raised while the rules first
        // run are caught too.
        GlobalState.getInstance().logEntriesLogger.addHandler(errorLog);
        GlobalState.getInstance().setDebug(true);
        FormActivity form = openForm("Rules Check");
        // 150 makes the script fail with an error naming freightQuote. bulk_notes is still shown,
        // so the failure does not undo the visibility change.
        type(form, "quantity", "150");
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.contains("freightQuote")));
        assertEquals(View.VISIBLE, fieldView(form, "bulk_notes").getVisibility());

        tapMenu(form, R.id.menu_item_form_debug);
        // The debug dialog's neutral button opens the script text, which is read from the
        // platform's standard message view.
        tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        TextView script = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(script.getText().toString().contains("freightQuote()"));
    }
}
