/*
 * Exercises FormActivity's submit path against the test backend. Each test opens a form, types
 * into fields, submits with a status, or with none for the direct-post account, and waits for the
 * form to finish. It then checks both the local store, through rowIds, and what the backend
 * received. The tests vary the route: a workflow form that asks for a recipient, an offline submit
 * queued as SYNC and sent once back online, a rejected session that keeps the form queued and logs
 * out, and tasks added, edited and deleted before submitting. newTask and openTasks walk the task
 * screens, handing each child's result back to its parent.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Submit (status, workflow, tasks, direct post, offline), sync of pending forms, tasks, and status at submit. */
public class SubmitTest extends AppTestBase {

    @Test
    public void submitWithStatusUploadsTheResultAndItsPdfIsServed() throws Exception {
        FormActivity form = openForm("Parts Order");
        // Taken before submitting, because once the form finishes this id is the only link between
        // the local row, the backend record and the PDF.
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Acme");
        submitForm(form, "Done");
        waitFor("submit", form::isFinishing);

        // Index 0 expects this form to be the first SUBMITTED row the library returns.
        assertEquals(id, rowIds(FormStatus.SUBMITTED).get(0));
        assertEquals("Done", backend.submission(id).getAsJsonObject("formMetaData").get("reserved_formStatus").getAsString());
        try (InputStream in = GatekeeperApiClient.getInstance().generatePDF(id)) {
            // ISO-8859-1 maps each byte to exactly one char, so the binary PDF can be searched as
            // text without decoding errors.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("Customer name: Acme"));
        }
    }

    @Test
    public void workflowFormGoesToTheChosenRecipient() {
        FormActivity form = openForm("Site Inspection");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "site_name", "Warehouse");
        submitForm(form, "Open");
        // The recipient list appears only after the submit has started, so the test waits for a
        // dialog that holds emaillist instead of reading the latest dialog at once.
        waitFor("recipients", () -> ShadowDialog.getLatestDialog().findViewById(R.id.emaillist) != null);
        ListView recipients = ShadowDialog.getLatestDialog().findViewById(R.id.emaillist);
        // Position 1 is the second recipient; the check below expects user id 1005 to be the one
        // listed there.
        shadowOf(recipients).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        waitFor("submit", form::isFinishing);

        JsonObject workflow = backend.submission(id).getAsJsonObject("workflowData");
        assertEquals(1005, workflow.get("forwardTo").getAsInt());
        List<JsonObject> inbox = backend.openDispatches("floater");
        // The newest dispatch in the floater inbox is taken as the one this submit created.
        assertEquals("Review", inbox.get(inbox.size() - 1).get("workflowStatus").getAsString());
    }

    @Test
    public void directPostAccountPostsToItsOwnUrl() {
        FormActivity form = openForm(loginAs("direct", "direct123"), "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        // The umlaut checks that non-ASCII text reaches the direct-post URL intact.
        type(form, "customer_name", "Müller Direct Co");
        submitForm(form, null);
        waitFor("submit", form::isFinishing);

        assertEquals("Müller Direct Co", backend.submission(id).get("customer_name").getAsString());
        assertEquals(id, rowIds(FormStatus.SUBMITTED).get(0));
    }

    @Test
    public void offlineSubmitIsQueuedAndSyncedWhenBackOnline() {
        LibraryListActivity library = loginAs("demo", "demo123");
        // The nav item toggles offline mode, and the positive button confirms the switch.
        tapNav(library, R.id.menu_nav_item_online_offline);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        FormActivity form = openForm(library, "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Later Ltd");
        submitForm(form, "Open");
        // Offline, confirming the prompt finishes the form at once, so no wait is needed before
        // the checks.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // SYNC is the queued state, and the null lookup shows that nothing reached the backend
        // yet.
        assertEquals(id, rowIds(FormStatus.SYNC).get(0));
        assertNull(backend.submission(id));

        tapNav(library, R.id.menu_nav_item_online_offline);
        // Tapping the same item goes back online. The sync runs on its own, so the test polls
        // until the row has moved from SYNC to SUBMITTED.
        waitFor("sync", () -> rowIds(FormStatus.SUBMITTED).contains(id));
        assertEquals("Later Ltd", backend.submission(id).get("customer_name").getAsString());
        assertEquals("Open", backend.submission(id).getAsJsonObject("formMetaData").get("reserved_formStatus").getAsString());
    }

    @Test
    public void sessionRejectedAtSubmitKeepsTheFormQueuedAndLogsOut() {
        FormActivity form = openForm("Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", "Acme");
        // The backend does not accept this token, so the submit request is refused as for an ended
        // session.
        GlobalState.getInstance().setSessionToken("ended-by-the-server");
        submitForm(form, "Done");
        // Waiting until the AlertDialog is showing keeps the button tap from landing on an earlier
        // dialog.
        waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(id, rowIds(FormStatus.SYNC).get(0));
        assertNull(backend.submission(id));
        // Closing the error sends the app back to StartActivity, with type "logout" in its intent.
        assertEquals("logout", startNext(StartActivity.class).getIntent().getStringExtra("type"));
    }

    @Test
    public void tasksCreatedEditedAndDeletedArriveAsDispatchesAfterSubmit() {
        FormActivity form = openForm("Parts Order");
        type(form, "customer_name", "Acme");
        // Two tasks are created so that one can be edited and the other deleted, each assigned to
        // a different user.
        newTask(form, "Check stock", "supervisor");
        newTask(form, "Call back", "floater");

        TaskEditSelectorActivity list = openTasks(form);
        tapText(list.getWindow().getDecorView(), "Check stock");
        TaskCreationActivity edit = startNext(TaskCreationActivity.class);
        // Lets the editor load the chosen task before its title is overwritten.
        settle();
        ((EditText) edit.findViewById(R.id.editTextTaskCreateTitle)).setText("Check stock today");
        edit.findViewById(R.id.fab_task_create_save).performClick();
        // Results are returned innermost first: editor to list, then list to form.
        returnResult(list, edit);
        returnResult(form, list);

        list = openTasks(form);
        tapText(list.getWindow().getDecorView(), "Call back");
        TaskCreationActivity delete = startNext(TaskCreationActivity.class);
        settle();
        tapNav(delete, R.id.menu_task_create_activity_delete);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(list, delete);
        returnResult(form, list);

        submitForm(form, "Done");
        waitFor("submit", form::isFinishing);
        List<JsonObject> inbox = backend.openDispatches("supervisor");
        JsonObject task = inbox.get(inbox.size() - 1);
        assertEquals("Check stock today", task.get("name").getAsString());
        assertEquals("Open", task.get("workflowStatus").getAsString());
        // The deleted task must not appear, by name, among the floater's open dispatches.
        assertTrue(backend.openDispatches("floater").stream().noneMatch(d -> d.get("name").getAsString().equals("Call back")));
    }

    /** Form menu, Tasks, Add: a task with title, assignee (user list) and status (Open), saved. */
    private static void newTask(FormActivity form, String title, String assignee) {
        TaskEditSelectorActivity list = openTasks(form);
        list.findViewById(R.id.btnTaskEditSelectAdd).performClick();
        TaskCreationActivity task = startNext(TaskCreationActivity.class);
        // Lets the new task screen finish loading before its fields are set.
        settle();
        ((EditText) task.findViewById(R.id.editTextTaskCreateTitle)).setText(title);
        task.findViewById(R.id.editTxtTaskCreateAssignTo).performClick();
        UserListActivity users = startNext(UserListActivity.class);
        tapText(users.getWindow().getDecorView(), assignee);
        // The assignee picked in the user list reaches the task screen only through the result
        // handed back here; the status picker below works the same way.
        returnResult(task, users);
        task.findViewById(R.id.btnTaskCreateStatus).performClick();
        TaskStatusSelectorActivity statuses = startNext(TaskStatusSelectorActivity.class);
        tapText(statuses.getWindow().getDecorView(), "Open");
        returnResult(task, statuses);
        task.findViewById(R.id.fab_task_create_save).performClick();
        returnResult(list, task);
        returnResult(form, list);
    }

    private static TaskEditSelectorActivity openTasks(FormActivity form) {
        tapMenu(form, R.id.menu_item_form_tasks);
        TaskEditSelectorActivity list = startNext(TaskEditSelectorActivity.class);
        // Runs queued main-thread work so the list is filled before callers tap a title in it.
        shadowIdle();
        return list;
    }

    private static List<String> rowIds(FormStatus status) {
        // Instance ids come in the order the library returns them; callers rely on that order
        // through get(0).
        return LibraryUtils.retrieveFormInstancesByStatus(GlobalState.getInstance(), status, false).stream().map(FormSimple::getInstanceId).toList();
    }
}
