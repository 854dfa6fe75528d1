/*
 * Defines form priority levels, each with a serialized name, a display name and a color resource.
 * get maps the serialized name back to its constant through a map filled at class initialization.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.HashMap;
import java.util.Map;

public enum Priority {
    /**
     * Display names are fetched through GlobalState when the enum class first loads. GlobalState
     * must be ready at that moment, and the stored text stays fixed afterwards.
     */
    @SerializedName("None")
    NONE ("None", GlobalState.getInstance().getString(R.string.none), R.color.formListPriorityNone),

    @SerializedName("Low")
    LOW ("Low", GlobalState.getInstance().getString(R.string.low), R.color.formListPriorityLow),

    @SerializedName("Medium")
    MEDIUM ("Medium", GlobalState.getInstance().getString(R.string.medium), R.color.formListPriorityMedium),

    @SerializedName("High")
    HIGH ("High", GlobalState.getInstance().getString(R.string.high), R.color.formListPriorityHigh);

    private final String priorityName;
    private final String priorityNameLocalized;
    /**
     * Holds a color resource id, not a resolved color value.
     */
    private final int priorityColor;

    private static final Map<String, Priority> lookup = new HashMap<>();
    static {
        for(Priority p : Priority.values()) {
            lookup.put(p.priorityName(), p);
        }
    }

    Priority(String name, String nameLocalized, int color) {
        priorityName = name;
        priorityNameLocalized = nameLocalized;
        priorityColor = color;
    }

    public String priorityName() {
        return priorityName;
    }

    public String priorityNameLocalized() {
        return priorityNameLocalized;
    }

    public int priorityColor() { return priorityColor; }

    /**
     * Returns null for any name other than None, Low, Medium or High, matched case-sensitively.
     */
    public static Priority get(String name) {
        return lookup.get(name);
    }
}
