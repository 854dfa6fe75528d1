/*
 * Drives the dispatch flows end to end against a local HTTP backend that each test restarts. The
 * tests log in, open the inbox menu, switch its tabs, open rows into their task overview and
 * follow the activities each tap starts. Inbox rows are read back as FormDispatch objects, so the
 * checks compare dispatch ids, and the opened form is checked through GlobalState's current form.
 * Outside entry is tested three ways: a push message handed straight to the messaging service,
 * extras on a MAIN launch intent, and VIEW links resolved to StartActivity. The assignAs and post
 * helpers change server state directly over HTTP, as a second user's device would.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The inbox of dispatches, a dispatch's task overview, a dispatch opened from a push message or a link. */
public class DispatchTest extends AppTestBase {

    /** Each test here changes the dispatches it reads, so each gets the stand-in as seeded. */
    @Before
    public void freshBackend() throws Exception {
        // Stopping first discards whatever earlier tests changed on the backend, and the app is
        // pointed at it only after it has started again.
        stopBackend();
        startBackend();
        pointAppAtBackend();
    }

    /**
     * Tab 0 lists dispatch 5001 first and tab 1 lists 5002 first; the same fragment serves both
     * tabs, so the one list reference is read again after each switch.
     */
    @Test
    public void inboxShowsMyAndGroupDispatchesOpensTheMapAndRecalls() {
        LibraryDetailActivity inbox = openMenu(loginAs("demo", "demo123"), 0);
        LibraryDetailFragment list = inboxList(inbox);
        assertEquals(5001, row(list, 0).getDispatchId());

        showTab(inbox, 1);
        assertEquals(5002, row(list, 0).getDispatchId());

        // The map opens as a dialog fragment under the tag locationsMapDialog; the test only
        // checks that its dialog shows, then closes it.
        tapNav(inbox, R.id.menu_nav_inbox_item_map);
        DialogFragment map = (DialogFragment) inbox.getSupportFragmentManager().findFragmentByTag("locationsMapDialog");
        assertTrue(map.getDialog().isShowing());
        map.dismiss();

        showTab(inbox, 0);
        // The long press is fired through the list's listener with a null view, and the positive
        // button then confirms the recall prompt.
        ListView rows = list.getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The recall is done at the stand-in, so the reloaded inbox no longer holds the dispatch.
        waitFor("recalled dispatch to leave the inbox", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 0);
    }

    /**
     * After assignGroupDispatch the overview shows dispatch 5002, whose attachment list is
     * expected to hold 4 items; unassigning finishes that overview, and the row on tab 0 then
     * opens the form for 5001.
     */
    @Test
    public void taskOverviewAssignsShowsAttachmentsUnassignsAndStartsTheForm() {
        LibraryDetailActivity inbox = openMenu(loginAs("demo", "demo123"), 0);
        LibraryDetailFragment list = inboxList(inbox);
        TaskOverviewActivity task = assignGroupDispatch(inbox, list);

        task.findViewById(R.id.txt_task_overview_view_all_photos).performClick();
        DispatchAttachmentListActivity attachments = startNext(DispatchAttachmentListActivity.class);
        assertEquals(4, find(attachments.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());

        // Unassigning closes the task overview, so waiting for isFinishing is how the test knows
        // the backend answered.
        task.findViewById(R.id.btn_task_unassign).performClick();
        waitFor("unassignment", task::isFinishing);

        showTab(inbox, 0);
        TaskOverviewActivity mine = openRow(list, 0);
        mine.findViewById(R.id.btn_task_overview_action).performClick();
        waitFor("the form to open", mine::isFinishing);
        startNext(FormActivity.class);
        assertEquals(5001, GlobalState.getInstance().currentForm.getDispatchId());
    }

    /**
     * From inside a form opened on the assigned dispatch, the task-info button leads back through
     * the task overview to the attachment list, which is given its folder as the
     * dispatchAttachmentsPath extra.
     */
    @Test
    public void openFormsTaskInfoListsTheAttachmentsInTheFormsFolder() {
        LibraryDetailActivity inbox = openMenu(loginAs("demo", "demo123"), 0);
        TaskOverviewActivity task = assignGroupDispatch(inbox, inboxList(inbox));
        task.findViewById(R.id.btn_task_overview_action).performClick();
        waitFor("the form to open", task::isFinishing);
        FormActivity form = startNext(FormActivity.class);

        form.findViewById(R.id.fab_form_task_info).performClick();
        startNext(TaskOverviewActivity.class).findViewById(R.id.txt_task_overview_view_all_photos).performClick();
        DispatchAttachmentListActivity attachments = startNext(DispatchAttachmentListActivity.class);
        File folder = new File(attachments.getIntent().getStringExtra("dispatchAttachmentsPath"));
        // The first attachment's media key names its file in that folder; the test waits rather
        // than asserting at once, so the file may be written after the list opens.
        String mediaKey = GlobalState.getInstance().currentForm.getDispatchAttachments().get(0).getMediaKey();
        waitFor("the attachment in the listed folder", () -> new File(folder, mediaKey).exists());
    }

    /**
     * The overview is opened before the other user takes 5002, so it still offers the assign
     * action, and the app learns of the conflict only from the backend's reply.
     */
    @Test
    public void groupDispatchTakenByAnotherUserCannotBeAssigned() throws Exception {
        LibraryDetailActivity inbox = openMenu(loginAs("demo", "demo123"), 0);
        LibraryDetailFragment list = inboxList(inbox);
        showTab(inbox, 1);
        TaskOverviewActivity task = openRow(list, 0);
        assignAs("supervisor", "super123", 5002);

        task.findViewById(R.id.btn_task_overview_action).performClick();
        // The first positive tap confirms the assignment; the second closes the already-assigned
        // message, after which the overview must be finishing.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the already-assigned message", () -> latestDialogShows(R.string.task_already_assigned));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(task.isFinishing());
    }

    /**
     * The message goes straight to onMessageReceived on a service built by Robolectric, not
     * through Firebase; its UserName matches the logged-in user, so an AlertNotificationActivity
     * starts, and confirming it leads through LibraryListActivity to the form for dispatch 5001.
     */
    @Test
    public void pushMessageOpensTheDispatchedForm() {
        loginAs("demo", "demo123");
        Robolectric.setupService(FastFieldFirebaseMessagingService.class).onMessageReceived(dispatchMessage("demo"));
        startNext(AlertNotificationActivity.class);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        startNext(LibraryListActivity.class);
        awaitNext(FormActivity.class);
        assertEquals(5001, GlobalState.getInstance().currentForm.getDispatchId());
    }

    @Test
    public void launchExtrasOpenTheDispatchedFormAfterLogin() {
        // The extras use the same keys as a dispatch push message, with the recipient id as a
        // string, and the form opens only once the login typed into StartActivity's dialog has
        // finished.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("MessageType", "Dispatch").putExtra("DispatchRecipientId", "5001").putExtra("UserName", "demo");
        StartActivity start = launch(launch);
        waitFor("login dialog", () -> loginDialog(start) != null);
        enterLogin(start, "demo", "demo123");
        waitFor("login to finish", start::isFinishing);
        startNext(LibraryListActivity.class);
        awaitNext(FormActivity.class);
        assertEquals(5001, GlobalState.getInstance().currentForm.getDispatchId());
    }

    /**
     * The first link logs in and the later ones reuse that session: an openform link fills
     * customer_name from its decoded query value, the inbox link opens the inbox, a dispatchref
     * link with REF-5001 opens dispatch 5001, and an unknown form id 999 ends in the not-found
     * dialog.
     */
    @Test
    public void linksOpenAFormWithItsValuesTheInboxADispatchByReferenceAndWarnOfAnUnknownForm() {
        StartActivity start = openLink("fastfield://openform/101?customer_name=Acme%20Ltd");
        waitFor("login dialog", () -> loginDialog(start) != null);
        enterLogin(start, "demo", "demo123");
        waitFor("login to finish", start::isFinishing);
        startNext(LibraryListActivity.class);
        awaitNext(FormActivity.class);
        assertEquals("Acme Ltd", field("customer_name").getValue());

        openLink("https://inbox");
        startNext(LibraryListActivity.class);
        LibraryDetailActivity inbox = awaitNext(LibraryDetailActivity.class);
        assertEquals(5001, row(inboxList(inbox), 0).getDispatchId());

        openLink("fastfield://dispatchref/REF-5001");
        startNext(LibraryListActivity.class);
        awaitNext(FormActivity.class);
        assertEquals(5001, GlobalState.getInstance().currentForm.getDispatchId());

        openLink("fastfield://openform/999");
        startNext(LibraryListActivity.class);
        assertTrue(latestDialogShows(R.string.form_requested_not_found_msg));
    }

    /** Opens the link as Android does: in the app's activity whose intent filter takes it. */
    private static StartActivity openLink(String link) {
        // resolveActivity checks that the manifest's filters accept the link with the BROWSABLE
        // category, as a browser sends it, before the activity is built with that same intent; a
        // link no filter takes fails here.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(StartActivity.class.getName(), GlobalState.getInstance().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(StartActivity.class, view).setup().get();
    }

    /**
     * The message names a user other than the one logged in, so no activity may start;
     * getNextStartedActivity returns null when nothing was started.
     */
    @Test
    public void pushMessageForAnotherUserRaisesNoAlert() {
        loginAs("demo", "demo123");
        Robolectric.setupService(FastFieldFirebaseMessagingService.class).onMessageReceived(dispatchMessage("supervisor"));
        assertNull(shadowOf(GlobalState.getInstance()).getNextStartedActivity());
    }

    /**
     * DispatchId and DispatchRecipientId are both 5001, the dispatch tab 0 lists first; only
     * UserName differs between the tests that use this.
     */
    private static RemoteMessage dispatchMessage(String userName) {
        return new RemoteMessage.Builder("sender@fcm.example").addData("MessageType", "Dispatch").addData("UserName", userName)
                .addData("DispatchId", "5001").addData("DispatchRecipientId", "5001").build();
    }

    /**
     * The fragment is taken from its container before data arrives; the wait makes sure the
     * adapter is set and holds at least one row, so callers can read row 0 at once.
     */
    private static LibraryDetailFragment inboxList(LibraryDetailActivity inbox) {
        LibraryDetailFragment list = (LibraryDetailFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor("inbox", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    /**
     * shadowIdle runs pending main-looper work so the tab change takes effect before the caller
     * reads the list.
     */
    private static void showTab(LibraryDetailActivity inbox, int position) {
        TabLayout tabs = inbox.findViewById(R.id.activity_library_detail_tabs);
        tabs.selectTab(tabs.getTabAt(position));
        shadowIdle();
    }

    /**
     * The adapter's items are FormDispatch objects; the cast fails if the list holds anything
     * else.
     */
    private static FormDispatch row(LibraryDetailFragment list, int position) {
        return (FormDispatch) list.getListAdapter().getItem(position);
    }

    /**
     * The shadow click goes through the list's item click listener, which is expected to start
     * TaskOverviewActivity.
     */
    private static TaskOverviewActivity openRow(LibraryDetailFragment list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        return startNext(TaskOverviewActivity.class);
    }

    /** Opens the group dispatch's task overview and assigns the dispatch to the user. */
    private static TaskOverviewActivity assignGroupDispatch(LibraryDetailActivity inbox, LibraryDetailFragment list) {
        // Tab 1 row 0 is dispatch 5002; its action button asks for confirmation, and the
        // assignment counts as done once the unassign button becomes visible.
        showTab(inbox, 1);
        TaskOverviewActivity task = openRow(list, 0);
        task.findViewById(R.id.btn_task_overview_action).performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("assignment", () -> task.findViewById(R.id.btn_task_unassign).getVisibility() == View.VISIBLE);
        return task;
    }

    /** Another user takes the group dispatch through the backend, as their own device would. */
    private static void assignAs(String user, String password, int dispatchId) throws Exception {
        // HTTP Basic login: user and password joined by a colon, encoded as UTF-8, then Base64.
        // The token from data.sessionToken in the JSON reply goes as X-Gatekeeper-SessionToken on
        // the assign call, whose JSON reply must carry code 200.
        HttpURLConnection login = post("api/authenticate", "Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("sessionToken");
        HttpURLConnection assign = post("api/user/groupdispatch/assign/" + dispatchId, "X-Gatekeeper-SessionToken", token);
        assertEquals(200, new JSONObject(new String(assign.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
    }

    /**
     * Sends a POST with one header and an empty JSON object as body; setDoOutput must come before
     * getOutputStream, and the caller completes the exchange by reading getInputStream.
     */
    private static HttpURLConnection post(String path, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty(header, value);
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        return c;
    }
}
