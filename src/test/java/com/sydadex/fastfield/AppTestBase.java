package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.gatekeeper.GatekeeperStub;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/), started on a free port on
 * 127.0.0.1 and set as the app's backend URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static GatekeeperStub backend;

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

    /** The next activity the app started, built and brought to resumed as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(GlobalState.getInstance()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        return controller.setup().get();
    }
}
