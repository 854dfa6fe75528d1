package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fields.FieldLayoutCommon;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/** Job 24: submit (status, workflow, tasks, direct post, offline), 25: sync pending forms, 30: tasks, 31: status at submit. */
public class SubmitTest extends AppTestBase {

    @Test
    public void submitWithStatusUploadsTheResultAndItsPdfIsServed() throws Exception {
        FormActivity form = openForm(loginAs("demo", "demo123"), "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Acme");
        tapSubmit(form);
        chooseStatus(form, "Done");
        waitFor("submit", form::isFinishing);

        assertEquals(id, rowIds(FormStatus.SUBMITTED).get(0));
        assertEquals("Done", backend.submission(id).getAsJsonObject("formMetaData").get("reserved_formStatus").getAsString());
        try (InputStream in = GatekeeperApiClient.getInstance().generatePDF(id)) {
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("Customer name: Acme"));
        }
    }

    @Test
    public void workflowFormGoesToTheChosenRecipient() {
        FormActivity form = openForm(loginAs("demo", "demo123"), "Site Inspection");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "site_name", "Warehouse");
        tapSubmit(form);
        chooseStatus(form, "Open");
        ListView recipients = ShadowDialog.getLatestDialog().findViewById(R.id.emaillist);
        shadowOf(recipients).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        waitFor("submit", form::isFinishing);

        JsonObject workflow = backend.submission(id).getAsJsonObject("workflowData");
        assertEquals(1005, workflow.get("forwardTo").getAsInt());
        List<JsonObject> inbox = backend.openDispatches("floater");
        assertEquals("Review", inbox.get(inbox.size() - 1).get("workflowStatus").getAsString());
    }

    @Test
    public void directPostAccountPostsToItsOwnUrl() {
        FormActivity form = openForm(loginAs("direct", "direct123"), "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Direct Co");
        tapSubmit(form);
        confirm();
        waitFor("submit", form::isFinishing);

        assertEquals("Direct Co", backend.submission(id).get("customer_name").getAsString());
        assertEquals(id, rowIds(FormStatus.SUBMITTED).get(0));
    }

    @Test
    public void offlineSubmitIsQueuedAndSyncedWhenBackOnline() {
        LibraryListActivity library = loginAs("demo", "demo123");
        toggleOffline(library);
        confirm();
        FormActivity form = openForm(library, "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Later Ltd");
        tapSubmit(form);
        chooseStatus(form, "Open");
        confirm();
        assertTrue(form.isFinishing());
        assertEquals(id, rowIds(FormStatus.SYNC).get(0));
        assertNull(backend.submission(id));

        toggleOffline(library);
        waitFor("sync", () -> rowIds(FormStatus.SUBMITTED).contains(id));
        assertEquals("Later Ltd", backend.submission(id).get("customer_name").getAsString());
    }

    @Test
    public void sessionRejectedAtSubmitKeepsTheFormQueuedAndLogsOut() {
        FormActivity form = openForm(loginAs("demo", "demo123"), "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Acme");
        GlobalState.getInstance().setSessionToken("ended-by-the-server");
        tapSubmit(form);
        chooseStatus(form, "Done");
        waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm();

        assertEquals(id, rowIds(FormStatus.SYNC).get(0));
        assertNull(backend.submission(id));
        assertEquals("logout", startNext(StartActivity.class).getIntent().getStringExtra("type"));
    }

    @Test
    public void tasksCreatedEditedAndDeletedArriveAsDispatchesAfterSubmit() {
        FormActivity form = openForm(loginAs("demo", "demo123"), "Parts Order");
        type(form, "customer_name", "Acme");
        newTask(form, "Check stock", "supervisor");
        newTask(form, "Call back", "floater");

        TaskEditSelectorActivity list = openTasks(form);
        tapText(list.getWindow().getDecorView(), "Check stock");
        TaskCreationActivity edit = startNext(TaskCreationActivity.class);
        settle();
        ((EditText) edit.findViewById(R.id.editTextTaskCreateTitle)).setText("Check stock today");
        edit.findViewById(R.id.fab_task_create_save).performClick();
        returnResult(edit, list);
        returnResult(list, form);

        list = openTasks(form);
        tapText(list.getWindow().getDecorView(), "Call back");
        TaskCreationActivity delete = startNext(TaskCreationActivity.class);
        settle();
        ((BottomNavigationView) delete.findViewById(R.id.activity_task_create_bottom_navigation)).setSelectedItemId(R.id.menu_task_create_activity_delete);
        confirm();
        returnResult(delete, list);
        returnResult(list, form);

        tapSubmit(form);
        chooseStatus(form, "Done");
        waitFor("submit", form::isFinishing);
        List<JsonObject> inbox = backend.openDispatches("supervisor");
        JsonObject task = inbox.get(inbox.size() - 1);
        assertEquals("Check stock today", task.get("name").getAsString());
        assertEquals("Open", task.get("workflowStatus").getAsString());
        assertTrue(backend.openDispatches("floater").stream().noneMatch(d -> d.get("name").getAsString().equals("Call back")));
    }

    /** Form menu, Tasks, Add: a task with title, assignee (user list) and status (Open), saved. */
    private static void newTask(FormActivity form, String title, String assignee) {
        TaskEditSelectorActivity list = openTasks(form);
        list.findViewById(R.id.btnTaskEditSelectAdd).performClick();
        TaskCreationActivity task = startNext(TaskCreationActivity.class);
        settle();
        ((EditText) task.findViewById(R.id.editTextTaskCreateTitle)).setText(title);
        task.findViewById(R.id.editTxtTaskCreateAssignTo).performClick();
        UserListActivity users = startNext(UserListActivity.class);
        tapText(users.getWindow().getDecorView(), assignee);
        returnResult(users, task);
        task.findViewById(R.id.btnTaskCreateStatus).performClick();
        TaskStatusSelectorActivity statuses = startNext(TaskStatusSelectorActivity.class);
        tapText(statuses.getWindow().getDecorView(), "Open");
        returnResult(statuses, task);
        task.findViewById(R.id.fab_task_create_save).performClick();
        returnResult(task, list);
        returnResult(list, form);
    }

    private static TaskEditSelectorActivity openTasks(FormActivity form) {
        ((BottomNavigationView) form.findViewById(R.id.activity_form_bottom_navigation)).setSelectedItemId(R.id.menu_form_activity_item_menu);
        shadowOf(Looper.getMainLooper()).idle();
        ListView popup = (ListView) find(shadowOf(GlobalState.getInstance()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        tapRow(popup, item -> ((MenuItem) item).getItemId() == R.id.menu_item_form_tasks);
        TaskEditSelectorActivity list = startNext(TaskEditSelectorActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Hands a finished activity's result to the activity that started it, as Android does. */
    private static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Lets the AsyncTasks started so far finish and deliver their results. */
    private static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("background work", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing the text, or the nearest clickable view holding it. */
    private static void tapText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toggleOffline(LibraryListActivity library) {
        ((BottomNavigationView) library.findViewById(R.id.library_bottom_navigation)).setSelectedItemId(R.id.menu_nav_item_online_offline);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rowIds(FormStatus status) {
        return LibraryUtils.retrieveFormInstancesByStatus(GlobalState.getInstance(), status, false).stream().map(FormSimple::getInstanceId).toList();
    }

    /** Main menu "All Forms", then the named form's row, confirmed. */
    private static FormActivity openForm(LibraryListActivity library, String name) {
        ListFragment menu = (ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        tapRow(menu.getListView(), item -> ((LibraryMenuItem) item).id == 2);
        LibraryDetailActivity detail = startNext(LibraryDetailActivity.class);
        ListFragment forms = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        tapRow(forms.getListView(), item -> ((FormSimple) item).getFormName().equals(name));
        confirm();
        waitFor("form to open", () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        return startNext(FormActivity.class);
    }

    private static void tapRow(ListView list, Predicate<Object> which) {
        settle();
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (which.test(list.getAdapter().getItem(row))) {
                shadowOf(list).performItemClick(row);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    private static void type(FormActivity form, String key, String text) {
        View field = find(form.getWindow().getDecorView(), v -> v instanceof FieldLayoutCommon && key.equals(((FieldLayoutCommon) v).getFieldKey()));
        ((EditText) find(field, v -> v instanceof EditText)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void tapSubmit(FormActivity form) {
        ((BottomNavigationView) form.findViewById(R.id.activity_form_bottom_navigation)).setSelectedItemId(R.id.menu_form_activity_item_submit);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the submit dialog: taps the status, then Submit. */
    private static void chooseStatus(FormActivity form, String status) {
        DialogFragment submit = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("FormSubmitDialog");
        View dialog = submit.getDialog().getWindow().getDecorView();
        tapText(dialog, status);
        dialog.findViewById(R.id.btnSubmitFormTask).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Predicate<View> which) {
        if (which.test(v)) return v;
        for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
            View found = find(((ViewGroup) v).getChildAt(c), which);
            if (found != null) return found;
        }
        return null;
    }
}
