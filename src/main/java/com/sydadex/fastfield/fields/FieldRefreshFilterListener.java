/*
 * Lets a field view redraw from its model, given a filter string.
 */
package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

public interface FieldRefreshFilterListener {
    void render(Field field, String filterValue);
}
