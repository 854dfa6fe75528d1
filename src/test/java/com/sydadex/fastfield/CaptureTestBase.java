package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import stubs.device.CameraAppStub;
import stubs.device.DocumentPickerStub;

/**
 * For the "Work Evidence" form (one field of each capture type): the device's camera app and
 * document picker stand-ins (stubs/stubs/device) registered and their permissions granted.
 * Images are decoded and drawn for real (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CaptureTestBase extends AppTestBase {

    /**
     * LocationServiceHelper's LocationManager is kept per process; Robolectric gives each test a
     * new app, so it is forgotten before each test.
     */
    @Before
    public void forgetProcessState() {
        LocationServiceHelper.destroy();
    }

    @Before
    public void installDeviceStandIns() {
        Application app = RuntimeEnvironment.getApplication();
        // Like a device: starting an activity that no installed app handles throws.
        shadowOf(app).checkActivities(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        register(pm, new ComponentName("stubs.device", CameraAppStub.class.getName()),
                MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
        IntentFilter picker = register(pm, new ComponentName("stubs.device", DocumentPickerStub.class.getName()),
                Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            picker.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(DocumentPickerStub.class, DocumentPickerStub.AUTHORITY);
    }

    private static IntentFilter register(ShadowPackageManager pm, ComponentName component, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
        return filter;
    }

    /** A file in the open form's media folder. */
    protected static File media(String name) {
        return new File(GlobalState.getInstance().currentForm.mediaDirectory(), name);
    }
}
