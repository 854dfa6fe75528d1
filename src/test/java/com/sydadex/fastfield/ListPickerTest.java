/*
 * Picks values in the Supply Request form with three list pickers: a filtered list activity, an
 * inline picker and a remote list activity. Each result is read through picked, so the stored
 * value can differ from the label shown, for example "L" stored and "Large" displayed.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.sydadex.fastfield.fieldmodels.DataSource;

import org.junit.Test;

import java.util.List;

/** List pickers (form "Supply Request"). */
public class ListPickerTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private static String picked(String key) {
        // The value is cast to a DataSource list, which is unchecked; only the first entry's value
        // is returned.
        return ((List<DataSource>) field(key).getValue()).get(0).getValue();
    }

    @Test
    public void filterListPicksTheTappedItem() {
        FormActivity form = openForm("Supply Request");
        fieldView(form, "size").findViewById(R.id.listPicker).performClick();
        ListPickerFilterActivity picker = startNext(ListPickerFilterActivity.class);
        ((EditText) picker.findViewById(R.id.inputSearch)).setText("lar");
        shadowIdle();
        ListView list = picker.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The picker's result is handed back to the form before the field is read.
        returnResult(form, picker);
        assertEquals("L", picked("size"));
        assertTrue(texts(fieldView(form, "size")).contains("Large"));
    }

    @Test
    public void inlinePickerTakesTheTappedGlobalListItem() {
        FormActivity form = openForm("Supply Request");
        // Index 2 of the inline list is expected to store "blue".
        pick(form, "paint", 2);
        assertEquals("blue", picked("paint"));
    }

    @Test
    public void remotePickerListsWhatTheRemoteListHolds() {
        FormActivity form = openForm("Supply Request");
        fieldView(form, "trim").findViewById(R.id.listPicker).performClick();
        ListPickerRemoteActivity picker = startNext(ListPickerRemoteActivity.class);
        ((SearchView) picker.findViewById(R.id.list_search)).setQuery("colors", true);
        settle();
        ListView list = picker.findViewById(R.id.list_remote_view);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        returnResult(form, picker);
        assertEquals("green", picked("trim"));
    }
}
