/*
 * Exercises the main menu and the library detail lists after login. Menu entries are addressed by
 * id: 1 Libraries, 2 All Forms, 3 In Progress, 5 submitted forms, and 10 and 11 for the direct
 * account's custom items. Starting a form from a list row goes through a confirmation dialog and
 * then FormActivity, and GlobalState's current form shows which form or submission opened. The
 * submitted-form tests first submit Parts Order through submitPartsOrder, then pick actions by
 * label from a long-press menu.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The main menu and the library lists, from the app's start. */
public class LibraryTest extends AppTestBase {

    /** The menu rows show their titles, icons and counts; custom url and form items open their screens. */
    @Test
    public void mainMenuShowsCountsAndOpensCustomMenus() {
        LibraryListActivity library = loginAs("direct", "direct123");
        ListView menu = ((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
        // The custom rows appear later than the fixed ones, so no row is checked until row 11
        // exists.
        waitFor("custom menu rows", () -> menuRow(menu, 11) >= 0);

        // A null count in assertRow means the row's badge must be hidden.
        assertRow(menu, 3, library.getString(R.string.in_progress), R.drawable.menu_inprogress, "0");
        assertRow(menu, 10, "Safety manual", R.drawable.menu_url, null);
        assertRow(menu, 11, "Quick order(v:3)", R.drawable.menu_form, null);
        // menuRow gives -1 for an id with no row; item 12 names a form that is not in the library.
        assertEquals("the form missing from the library gets no row", -1, menuRow(menu, 12));
        assertEquals("the account hides Libraries", -1, menuRow(menu, 1));
        BottomNavigationView nav = library.findViewById(R.id.library_bottom_navigation);
        assertTrue(nav.getMenu().findItem(R.id.menu_nav_item_settings).isVisible());

        tapMenu(library, 10);
        WebLinkActivity web = startNext(WebLinkActivity.class);
        // The url item loads its link straight into WebLinkActivity's WebView.
        assertEquals("https://example.com/safety-manual", shadowOf((WebView) web.findViewById(R.id.weblinkViewer)).getLastLoadedUrl());

        tapMenu(library, 11);
        // The form item asks for confirmation before it starts, as list rows do.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitNext(FormActivity.class);
        // The custom item opens form 101, the same id that Parts Order has in All Forms.
        assertEquals(101, GlobalState.getInstance().currentForm.getFormId());

        returnTo(library);
        // The count is polled because the menu refreshes after the return; it reads "1" because
        // starting the form stored an in-progress instance.
        waitFor("in-progress count", () -> ((TextView) menu.getAdapter().getView(menuRow(menu, 3), null, menu)
                .findViewById(R.id.sectionCountPrimary)).getText().toString().equals("1"));
    }

    /** Libraries lists the account's groups; a group's form starts a new form. */
    @Test
    public void libraryGroupStartsItsForm() {
        LibraryListActivity library = loginAs("demo", "demo123");
        LibraryDetailActivity detail = openMenu(library, 1);
        ExpandableListView groups = detail.findViewById(R.id.lvExp);
        waitFor("library groups", () -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Inspections", ((LibraryGroup) groups.getExpandableListAdapter().getGroup(0)).getLibraryName());

        groups.expandGroup(0);
        waitFor("group forms", () -> groups.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Clicks on children need the flat list position, so the packed position of group 0, child
        // 0 is converted to it.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitNext(FormActivity.class);
        // Form 102 is Site Inspection, the form used as a draft in
        // inProgressFormResumesAndDeletes.
        assertEquals(102, GlobalState.getInstance().currentForm.getFormId());
    }

    /** All Forms lists the library, sorts and searches it, and starts a new form as an in-progress instance. */
    @Test
    public void allFormsSortSearchAndStartNewForm() throws Exception {
        LibraryListActivity library = loginAs("demo", "demo123");
        LibraryDetailActivity detail = openMenu(library, 2);
        ListView forms = listOf(detail);
        waitFor("form library", () -> names(forms).containsAll(List.of("Parts Order", "Site Inspection")));
        List<String> listed = names(forms);
        // The default order is ascending by name, checked against a sorted copy of the list
        // itself.
        assertEquals(listed.stream().sorted().toList(), listed);

        shadowOf(detail).clickMenuItem(R.id.menu_list_sort_item);
        // The sort popup lives in a private field of LibraryDetailFragment, reached by reflection
        // so its descending item can be fired directly.
        Field popup = LibraryDetailFragment.class.getDeclaredField("mMenuSortPopup");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container)))
                .getMenu().performIdentifierAction(R.id.menu_item_sort_desc, 0);
        assertEquals(listed.stream().sorted(Comparator.reverseOrder()).toList(), names(forms));

        find(detail.getWindow().getDecorView(), SearchView.class).setQuery("Parts", false);
        // The main looper is advanced 800 ms so that a delayed search can run before the result is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor("search result", () -> names(forms).equals(List.of("Parts Order")));

        forms.performItemClick(null, 0, 0);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitNext(FormActivity.class);
        Form started = GlobalState.getInstance().currentForm;
        assertEquals(101, started.getFormId());
        // The stored instance under the new submission id carries the same form id, which shows
        // the start was persisted.
        assertEquals(101, LibraryUtils.retrieveFormInstanceForm(started.getSubmissionId(), detail).getFormId());
    }

    /** An in-progress form resumes in the form screen; deleting it removes its row and files. */
    @Test
    public void inProgressFormResumesAndDeletes() {
        LibraryListActivity library = loginAs("demo", "demo123");
        // set-up: a form started and left, stored the way the app starts one
        Form draft = new LibraryUtils(library).retrieveLibraryForm(102);
        // Starting an instance creates a directory named by its submission id under internal
        // storage; the delete check below depends on it.
        LibraryUtils.startFormInstance(draft, library);
        File files = new File(Utilities.getInternalStorageDirectory(), draft.getSubmissionId());
        assertTrue(files.isDirectory());

        LibraryDetailActivity detail = openMenu(library, 3);
        ListView forms = listOf(detail);
        waitFor("in-progress list", () -> names(forms).equals(List.of("Site Inspection")));
        forms.performItemClick(null, 0, 0);
        awaitNext(FormActivity.class);
        // An in-progress row opens with no confirmation and resumes the same submission id.
        assertEquals(draft.getSubmissionId(), GlobalState.getInstance().currentForm.getSubmissionId());

        returnTo(detail);
        waitFor("in-progress list", () -> names(forms).size() == 1);
        // The long press and its confirmation delete the draft: the in-progress count drops to 0,
        // the directory is removed, and the emptied list's activity finishes.
        forms.getOnItemLongClickListener().onItemLongClick(forms, null, 0, 0);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(library, FormStatus.IN_PROGRESS));
        assertFalse(files.exists());
        assertTrue("the emptied list closes", detail.isFinishing());
    }

    /** A submitted form opens its PDF, is resubmitted to the backend, and is deleted with its PDF. */
    @Test
    public void submittedFormShowsPdfResubmitsAndDeletes() {
        LibraryListActivity library = loginAs("demo", "demo123");
        // The id is kept to look up the backend's copy of the submission.
        String id = submitPartsOrder(library, "ACME");
        LibraryDetailActivity detail = openMenu(library, 5);
        ListView forms = listOf(detail);
        waitFor("submitted list", () -> names(forms).equals(List.of("Parts Order")));

        forms.performItemClick(null, 0, 0);
        awaitNext(PDFReportActivity.class);
        // PDFReportActivity hands the report on as an application/pdf intent, whose size must
        // reach at least MIN_PDF_SIZE.
        Intent viewer = started();
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(LibraryUtils.getPdfReportFilePath(LibraryUtils.retrieveFormInstanceForm(id, detail)));
        assertTrue(pdf.length() >= ReportDefaultActivity.MIN_PDF_SIZE);

        chooseSubmittedAction(forms, R.string.resubmit_form);
        // A resubmission is recognised by the "resubmit" key in the backend's record, which still
        // holds the original customer name.
        waitFor("resubmission", () -> backend.submission(id).has("resubmit"));
        assertEquals("ACME", backend.submission(id).get("customer_name").getAsString());

        chooseSubmittedAction(forms, R.string.delete_form);
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(detail, FormStatus.SUBMITTED));
        // Deleting the submitted form also removes its PDF file.
        assertFalse(pdf.exists());
    }

    /** A submitted form is copied into a new form, and reopened for editing as in progress. */
    @Test
    public void submittedFormCopiesAndEdits() {
        LibraryListActivity library = loginAs("demo", "demo123");
        String id = submitPartsOrder(library, "ACME");
        LibraryDetailActivity detail = openMenu(library, 5);
        ListView forms = listOf(detail);
        waitFor("submitted list", () -> names(forms).size() == 1);

        // Copy and edit opens a new submission id with the field values copied, counted as one
        // in-progress instance.
        chooseSubmittedAction(forms, R.string.copy_and_edit_form);
        awaitNext(FormActivity.class);
        Form copy = GlobalState.getInstance().currentForm;
        assertNotEquals(id, copy.getSubmissionId());
        assertEquals("ACME", String.valueOf(copy.getField("customer_name").getValue()));
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(detail, FormStatus.IN_PROGRESS));

        returnTo(detail);
        // Edit reopens the same submission id and moves it out of the submitted list, so that
        // count drops to 0.
        chooseSubmittedAction(forms, R.string.edit_form);
        startNext(FormActivity.class);
        assertEquals(id, GlobalState.getInstance().currentForm.getSubmissionId());
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(detail, FormStatus.SUBMITTED));
    }

    /** With no PDF app on the device the report shows in the app's own viewer, which shares it; offline it opens again. */
    @Test
    public void pdfReportShownInAppAndShared() throws Exception {
        LibraryListActivity library = loginAs("demo", "demo123");
        submitPartsOrder(library, "ACME");
        LibraryDetailActivity detail = openMenu(library, 5);
        ListView forms = listOf(detail);
        waitFor("submitted list", () -> names(forms).size() == 1);
        // With activity checking on, only registered handlers resolve; the one registered app can
        // only send a PDF, not view it, so the report opens in ReportDefaultActivity.
        shadowOf(GlobalState.getInstance()).checkActivities(true);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(GlobalState.getInstance().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("application/pdf");
        shadowOf(GlobalState.getInstance().getPackageManager()).addIntentFilterForActivity(mail, send);

        forms.performItemClick(null, 0, 0);
        awaitNext(PDFReportActivity.class);
        ReportDefaultActivity report = startNext(ReportDefaultActivity.class);
        PDFView view = report.findViewById(R.id.pdfView_default_report);
        assertTrue(view.getPageCount() >= 1);

        shadowOf(report).clickMenuItem(R.id.menu_report_action_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream uri uses the authority formed from the package name plus ".provider".
        assertEquals(GlobalState.getInstance().getPackageName() + ".provider", stream.getAuthority());

        // After switching offline and confirming, the same row must open PDFReportActivity with
        // the same pdfFilePath as before.
        tapNav(detail, R.id.menu_nav_item_online_offline);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        forms.performItemClick(null, 0, 0);
        assertEquals("offline, the downloaded report opens from the device", report.getIntent().getStringExtra("pdfFilePath"),
                startNext(PDFReportActivity.class).getIntent().getStringExtra("pdfFilePath"));
    }

    /** Starts Parts Order from All Forms, types the customer name and submits it; returns its submission id. */
    private static String submitPartsOrder(LibraryListActivity library, String customer) {
        FormActivity form = openForm(library, "Parts Order");
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        type(form, "customer_name", customer);
        submitForm(form, "Done");
        // The submission completes asynchronously, so the test polls until exactly one submitted
        // instance exists.
        waitFor("submission", () -> LibraryUtils.retrieveFormInstanceCountByStatus(library, FormStatus.SUBMITTED) == 1);
        return id;
    }

    /** Long-presses the first submitted form, picks the action by its label and confirms it. */
    private static void chooseSubmittedAction(ListView forms, int label) {
        // Waits until the list has an adapter and no ProgressDialog is showing, so the long press
        // hits the loaded list.
        waitFor("list to settle", () -> forms.getAdapter() != null && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        forms.getOnItemLongClickListener().onItemLongClick(forms, null, 0, 0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int row = 0; row < items.getAdapter().getCount(); row++) {
            // Each row label is compared with the resource string, and every matching row is
            // clicked.
            if (items.getAdapter().getItem(row).toString().equals(forms.getContext().getString(label))) {
                items.performItemClick(null, row, row);
            }
        }
        // Lets the confirmation dialog appear before its positive button is tapped.
        settle();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list in place of an exception, so waitFor conditions can
        // call this before the list loads.
        for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
            names.add(((FormSimple) list.getAdapter().getItem(row)).getFormName());
        }
        return names;
    }

    private static void assertRow(ListView menu, int menuId, String title, int icon, String count) {
        // menuRow maps the menu id to an adapter position, and the row view is built directly from
        // the adapter.
        View row = menu.getAdapter().getView(menuRow(menu, menuId), null, menu);
        assertEquals(title, ((TextView) row.findViewById(R.id.sectionText)).getText().toString());
        // The icon is matched by the resource id its drawable was created from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.sectionIcon)).getDrawable()).getCreatedFromResId());
        TextView badge = row.findViewById(R.id.sectionCountPrimary);
        // A missing count requires INVISIBLE, not GONE; otherwise the badge must be visible and
        // show that text.
        assertEquals(count == null ? View.INVISIBLE : View.VISIBLE, badge.getVisibility());
        if (count != null) assertEquals(count, badge.getText().toString());
    }
}
