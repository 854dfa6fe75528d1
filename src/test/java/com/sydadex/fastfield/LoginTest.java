package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;

/** Job 1: log in with user and password. */
public class LoginTest extends AppTestBase {

    @Test
    public void passwordLoginReachesTheLibraryList() {
        LibraryListActivity library = loginAs("demo", "demo123");
        assertEquals(1001, GlobalState.getInstance().getCurrentUserId());
        assertEquals(10, GlobalState.getInstance().getCurrentAccountId());
    }
}
