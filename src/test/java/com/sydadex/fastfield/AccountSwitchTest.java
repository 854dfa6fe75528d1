/*
 * Logs in as floater, opens side menu entry 9 to show the account switcher, and taps the row whose
 * item is "Direct Post Co". It then checks that account 20, with data post user "poster", is now
 * current.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;

/** A user with a floating account switches to it from the side menu. */
public class AccountSwitchTest extends AppTestBase {

    @Test
    public void switcherMakesTheChosenAccountActive() {
        LibraryListActivity library = loginAs("floater", "float123");
        tapMenu(library, 9);
        ListView accounts = ((AlertDialog) waitForDialog(library, "accountSwitcherDialog")).getListView();
        int row = 0;
        while (!"Direct Post Co".equals(accounts.getAdapter().getItem(row))) {
            row++;
        }
        accounts.performItemClick(accounts.getAdapter().getView(row, null, accounts), row, row);

        // Switching finishes the library screen, and the relaunched one must be built before
        // GlobalState is read.
        waitFor("account switch", library::isFinishing);
        startNext(LibraryListActivity.class);
        assertEquals(20, GlobalState.getInstance().getCurrentAccountId());
        assertEquals("poster", GlobalState.getInstance().getDataPostUserName());
    }
}
