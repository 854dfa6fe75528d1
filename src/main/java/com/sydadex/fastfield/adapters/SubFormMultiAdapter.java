package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists subform entries, each shown through the parent field's display mask. The $name$
 * placeholders in the mask are replaced by that entry's field values.
 */
public class SubFormMultiAdapter extends ArrayAdapter<SubForm> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<SubForm> mData;
    private final Field mField;

    public SubFormMultiAdapter(Context context, int layoutID, ArrayList<SubForm> items, Field field) {

        super(context, layoutID, items);

        mContext = context;
        mLayoutResourceId = layoutID;
        mData = items;
        mField = field;
    }

    @Override
    public int getCount(){
        // A null list counts as empty, so getView is only asked for rows that exist.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RowHolder holder;

        if (mData != null && mData.size() > 0) {

            if (row == null) {

                row = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

                holder = new RowHolder();
                holder.subFormIcon = row.findViewById(R.id.subFormIcon);
                holder.subFormText = row.findViewById(R.id.subFormText);

                row.setTag(holder);
            }
            else {
                holder = (RowHolder)row.getTag();
            }

            // Default icon tint and text are set on every bind. A recycled row then falls back to
            // them when there is no mask, or when evaluating the mask throws.
            holder.subFormIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            holder.subFormText.setText(R.string.click_to_edit_or_view);

            //Set the display mask (if any), of the subform...
            SubForm form = mData.get(position);
            if (form != null && mField.getSubForm().getDisplayMask() != null && !mField.getSubForm().getDisplayMask().isEmpty()) {

                try {

                    //Complete mask, including $variables$, which get replaced with values...
                    String displayMask = mField.getSubForm().getDisplayMask();

                    //Collect the field names in the mask first...
                    ArrayList<String> fieldNames = new ArrayList<>();

                    // The lazy \w* between dollar signs collects names. For example, "$Name$ -
                    // $Date$" gives [Name, Date]. "$$" gives an empty name, which is skipped.
                    Pattern p = Pattern.compile("\\$(\\w*?)\\$");
                    Matcher m = p.matcher(displayMask);
                    while (m.find()) {
                        String name = m.group().replace("$", "");
                        if (name.length() > 0) {
                            fieldNames.add(name);
                        }
                    }

                    //If we found any data, then we will process the labels, otherwise report is blank...
                    boolean hasData = false;

                    //Find each field in the mask, so we can get its value...
                    for (String fldName : fieldNames) {

                        //Find the field object in subform, using field variable name...
                        Field field = form.getField(fldName);
                        // A name with no matching subform field stays in the mask. It is stripped
                        // below only if some other field supplied a value.
                        if (field == null)
                            continue;

                        Object value = field.getValue();

                        //If date picker, format the value using the application's default date format...
                        if (field.getFieldType().equals(FieldType.DATE_PICKER)) {
                            // For date pickers, the raw value is replaced by text in the app's
                            // default date format.
                            value = DatePicker.getDateOrTime(field, GlobalState.getInstance().getDefaultDateFormat());
                        }

                        if (value != null) {

                            ArrayList<String> values = null;

                            // An empty list leaves the placeholder in place. DataSource lists and
                            // String lists show only their first value. Any other element type
                            // also leaves the placeholder.
                            if (value instanceof ArrayList) {
                                if (((ArrayList) value).size() > 0) {

                                    //Data source (array)...
                                    if (((ArrayList) value).get(0) instanceof DataSource)
                                        values = DataSource.getValuesAsList(((ArrayList<DataSource>) value));

                                        //Multi select (array)...
                                    else if (((ArrayList) value).get(0) instanceof String)
                                        values = (ArrayList<String>) value;

                                } else {

                                    //Mask is an array (there are no values so will be removed)...
                                    continue;
                                }

                                if (values != null) {

                                    //Only the first value in the array is used...
                                    value = values.get(0);
                                    displayMask = displayMask.replace(String.format("$%s$", fldName), (String)value);

                                }
                                else {

                                    //Unknown array type, do not replace mask...
                                    continue;
                                }
                            }
                            else {

                                //Replace the field item(s) with real data...
                                displayMask = displayMask.replace(String.format("$%s$", fldName), String.valueOf(value));
                            }

                            // Any non-null value counts as data, even an empty string.
                            hasData = true;
                        }

                    }

                    //If we have some data, clear out any $variable$ left without a value...
                    String mask = "";
                    // Leftover placeholders are removed. For example, "$A$ / $B$" with only A =
                    // "x" becomes "x / ". With no data at all, the click-to-edit prompt is shown
                    // instead.
                    if (hasData) {

                        //Just strip away the $variable$ syntax in mask to look decent...
                        for (String fldName : fieldNames) {
                            displayMask = displayMask.replace(String.format("$%s$", fldName), "");
                        }

                        mask = displayMask;
                    }
                    else {

                        //No values, set to Click to Edit or View...
                        mask = mContext.getString(R.string.click_to_edit_or_view);
                    }

                    //Set the text to the evaluated mask, using values from the subform's fields...
                    holder.subFormText.setText(mask);
                }
                catch (Exception ex) {
                    // The row keeps the default text set above.
                    Utilities.logException(ex);
                }
            }

        }

        return row;
    }

    private static class RowHolder {
        private ImageView subFormIcon;
        private TextView subFormText;
    }

}
