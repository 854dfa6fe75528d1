/*
 * Lets the form redraw a field view from its model object.
 */
package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

public interface FieldRefreshListener {
    void render(Field field);
}
