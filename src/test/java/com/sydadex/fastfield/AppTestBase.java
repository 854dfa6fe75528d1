package com.sydadex.fastfield;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.Field;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.gatekeeper.GatekeeperStub;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/), started on a free port on
 * 127.0.0.1 and set as the app's backend URL setting; and the steps a user takes through its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static GatekeeperStub backend;

    /** The controllers of the activities startNext built, to move them on through their lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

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

    /** Also forgets FileProvider's cached roots, which name the previous test's app directory. */
    @After
    public void forgetActivities() throws Exception {
        controllers.clear();
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper (and so AsyncTask results) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowIdle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the AsyncTasks started so far finish and deliver their results. */
    protected static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("background work", done::get);
        shadowIdle();
    }

    /** From the launcher (launch intent null: a plain start) past SplashActivity's delay to StartActivity. */
    protected static StartActivity launch(Intent launch) {
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return startNext(StartActivity.class);
    }

    /** From the launcher to the login dialog of StartActivity, as a user sees it. */
    protected static StartActivity launchToLogin() {
        StartActivity start = launch(null);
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
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = started();
        if (next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        T activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    /** Waits for the app to start its next activity, then builds it as startNext does. */
    protected static <T extends Activity> T awaitNext(Class<T> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        return startNext(expected);
    }

    /** The intent of the next activity the app started, e.g. for a device stand-in to answer. */
    protected static Intent started() {
        Intent intent = shadowOf(GlobalState.getInstance()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing was started");
        }
        return intent;
    }

    /** The user comes back to an activity from the one it started: it is stopped, restarted and resumed. */
    protected static void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
    }

    /** The user leaves the activity (startNext built it): Android pauses and stops it. */
    protected static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** The finished activity is left and Android hands its result to the activity that started it. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished + " has not finished", finished.isFinishing());
        leave(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** The dialog of the dialog fragment shown under the tag, once it shows. */
    protected static Dialog waitForDialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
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

    /** Taps a button (DialogInterface.BUTTON_*) of the alert the app showed last and still shows (progress dialogs aside). */
    protected static void tapDialogButton(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int last = shown.size() - 1; last >= 0; last--) {
            Dialog dialog = shown.get(last);
            if (dialog.isShowing() && (dialog instanceof AlertDialog || dialog instanceof android.app.AlertDialog && !(dialog instanceof ProgressDialog))) {
                (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
                shadowIdle();
                return;
            }
        }
        throw new AssertionError("no alert shown");
    }

    /** The first view under root (depth first, root included) that matches. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Predicate<View> which) {
        if (which.test(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        return find(root, type::isInstance);
    }

    /** Taps the view showing the text, or the nearest clickable view holding it. */
    protected static void tapText(View root, String text) {
        shadowIdle();
        View v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowIdle();
    }

    /** The texts the view and its children show. */
    protected static List<String> texts(View in) {
        List<String> all = new ArrayList<>();
        if (in instanceof TextView) {
            all.add(((TextView) in).getText().toString());
        }
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) in).getChildAt(i)));
        }
        return all;
    }

    /** The first row of the list whose item matches, else -1. */
    private static int rowOf(ListView list, Predicate<Object> which) {
        for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
            if (which.test(list.getAdapter().getItem(row))) return row;
        }
        return -1;
    }

    /** Taps the first row of the list whose item matches, once the list shows one. */
    private static void tapRow(ListView list, Predicate<Object> which) {
        waitFor("row in list", () -> rowOf(list, which) >= 0);
        int row = rowOf(list, which);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        shadowIdle();
    }

    protected static int menuRow(ListView list, int menuId) {
        return rowOf(list, item -> ((LibraryMenuItem) item).id == menuId);
    }

    /** Taps the main menu row with the given menu id (0 Inbox, 1 Libraries, 2 All Forms, ... 10+ custom) once the menu is built. */
    protected static void tapMenu(LibraryListActivity library, int menuId) {
        tapRow(((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView(),
                item -> ((LibraryMenuItem) item).id == menuId);
    }

    /** Taps the main menu entry with this menu id and returns the list screen it opens. */
    protected static LibraryDetailActivity openMenu(LibraryListActivity library, int menuId) {
        tapMenu(library, menuId);
        return startNext(LibraryDetailActivity.class);
    }

    /** The list a LibraryDetailActivity shows (forms, instances or dispatches). */
    protected static ListView listOf(LibraryDetailActivity detail) {
        return ((LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container)).getListView();
    }

    /** Taps an item of the screen's bottom navigation bar. */
    protected static void tapNav(Activity screen, int itemId) {
        screen.findViewById(itemId).performClick();
        shadowIdle();
    }

    protected static SettingsActivity openSettings(LibraryListActivity library) {
        tapNav(library, R.id.menu_nav_item_settings);
        return startNext(SettingsActivity.class);
    }

    /** Logs in as demo and starts the named form from All Forms. */
    protected static FormActivity openForm(String name) {
        return openForm(loginAs("demo", "demo123"), name);
    }

    /** Opens All Forms from the main menu and starts the named form. */
    protected static FormActivity openForm(LibraryListActivity library, String name) {
        return startForm(openMenu(library, Constants.MENU_ALL_FORMS), name);
    }

    /** Taps the named form's row and confirms Start: the FormActivity the app opens for a new instance. */
    protected static FormActivity startForm(LibraryDetailActivity forms, String name) {
        tapRow(listOf(forms), item -> ((FormSimple) item).getFormName().equals(name));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        return awaitNext(FormActivity.class);
    }

    /** The view the form (or sub-form) screen shows for the field or section key. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T fieldView(Activity form, String key) {
        try {
            java.lang.reflect.Field views = form.getClass().getDeclaredField("mFormFieldViews");
            views.setAccessible(true);
            return (T) ((Map<String, View>) views.get(form)).get(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Field field(String key) {
        return GlobalState.getInstance().currentForm.getField(key);
    }

    /** Types into the field's text box and waits past the fields' typing pause. */
    protected static void type(Activity form, String key, String text) {
        find(fieldView(form, key), EditText.class).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Taps a row of an inline list picker. */
    protected static void pick(Activity form, String key, int row) {
        RecyclerView rows = find(fieldView(form, key), RecyclerView.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowIdle();
    }

    /** Opens the form's Menu popup and taps the item. */
    protected static void tapMenu(FormActivity form, int itemId) {
        tapNav(form, R.id.menu_form_activity_item_menu);
        tapRow(find(shadowOf(GlobalState.getInstance()).getLatestPopupWindow().getContentView(), ListView.class),
                item -> ((MenuItem) item).getItemId() == itemId);
    }

    /** Taps the screen's Up arrow. */
    protected static void tapUp(Activity screen) {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        shadowIdle();
    }

    protected static void tapSubmit(FormActivity form) {
        tapNav(form, R.id.menu_form_activity_item_submit);
    }

    /** Taps submit, then in the submit dialog the status and Submit; with no status (none offered), confirms the prompt. */
    protected static void submitForm(FormActivity form, String status) {
        tapSubmit(form);
        if (status == null) {
            tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            return;
        }
        View dialog = waitForDialog(form, "FormSubmitDialog").getWindow().getDecorView();
        tapText(dialog, status);
        dialog.findViewById(R.id.btnSubmitFormTask).performClick();
        shadowIdle();
    }
}
