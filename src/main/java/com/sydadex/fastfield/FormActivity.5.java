package com.sydadex.fastfield;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.LinkedHashMap;

/**
 * Hosts a form: each section's fields are turned into views and added to mFormLayout.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private LinearLayout mFormLayout;

    /**
     * Fields keyed by field key. Filter lookups read from this map, so a filter field must be
     * registered here before the fields that depend on it are populated.
     */
    private LinkedHashMap<String,Field> mFields;
    /**
     * Views keyed by field key, kept in insertion order. Only fields that produced a view appear
     * here.
     */
    private LinkedHashMap<String,View> mFormFieldViews;
    /**
     * Set when any populated field has a summary trigger; never reset by this class.
     */
    private boolean mFormHasSummaryTriggers;


    /**
     * Builds a view for each field of the section and registers it under its field key. A
     * num_fields_already_added of -1 appends every view at the end of the layout and returns -1
     * unchanged. Any other value is the layout index where insertion starts, and the index after
     * the last inserted view is returned. For example, a start of 5 with three views added puts
     * them at 5, 6 and 7 and returns 8.
     */
    private int populateSectionFields(Section section, int num_fields_already_added) {
        View view;
        int num_fields_added = num_fields_already_added;

        for (Field field : section.getField()) {
            // The try is per field, so one failing field is logged and the loop moves on to the
            // next. The insertion index only advances when addView runs, so a field that fails
            // before being added leaves no gap.
            try {
                switch (field.getFieldType()) {
                    case TEXT_LABEL:
                        view = new TextLabel(this, field);
                        // A later field with the same key replaces this map entry, but both views
                        // stay in the layout.
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case WEB_LINK:
                        // The filter field is looked up by its exact key only, with no lowercase
                        // retry as the list pickers do. It must already be in mFields. The
                        // filtered value is copied only when the filter field has a non-null
                        // value; otherwise the field keeps its own value.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                            Field filter_field = mFields.get(field.getFieldFilterKey());
                            if (filter_field != null && filter_field.getValue() != null) {
                                field.setValue(filter_field.getFilteredValue());
                            }
                        }

                        // A max height of exactly 100 selects WebLink. Every other value,
                        // including 0, builds a WebLinkEmbedded.
                        if (field.getMaxHeight() == 100) { // WebLink
                            view = new WebLink(this, field);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else { // WebLinkEmbedded
                            view = new WebLinkEmbedded(this, field);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;

                    case SWITCH_PICKER:
                        view = new SwitchPicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case REQUIRED_ACKNOWLEDGMENT:
                        view = new RequiredAcknowledgment(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SINGLE_LINE_ENTRY_ALPHA:
                        // textVal is read before any memory or default value is applied. The cast
                        // throws if a non-String value is stored, and that is handled by the
                        // per-field catch.
                        String textVal = field.getValue() != null ? (String) field.getValue() : "";
                        // A memory field with no value takes the stored memory value and skips the
                        // default, even if the memory lookup gives nothing. The default applies
                        // when the value is null or an empty string, which includes a memory field
                        // holding "".
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new SingleLineEntryAlpha(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case BARCODE_READER:
                        textVal = field.getValue() != null ? (String) field.getValue() : "";

                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new BarCodeReader(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case NFC_READER:
                        textVal = field.getValue() != null ? (String) field.getValue() : "";

                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new NFCReader(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SINGLE_LINE_ENTRY_NUMERIC:
                        // Unlike the text types, the default here is used only when the value is
                        // null, not when it is an empty string.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new SingleLineEntryNumeric(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case TIMER:
                        // Timer is the only view here that also receives its section.
                        view = new Timer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case MULTI_LINE_ENTRY:
                        // There is no memory lookup for this type, and the default applies only to
                        // a null value.
                        if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new MultiLineEntry(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case LIST_PICKER:
                    case GLOBAL_LIST_PICKER:
                    case LOOKUP_LIST_PICKER:
                        // The memory lookup has its own try so that a failed restore is logged and
                        // the picker is still built with whatever value the field already had.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            try {
                                field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("FormActivity", String.format("populateSectionFields - memory field error: %s", e.getMessage()));
                            }
                        }
                        if (field.getDisplayInline()) {

                            ListPickerInline list_picker;

                            // The filter key is tried as given, then lowercased. If neither is in
                            // mFields, the error is logged and the picker is built unfiltered with
                            // a null filter value.
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                                Field filter_field = mFields.get(field.getFieldFilterKey());
                                if (filter_field == null) {
                                    filter_field = mFields.get(field.getFieldFilterKey().toLowerCase());
                                }
                                if (filter_field != null) {
                                    list_picker = new ListPickerInline(this, field, filter_field.getFilteredValue());
                                } else {
                                    Utilities.logError("FormActivity", String.format("populateSectionFields - (Inline)Filtered Field not Found : %s", field.getFieldFilterKey()), false);
                                    list_picker = new ListPickerInline(this, field, null);
                                }
                            } else {
                                list_picker = new ListPickerInline(this, field, null);
                            }

                            view = list_picker;
                            mFormFieldViews.put(field.getFieldKey(), view);

                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else {
                            ListPicker list_picker;
                            // This uses the same filter lookup as the inline branch: exact key,
                            // then lowercase, then unfiltered with a logged error.
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                                Field filter_field = mFields.get(field.getFieldFilterKey());
                                if (filter_field == null) {
                                    filter_field = mFields.get(field.getFieldFilterKey().toLowerCase());
                                }
                                if (filter_field != null) {
                                    list_picker = new ListPicker(this, field, filter_field.getFilteredValue(), null);
                                } else {
                                    Utilities.logError("FormActivity", String.format("populateSectionFields - Filtered Field not Found : %s", field.getFieldFilterKey()), false);
                                    list_picker = new ListPicker(this, field, null, null);
                                }
                            } else {
                                list_picker = new ListPicker(this, field, null, null);
                            }

                            view = list_picker;
                            mFormFieldViews.put(field.getFieldKey(), view);

                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;
                    case DATE_PICKER:
                        view = new DatePicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case MULTI_PHOTO_PICKER:
                        view = new PhotoMultiPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case PHOTO_PICKER:
                        // With a large inline image this builds the same PhotoStatic view as
                        // INLINE_PHOTO, not a picker.
                        if (field.getShowLargeImageInline()) {
                            view = new PhotoStatic(this, field, null);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else {
                            view = new PhotoSinglePicker(this, field, null);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;

                    case INLINE_PHOTO:
                        view = new PhotoStatic(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case LOCATION_PICKER:
                        view = new LocationPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case AUDIO_PICKER:
                        view = new AudioPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SUB_FORM_PICKER:
                        view = new SubFormPicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case DOCUMENT_VIEWER:
                        view = new DocumentViewer(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SIGNATURE_CAPTURE:
                        view = new SignaturePicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case RATING_SELECTOR:
                        view = new RatingField(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case THREE_STATE:
                        view = new ThreeStateField(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case COMPUTED_LABEL:
                        view = new ComputedLabel(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case FORMATTED_INPUT:
                        // The blank checks here need a non-blank default. A blank current value,
                        // not only a null one, is replaced by it.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if (Utilities.stringIsBlank(field.getValue()) && !Utilities.stringIsBlank(field.getDefaultValue())) {
                            field.setValue(field.getDefaultValue());
                        }

                        view = new FormattedInput(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case VIDEO_PICKER:
                        view = new VideoPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case VARIABLE:
                        // Deliberate Pass
                        break;

                    default:
                        // Unknown types are only logged and no view is created. The shared step
                        // below then finds no view under this key.
                        Utilities.logInfo("FormActivity", String.format("renderForm invalid fieldType: %s", field.getFieldType()));
                        break;
                }

                // VARIABLE fields never get a view, so they are skipped here. Types that reach the
                // default branch also put no view, so the lookup below is null for them unless an
                // earlier field used the same key.
                if (!field.getFieldType().equals(FieldType.VARIABLE)) {
                    // All field view types have to set enabled and visibility by the field and parent section - It might start disabled, and hidden if within hidden section.
                    view = mFormFieldViews.get(field.getFieldKey());
                    if (view != null) {
                        ((FieldRuleListener) view).setEnabled(field.getEnabled());
                        // This only hides views; nothing here makes a view visible again. A
                        // visible field inside a hidden section is hidden too.
                        if (field.getHidden() || section.isHidden()) {
                            view.setVisibility(View.GONE);
                        }
                        // Only the field's own hidden flag blocks the action buttons. A field in a
                        // hidden section still gets them.
                        if (!field.getHidden() && field.isShowActionButtons()) {
                            FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
                        }
                    }
                     // This form has Summary Triggers
                    if(field.getSummaryTrigger() != null) {
                        // This flag is only ever set to true here and is never cleared. It
                        // reflects every field populated so far, across all calls.
                        mFormHasSummaryTriggers = true;
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                // field is null only when the section's list holds a null entry. In that case
                // getFieldType() throws before any view is built.
                String error = field != null ? field.getFieldKey() : " null field";
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
                Utilities.logError("FormActivity", String.format("populateSectionFields *** ERROR *** Error Adding field to Form, field key: '%s', Error: %s", error , e.getMessage()));
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
            }
        }

        return num_fields_added;
    }
}
