package com.sydadex.fastfield;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydadex.fastfield.utility.GlobalState;


import java.time.Duration;
import java.util.Map;

/** Finds a field's view on the open form and enters values the way a user does. */
public abstract class FormTestBase extends AppTestBase {

    /** The view FormActivity shows for the field or section key. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T fieldView(FormActivity form, String key) {
        try {
            java.lang.reflect.Field views = FormActivity.class.getDeclaredField("mFormFieldViews");
            views.setAccessible(true);
            return (T) ((Map<String, View>) views.get(form)).get(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static com.sydadex.fastfield.fieldmodels.Field field(String key) {
        return GlobalState.getInstance().currentForm.getField(key);
    }

    /** Types into the field's text box and waits past the fields' typing pause. */
    protected static void type(FormActivity form, String key, String text) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the form's Menu popup and taps the item. */
    protected static void tapMenu(FormActivity form, int itemId) {
        tapNav(form, R.id.menu_form_activity_item_menu);
        PopupWindow popup = shadowOf(GlobalState.getInstance()).getLatestPopupWindow();
        ListView list = first(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("menu item not shown: " + form.getResources().getResourceEntryName(itemId));
    }
}
