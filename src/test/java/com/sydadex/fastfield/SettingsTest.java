/*
 * Covers the settings screen after logging in as the demo user. It checks the switches and where
 * they are kept, uploading and exporting the app's data as zips, and clearing the cache and lists.
 * It also checks exporting media into a folder picked as a document tree, a settings password a
 * build can set, the What's New pager and the crash test menu items. Helpers at the end swap the
 * app's resources through reflection, register a documents provider over a temporary folder, and
 * list the entries of a zip.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.documents.DirectoryDocumentsProvider;

/**
 * Settings (switches, data upload, exports, clear cache and lists, settings password;
 * its 2FA entry is in TwoFactorTest); job 45: What's New.
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void switchesAreKeptWhereTheAppReadsThemBack() {
        LibraryListActivity library = loginAs("demo", "demo123");
        SettingsActivity settings = openSettings(library);
        // The two-factor row starts hidden on this screen.
        assertEquals(View.GONE, settings.findViewById(R.id.two_factor_layout).getVisibility());
        SwitchCompat offline = settings.findViewById(R.id.offlinePicker);
        // Turning offline on asks for confirmation. Declining leaves both the switch and the app's
        // offline state off.
        offline.performClick();
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offline.isChecked() || GlobalState.getInstance().isWorkOffline());

        offline.performClick();
        // Confirming turns offline on, and the other three switches each flip once. Sync ends up
        // off, so it started on, while debug and email on submit started off.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((SwitchCompat) settings.findViewById(R.id.debugPicker)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.syncFormsPicker)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.emailOnSubmitPicker)).performClick();
        GlobalState state = GlobalState.getInstance();
        assertTrue(state.isWorkOffline() && state.isDebug() && !state.isAutoSyncForms() && state.isEmailOnSubmit());
        // Offline mode also makes the network check report no network.
        assertFalse(Utilities.isNetworkAvailable());

        settings.finish();
        // A newly opened settings screen shows the same states, so they are stored and not only
        // held by the closed activity.
        SettingsActivity again = openSettings(library);
        assertTrue(((SwitchCompat) again.findViewById(R.id.offlinePicker)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.debugPicker)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.syncFormsPicker)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.emailOnSubmitPicker)).isChecked());

        ((SwitchCompat) again.findViewById(R.id.offlinePicker)).performClick();
        // Turning offline off writes false under the key "offline". The default of true in this
        // read means a missing key would fail the assertion.
        assertFalse(state.getSharedPreferences().getBoolean("offline", true));
    }

    @Test
    public void appDataIsUploadedAndExportedThenCacheAndListsAreCleared() throws Exception {
        LibraryDetailActivity allForms = openMenu(loginAs("demo", "demo123"), 2);
        DBAdapter db = new DBAdapter(GlobalState.getInstance());
        // The test waits until list definitions are stored, so the uploaded database holds them
        // and Delete Lists later has something to clear.
        waitFor("lists", () -> db.getGlobalListDefinitions(10) != null);
        tapNav(allForms, R.id.menu_nav_item_settings);
        SettingsActivity settings = startNext(SettingsActivity.class);

        settings.findViewById(R.id.btnEmailDatabaseAndDataCloud).performClick();
        // The upload ends by launching a chooser. The intent it wraps carries text whose last word
        // is the uploaded zip's name.
        waitFor("upload", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Everything after the last space is taken, so text ending "... saved as a.zip" gives
        // "a.zip".
        String name = text.substring(text.lastIndexOf(' ') + 1);
        assertTrue(name, name.startsWith("10_1001_") && name.endsWith(".zip"));
        // The backend copy under data/ must contain the database. entries() names it relative to
        // its storage folder.
        assertTrue(entries(new ByteArrayInputStream(backend.stored("data/" + name))).contains("databases/FastField.sqlite"));

        settings.findViewById(R.id.btnEmailDatabaseAndData).performClick();
        // Nothing has started right after the tap, which shows the zip is built after the click
        // returns rather than during it.
        assertNull("zipped on the main thread", shadowOf(settings).peekNextStartedActivity());
        waitFor("the zip", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share URI goes through the app's file provider, and removing the file name leaves
        // the folder prefix.
        assertEquals("content://com.sydadex.fastfield.provider/files/FastField/", zip.toString().replace(zip.getLastPathSegment(), ""));
        // The URI's last segment is also the zip's file name in internal storage, so the same file
        // can be opened from disk.
        File file = new File(Utilities.getInternalStorageDirectory(), zip.getLastPathSegment());
        assertTrue(entries(new FileInputStream(file)).contains("databases/FastField.sqlite"));

        settings.findViewById(R.id.btnClearCache).performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing the cache empties the form library.
        assertEquals(0, db.formLibraryCount());

        settings.findViewById(R.id.btnDeleteLists).performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getGlobalListDefinitions(10));
        assertTrue(latestDialogShows(R.string.lists_deleted));
    }

    @Test
    public void mediaFilesOfSavedFormsAreExportedToThePickedFolder() throws Exception {
        LibraryListActivity library = loginAs("demo", "demo123");
        // Opening and leaving Parts Order saves a draft. Its instance folder then gets a photo and
        // that photo's thumbnail.
        leave(openForm(library, "Parts Order"));
        DBAdapter db = new DBAdapter(GlobalState.getInstance());
        waitFor("draft", () -> !db.getFormInstanceListForUser(1001).isEmpty());
        String instance = db.getFormInstanceListForUser(1001).get(0);
        File media = new File(Utilities.getInternalStorageDirectory(), instance);
        media.mkdirs();
        byte[] photo = {1, 2, 3};
        Files.write(new File(media, "photo_1.jpg").toPath(), photo);
        Files.write(new File(media, "thumb_photo_1.jpg").toPath(), photo);

        SettingsActivity settings = openSettings(library);
        settings.findViewById(R.id.btnExportMediaFiles).performClick();
        // Confirming starts a chooser whose wrapped intent asks the user to pick a document tree.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = Files.createTempDirectory("picked").toFile();
        // The returned URI comes from documentTree(), so the export writes through that provider
        // into the temporary folder.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(documentTree(picked)));
        waitFor("export", () -> latestDialogShows(R.string.media_export_complete));

        // Only photo_1.jpg is exported, under a folder named after the instance, and its bytes are
        // unchanged; the thumb_ copy is left out.
        assertEquals(List.of("photo_1.jpg"), List.of(new File(picked, instance).list()));
        assertArrayEquals(photo, Files.readAllBytes(new File(picked, instance + "/photo_1.jpg").toPath()));
    }

    @Test
    public void settingsPasswordGuardsTheScreenWhenTheBuildSetsOne() throws Exception {
        LibraryListActivity library = loginAs("demo", "demo123");
        // The password is switched on before the nav tap, so the tap asks for it instead of
        // opening settings.
        protectSettingsWith("letmein");
        tapNav(library, R.id.menu_nav_item_settings);
        enterSettingsPassword("guess");
        // A wrong password starts nothing. The prompt that follows is dismissed with its positive
        // button before the right password opens settings.
        assertNull(shadowOf(library).peekNextStartedActivity());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        enterSettingsPassword("letmein");
        startNext(SettingsActivity.class);
    }

    @Test
    public void whatsNewPagerOpensFromTheSettingsMenu() {
        SettingsActivity settings = openSettings(loginAs("demo", "demo123"));
        shadowOf(settings).clickMenuItem(R.id.settings_whats_new);
        WhatsNewActivity whatsNew = startNext(WhatsNewActivity.class);
        shadowIdle();
        ViewPager2 pager = whatsNew.findViewById(R.id.viewPagerWhatsNew);
        // The pager holds a single page headed "Updates", so the skip button already reads as
        // done.
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals("Updates", ((TextView) pager.findViewById(R.id.txtWhatsNewPageHeading)).getText().toString());
        Button done = whatsNew.findViewById(R.id.btn_skip_done);
        assertEquals(whatsNew.getString(R.string.done_uc), done.getText().toString());
        done.performClick();
        assertTrue(whatsNew.isFinishing());
    }

    /** The crash-test items of the Settings menu: a fatal crash, a recorded exception, and the review trigger reset. */
    @Test
    public void crashTestItemsCrashRecordAndResetTheReviewTrigger() {
        SettingsActivity settings = openSettings(loginAs("demo", "demo123"));
        // A menu is built by hand because a menu item click does not show whether the item was
        // visible.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(settings);
        settings.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.settings_action_force_crash).isVisible());
        try {
            // The forced crash throws a RuntimeException with the message "Test Crash" from the
            // click. Reaching the next line means nothing was thrown, which fails the test.
            shadowOf(settings).clickMenuItem(R.id.settings_action_force_crash);
            throw new AssertionError("the forced crash did not crash");
        } catch (RuntimeException crash) {
            assertEquals("Test Crash", crash.getMessage());
        }
        // Logging an exception leaves the activity running.
        shadowOf(settings).clickMenuItem(R.id.settings_action_log_exception);
        assertFalse(settings.isFinishing());

        // This seeds 40 submissions and a nonzero last request time; commit() writes them before
        // the reset reads them. The reset sets them to 5 and 0.
        GlobalState.getInstance().getSharedPreferences().edit().putInt("totalSubmissions", 40).putLong("lastReviewRequest", 1).commit();
        shadowOf(settings).clickMenuItem(R.id.settings_reset_in_app_review_trigger);
        assertEquals(5, GlobalState.getInstance().getSharedPreferences().getInt("totalSubmissions", 0));
        assertEquals(0, GlobalState.getInstance().getSharedPreferences().getLong("lastReviewRequest", -1));
    }

    /** Its OK button is the dialog's negative one. */
    private static void enterSettingsPassword(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.settings_password)).setText(password);
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /** The settings password is a build setting (resources); this gives the app the values a build with one has. */
    private static void protectSettingsWith(String password) throws Exception {
        GlobalState app = GlobalState.getInstance();
        Resources res = app.getResources();
        // These resources are built from the app's own assets, display metrics and configuration.
        // Only the two settings values are answered differently; every other id is delegated.
        Resources protectedRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // The protect flag reads as true whatever the build sets, and other booleans keep
                // their own values.
                return id == R.bool.setting_password_protect_settings || super.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                return id == R.string.setting_settings_password ? password : super.getString(id);
            }
        };
        // The application's base context is swapped through ContextWrapper's private mBase field.
        // Calls made through the app context then get the overridden resources.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(app, new ContextWrapper((Context) base.get(app)) {
            @Override
            public Resources getResources() {
                return protectedRes;
            }
        });
    }

    /** Registers the documents stand-in over dir and returns the tree URI the picker hands back for it. */
    private static Uri documentTree(File dir) {
        // The provider info carries the authority and the documents permission needed to build the
        // provider. The built instance is then pointed at dir.
        ProviderInfo info = new ProviderInfo();
        info.authority = DirectoryDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DirectoryDocumentsProvider.class).create(info).get().directory = dir;
        // The tree URI names the provider's root, so documents in the export resolve under dir.
        return DocumentsContract.buildTreeDocumentUri(DirectoryDocumentsProvider.AUTHORITY, DirectoryDocumentsProvider.ROOT);
    }

    /** Entry names of a zip, without the storage folder they sit in. */
    private static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Everything up to the first slash is removed, so root/databases/x.sqlite gives
                // databases/x.sqlite. A name with no slash stays whole, because indexOf returns -1
                // and -1 + 1 is 0.
                names.add(e.getName().substring(e.getName().indexOf('/') + 1));
            }
        }
        return names;
    }
}
