package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.gatekeeper.GatekeeperStub;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/), started on a free port on
 * 127.0.0.1 and set as the app's backend URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static GatekeeperStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = GatekeeperStub.start(0, Paths.get("stubs/gatekeeper-data"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void pointAppAtBackend() {
        GlobalState.getInstance().getSharedPreferences().edit()
                .putString("gatekeeper" + Constants.PROD_URL_KEY_SUFFIX, backend.baseUrl()).commit();
    }

    /**
     * The app keeps one static database connection for the process; Robolectric gives each test a
     * new app directory, so the connection is closed and forgotten after each test.
     */
    @After
    public void forgetDatabase() throws Exception {
        new DBAdapter(GlobalState.getInstance()).close();
        java.lang.reflect.Field helper = Class.forName(DBAdapter.class.getName() + "$DatabaseHelper").getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Runs the main looper (and so AsyncTask results) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** From the launcher to the login dialog of StartActivity, as a user sees it. */
    protected static StartActivity launchToLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        StartActivity start = startNext(StartActivity.class);
        waitFor("login dialog", () -> loginDialog(start) != null);
        return start;
    }

    protected static AlertDialog loginDialog(StartActivity start) {
        DialogFragment login = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("login");
        return login == null || login.getDialog() == null || !login.getDialog().isShowing() ? null : (AlertDialog) login.getDialog();
    }

    /** Types the credentials into the login dialog and taps Log In. */
    protected static void enterLogin(StartActivity start, String user, String password) {
        AlertDialog dialog = loginDialog(start);
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Logs in from the launcher and returns the library list the app opens. */
    protected static LibraryListActivity loginAs(String user, String password) {
        StartActivity start = launchToLogin();
        enterLogin(start, user, password);
        waitFor("login to finish", start::isFinishing);
        return startNext(LibraryListActivity.class);
    }

    /** The next activity the app started, built and brought to resumed as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(GlobalState.getInstance()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        return controller.setup().get();
    }

    /** Taps the main menu entry with this menu id and returns the screen it opens. */
    protected static LibraryDetailActivity openMenu(LibraryListActivity library, int menuId) {
        ListFragment menu = (ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitFor("main menu", () -> menu.getListAdapter() != null);
        tapRow(menu.getListView(), item -> ((LibraryMenuItem) item).id == menuId);
        return startNext(LibraryDetailActivity.class);
    }

    /** Taps the first row of the list whose item matches. */
    protected static void tapRow(ListView list, Predicate<Object> which) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (which.test(list.getAdapter().getItem(row))) {
                shadowOf(list).performItemClick(row);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }
}
