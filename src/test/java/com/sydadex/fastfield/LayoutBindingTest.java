package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every checked-in binding class inflates its layout through its own inflate(LayoutInflater);
 * a missing view or one of another type fails its bind.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {

    /** Hosts the layouts in the app's theme; the library layouts hold a LibraryListFragment, which needs its callbacks. */
    public static class Host extends AppCompatActivity implements LibraryListFragment.Callbacks {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onItemSelected(int selected) {
        }
    }

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        LayoutInflater inflater = Robolectric.buildActivity(Host.class).setup().get().getLayoutInflater();
        File[] sources = new File("src/main/java/com/sydadex/fastfield/databinding").listFiles((dir, name) -> name.endsWith("Binding.java"));
        List<String> faults = new ArrayList<>();
        for (File source : sources) {
            String name = source.getName().replace(".java", "");
            try {
                Class<?> binding = Class.forName("com.sydadex.fastfield.databinding." + name);
                Object bound = inflate(binding, inflater);
                for (Field field : binding.getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getType() != TabItem.class && field.get(bound) == null) {
                        faults.add(name + "." + field.getName() + " not bound");
                    }
                }
            } catch (InvocationTargetException e) {
                if (!missingTabItem(Class.forName("com.sydadex.fastfield.databinding." + name), e.getCause().getMessage())) {
                    faults.add(name + ": " + e.getCause());
                }
            }
        }
        assertEquals(String.join("\n", faults), 0, faults.size());
    }

    /**
     * TabLayout turns each TabItem into a tab and drops the TabItem view, so a binding never finds
     * one: data bindings leave it null, view bindings stop at it as missing.
     */
    private static boolean missingTabItem(Class<?> binding, String message) {
        Matcher id = Pattern.compile("Missing required view with ID: .*:id/(\\w+)").matcher(String.valueOf(message));
        if (!id.matches()) {
            return false;
        }
        String field = Pattern.compile("_(\\w)").matcher(id.group(1)).replaceAll(m -> m.group(1).toUpperCase());
        return Arrays.stream(binding.getFields()).anyMatch(f -> f.getName().equals(field) && f.getType() == TabItem.class);
    }

    /** Layouts with a merge root have only inflate(inflater, parent). */
    private static Object inflate(Class<?> binding, LayoutInflater inflater) throws Exception {
        try {
            return binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
        } catch (NoSuchMethodException e) {
            return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class).invoke(null, inflater, new FrameLayout(inflater.getContext()));
        }
    }
}
