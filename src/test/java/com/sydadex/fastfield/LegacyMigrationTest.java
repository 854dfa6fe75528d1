/*
 * Writes a three-byte photo under the legacy storage path, launches the app and confirms the
 * migration-complete and clean-up dialogs in that order. Only after both does the login dialog
 * show. The same bytes must then be found at the same relative path under internal storage, and
 * the legacy folder must be gone.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.sydadex.fastfield.utility.Utilities;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** At start, files in the old shared folder move into the app's own storage. */
public class LegacyMigrationTest extends AppTestBase {

    @Test
    public void startMovesLegacyFilesIntoAppStorage() throws Exception {
        File legacy = new File(Utilities.getLegacyExternalFileStorageDirectoryPath());
        File photo = new File(legacy, "photos/p1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        StartActivity start = launch(null);
        waitFor("migration done", () -> latestDialogShows(R.string.legacy_migration_complete_msg));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("clean-up warning", () -> latestDialogShows(R.string.legacy_storage_cleanup_confirm));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor("login dialog", () -> loginDialog(start) != null);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Utilities.getInternalStorageDirectory(), "photos/p1.jpg").toPath()));
        assertFalse(legacy.exists());
    }
}
