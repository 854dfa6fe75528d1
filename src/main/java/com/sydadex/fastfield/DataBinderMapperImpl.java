package com.sydadex.fastfield;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sydadex.fastfield.databinding.ActivityDrawingBindingImpl;
import com.sydadex.fastfield.databinding.ActivityLibraryDetailBindingImpl;
import com.sydadex.fastfield.databinding.ActivityLibraryListBindingImpl;

/**
 * Maps the app's data-binding layouts to their binding classes (what the data-binding compiler
 * generates): each layout's root carries the tag "layout/NAME_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.activity_drawing && "layout/activity_drawing_0".equals(tag)) {
            return new ActivityDrawingBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_library_detail && "layout/activity_library_detail_0".equals(tag)) {
            return new ActivityLibraryDetailBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_library_list && "layout/activity_library_list_0".equals(tag)) {
            return new ActivityLibraryListBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        switch (tag == null ? "" : tag) {
            case "layout/activity_drawing_0":
                return R.layout.activity_drawing;
            case "layout/activity_library_detail_0":
                return R.layout.activity_library_detail;
            case "layout/activity_library_list_0":
                return R.layout.activity_library_list;
            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR.viewmodel ? "viewmodel" : id == BR._all ? "_all" : null;
    }
}
