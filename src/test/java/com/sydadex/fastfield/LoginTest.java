/*
 * Drives login through StartActivity's login dialog and checks the session in GlobalState and in
 * the gatekeeper client. The demo account logs in as user 1001 of account 10. Wrong passwords go
 * through confirmInvalidLogin, which dismisses the error and waits for the login dialog, so the
 * test can enter the password again. Offline login checks a user stored by an earlier online
 * login, so that test logs in online and out first.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;

import java.time.Instant;

/** Password and offline login, logout, session timeout, terms. */
public class LoginTest extends AppTestBase {

    @Test
    public void passwordLoginReachesTheLibraryList() {
        LibraryListActivity library = loginAs("demo", "demo123");
        assertEquals(1001, GlobalState.getInstance().getCurrentUserId());
        assertEquals(10, GlobalState.getInstance().getCurrentAccountId());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndAsksAgain() {
        StartActivity start = launchToLogin();
        enterLogin(start, "demo", "not-the-password");
        confirmInvalidLogin(start);
        assertFalse(GlobalState.getInstance().isLoggedIn());
    }

    @Test
    public void offlineLoginChecksTheUserStoredEarlier() {
        // The online login and logout leave demo's user stored on the device for the offline
        // check.
        logout(loginAs("demo", "demo123"));
        StartActivity start = startNext(StartActivity.class);
        waitFor("login dialog", () -> loginDialog(start) != null);
        ((CheckBox) loginDialog(start).findViewById(R.id.workOffline)).performClick();

        enterLogin(start, "demo", "not-the-password");
        confirmInvalidLogin(start);
        enterLogin(start, "demo", "demo123");
        // After a rejected attempt, the right password still logs in offline, and the work-offline
        // flag stays set.
        waitFor("offline login", start::isFinishing);
        startNext(LibraryListActivity.class);
        assertTrue(GlobalState.getInstance().isWorkOffline());
        assertEquals(1001, GlobalState.getInstance().getCurrentUserId());
    }

    @Test
    public void logoutReturnsToTheLoginAndEndsTheSession() {
        LibraryListActivity library = loginAs("demo", "demo123");
        logout(library);
        StartActivity start = startNext(StartActivity.class);
        waitFor("login dialog", () -> loginDialog(start) != null);
        assertTrue(library.isFinishing());
        // Logout also invalidates the gatekeeper session token, not just the screen.
        assertFalse(GatekeeperApiClient.getInstance().isSessionTokenValid());
        // A fresh launch after logout ends at the login again.
        launchToLogin();
    }

    @Test
    public void expiredSessionSendsTheUserBackToTheLogin() {
        LibraryListActivity library = loginAs("demo", "demo123");
        // An expiry one minute in the past makes the next menu tap show the session timeout
        // notice, which leads back to the login logged out.
        GlobalState.getInstance().setSessionTokenExpireUtcMillis(Instant.now().minusSeconds(60).toEpochMilli());
        tapMenu(library, 2);
        waitFor("timeout notice", () -> latestDialogShows(R.string.session_timed_out_msg));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        StartActivity start = startNext(StartActivity.class);
        waitFor("login dialog", () -> loginDialog(start) != null);
        assertFalse(GlobalState.getInstance().isLoggedIn());
    }

    @Test
    public void userWithTermsAcceptsThemBeforeTheLibraryList() {
        StartActivity start = launchToLogin();
        enterLogin(start, "terms", "terms123");
        waitFor("login to finish", start::isFinishing);
        TermsActivity skipped = startNext(TermsActivity.class);
        // Backing out of the terms finishes that screen without storing acceptance, so the next
        // launch shows the terms again.
        skipped.onBackPressed();
        assertTrue(skipped.isFinishing());

        launch(null);
        TermsActivity terms = startNext(TermsActivity.class);
        // The terms page is loaded from the backend's base url plus "terms".
        assertEquals(backend.baseUrl() + "terms", shadowOf((WebView) terms.findViewById(R.id.termsViewer)).getLastLoadedUrl());

        terms.findViewById(R.id.btn_terms_accept).performClick();
        startNext(LibraryListActivity.class);
        assertTrue(terms.isFinishing());
        // Acceptance is stored in shared preferences under the key "1004_termsAccepted", which
        // this test expects exactly.
        assertTrue(GlobalState.getInstance().getSharedPreferences().getBoolean("1004_termsAccepted", false));
    }

    private static void logout(LibraryListActivity library) {
        // Logging out is the logout item of the bottom navigation.
        tapNav(library, R.id.menu_nav_item_logout);
    }

    /** Waits for the invalid-login error, taps OK and waits for the login dialog to return. */
    private static void confirmInvalidLogin(StartActivity start) {
        waitFor("login error", () -> latestDialogShows(R.string.invalid_authentication_please_retry));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("login dialog", () -> loginDialog(start) != null);
    }
}
