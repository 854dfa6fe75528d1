package com.sydadex.fastfield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydadex.fastfield.utility.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Job 47: at start, files in the old shared folder move into the app's own storage. */
public class LegacyMigrationTest extends AppTestBase {

    @Test
    public void startMovesLegacyFilesIntoAppStorage() throws Exception {
        File legacy = new File(Utilities.getLegacyExternalFileStorageDirectoryPath());
        File photo = new File(legacy, "photos/p1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        StartActivity start = startNext(StartActivity.class);
        String complete = start.getString(R.string.legacy_migration_complete_msg);
        waitFor("migration done", () -> latestMessage() != null && latestMessage().startsWith(complete));
        tapOk();
        waitFor("clean-up warning", () -> start.getString(R.string.legacy_storage_cleanup_confirm).equals(latestMessage()));
        tapOk();

        waitFor("login dialog", () -> loginDialog(start) != null);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Utilities.getInternalStorageDirectory(), "photos/p1.jpg").toPath()));
        assertFalse(legacy.exists());
    }
}
