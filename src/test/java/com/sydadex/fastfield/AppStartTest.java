package com.sydadex.fastfield;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: SplashActivity, after its delay, opens StartActivity, which asks for a login.
 * The README's start command runs this test; it saves the screen reached as a PNG
 * (system property app.screenshot).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void splashOpensTheLoginScreen() throws Exception {
        StartActivity start = launchToLogin();
        DialogFragment login = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(login.getDialog().isShowing());

        String png = System.getProperty("app.screenshot");
        if (png != null) {
            save(start.getWindow().getDecorView(), login.getDialog().getWindow().getDecorView(), new File(png));
        }
    }

    /** Draws the screen with its dialog centred on top, as the device would show them. */
    private static void save(View screen, View dialog, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.drawARGB(120, 0, 0, 0);
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
