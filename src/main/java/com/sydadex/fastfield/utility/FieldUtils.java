/*
 * Turns a form field's stored value into something a user can see. getFieldView builds a read-only
 * TextView, ImageView or GridLayout for each field type, and getDisplayStringFromFieldValue builds
 * the matching plain string; both apply the same numeric formatting, list joining and timer
 * handling. Date picker values go through getDatePickerDisplayString, which tries an offset
 * timestamp first and then a plain date. Photo-like views read the media directory of the current
 * form in GlobalState, and getPhotoPickerImage creates a missing thumbnail on demand from the full
 * image. initializeTaskButton sets a field's task button visibility and label from rule evaluation
 * and the task count.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SubFormActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;

import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * Class:					FieldUtils
 * Extends:					none
 *
 * Description:				this class contains utility functions for different field types
 */

public class FieldUtils {
    /**
     * Log tag for the errors written by getPhotoPickerImage and getDatePickerDisplayString.
     */
    private static final String     TAG                     = "FieldUtils";



    /**
     * Returns a view specific to the field type
     * @param context - application or activity context
     * @param fieldType - field type
     * @param fieldKey - field key
     * @param parentFieldKey - field key of the parent subform
     * @param subFormInstance - value field index
     * @param fieldValue - value of the field
     */
    public static View getFieldView(Context context, FieldType fieldType, String fieldKey, String parentFieldKey, int subFormInstance, Object fieldValue) {
        // Stays null for any field type without a case below, and for several handled types when
        // the value or the current form is missing, so callers must accept a null view.
        View                                    view = null;
        TextView                                tvViewForText;
        ImageView                               ivViewForImage;
        GridLayout                              glViewForGrid;

        // fieldType must not be null, since a switch on a null enum throws NullPointerException.
        switch (fieldType) {
            case COMPUTED_LABEL:
            case FORMATTED_INPUT:
            case SINGLE_LINE_ENTRY_NUMERIC:
                {
                    Field fieldObject = null;

                    // The numeric group needs the Field object for decimal positions, prefix and
                    // suffix, so nothing is built unless a current form exists and the field is
                    // found in it.
                    if (GlobalState.getInstance().currentForm != null) {
                        // A non-blank parentFieldKey means the field sits inside a subform, so it
                        // is looked up in instance subFormInstance of that subform; otherwise it
                        // is looked up among the form's own fields.
                        if (!Utilities.stringIsBlank(parentFieldKey))
                            fieldObject = GlobalState.getInstance().currentForm.getSubFormField(subFormInstance, parentFieldKey, fieldKey);
                        else
                            fieldObject = GlobalState.getInstance().currentForm.getField(fieldKey);

                        if (fieldObject != null) {
                            StringBuilder sbDisplay = new StringBuilder();

                            String numericString = "";

                            // Formatted inputs and fields set to force to string keep their raw
                            // text; every other type in this group is reformatted as a number.
                            if (!fieldType.equals(FieldType.FORMATTED_INPUT) && !fieldObject.getForceToString()) {
                                try {
                                    // A null value becomes the text "null", which does not parse,
                                    // so the catch shows "null" unchanged.
                                    double d = Double.parseDouble(String.valueOf(fieldValue));

                                    // The "#" pattern has no grouping of its own, so grouping is
                                    // switched on here. With 2 decimal positions, 1234567.891
                                    // becomes "1,234,567.89" where the default locale uses commas,
                                    // and the minimum of one integer digit turns 0.5 into "0.50"
                                    // rather than ".50".
                                    DecimalFormat df = new DecimalFormat("#");
                                    df.setGroupingUsed(true);
                                    df.setGroupingSize(3);
                                    df.setMinimumFractionDigits(fieldObject.getDecimalPositions());
                                    df.setMaximumFractionDigits(fieldObject.getDecimalPositions());
                                    df.setMinimumIntegerDigits(1);

                                    numericString = df.format(d);
                                }
                                catch (Exception ignored) {
                                    // Text that is not a number, such as "12abc", is shown exactly
                                    // as stored.
                                    numericString = String.valueOf(fieldValue);
                                }
                            }
                            else {
                                numericString = String.valueOf(fieldValue);
                            }

                            // Prefix and suffix wrap the formatted number, e.g. prefix "$" with
                            // 1234.5 and 2 decimal positions shows "$1,234.50".
                            if (!Utilities.stringIsBlank(fieldObject.getFieldPrefix()))
                                sbDisplay.append(fieldObject.getFieldPrefix());

                            if (fieldType.equals(FieldType.FORMATTED_INPUT))
                                sbDisplay.append(numericString);
                            else
                                sbDisplay.append(numericString);

                            if (!Utilities.stringIsBlank(fieldObject.getFieldSuffix()))
                                sbDisplay.append(fieldObject.getFieldSuffix());

                            // The TextView is created only after the field is found, so a missing
                            // field leaves the view null.
                            tvViewForText = new TextView(context);
                            view = tvViewForText;

                            tvViewForText.setText(sbDisplay.toString());
                            tvViewForText.setTextColor(context.getResources().getColor(R.color.black));
                        }
                    }

                    break;
                }

            // A String value is shown directly, a Boolean as "true" or "false", and a list of
            // DataSource items as their values. Any other value, including null, still returns a
            // black TextView with empty text.
            case DOCUMENT_VIEWER:
            case NFC_READER:
            case AUDIO_PICKER:
            case BARCODE_READER:
            case GLOBAL_LIST_PICKER:
            case LIST_PICKER:
            case LOOKUP_LIST_PICKER:
            case REQUIRED_ACKNOWLEDGMENT:
            case MULTI_LINE_ENTRY:
            case SINGLE_LINE_ENTRY_ALPHA:
            case DATE_PICKER:
            case TEXT_LABEL:
            case INLINE_PHOTO: {
                tvViewForText = new TextView(context);
                view = tvViewForText;

                if (fieldValue instanceof String) {
                    tvViewForText.setText((String)fieldValue);
                }
                else if (fieldValue instanceof Boolean) {
                    tvViewForText.setText(Boolean.toString((Boolean)fieldValue));
                }
                else if (fieldValue instanceof List) {
                    // Only the first element is checked; the loop then treats every element as a
                    // DataSource, so the whole list is expected to hold DataSource items.
                    if (!((List)fieldValue).isEmpty() && ((List)fieldValue).get(0) instanceof DataSource) {
                        List<String> dsValues = new ArrayList<>();

                        for (DataSource ds : (List<DataSource>)fieldValue) {
                            dsValues.add(ds.getValue());
                        }

                        // Values "Red" and "Blue" display as "Red, Blue".
                        tvViewForText.setText(TextUtils.join(", ", dsValues));
                    }
                }

                tvViewForText.setTextColor(context.getResources().getColor(R.color.black));

                break;
            }

            // Shows "latitude, longitude" from the FastFieldLocation getters. Any other value
            // returns an empty TextView that keeps the default text color.
            case LOCATION_PICKER: {
                tvViewForText = new TextView(context);
                view = tvViewForText;

                if (fieldValue instanceof FastFieldLocation) {
                    FastFieldLocation fieldLocation = (FastFieldLocation)fieldValue;

                    tvViewForText.setText(String.format("%s, %s", fieldLocation.getLatitude(), fieldLocation.getLongitude()));
                    tvViewForText.setTextColor(context.getResources().getColor(R.color.black));
                }

                break;
            }


            // Thumbnails are read from the current form's media directory, so nothing is built
            // without a value and a current form.
            case MULTI_PHOTO_PICKER: {
                if (fieldValue != null && GlobalState.getInstance().currentForm != null) {
                    if (fieldValue instanceof ArrayList) {
                        int gridWidth = Utilities.getDisplayWidth(context);

                        // Thumbnails are at most 300 pixels wide plus 4 pixels of padding on each side
                        int colsToDisplay = gridWidth / 308;

                        glViewForGrid = new GridLayout(context);
                        view = glViewForGrid;
                        // Integer division sets the column count: a 1080-pixel display yields 3
                        // columns and a 1440-pixel one yields 4.
                        glViewForGrid.setColumnCount(colsToDisplay);

                        // Thumbnails are added only when the first item is a MultiPhoto; an empty
                        // list yields an empty grid.
                        if (!((ArrayList)fieldValue).isEmpty() && ((ArrayList)fieldValue).get(0) instanceof MultiPhoto) {
                            for (MultiPhoto photoItem : (List<MultiPhoto>)fieldValue) {
                                glViewForGrid.addView(getPhotoPickerImage(photoItem.getPhoto(), context));
                            }
                        }
                    }
                    else if (fieldValue instanceof String) {
                        // A single file name gets one thumbnail ImageView instead of a grid.
                        view = getPhotoPickerImage((String)fieldValue, context);
                    }
                }

                break;
            }

            // A list value contributes only its first entry. Video values are turned into a
            // thumbnail name, so "clip1" becomes "thumb_clip1.jpg". getPhotoPickerImage then adds
            // its own "thumb_" prefix when it looks for an existing thumbnail.
            case PHOTO_PICKER:
            case SIGNATURE_CAPTURE:
            case VIDEO_PICKER: {
                if (fieldValue != null && GlobalState.getInstance().currentForm != null) {
                    String photoFile = "";

                    if (fieldValue instanceof ArrayList) {
                        photoFile = fieldType.equals(FieldType.VIDEO_PICKER) ? String.format("%s%s%s", "thumb_", ((ArrayList)fieldValue).get(0), ".jpg") :  (String)((ArrayList)fieldValue).get(0);
                    }
                    else if (fieldValue instanceof String) {
                        photoFile = fieldType.equals(FieldType.VIDEO_PICKER) ? String.format("%s%s%s", "thumb_", fieldValue, ".jpg") : String.valueOf(fieldValue);
                    }

                    view = getPhotoPickerImage(photoFile, context);
                }

                break;
            }

            // A non-null value is unboxed as a Boolean: true shows the yes drawable and false the
            // no drawable, both tinted with rating_on on white. A null value returns an ImageView
            // with no image.
            case SWITCH_PICKER: {
                ivViewForImage = new ImageView(context);
                view = ivViewForImage;

                if (fieldValue != null) {
                    boolean isChecked = (boolean)fieldValue;

                    if (isChecked) {
                        if (isChecked == true) {
                            ivViewForImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingyes, null));
                        }
                    }
                    else
                        ivViewForImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingno, null));


                    ivViewForImage.setBackgroundColor(Color.WHITE);
                    ivViewForImage.setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }


                break;
            }

            case RATING_SELECTOR: {
                ivViewForImage = new ImageView(context);
                view = ivViewForImage;

                if (fieldValue != null) {
                    // The integer picks a drawable by name, e.g. 3 selects "form_rating3"; the
                    // value must be an Integer for this cast.
                    String drawableToUse = "form_rating" + (int)fieldValue;
                    ivViewForImage.setImageDrawable(Utilities.getAndroidDrawable(drawableToUse, context));
                    ivViewForImage.setBackgroundColor(Color.WHITE);
                    ivViewForImage.setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }

                break;
            }

            // 1 shows yes, 0 shows no and -1 shows not applicable. Any other integer sets no
            // image, but the white background and tint are still applied.
            case THREE_STATE: {
                ivViewForImage = new ImageView(context);
                view = ivViewForImage;

                if (fieldValue != null) {
                    int threeStateValue = (int)fieldValue;

                    switch (threeStateValue) {
                        case 1:
                            ivViewForImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingyes, null));
                            break;

                        case 0:
                            ivViewForImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingno, null));
                            break;

                        case -1:
                            ivViewForImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingna, null));
                            break;

                        default:
                            break;
                    }


                    ivViewForImage.setBackgroundColor(Color.WHITE);
                    ivViewForImage.setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }

                break;
            }

            case TIMER: {
                tvViewForText = new TextView(context);
                view = tvViewForText;
                // Only Integer, Long and String values are read, so a Double such as 90.0 also
                // shows as zero.
                long displayValue = 0;

                if (fieldValue instanceof Integer || fieldValue instanceof Long)
                    displayValue = ((Number)fieldValue).longValue();

                if (fieldValue instanceof String) {
                    try {
                        displayValue = Long.parseLong((String)fieldValue);
                    } catch (NumberFormatException ignored) { }
                }

                tvViewForText.setText(Utilities.secondsToHoursMinutesSeconds(displayValue));
                tvViewForText.setTextColor(context.getResources().getColor(R.color.black));

                break;
            }

            default:
                break;
        }


        // The view is returned without layout parameters; the caller places it in its own layout.
        return view;
    }



    /**
     * Helper function for image picker fields to display a thumbnail
     * @param photoFile - photo file name
     * @param context - activity/application context
     * @return - ImageView
     */
    private static ImageView getPhotoPickerImage(String photoFile, Context context) {
        // The 4-pixel padding on each side is what the grid column width in getFieldView allows
        // for.
        ImageView ivViewForImage = new ImageView(context);
        ivViewForImage.setPadding(4, 4, 4, 4);

        // Thumbnails are always stored with a .jpg extension
        String jpgFile = photoFile.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");
        // The case-insensitive replace maps "IMG_1.PNG" to "IMG_1.jpg", so the thumbnail looked
        // for is "thumb_IMG_1.jpg"; a name already ending in ".jpg" is unchanged.
        File thumbnailFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s%s", "thumb_", jpgFile));

        if (thumbnailFile.exists()) {
            // The name is passed with a leading slash relative to the media directory. Clearing
            // the color filter keeps a photo from getting the icon tint.
            ivViewForImage.setImageBitmap(ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/%s%s", "thumb_", jpgFile)));
            ivViewForImage.setColorFilter(null);
        }
        else {
            // With no thumbnail, one is created from the full image and loaded. If the full image
            // is also absent, the ImageView is returned with no image and no icon.
            try {
                File fullImageFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), photoFile);

                if (fullImageFile.exists()) {
                    Bitmap bmpContent = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), photoFile);

                    // The name passed here has its extension removed, e.g. "thumb_IMG_1" for
                    // "IMG_1.PNG", while the reload after it reads "thumb_IMG_1.jpg". The image is
                    // saved at Constants.IMAGE_THUMBNAIL_SAVE_SIZE with quality 100.
                    ImageUtils.saveImageJPEG(bmpContent, Constants.IMAGE_THUMBNAIL_SAVE_SIZE,
                            String.format("%s%s", "thumb_", jpgFile.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "")),
                            GlobalState.getInstance().currentForm.mediaDirectory(),
                            100);

                    ivViewForImage.setImageBitmap(ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/%s%s", "thumb_", jpgFile)));
                    ivViewForImage.setColorFilter(null);
                }
            }
            catch (Exception ex) {
                // A failure while loading, saving or reloading is logged and the view falls back
                // to the camera icon, tinted with form_icons.
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("getFieldView: create thumbnail: %s", ex.getMessage()));

                // Just use an icon to represent a camera of sorts
                ivViewForImage.setImageResource(R.drawable.form_camera);
                ivViewForImage.setColorFilter(ContextCompat.getColor(context, R.color.form_icons));
            }
        }

        return ivViewForImage;
    }



    /**
     * Helper function to wire and initialize the task button on a full field
     * @param containerView - parent view containing the execution button
     * @param form - form that contains the task
     * @param field - field that contains the task
     * @param activity - activity instance
     */
    public static void initializeTaskButton(ViewGroup containerView, Form form, Field field, Activity activity) {
        // With no form, the method returns before touching the button, so its visibility and label
        // stay as they were.
        if (form == null) return;

        // Rules are evaluated against this map. Inside a SubFormActivity it is replaced by the
        // field map of the current subform page, so the rules see the sibling fields of that page.
        LinkedHashMap<String, Field> formFieldMap = form.getFieldMap();
        int fieldTaskCount = 0;
        String subFormFieldKey = null;
        String subFormInstanceGuid = null;

        if (activity instanceof SubFormActivity) {
            int subFormIndex = GlobalState.getInstance().getCurrentSubformIndex();
            subFormFieldKey = ((SubFormActivity) activity).getFieldKeyOfSubForm();
            subFormInstanceGuid = ((SubFormActivity)activity).getSubFormInstanceGuid();

            // The subform page is taken from the current form in GlobalState, not from the form
            // argument, at the subform index held in GlobalState.
            LinkedHashMap<String, Field> subFormFieldMap = GlobalState.getInstance().currentForm.getField(subFormFieldKey).getSubformPage(subFormIndex).getFieldMap();

            formFieldMap = subFormFieldMap;
        }

        // When tasks are disabled the count stays 0, so the button then shows only if the rules
        // allow it.
        if (GlobalState.getInstance().isTasksEnabled()) {
            fieldTaskCount = form.getTaskCountForField(field.getFieldKey(), subFormFieldKey, subFormInstanceGuid);
        }

        // Can be null if the container has no btn_task_launch; the appearance steps below check
        // for that, while visibility is still handled by TasksUtils.
        MaterialButton btnShowTasks = containerView.findViewById(R.id.btn_task_launch);
        boolean showTaskButton = false;

        if (formFieldMap != null) {
            // The choice below is equivalent to displayButton || fieldTaskCount > 0, so a field
            // with 2 tasks shows the button even when its rules would hide it.
            boolean displayButton = RuleUtilities.evaluateActionButtonsDisplay(field, formFieldMap);

            // display the button if criteria is met OR if field has tasks, no matter what
            showTaskButton = !displayButton ? fieldTaskCount > 0 : displayButton;
        }
        else {
            // display the button if field has tasks
            showTaskButton = fieldTaskCount > 0;
        }

        if (showTaskButton)
            TasksUtils.showTaskButton(containerView);
        else
            TasksUtils.hideTaskButton(containerView);

        // With no tasks the button gets the default color and the plural "tasks" label. With tasks
        // it takes the navigation_bar color: 1 gives "1 " plus the singular string and 3 gives "3
        // " plus the plural string.
        if (fieldTaskCount == 0) {
            // Set task button to default appearance
            if (btnShowTasks != null) {
                btnShowTasks.setBackgroundColor(activity.getResources().getColor(R.color.taskCreateButtonDefault));
                btnShowTasks.setText(activity.getResources().getString(R.string.tasks));
            }
        }
        else if (fieldTaskCount > 0) {
            // Set task button to count appearance
            String taskString = activity.getResources().getString(R.string.task);
            String buttonText = "";

            buttonText = fieldTaskCount == 1 ? String.format("%s %s", 1, taskString) : String.format("%s %s", fieldTaskCount, activity.getResources().getString(R.string.tasks));
            if (btnShowTasks != null) {
                btnShowTasks.setText(buttonText);
                btnShowTasks.setBackgroundColor(activity.getResources().getColor(R.color.navigation_bar));
            }
        }
    }



    /**
     * Helper function to prefix the field label with a red asterisk
     *
     * @param label - field label text
     * @return - Spannable
     */
    public static Spannable createFieldLabelPrefixRequired(String label) {
        // The red span covers only the asterisk at index 0. Because it is exclusive at its end,
        // the label inserted at index 1 does not take the color, so "Name" becomes "*Name" with
        // only "*" in red.
        Spannable spRequirePrefix = new SpannableStringBuilder("*");
        spRequirePrefix.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((SpannableStringBuilder) spRequirePrefix).insert(1, label);

        return spRequirePrefix;
    }



    /**
     * Retrieves the user-visible string for the current field value, based on field type
     *
     * @param field - field object
     * @return - string value
     */
    public static String getDisplayStringFromFieldValue(Field field) {
        // A null field or null value returns an empty string.
        String displayString = "";

        if (field == null || field.getValue() == null)
            return displayString;

        // The field type must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch (field.getFieldType()) {
            // The rules match the text case in getFieldView: a String as is, a Boolean as "true"
            // or "false", and a list of DataSource items joined with ", ". Other value types give
            // an empty string.
            case GLOBAL_LIST_PICKER:
            case LIST_PICKER:
            case LOOKUP_LIST_PICKER:
            case TEXT_LABEL: {
                if (field.getValue() instanceof String)
                    displayString = (String)field.getValue();
                else if (field.getValue() instanceof Boolean)
                    displayString = Boolean.toString((Boolean)field.getValue());
                else if (field.getValue() instanceof List) {
                    if (!((List)field.getValue()).isEmpty() && ((List)field.getValue()).get(0) instanceof DataSource) {
                        List<String> dsValues = new ArrayList<>();

                        for (DataSource ds : (List<DataSource>)field.getValue()) {
                            dsValues.add(ds.getValue());
                        }

                        displayString = TextUtils.join(", ", dsValues);
                    }
                }

                break;
            }

            // VARIABLE fields are handled here, but getFieldView has no case for them and returns
            // null.
            case BARCODE_READER:
            case MULTI_LINE_ENTRY:
            case NFC_READER:
            case SINGLE_LINE_ENTRY_ALPHA:
            case VARIABLE: {
                if (field.getValue() instanceof String)
                    displayString = (String)field.getValue();
                else if (field.getValue() instanceof Boolean)
                    displayString = Boolean.toString((Boolean)field.getValue());
                else if (field.getValue() instanceof List) {
                    if (!((List)field.getValue()).isEmpty() && ((List)field.getValue()).get(0) instanceof DataSource) {
                        List<String> dsValues = new ArrayList<>();

                        for (DataSource ds : (List<DataSource>)field.getValue()) {
                            dsValues.add(ds.getValue());
                        }

                        displayString = TextUtils.join(", ", dsValues);
                    }
                }

                break;
            }

            // Unlike getFieldView, the numeric branch adds no prefix or suffix. With prefix "$", a
            // numeric entry of 5 and 0 decimal positions gives "5" here but "$5" in getFieldView.
            case COMPUTED_LABEL:
            case FORMATTED_INPUT:
            case SINGLE_LINE_ENTRY_NUMERIC: {
                // Formatted fields and fields with Force to Text set are not reformatted as numbers
                if (!field.getFieldType().equals(FieldType.FORMATTED_INPUT) && !field.getForceToString()) {
                    try {
                        double d = Double.parseDouble(String.valueOf(field.getValue()));

                        DecimalFormat df = new DecimalFormat("#");
                        df.setGroupingUsed(true);
                        df.setGroupingSize(3);
                        df.setMinimumFractionDigits(field.getDecimalPositions());
                        df.setMaximumFractionDigits(field.getDecimalPositions());
                        df.setMinimumIntegerDigits(1);

                        displayString = df.format(d);
                    }
                    catch (Exception ignored) {
                        displayString = String.valueOf(field.getValue());
                    }
                }
                else if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                    // Only formatted inputs are wrapped, e.g. prefix "ID-" and value 42 give
                    // "ID-42".
                    StringBuilder sbDisplay = new StringBuilder();

                    if (!Utilities.stringIsBlank(field.getFieldPrefix()))
                        sbDisplay.append(field.getFieldPrefix());

                    sbDisplay.append(field.getValue());

                    if (!Utilities.stringIsBlank(field.getFieldSuffix()))
                        sbDisplay.append(field.getFieldSuffix());

                    displayString = sbDisplay.toString();
                }
                else {
                    // Reached only for non-formatted fields forced to string, which keep their raw
                    // text.
                    displayString = String.valueOf(field.getValue());
                }

                break;
            }

            case DATE_PICKER: {
                // A blank default format makes getDatePickerDisplayString use the localized medium
                // date style.
                String format = GlobalState.getInstance().getDefaultDateFormat();

                displayString = getDatePickerDisplayString(field, format);

                break;
            }

            case LOCATION_PICKER: {
                if (field.getValue() instanceof FastFieldLocation) {
                    FastFieldLocation location = (FastFieldLocation)field.getValue();
                    displayString = String.format("%s, %s", location.getLatitude(), location.getLongitude());
                }

                break;
            }

            case RATING_SELECTOR: {
                // A rating held in any type other than Integer gives an empty string.
                if (field.getValue() instanceof Integer)
                    displayString = Integer.toString((int)field.getValue());

                break;
            }

            case SWITCH_PICKER: {
                // The value is cast to Boolean, so switch values are expected to be Boolean.
                displayString = Boolean.toString((Boolean)field.getValue());

                break;
            }

            case THREE_STATE: {
                // 1 maps to "Y", 0 to "N" and -1 to "N/A"; any other integer gives an empty
                // string.
                int tsValue = (int)field.getValue();

                switch (tsValue) {
                    case 1:
                        displayString = "Y";
                        break;

                    case 0 :
                        displayString = "N";
                        break;

                    case -1 :
                        displayString = "N/A";
                        break;

                    default :
                        break;
                }
                break;
            }

            case TIMER: {
                // The value is seconds read as an Integer, a Long or a numeric string, as in
                // getFieldView. Anything else, or an unparsable string, shows zero.
                long timerValue = 0;

                if (field.getValue() instanceof Integer || field.getValue() instanceof Long)
                    timerValue = ((Number)field.getValue()).longValue();

                if (field.getValue() instanceof String) {
                    try {
                        timerValue = Long.parseLong((String)field.getValue());
                    } catch (NumberFormatException ignored) { }
                }

                // The number of seconds is turned into text by
                // Utilities.secondsToHoursMinutesSeconds, as in getFieldView.
                displayString = Utilities.secondsToHoursMinutesSeconds(timerValue);

                break;
            }

            default:
                break;
        }

        return displayString;
    }



    /**
     * Get the formatted date string from the date picker field
     *
     * @param field - field containing the date
     * @param allowedFormat - date format pattern; blank uses the localized medium date format
     */
    public static String getDatePickerDisplayString(Field field, String allowedFormat) {
        // An empty string is returned unless the field is a date picker with a non-null value.
        String displayString = "";

        if (field != null && field.getValue() != null && FieldType.DATE_PICKER.equals(field.getFieldType())) {
            OffsetDateTime dateTime = null;
            DateTimeFormatter formatter = null;


            // Create a formatter for display, along with a datetime equivalent
            try {
                // The raw value is stored first, so if both parses fail the stored text is
                // returned unchanged.
                displayString = String.valueOf(field.getValue());

                // This will handle a stored date like 2017-02-09T05:00:00Z
                dateTime = OffsetDateTime.parse(displayString);
            } catch (Exception ex) {
                // A failed first parse is only logged, and the plain-date parse is tried next.
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("getDatePickerDisplayString - first parse: fieldValue: %s; error: %s", field.getValue(), ex.getMessage()));
            }


            if (dateTime == null) {
                // Only reached when the first parse failed. A yyyy-MM-dd value becomes local
                // midnight in the device's default zone, with that zone's current offset.
                try {
                    // This will handle a stored date like 2017-02-09
                    dateTime = LocalDateTime.from(LocalDate.parse(String.valueOf(field.getValue())).atStartOfDay()).atZone(ZoneId.systemDefault()).toOffsetDateTime();
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("getDatePickerDisplayString - second parse, for yyyy-MM-dd: fieldValue: %s; error: %s", field.getValue(), ex.getMessage()));
                }
            }


            // When time is allowed, only the time of day is formatted: "HH:mm" gives "17:05",
            // while the localized short style gives a form such as "5:05 PM" in a 12-hour locale.
            if (field.getAllowTime()) {
                if (field.isUse24HourClock())
                    formatter = DateTimeFormatter.ofPattern("HH:mm");
                else
                    formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
            }
            else {
                // A non-blank format is used as a DateTimeFormatter pattern; an invalid pattern
                // makes ofPattern throw IllegalArgumentException, which is not caught here.
                if (Utilities.stringIsBlank(allowedFormat))
                    formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                else
                    formatter = DateTimeFormatter.ofPattern(allowedFormat);
            }


            // The value is formatted in the offset it was parsed with, so a stored value ending in
            // Z shows its UTC clock time.
            if (dateTime != null) {
                displayString = formatter.format(dateTime);
            }
        }

        // Holds the formatted date, the raw value when neither parse worked, or an empty string
        // for an unusable field.
        return displayString;
    }
}
