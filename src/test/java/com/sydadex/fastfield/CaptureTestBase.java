package com.sydadex.fastfield;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.location.LocationServiceHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.device.CameraAppStub;
import stubs.device.DocumentPickerStub;

/**
 * Opens the "Work Evidence" form (one field of each capture type) from All Forms, with the device's
 * camera app and document picker stand-ins (stubs/stubs/device) registered and their permissions
 * granted. Images are decoded and drawn for real (native graphics).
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

    /** Logs in as demo, opens All Forms (menu 2) and starts the form named, confirming the prompt. */
    protected static FormActivity openForm(String formName) {
        LibraryListActivity library = loginAs("demo", "demo123");
        ListView menu = ((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
        waitFor("main menu", () -> position(menu, item -> ((LibraryMenuItem) item).id == 2) >= 0);
        click(menu, position(menu, item -> ((LibraryMenuItem) item).id == 2));
        LibraryDetailActivity detail = startNext(LibraryDetailActivity.class);
        LibraryDetailFragment forms = (LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor("form list", () -> forms.getListAdapter() != null && position(forms.getListView(), f -> formName.equals(((FormSimple) f).getFormName())) >= 0);
        click(forms.getListView(), position(forms.getListView(), f -> formName.equals(((FormSimple) f).getFormName())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("form to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startNext(FormActivity.class);
    }

    private static int position(ListView list, java.util.function.Predicate<Object> match) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (match.test(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The field's view on the form, found by its label. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T field(Activity form, String label) {
        View view = find(form.getWindow().getDecorView(), label);
        while (view != null && !(view instanceof FieldRuleListener)) {
            view = (View) view.getParent();
        }
        assertNotNull("no field labelled " + label, view);
        return (T) view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intent of the activity the app started last, e.g. for a device stand-in to answer. */
    protected static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    /** Hands the result of the finished activity back to the activity that started it. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished + " has not finished", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
