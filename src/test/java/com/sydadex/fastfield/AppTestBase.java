package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fieldmodels.FormSimple;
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
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    /** The controller of the activity startNext built last, to move it on through its lifecycle. */
    protected static ActivityController<? extends Activity> lastStarted;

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

    /** The dialog of the dialog fragment shown under the tag, once it shows. */
    protected static Dialog waitForDialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The message of the dialog shown last, while it shows, else null. */
    protected static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the positive button of the alert shown last; its handler runs on the main looper. */
    protected static void tapOk() {
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the main menu entry with the given menu id and returns the screen it opens. */
    protected static <T extends Activity> T openMenu(LibraryListActivity library, int menuId, Class<T> expected) {
        shadowOf(GlobalState.getInstance()).clearNextStartedActivities();
        tapMenu(library, menuId);
        return startNext(expected);
    }

    /** Types into the form's first single-line text field, as a user would, and lets the edit settle. */
    protected static void fillFirstText(FormActivity form, String text) {
        find(form.getWindow().getDecorView(), SingleLineEntryAlpha.class, EditText.class).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The first view of type want inside the first view of type within (depth first). */
    protected static <T extends View> T find(View root, Class<? extends View> within, Class<T> want) {
        if (within != null && within.isInstance(root)) return find(root, null, want);
        if (within == null && want.isInstance(root)) return want.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), within, want);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps submit in the form's bottom navigation and confirms it (forms that offer no status). */
    protected static void submitForm(FormActivity form) {
        ((BottomNavigationView) form.findViewById(R.id.activity_form_bottom_navigation)).setSelectedItemId(R.id.menu_form_activity_item_submit);
        shadowOf(Looper.getMainLooper()).idle();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether the dialog shown last is showing and shows the text (from a string resource). */
    protected static boolean latestDialogShows(int textRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, GlobalState.getInstance().getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void answerLatestDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start its next activity, then builds it as startNext does. */
    protected static <T extends Activity> T awaitNext(Class<T> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        return startNext(expected);
    }

    /** The next activity the app started, built and brought to resumed as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(GlobalState.getInstance()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        lastStarted = controller;
        T activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Also forgets FileProvider's cached roots, which name the previous test's app directory. */
    @After
    public void forgetActivities() throws Exception {
        controllers.clear();
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The user comes back to an activity from the one it started: it is stopped, restarted and resumed. */
    protected static void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
    }

    /** Taps the main menu row with the given menu id (0 Inbox, 1 Libraries, 2 All Forms, ... 10+ custom) once the menu is built. */
    protected static void tapMenu(LibraryListActivity library, int menuId) {
        ListView list = ((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
        waitFor("main menu", () -> list.getAdapter() != null && menuRow(list, menuId) >= 0);
        int row = menuRow(list, menuId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    protected static int menuRow(ListView list, int menuId) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (((LibraryMenuItem) list.getAdapter().getItem(row)).id == menuId) return row;
        }
        return -1;
    }

    /** Taps a button of the alert the app showed last and still shows (progress dialogs aside). */
    protected static void tapDialogButton(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int last = shown.size() - 1; last >= 0; last--) {
            if (shown.get(last) instanceof AlertDialog && shown.get(last).isShowing()) {
                ((AlertDialog) shown.get(last)).getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alert shown");
    }

    /**
     * Logs in as demo, opens All Forms, taps the form's row and confirms Start: the FormActivity
     * the app opens for a new instance of the form.
     */
    protected static FormActivity openForm(int formId) {
        LibraryListActivity library = loginAs("demo", "demo123");
        ListFragment menu = (ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitFor("main menu", () -> menu.getListAdapter() != null && rowOf(menu, item -> ((LibraryMenuItem) item).id == Constants.MENU_ALL_FORMS) >= 0);
        tapRow(menu, item -> ((LibraryMenuItem) item).id == Constants.MENU_ALL_FORMS);
        LibraryDetailActivity detail = startNext(LibraryDetailActivity.class);
        ListFragment forms = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor("form " + formId + " listed", () -> forms.getListAdapter() != null && rowOf(forms, item -> ((FormSimple) item).getFormId() == formId) >= 0);
        tapRow(forms, item -> ((FormSimple) item).getFormId() == formId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("form to open", () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        return startNext(FormActivity.class);
    }

    private static int rowOf(ListFragment list, Predicate<Object> which) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (which.test(list.getListAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void tapRow(ListFragment list, Predicate<Object> which) {
        int row = rowOf(list, which);
        list.getListView().performItemClick(null, row, list.getListAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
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
