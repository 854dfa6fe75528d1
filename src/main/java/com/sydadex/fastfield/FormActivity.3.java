package com.sydadex.fastfield;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.text.DecimalFormatSymbols;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Form screen that keeps each Field and its rendered View in maps keyed by field key, and reacts
 * to value changes from the field views.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener
{

    private RuleUtilities ruleUtility;

    /**
     * While true, onValueChanged ignores every change, so filling the form does not set off
     * cascades, lookups or rules.
     */
    private boolean creatingForm;

    private LinkedHashMap<String, Field> mFields;

    private LinkedHashMap<String, View> mFormFieldViews;


    /**
     * Shows the rule debug results as a list in a dialog; choosing a row does nothing.
     */
    private void showRulesDebug(ArrayList<RuleDebugItem> data)
    {
        RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, data);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String dialogTitle = getString(R.string.rule_debug_results);
        builder.setTitle(Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", dialogTitle)));

        // -1 leaves no row checked at first.
        builder.setSingleChoiceItems(adapter, -1, (dialog, position) ->
        {
            // Do nothing
        });

        builder.setPositiveButton(R.string.done_uc, (dialog, position) ->
        {
            //  do nothing
        });

        AlertDialog dialog = builder.create();

        // The dialog is only shown while the activity is alive, so no window is attached to an
        // activity that is going away.
        if ( !isFinishing() && !isDestroyed() )
        {
            dialog.show();
        }
    }
    /**
     * Shows a form's script, with buttons to copy it or send it through a chooser.
     */
    private void showScriptDebug(String script, String formName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(String.format("%s %s", formName, getString(R.string.script)));
        builder.setMessage(R.string.no_data_available);

        // A blank script or the literal text "null" keeps the no-data message. Copy and email
        // still use the raw script.
        if( !Utilities.stringIsBlank(script) &&  !"null".equalsIgnoreCase(script))
        {
            builder.setMessage(script);
        }

        builder.setPositiveButton(R.string.close, (dialog, position) ->
        {
        });

        builder.setNegativeButton(R.string.copy_to_clipboard, (dialog, position) ->
        {
            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), script);
            clipboard.setPrimaryClip(clip);
        });

        builder.setNeutralButton(R.string.email_script, (dialog, position) ->
        {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s %s",formName , getString(R.string.script)));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, script);
            // This replaces the type set above, so the chooser is offered text/plain.
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        });

        if ( !isFinishing() && !isDestroyed() )
        {
            builder.show();
        }
    }

    /**
     * A tap outside the focused EditText clears its focus. Both the touch position and the visible
     * rect are in screen coordinates, so they can be compared directly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if ( v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    v.clearFocus();
                }
            }
        }
        // Always passed on, so the tap still reaches whatever was touched.
        return super.dispatchTouchEvent( event );
    }

    /**
     * Order matters: store the value, stamp time and location, save memory fields, clear and
     * re-render dependent filter fields, then run lookups, scripts, calculations, rules, triggers
     * and form rules. An exception at any step skips the rest; it is logged, and the duration is
     * still logged.
     */
    @Override
    public void onValueChanged(String fieldKey, Object newVal)
    {
        Log.i("FormActivity","onValueChanged: Start");
        long startTime = System.currentTimeMillis();

        try
        {
            if (!creatingForm)
            {
                if ( GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
                // An unknown key does nothing.
                Field field = mFields.get(fieldKey);

                if ( field != null)
                {
                    FieldType fieldType = field.getFieldType();

                    //START: Save Value to Field Object & Memory Field
                    if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER))
                    {
                        // A null value leaves the stored number unchanged. So does any type other
                        // than String, Integer or Double.
                        if (newVal != null)
                        {
                            try
                            {
                                if (newVal instanceof String)
                                {
                                    if (Utilities.stringIsBlank(newVal))
                                    {
                                        field.setValue(null);
                                    }
                                    else
                                    {
                                        // The separator follows the device locale. In a comma
                                        // locale with decimalPositions 2, "3,5" is stored as a
                                        // double. With decimalPositions 0, "3,5" goes to
                                        // Integer.parseInt and throws, so the catch below stores
                                        // the raw string.
                                        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                                        if (field.getDecimalPositions() > 0 && ((String) newVal).contains(String.valueOf(decimalSeparator)))
                                        {
                                            field.setValue(Utilities.parseDouble((String)newVal));
                                        }
                                        else
                                        {
                                            field.setValue(Integer.parseInt((String) newVal));
                                        }
                                    }
                                }
                                else if (newVal instanceof Integer || newVal instanceof Double)
                                {
                                    field.setValue(newVal);
                                }
                            } catch (Exception ex)
                            {
                                // Text that is not a number, or is out of int range, is kept as
                                // given instead of being rejected.
                                field.setValue(newVal);
                            }
                        }
                    }
                    // List, lookup, and Global list pickers keep their value as it is
                    else if ((fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) ))
                    {

                    }
                    else    // Everything else fieldType
                    {
                        // List, lookup and global list pickers are not written here, so their
                        // Field must already hold an ArrayList<DataSource>; later steps cast
                        // getValue() to that type.
                        field.setValue(newVal);
                    }


                    // Runs after the value is stored, so the time and location belong to this
                    // change.
                    setTimeStampGeoLocation(field);

                    if (field.getIsMemoryField())
                    {
                        if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                        {
                            // Memory values are saved under the parent key when there is one, so
                            // every copy of a field shares one saved value.
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
                        }
                        else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                        {
                            Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) newVal);
                        }
                        else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) )
                        {
                            if (newVal != null)
                            {
                                // Stays 0 when the text is blank or cannot be read, and 0 is what
                                // gets saved.
                                double val = 0;
                                try
                                {
                                    if (newVal instanceof String)
                                    {
                                        if (!Utilities.stringIsBlank(newVal))
                                        {
                                            val = Utilities.parseDouble(((String) newVal));
                                        }
                                    }
                                    else
                                    {
                                        val = (Double) newVal;
                                    }
                                } catch (Exception ex)
                                {
                                }

                                Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), val);
                            }
                            else
                            {
                                // Clear number
                                Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey());
                            }
                        }
                        else if (fieldType.equals(FieldType.FORMATTED_INPUT) )
                        {
                            Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(newVal));
                        }
                    }

                    // Any field that filters on this one is cleared in both the Field and the
                    // form. It is re-rendered with this field's filtered value, then processed in
                    // turn so its own dependents are cleared as well.
                    if (! (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) )
                    {
                        // If we changed a parent field, reset any child fields
                        ArrayList<Field> referencingFields = getReferencedFilterFields(field.getFieldKey());
                        for(Field filterField : referencingFields)
                        {
                            filterField.setValue(null);
                            GlobalState.getInstance().currentForm.setFieldValue(filterField.getFieldKey(), null);
                            // We need to refresh those fields as well

                            View bottomLayout = mFormFieldViews.get(filterField.getFieldKey());
                            if (bottomLayout != null)
                            {
                                if (bottomLayout instanceof FieldRefreshFilterListener)
                                {
                                    ((FieldRefreshFilterListener) bottomLayout).render(filterField, field.getFilteredValue());
                                }
                                else
                                {
                                    Utilities.logRemote("FormActivity", String.format("onValueChanged() :  Field does not support FieldRefreshFilterListener %s", filterField.getFieldType()));
                                }
                            }

                            // Also do dependent fields (cascading)
                            if (!filterField.getFieldKey().equals(field.getFieldKey()))
                            {
                                onValueChanged(filterField.getFieldKey(), null);
                            }
                        }
                    }
                    else    // Picker value has been selected.  Find dependent fields and refresh them
                    {
                        ArrayList<Field> referencingFields = getReferencedFilterFields(field.getFieldKey());
                        for(Field filterField : referencingFields)
                        {
                            filterField.setValue(null);
                            View bottomLayout = mFormFieldViews.get(filterField.getFieldKey());

                            ArrayList<DataSource> data = null;
                            String filteredValue = null;
                            if ( field.getValue() != null )
                            {
                                data = (ArrayList<DataSource>)field.getValue();
                                if ( data != null && data.size() >0 )
                                {
                                    // Only the first selected item filters the dependents. An
                                    // empty or null selection renders them with a null filter.
                                    filteredValue = data.get(0).getValue();
                                }
                            }

                            if (bottomLayout != null)
                            {
                                ((FieldRefreshFilterListener)bottomLayout).render(filterField, filteredValue);
                            }

                            // Also do dependent fields (cascading)
                            if (!filterField.getFieldKey().equals(field.getFieldKey()))
                            {
                                onValueChanged(filterField.getFieldKey(), null);
                            }
                        }

                    }

                    // Lookups run after dependents are cleared, so they see the reset values.
                    performLookups(fieldKey);

                    //START: Do Scripting, if applicable
                    Section section = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                    if (section != null && section.isRepeatable())
                    {
                        rebuildScripts(section);
                    }
                    //END: Do Scripting, if applicable

                    //START: Do calculation, if applicable
                    if ( field.isUsedInCalc() || field.isUsedInRule() )
                    {
                        // In a repeatable section, null is passed instead of the key.
                        if (section != null &&  section.isRepeatable())
                        {
                            performCalculations(null);
                        }
                        else
                        {
                            performCalculations(fieldKey);
                        }

                        // Rules run after the calculations above.
                        performAllRules(null);
                    }
                    //END: Do calculation, if applicable

                    //START: Action buttons
                    if (!field.getHidden() && field.isShowActionButtons() )
                    {
                        View bottomLayout = mFormFieldViews.get(field.getFieldKey());
                        if (bottomLayout != null)
                        {
                            FieldUtils.initializeTaskButton((ViewGroup) bottomLayout, GlobalState.getInstance().currentForm, field, this);
                        }
                    }
                    //END: Action buttons

                    //START: Run all triggers, if applicable
                    if (field.hasTriggers())
                    {
                        Log.i("FormActivity","RULES **** ON VALUE CHANGED ****");
                        ruleUtility.performAllTriggers(true);
                        // Calculations run again after the triggers.
                        performCalculations(null);
                    }
                    //END: Run all triggers, if applicable

                    //START: Do Form Rules, if applicable
                    if (field.isUsedInFormRule())
                    {
                        performFormRules();
                    }
                    //END: Do  Form Rules, if applicable

                    // hide keyboard after value changes for controls that don't have text entry
                    if (!fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) && !fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) &&
                            !fieldType.equals(FieldType.MULTI_LINE_ENTRY) && !fieldType.equals(FieldType.FORMATTED_INPUT) && !fieldType.equals(FieldType.TIMER) &&
                            !(getCurrentFocus() instanceof EditText))
                    {
                        View bottomLayout = mFormFieldViews.get(fieldKey);
                        Utilities.hideKeyBoard(this, bottomLayout);
                    }

                    if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) )
                    {
                        // Give focus to the changed field's view
                        View bottomLayout = mFormFieldViews.get(fieldKey);
                        if (bottomLayout != null)
                        {
                            bottomLayout.requestFocus();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logRemote("FormActivity", String.format("onValueChanged() : %s", ex.getMessage()));
        }

        long endTime = System.currentTimeMillis();
        Log.i("FormActivity",String.format("onValueChanged: End - Duration: %sms", (endTime - startTime)));
    }


    /**
     * Adds location and timestamp to the field when it is set up to capture them. If the location
     * step throws, the timestamp is skipped too, because both share one try.
     */
    private void setTimeStampGeoLocation(Field field)
    {
        if (field != null)
        {
            try
            {
                // Without location permission no location is set, and no message is shown.
                if (field.isCaptureGeoLocation() && permissionLocation())
                {
                    FastFieldLocation location = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();
                    if (location != null)
                    {
                        field.setLocation(location);
                    }
                    else
                    {
                        // With permission but no location, this dialog appears on every change of
                        // such a field.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.no_location_service_available);
                        builder.setMessage(R.string.no_location_service_msg);
                        builder.setPositiveButton(R.string.ok, (dialog, position) ->
                        {

                        });

                        if ( !isFinishing() && !isDestroyed() )
                        {
                            builder.show();
                        }
                    }
                }

                if (field.isCaptureTimeStamp())
                {
                    OffsetDateTime dateTime = OffsetDateTime.now();
                    // ISO-8601 text that includes the device's current UTC offset.
                    String tempTimestamp = dateTime.toString();
                    field.setTimestamp(tempTimestamp);
                }
            }
            catch (Exception ex)
            {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", String.format("setTimeStampGeoLocation() : %s", ex.getMessage()));
            }

        }
    }
}
