package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Finds a field's view on the open form and enters values the way a user does. */
public abstract class FormTestBase extends AppTestBase {

    /** The view the form (or sub-form) screen shows for the field or section key. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T fieldView(Activity form, String key) {
        try {
            java.lang.reflect.Field views = form.getClass().getDeclaredField("mFormFieldViews");
            views.setAccessible(true);
            return (T) ((Map<String, View>) views.get(form)).get(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Field field(String key) {
        return GlobalState.getInstance().currentForm.getField(key);
    }

    /** Types into the field's text box and waits past the fields' typing pause. */
    protected static void type(Activity form, String key, String text) {
        first(fieldView(form, key), EditText.class).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The first view of the class inside the given view. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T first(View in, Class<T> type) {
        if (type.isInstance(in)) {
            return (T) in;
        }
        if (in instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++) {
                T found = first(((ViewGroup) in).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps an item of the bottom navigation bar. */
    protected static void tapNav(FormActivity form, int itemId) {
        form.findViewById(itemId).performClick();
        shadowIdle();
    }

    /** Opens the form's Menu popup and taps the item. */
    protected static void tapMenu(FormActivity form, int itemId) {
        tapNav(form, R.id.menu_form_activity_item_menu);
        PopupWindow popup = shadowOf(GlobalState.getInstance()).getLatestPopupWindow();
        ListView list = first(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                shadowIdle();
                return;
            }
        }
        throw new AssertionError("menu item not shown: " + form.getResources().getResourceEntryName(itemId));
    }

    protected static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the view and its children show. */
    protected static List<String> texts(View in) {
        List<String> all = new ArrayList<>();
        if (in instanceof TextView) {
            all.add(((TextView) in).getText().toString());
        }
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) in).getChildAt(i)));
        }
        return all;
    }

    /** Taps the screen's Up arrow. */
    protected static void tapUp(Activity screen) {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        shadowIdle();
    }

    /** The child screen has finished: Android pauses it and hands its result to the screen that started it. */
    protected static void returnResult(Activity to, ActivityController<? extends Activity> child) {
        child.pause().stop();
        Activity done = child.get();
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowIdle();
    }

    /** Taps a row of an inline list picker. */
    protected static void pick(Activity form, String key, int row) {
        RecyclerView rows = first(fieldView(form, key), RecyclerView.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowIdle();
    }
}
