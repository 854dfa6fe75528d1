package com.sydadex.fastfield.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SettingsActivity;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

/**
 * Static helpers shared across the app. Most of them read or write through the GlobalState
 * singleton and assume it exists. Only logError(tag, msg, rawLog) checks that instance for null.
 */
@SuppressWarnings("Convert2Lambda")
public class Utilities {

  private static final String TAG = "Utilities";
  /**
   * This token replaces backslash-escaped quotes in removeUnquotedWhiteSpaces, and every copy of
   * it is turned back into \" at the end. Any input that already contains this exact sequence
   * comes out with an escaped quote in its place.
   */
  private static final String ESCAPED_QUOTE = "&#92;&#34;";

  private static final String DEFAULT_BACKGROUND_COLOR = "#ffffff";
  private static final String DEFAULT_FONT_COLOR = "#000000";
  private static final String DEFAULT_FONT_COLOR_DISABLED = "#bbbbbb";

  /**
   * SSO counts as active when either the stored "ssoUrl" preference or the GlobalState URL is
   * non-blank. logout() writes an empty "ssoUrl", which stringIsBlank treats as unset.
   */
  public static boolean isSingleSignOn() {

    String nativeSsoUrl = GlobalState.getInstance().getSharedPreferences().getString("ssoUrl", null);
    if (!Utilities.stringIsBlank(nativeSsoUrl)) {
      return true;
    } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getSingleSignOnUrl())) {
      return true;
    }
    return false;
  }

  /**
   * Only DOCUMENT_VIEWER and INLINE_PHOTO have cache directories, so every other type returns
   * false. Asking for the directory creates it if it is absent. fieldType must not be null.
   */
  public static boolean isCached(String fileNameWithExt, FieldType fieldType) {
    // checks whether the file exists in the control's associated cache directory.

    if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
      // check documentViewer downloads cache directory
      return fileExists(Utilities.downloadCacheStorageDirectory(), fileNameWithExt);
    }

    else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
      // check inlinePhotos cache directory
      return fileExists(Utilities.inlinePhotosCacheStorageDirectory(), fileNameWithExt);
    }

    return false;
  }

  public static boolean isWhiteLabel() {
    return GlobalState.getInstance().isWhiteLabel();
  }

  /**
   * Any failure is swallowed, including when no view has focus (getCurrentFocus() is null). In
   * that case the keyboard simply stays up.
   */
  public static void hideKeyBoard(Activity activity) {
    InputMethodManager inputManager;
    try {
      inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } catch (Exception ignored) {}
  }

  /**
   * A null view makes this a no-op, and any exception is swallowed.
   */
  public static void hideKeyBoard(Activity activity, View view) {
    InputMethodManager inputManager;
    try {
      if (view != null) {
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }

    } catch (Exception ignored) {}
  }

  /**
   * This is a heuristic that compares the view's bottom with the visible window frame. Example: at
   * density 2.75 the threshold is 352px, so a 900px gap reads as showing and a 200px gap does not.
   */
  public static boolean isKeyboardShowing(View view) {
    if (view != null) {
      Rect r = new Rect();
      view.getWindowVisibleDisplayFrame(r);
      DisplayMetrics dm = view.getResources().getDisplayMetrics();
      int diff = view.getBottom() - r.bottom;

      // the keyboard is presumed visible when the visible frame ends more than 128dp above the view's bottom
      return diff > (128 * dm.density);
    } else {
      return false;
    }
  }

  /**
   * Checks whether the stored current user name is blank, in which case it's presumed the user has never logged in.
   * @return boolean true if the stored current user name is blank, and false otherwise
   */
  public static boolean isNeverLoggedIn() {
    return stringIsBlank(GlobalState.getInstance().getCurrentUserName());
  }

  /**
   * Duplicates are detected with DataSource equals/hashCode. The first occurrence of each is kept
   * in its original order, and a new list is returned without changing the argument.
   */
  public static ArrayList<DataSource> removeDataSourceDuplicates(ArrayList<DataSource> arrayList) {
    // Creating a LinkedHashSet in order to maintain the ordering of the array list
    LinkedHashSet<DataSource> uniqueElements = new LinkedHashSet<>(arrayList);

    return new ArrayList<>(uniqueElements);
  }

  /**
   * This sorts the list in place and then drops adjacent equal entries, so the original order is
   * lost. Example: [b, a, b] becomes [a, b]. With two or more elements, a null element makes the
   * sort throw.
   */
  public static void removeDuplicates(ArrayList<String> arrayList) {
    // Perform the sort operation on ArrayList
    Collections.sort(arrayList);
    // current starts as null, so the first element never matches and is always kept.
    String current = null;

    // declare iterator
    // and use hasNext() and next() method
    Iterator<String> it = arrayList.iterator();
    while (it.hasNext()) {
      String next = it.next();

      // if current is equal to next
      // remove the next value from the ArrayList
      if (next.equals(current)) {
        it.remove();
      } else {
        current = next;
      }
    }
  }

  /**
   * Only String, ArrayList, Double, Boolean, Integer and Float are rendered. null and any other
   * type, including Long, give an empty string.
   */
  public static String commaDelimitedList(Object value) {

    if (value instanceof String) {
      return (String) value;
    } else if (value instanceof ArrayList) {
      // The list must hold Strings, because its elements are read as String while joining.
      return commaDelimitedStrList((ArrayList<String>) value);
    } else if (value instanceof Double) {
      return value.toString();
    } else if (value instanceof Boolean) {
      return value.toString();
    } else if (value instanceof Integer) {
      return value.toString();
    } else if (value instanceof Float) {
      return value.toString();
    } else {
      return "";
    }
  }

  /**
   * Returns true only for a value that is an ArrayList with no elements. null, non-list values and
   * any exception give false.
   */
  public static Boolean emptyArray(Field field) {
    Boolean result = false;
    try {
      if (field.getValue() == null || !(field.getValue() instanceof ArrayList<?>)) {
        // this is NOT the target data type, so return false
        return result;
      }

      ArrayList<?> dataList = (ArrayList<?>) field.getValue();
      result = dataList.size() == 0;
    } catch (Exception ignored) {}

    return result;
  }

  /**
   * Blank values (null or whitespace-only after String.valueOf) and unsupported types return "". A
   * whitespace-only String therefore comes back as "" rather than as itself.
   */
  public static String getString(Field field) {

    try {
      if (!stringIsBlank(field.getValue())) {
        if (field.getValue() instanceof String) {
          return (String) field.getValue();
        } else if (field.getValue() instanceof Double) {
          return field.getValue().toString();
        } else if (field.getValue() instanceof Boolean) {
          return field.getValue().toString();
        } else if (field.getValue() instanceof Integer) {
          return field.getValue().toString();
        } else if (field.getValue() instanceof Float) {
          return field.getValue().toString();
        }
      }
    } catch (Exception ignored) {}

    return "";
  }

  /**
   * Example: [a, b] gives "a,b" and an empty list gives "". A null element appears as the text
   * "null".
   */
  private static String commaDelimitedStrList(ArrayList<String> arrayList) {
    StringBuilder sb = new StringBuilder();
    for (String str : arrayList) {
      sb.append(str).append(",");
    }

    // remove the last extra comma
    String result = sb.toString();
    if (arrayList.size() > 0) {
      result = result.substring(0, result.length() - 1);
    }

    return result;
  }

  /**
   * Example: a b "c d" e becomes ab"c d"e. An unterminated quote gains a closing quote, because
   * every inside segment is written with quotes on both sides.
   */
  public static String removeUnquotedWhiteSpaces(String str) {
    // examines the supplied string, and returns a substring, preserving any whitespaces that are
    // contained within double quotes, while discarding any white spaces that are found outside of double quotes.

    StringBuilder sb = new StringBuilder();
    String escapedQuote = ESCAPED_QUOTE;

    // replace escape characters with stand-in values so that they don't interfere with the parsing process
    String workStr = str.replaceAll("\\\\\\\"", escapedQuote);  // \"

    String[] parts = workStr.split("\"");
    int partCount = 1;
    for (String part : parts) {
      // split() alternates at each quote, so odd-numbered segments (1st, 3rd, ...) lie outside
      // quotes and even-numbered ones lie inside.
      if ((partCount++)%2 == 0) {
        // this segment is enclosed in double quotes
        sb.append("\"");
        sb.append(part).append("\"");
      } else {
        // this segment is outside of double quotes...replace whitespace
        sb.append(part.replaceAll("\\s+",""));
      }
    }

    // convert escaped quotes back
    return sb.toString().replaceAll(escapedQuote, "\\\\\\\"");
  }

  /**
   * The surround string is appended only after each item, and the separator goes between items.
   * Example: [a, b] with surround "'" and separator "," gives a',b'. A null list throws, and null
   * items print as "null".
   */
  public static String separatedList(List<String> arrayList, String surround, String separator) {
    String delim = "";
    StringBuilder sb = new StringBuilder();

    for (String i : arrayList) {
      sb.append(delim).append(i).append(surround);
      delim = separator;
    }

    return sb.toString();
  }

  /**
   * A null or empty list gives "". Null items are skipped without leaving an empty slot, so [a,
   * null, b] gives "a,b".
   */
  public static String commaSeparatedList(List<String> arrayList) {
    String delim = "";
    StringBuilder sb = new StringBuilder();

    if (arrayList != null && arrayList.size() > 0) {
      for (String i : arrayList) {
        if (i != null) {
          sb.append(delim).append(i);
          delim = ",";
        }
      }
    }

    return sb.toString();
  }

  /**
   * This works like commaSeparatedList but takes the separator as an argument. Null items are
   * skipped.
   */
  public static String separatedList(List<String> arrayList, String separator) {
    String delim = "";
    StringBuilder sb = new StringBuilder();

    if (arrayList != null && arrayList.size() > 0) {
      for (String i : arrayList) {
        if (i != null) {
          sb.append(delim).append(i);
          delim = separator;
        }
      }
    }

    return sb.toString();
  }

  /**
   * Writes src into dst, replacing any existing contents. Failures are logged and not rethrown.
   * src is not closed here, so the caller keeps ownership of it.
   */
  public static int copy(InputStream src, File dst) {
    int numBytes = 0;
    int lenBytes;

    try (
       OutputStream out = new FileOutputStream(dst)) {

      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      while ((lenBytes = src.read(buf)) > -1) {
        out.write(buf, 0, lenBytes);
        numBytes = numBytes + lenBytes;
      }
    } catch (Exception e) { Utilities.logException(e); }

    return numBytes;
  }

  /**
   * File.renameTo returns false rather than throwing when the move cannot be done. false is also
   * returned for null arguments or a missing source.
   */
  public static boolean moveFile( File src, File dest) {

    boolean result = false;

    try {
      // validate parameters
      if (null != src && null != dest) {
        // Move file
        if (src.exists()) {
          result = src.renameTo(dest);
        }
      }
    } catch (Exception e) {
        Utilities.logError(TAG, String.format("moveFile: %s", e.getMessage()));
    }

    return  result;
  }

  /**
   * Copies byte for byte, replacing any existing contents of dst. An IOException propagates to the
   * caller.
   */
  public static void copyFile(File src, File dst) throws IOException
  {
    try (
        InputStream fis = new FileInputStream(src);
        OutputStream fos = new FileOutputStream(dst))
    {
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    }
  }

  /**
   * Consumes and closes the caller's input stream fis as well as the output.
   */
  public static void copyFile(InputStream fis, File dst) throws IOException
  {
    try (OutputStream fos = new FileOutputStream(dst)) {
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    } finally {
      fis.close();
    }
  }

  /**
   * Writes into docUri through the application's ContentResolver. A null stream from
   * openOutputStream makes this a silent no-op. Both streams close via try-with-resources.
   */
  public static void copyFile(File src, Uri docUri) throws IOException
  {
    try  (
        InputStream fis = new FileInputStream(src);
        OutputStream fos = GlobalState.getInstance().getApplicationContext().getContentResolver().openOutputStream(docUri))
    {
      if (fos == null) { return; }
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    }
  }
  /**
   * Closes the caller-supplied fos when done, so it cannot be reused afterwards.
   */
  public static void copyFile(File src, FileOutputStream fos) throws IOException
  {
    try (InputStream fis = new FileInputStream(src)) {
      byte[] buffer = new byte[1024];
      int len;
      while ((len = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    }
    fos.close();
  }

  /**
   * Memory-field keys have the form "<userId>_<formId>_<fieldName>", so stored values are per user
   * and per form. Example: user 42, form 7, field "qty" gives "42_7_qty". Storage always comes
   * from GlobalState's shared preferences.
   */
  public static Double retrieveMemoryFieldNumeric(Context context, int formId, String fieldName) {

    try {
      String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
      Utilities.logInfo("retrieveMemoryFieldNumeric", memoryFieldName);
      SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
      if (sp.contains(memoryFieldName)) {
        // Values are stored as floats. Going through Float.toString gives the shortest decimal
        // text, so 0.1f comes back as 0.1 rather than 0.10000000149011612.
        String currentFloatString = Float.toString(sp.getFloat(memoryFieldName, 0));
        return Double.parseDouble(currentFloatString);
      }

    } catch (Exception e) {
      Utilities.logException(e);
      Utilities.logError("Utilities:retrieveMemoryFieldNumeric", e.getMessage());
    }

    // null means nothing was stored or the read failed. This is distinct from a stored 0.
    return null;
  }

  /**
   * Returns null when the key is absent or on error. A key stored with another type makes
   * getString throw a ClassCastException, which is caught and logged here.
   */
  public static String retrieveMemoryFieldAlpha(Context context, int formId, String fieldName) {

    try {
      String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
      Utilities.logInfo("retrieveMemoryFieldAlpha", memoryFieldName);
      SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
      if (sp.contains(memoryFieldName)) {
        return sp.getString(memoryFieldName, null);
      }

    } catch (Exception e) {
      Utilities.logException(e);
      Utilities.logError("Utilities:retrieveMemoryFieldAlpha", e.getMessage());
    }

    return null;
  }

  /**
   * Accepts two stored shapes. The first is a JSON array of DataSource objects, as
   * saveMemoryFieldListPicker writes. The second is a JSON array of plain strings, which are
   * matched against the field's data source.
   */
  public static ArrayList<DataSource> retrieveMemoryFieldListPicker(Context context, int formId, String fieldName, Field field) {

    ArrayList<DataSource> result = null;
    try {
      String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
      Utilities.logInfo("retrieveMemoryFieldAlpha", memoryFieldName);
      SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
      if (sp.contains(memoryFieldName)) {
        String jsonString = sp.getString(memoryFieldName, null);
        if (jsonString != null) {

          Gson gson = new Gson();
          // test unpacking the data into an ArrayList<DataSource>
          try {
            // The result is assigned directly to an ArrayList. This depends on Gson building an
            // ArrayList for the Collection type.
            result = gson.fromJson(jsonString, new TypeToken<Collection<DataSource>>(){}.getType());
          } catch (JsonSyntaxException jse) {
            // if that does not work then try converting into a list of String instances, then trying to set the DataSource collection
            ArrayList<String> values = gson.fromJson(jsonString, new TypeToken<Collection<String>>(){}.getType());
            if (values != null && values.size() > 0) {
              // try to set the field data from the retrieved values
              result = new ArrayList<>();
              for (String val : values) {
                // load the field's data source for global list pickers if it is missing
                if ((field.getDataSource() == null || field.getDataSource().size() == 0) && field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                  LibraryUtils lu = new LibraryUtils(GlobalState.getInstance().applicationContext);
                  field.setDataSource(lu.getDataSources(field.getListId()));
                }

                // update lookup listpickers
                if ((field.getDataSource() == null || field.getDataSource().size() == 0) && field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                  LibraryUtils lu = new LibraryUtils(GlobalState.getInstance().applicationContext);
                  field.setDataSource(lu.getLookupListDataSources(field));
                }

                // If the data source is still null at this point, the exception is caught below
                // and the list built so far is returned.
                for (DataSource ds : field.getDataSource()) {
                  // The first match wins. Every ds.getValue() must be non-null.
                  if (ds.getValue().equalsIgnoreCase(val)) {
                    result.add(ds);
                    break;
                  }

                }
              }
            }
          }
        }
      }

    } catch (Exception e) {
      Utilities.logException(e);
      Utilities.logError("Utilities:retrieveMemoryFieldListPicker", e.getMessage());
    }

    return result;
  }

  /**
   * Uses the same per-user, per-form key as the save and retrieve methods. apply() writes
   * asynchronously.
   */
  public static void clearMemoryField(Context context, int formId, String fieldName) {
    String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    editor.remove(memoryFieldName);

    editor.apply();
  }
  
  /**
   * Stored as a float, so precision beyond about seven significant digits is lost: 123456789.0
   * reads back as 1.23456792E8. value must not be null.
   */
  public static void saveMemoryFieldNumeric(Context context, int formId, String fieldName, Double value) {
    String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
    Utilities.logInfo("saveMemoryFieldNumeric", memoryFieldName);
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    editor.putFloat(memoryFieldName, value.floatValue());

    editor.apply();
  }

  /**
   * A null value removes the key instead of storing it, so a later retrieve returns null.
   */
  public static void saveMemoryFieldAlpha(Context context, int formId, String fieldName, String value) {
    String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
    Utilities.logInfo("saveMemoryFieldAlpha", memoryFieldName);
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    if (value != null) {
      editor.putString(memoryFieldName, value);
    } else {
      editor.remove(memoryFieldName);
    }

    editor.apply();
  }

  /**
   * Written as a JSON array of DataSource objects, which is the first shape
   * retrieveMemoryFieldListPicker tries. null removes the key, and an empty list is stored as
   * "[]".
   */
  public static void saveMemoryFieldListPicker(Context context, int formId, String fieldName, ArrayList<DataSource> values) {
    String memoryFieldName = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
    Utilities.logInfo("saveMemoryFieldListPicker", memoryFieldName);
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    if (values != null) {
      Gson gson = new Gson();
      editor.putString(memoryFieldName, gson.toJson(values));
    } else {
      editor.remove(memoryFieldName);
    }

    editor.apply();
  }

  /**
   * Uses the per-user key "<userId>_postOverrideUrl". A null context is replaced by the
   * application context, and null is returned without reading only when both are null.
   */
  public static String retrieveDataPostOverrideUrl(Context context) {

    if (context == null) {
      context = GlobalState.getInstance().getApplicationContext();
    }

    if (context != null) {
      String memoryFieldName = String.format("%s_postOverrideUrl", GlobalState.getInstance().getCurrentUserId());
      SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
      if (sp.contains(memoryFieldName))  {
        return sp.getString(memoryFieldName, null);
      }
    }

    return null;
  }

  /**
   * Uses the per-user key "<userId>_mediaPostOverrideUrl", with the same context fallback as
   * retrieveDataPostOverrideUrl.
   */
  public static String retrieveMediaPostOverrideUrl(Context context) {

    if (context == null) {
      context = GlobalState.getInstance().getApplicationContext();
    }

    if (context != null) {
      String memoryFieldName = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().getCurrentUserId());
      SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
      if (sp.contains(memoryFieldName))  {
        return sp.getString(memoryFieldName, null);
      }
    }

    return null;
  }

  /**
   * A blank or null URL removes the per-user override instead of storing it. apply() persists
   * asynchronously.
   */
  public static void saveDataPostOverrideUrl(Context context, String postOverrideUrl) {

    String memoryFieldName = String.format("%s_postOverrideUrl", GlobalState.getInstance().getCurrentUserId());
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    if (!Utilities.stringIsBlank(postOverrideUrl)) {
      editor.putString(memoryFieldName, postOverrideUrl);
    } else {
      if (sp.contains(memoryFieldName)) {
        editor.remove(memoryFieldName);
      }
    }

    editor.apply();
  }

  /**
   * Same rules as saveDataPostOverrideUrl, under the media key.
   */
  public static void saveMediaPostOverrideUrl(Context context, String postOverrideUrl) {

    String memoryFieldName = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().getCurrentUserId());
    SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
    SharedPreferences.Editor editor = sp.edit();
    if (!Utilities.stringIsBlank(postOverrideUrl)) {
      editor.putString(memoryFieldName, postOverrideUrl);
    } else {
      if (sp.contains(memoryFieldName)) {
        editor.remove(memoryFieldName);
      }
    }

    editor.apply();
  }

  /**
   * Deletes depth first, so each directory is emptied before its own delete(). Failed deletes are
   * ignored, and a non-directory argument is left untouched.
   */
  public static void deleteDirectory(File directoryToBeDeleted) {

    if (directoryToBeDeleted.isDirectory()) {
      String[] files = directoryToBeDeleted.list();
      if (files != null) {
        for (String file : files) {
          File fileToDelete = new File(directoryToBeDeleted, file);
          if (fileToDelete.isDirectory()) {
            deleteDirectory(fileToDelete);
            fileToDelete.delete();
          } else {
            fileToDelete.delete();
          }
        }
      }
      directoryToBeDeleted.delete();
    }
  }

  /**
   * Only plain files are deleted. A directory path or null is ignored, and a failed delete is not
   * reported.
   */
  public static void deleteFile(String fileName) {
    try {
      if (fileName != null) {
        File f = new File(fileName);
        if (!f.isDirectory()) {
          f.delete();
        }
      }
    } catch (Exception e) {
      Utilities.logError("Utilities", "deleteFile() : " + e.getMessage());
    }
  }

  /**
   * Expects an ISO 8601 string with an offset, such as 2019-05-03T21:04:00.000-03:30. Anything
   * else throws DateTimeParseException to the caller. The offset becomes the Calendar's zone.
   */
  public static Calendar parse8601DateString(String dateIn) {
    // assuming the incoming parameter conforms to the ISO 8601 format, try converting to a Calendar instance
    ZonedDateTime ztd = OffsetDateTime.parse(dateIn).toZonedDateTime();
    return GregorianCalendar.from(ztd);
  }

  /**
   * Example: 1970-01-01T00:00:00Z gives 0, and 1970-01-01T00:00:00-01:00 gives 3600000. Input
   * without an offset throws.
   */
  public static long parse8601DateStringAsMillis(String dateIn) {

    OffsetDateTime offsetDateTime = OffsetDateTime.parse(dateIn);
    Instant instant = offsetDateTime.toInstant();
    return instant.toEpochMilli();

  }

    /**
     * Offset strings keep their own wall-clock time; the offset is dropped, not converted to
     * device time. Example: 2019-05-03T21:04:00.000-03:30 is formatted as 21:04 on May 3.
     */
    public static String getAccountDateFormatFromDateString(String dt, boolean includeTime) {

        if (Utilities.isOffsetDateTimeString(dt)) {
            // this is an ISO date string with offset, i.e. 1998-09-14T15:02:00.000-06:00
            // convert to a format that conforms to the DB string format
            String lcDt = offsetDateTimeStringToDbFormatString(dt);
          return getFormattedDateFromDbFormatDateString(lcDt, GlobalState.getInstance().getDefaultDateFormat(), includeTime);
        } else {
          // this is a DB string format
          return getFormattedDateFromDbFormatDateString(dt, GlobalState.getInstance().getDefaultDateFormat(), includeTime);
        }
    }

  /**
   * Expects dt in the form "yyyy-MM-dd HH:mm:ss". With includeTime, " h:mm a" is appended, so
   * "MM/dd/yyyy" becomes "MM/dd/yyyy h:mm a". On failure the device locale's SHORT style is tried.
   * If that also fails, dt is returned unchanged.
   */
  public static String getFormattedDateFromDbFormatDateString(String dt, String outFormat, boolean includeTime) {

    if (includeTime) {
      outFormat = String.format("%s h:mm a", outFormat);
    }

    // the format in which the date string is stored in the DB
    String INCOMING_FORMAT = "yyyy-MM-dd HH:mm:ss";
    DateTimeFormatter inFormatter = DateTimeFormatter.ofPattern(INCOMING_FORMAT);

    TemporalAccessor result = null;
    try {
      // parse the incoming date string into a calendar instance
      result = inFormatter.parse(dt);

      // format the calendar into a string with the provided format
      DateTimeFormatter outFormatter = DateTimeFormatter.ofPattern(outFormat);
      // LocalDateTime.from needs both date and time fields, which the DB pattern always supplies.
      dt = outFormatter.format(LocalDateTime.from(result));

    } catch (Exception e) {

      Utilities.logError(TAG, String.format("getAccountDateFormatFromDbDateString - Error converting date string '%s', outFormat: %s, Error: %s. Will try default device format.", dt, outFormat, e.getMessage()));
      try {

        // attempt to format with the default date format type for the locale
        DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(new Locale("de"));
        DateTimeFormatter dateFormatter;

        if (includeTime) {
          dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        } else {
          dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
        }

        // This attempt can succeed only when the output pattern was the problem. If parsing
        // failed, result is null and this attempt throws as well.
        dt = dateFormatter.format(LocalDateTime.from(result));

      } catch (Exception ex1) {
        Utilities.logError(TAG, String.format("getAccountDateFormatFromDbDateString - 2nd attempt with current Locale failed. input string: %s, Error: %s", dt, ex1.getMessage()));
      }
    }

    return dt;
  }

  /**
   * Keeps the local fields and discards the offset, with no conversion to UTC or device time.
   * Example: 2019-05-03T21:04:00.000-03:30 becomes "2019-05-03 21:04:00". Throws if str has no
   * offset.
   */
  public static String offsetDateTimeStringToDbFormatString(String str) {

    // INCOMING_FORMAT = "2019-05-03T21:04:00.000-03:30"
    OffsetDateTime offsetDateTime = OffsetDateTime.parse(str);
    DateTimeFormatter outFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    return offsetDateTime.format(outFormat);
  }

  /**
   * Returns true only when OffsetDateTime.parse accepts the whole string. DB-format strings (space
   * separator, no offset) and blanks return false.
   */
  public static boolean isOffsetDateTimeString(String dateTimeStr) {
    try {
      if (!Utilities.stringIsBlank(dateTimeStr)) {
        OffsetDateTime offsetDateTime = OffsetDateTime.parse(dateTimeStr);
        return true;
      }
    } catch (Exception e) {
      // do nothing
    }

    return false;
  }

  /**
   * Calculates the remaining number of days that the due date is from the current date. This value can be negative to indicate that the date is in the past.
   * @param dbFormatDate - the date in the YYYY-MM-DD HH:MM:SS format, as stored in the DB, or an ISO offset date string.
   * @return number of days between the current date and the referenced date, as a string.
   */
  public static String getDueDayCount(String dbFormatDate){

    String result = "0";
    try {

      // Both dates are cut down to calendar dates before counting, so the time of day never
      // affects the result.
      ZonedDateTime inputDateTime;

      if (Utilities.isOffsetDateTimeString(dbFormatDate)) {
        // this is an offset date string (i.e. 2019-05-03T21:04:00.000-03:30), which indicates a non-system date string.
        OffsetDateTime odt = OffsetDateTime.parse(dbFormatDate);
        inputDateTime = ZonedDateTime.from(odt);
      } else {
        // parse the incoming DB-formatted date string into a LocalDateTime instance
        DateTimeFormatter inFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        TemporalAccessor parsedDate = inFormatter.parse(dbFormatDate);

        // create a ZonedDateTime instance to accommodate edge cases where the system local is not on a default timezone
        inputDateTime = ZonedDateTime.of(LocalDateTime.from(parsedDate), ZoneId.of("Z"));
      }

      // get today's date, and pad to a zero time
      ZonedDateTime todaysDate = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.of("Z"));

      // pad the incoming date to a zero time
      inputDateTime = inputDateTime.toLocalDate().atStartOfDay(ZoneId.of("Z"));

      // calculate the difference between today's date and the due date
      long days = ChronoUnit.DAYS.between(todaysDate, inputDateTime);

      // convert the result to a string for output
      result = String.valueOf(days);

    } catch (Exception e) {
      Utilities.logError(TAG, String.format("getDueDayCount, error: %s", e.getMessage()));
    }

    // Unparseable input yields "0", the same result as a date due today.
    return result;
  }

  public static boolean isDbDateStringBeforeToday(String dbDateStr){

    boolean result = false;

    // Only the DB format is accepted; an offset string fails to parse, is logged, and gives false.
    // The DB time is read as UTC and compared as an instant with the device's local midnight. At
    // UTC-05:00, "2019-05-03 02:00:00" is before May 3 local midnight (05:00Z), so it returns true
    // on May 3.
    try {

      // parse the incoming DB-formatted date string into a LocalDateTime instance
      DateTimeFormatter inFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
      TemporalAccessor temporalAccessor = inFormatter.parse(dbDateStr);
      LocalDateTime parsedDate = LocalDateTime.from(temporalAccessor);

      // create a ZonedDateTime instance to accommodate edge cases where the system local is not on a default timezone
      ZonedDateTime zdt1 = ZonedDateTime.of(parsedDate, ZoneId.of("Z"));

      // get today's date, as a ZonedDateTime instance
      ZonedDateTime todaysDate = ZonedDateTime.now();

      // pad today's date and convert to a zero time
      todaysDate = todaysDate.toLocalDate().atStartOfDay(todaysDate.getZone());

      // calculate the difference between today's date and the incoming date
      result = zdt1.isBefore(todaysDate);

    } catch (Exception e) {
      Utilities.logError(TAG, String.format("isDbDateStringBeforeToday, error: %s", e.getMessage()));
    }

    return result;
  }

  /**
   * Compares two strings representing dates in a valid DB format (YYYY-MM-DD HH:MM:SS) or ISO offset format to determine the before / after occurence
   * @return -1 if date1 is before date2; 1 otherwise, and 0 if the strings are equal or cannot be parsed.
   */
  public static int compareDateStrings(String dt1, String dt2) {
    // Offsets are dropped, so only wall-clock values are compared. Example: 10:00-05:00 against
    // 10:00+02:00 on the same day returns 1. Any pair with equal wall-clock times but different
    // text also returns 1.
    int result = 0;

    try {

      // Case-insensitive textual equality returns 0 before any parsing. Blank inputs skip this
      // check, fail to parse, and also yield 0.
      if (!stringIsBlank(dt1) && !stringIsBlank(dt2) && dt1.equalsIgnoreCase(dt2)) {
        return result;
      }

      // the DB date version prior to the advent of the time zone logic does not contain time zone information,
      // so it has a format like this: 2019-05-03 21:04:00
      String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
      DateTimeFormatter inFormatter = DateTimeFormatter.ofPattern(DB_DATE_FORMAT);


      // in the wake of the time zone logic, strings originating from this app  can be formatted as ISO 8601 Strings, like this: 2019-05-03T21:04:00.000-03:30
      // create local date time instances for the two incoming strings, and compare

      LocalDateTime ldt1, ldt2;
      // check for date format of first date
      if (Utilities.isOffsetDateTimeString(dt1)) {
        // this is an offset date string (i.e. 2019-05-03T21:04:00.000-03:30), which indicates a non-system date string
        OffsetDateTime offsetDateTime = OffsetDateTime.parse(dt1);
        ldt1 = offsetDateTime.toLocalDateTime();
      } else {
        // this is a DB-format string
        TemporalAccessor temporalAccessor = inFormatter.parse(dt1);
        ldt1 = LocalDateTime.from(temporalAccessor);
      }

      // check date format of second date
      if (Utilities.isOffsetDateTimeString(dt2)) {
        // this is an offset date string (i.e. 2019-05-03T21:04:00.000-03:30), which indicates a non-system date string
        OffsetDateTime offsetDateTime = OffsetDateTime.parse(dt2);
        ldt2 = offsetDateTime.toLocalDateTime();
      } else {
        // this is a DB-format string
        TemporalAccessor result2 = inFormatter.parse(dt2);
        ldt2 = LocalDateTime.from(result2);
      }

      // perform the comparison
      result = ldt1.isBefore(ldt2) ? -1 : 1;

    } catch (Exception e) {
      Utilities.logError(TAG, String.format("compareDbDateStrings, error: %s", e.getMessage()));
    }

    return result;
  }

  /**
   * Checks whether the device has an active network connection.
   * @return true if the device has an active network connection, and false otherwise.
   */
  public static boolean isNetworkAvailable() {

    // if the user has explicitly chosen to work offline, report no network
    if(GlobalState.getInstance().isWorkOffline()) {
      return false;
    }

    // The work-offline check above returns false without asking the system. A network that is
    // still connecting counts as unavailable here, unlike in isOnline.
    ConnectivityManager connectivityManager= (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return false;
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Same test as isNetworkAvailable but without the work-offline check, and with a remote debug
   * log at each step.
   */
  public static boolean deviceHasConnectivity() {

    final String methodTag = TAG;

    logRemoteDebug(methodTag, "deviceHasConnectivity Start");
    ConnectivityManager connectivityManager= (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      Utilities.logRemoteDebug(methodTag, "deviceHasConnectivity connectivityManager is null");
      return false;
    }

    logRemoteDebug(methodTag, "deviceHasConnectivity calling getActiveNetworkInfo");
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    logRemoteDebug(methodTag, String.format("deviceHasConnectivity activeNetworkInfo null ? %s; isConnected? %s", (networkInfo == null), networkInfo == null ? "false" : networkInfo.isConnected()));
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Uses String.valueOf, so any object whose toString() is whitespace-only counts as blank. An
   * empty list gives "[]" and is not blank.
   */
  public static boolean stringIsBlank(Object obj) {
    return obj == null || (String.valueOf(obj).trim().length() <= 0);
  }

  /**
   * The compiler picks this overload for String arguments. For strings it gives the same result as
   * the Object version.
   */
  public static boolean stringIsBlank(String str) {
    return str == null || (str.trim().length() <= 0);
  }

  /**
   * Lists are judged by isEmpty(), so a list holding only blank strings is not empty. Anything
   * else is judged by its trimmed String.valueOf text.
   */
  public static boolean stringOrListIsEmpty(Object val) {
    boolean result = true;

    if (val != null) {

      // first see if it's a list, and then check that
      if (val instanceof List<?>) {
        return ((List<?>) val).isEmpty();
      }

      // treat it as a string
      result = String.valueOf(val).trim().length() <= 0;
    }

    return result;
  }

  /**
   * Example: " NULL " returns true.
   */
  public static boolean stringIsBlankOrStringNull(String str) {
    // return true if the string is - null, empty (whitespace), or the string 'null'
    return stringIsBlank(str) || str.trim().equalsIgnoreCase("null");
  }

  /**
   * Format is "<accountId>_<submissionId>_<uuid>". Without a current form, the middle part is the
   * literal SUBMISSION_ID_UNAVAILABLE.
   */
  public static String createUniqueIdentifier() {
    GlobalState gs = GlobalState.getInstance();
    return String.format("%s_%s_%s",
        gs.getCurrentAccountId(),
        gs.currentForm != null ? gs.currentForm.getSubmissionId() : "SUBMISSION_ID_UNAVAILABLE",
        UUID.randomUUID().toString());
  }

  public static String createUniqueFormIdentifier() {
    return UUID.randomUUID().toString();
  }

  /**
   * Malformed JSON is logged and gives null, so callers must check the result.
   */
  public static JSONObject jsonObjectFromString(String str) {
    try {
      return new JSONObject(str);
    } catch (JSONException e) {
      Utilities.logException(e);
    }

    return null;
  }

  public static String readFileString(String strFile) throws IOException {
    StringBuilder sb = new StringBuilder();

    try (
        BufferedReader br = new BufferedReader(
            new InputStreamReader(
                new FileInputStream(strFile)))) {

      String line = br.readLine();
      if (line != null) {
        line = line.replaceAll("\\t", "");
      }

      while (line != null) {
        sb.append(line);
        line = br.readLine();
        if (line != null) {
          line = line.replaceAll("\\t", "");
        }
      }
    } catch (IOException ex) {
      throw ex;
    }

    return sb.toString();
  }

  public static byte[] readFile(String fileName) throws IOException {
    return readFile(new File(fileName));
  }

  /**
   * Reads the whole file into memory. The int cast catches lengths that do not fit an array: 2^31
   * wraps to a negative int and is rejected.
   */
  public static byte[] readFile(File inFile) throws IOException {
    try (RandomAccessFile f = new RandomAccessFile(inFile, "r")) {
      long longLen = f.length();
      int len = (int) longLen;
      if (len != longLen) throw new IOException("File size >= 2 GB");
      byte[] data = new byte[len];

      f.readFully(data);
      return data;
    }
  }

  /**
   * Sizes the buffer from available() and fills it with a single read(). Bytes are decoded with
   * the platform default charset, and "" is returned on an IOException.
   */
  public static String readAssetsFile(Context context, String fileName) {
    String json = "";
    AssetManager manager = context.getAssets();

    try {
      InputStream is = manager.open(fileName);
      int size = is.available();
      byte[] buffer = new byte[size];
      int charsRead = is.read(buffer);
      is.close();

      json = new String(buffer);
    } catch (IOException e) {
      Utilities.logException(e);
    }

    return json;
  }

  /**
   * Returns null on any failure, including malformed Base64 and null input. Example: "aGk="
   * decodes to "hi".
   */
  public static String base64Decode(String str) {

    String result = null;
    try {
      // Receiving side
      byte[] data = Base64.decode(str, Base64.DEFAULT);
      result = new String(data, "UTF-8");
    } catch (Exception ignored) {}

    return result;
  }

  /**
   * NO_WRAP keeps the output on one line with no trailing newline. Example: "hi" encodes to
   * "aGk=". Null input returns null.
   */
  public static String base64Encode(String str) {

    String result = null;
    try {
      // Sending side
      byte[] backToBytes = str.getBytes(Charset.forName("UTF-8"));
      result = Base64.encodeToString(backToBytes, Base64.NO_WRAP);
    } catch (Exception ignored) {}

    return result;
  }

  public static String getFileExtension(File aFile) {
    if (aFile == null) {
      return "";
    }

    return getFileExtension(aFile.getName());
  }

  /**
   * Returns the extension with its dot, taken from the last dot. Examples: "a.tar.gz" gives ".gz",
   * "noext" gives "", and ".hidden" gives ".hidden".
   */
  public static String getFileExtension(String name) {
    String lastExt = "";
    if (name == null) {
      return lastExt;
    }

    int lastIndexOf = name.lastIndexOf(".");
    if (lastIndexOf == -1) {
      // no extension
    } else {
      lastExt = name.substring(lastIndexOf);
    }

    return lastExt;
  }

  /**
   * field and its type must be non-null. Everything except document viewers, text labels and photo
   * pickers that show a large image inline may be cleared.
   */
  public static boolean allowFieldRuleClear(Field field) {
    boolean result = true;
    FieldType fieldType = field.getFieldType();

    // document viewers should not return any value as they are read-only, so set it to false
    if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
      result = false;
    }

    // text labels do not return any value, so they are not cleared
    else if (fieldType.equals(FieldType.TEXT_LABEL)) {
      result = false;
    }

    // photo pickers may only be cleared when they don't show a large image inline
    else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
      result = !field.getShowLargeImageInline();
    }

    return result;
  }

  /**
   * Formats the current time in UTC, then parses that text in the device zone. The result is a
   * Date whose local fields match UTC wall-clock time. At UTC+02:00 and 12:00 local, the result is
   * 10:00 local.
   */
  private static Date getGMTDate() throws ParseException {
    SimpleDateFormat gmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    gmtTime.setTimeZone(TimeZone.getTimeZone("UTC"));

    // extract the date time from the formatted string and throw it back as a Date object
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(gmtTime.format(new Date()));
  }

  public static Instant getUTCInstant() {
    return Instant.now();
  }

  /**
   * Example: 3725 gives "1:02:05" and 125 gives "02:05". Hours are not zero-padded and do not wrap
   * at 24, so 90000 gives "25:00:00".
   */
  public static String secondsToHoursMinutesSeconds(long timeInSeconds) {
    long hours = timeInSeconds / 3600;
    long minutes = (timeInSeconds % 3600) / 60;
    long seconds = timeInSeconds % 60;

    return hours > 0 ?
        String.format(Locale.getDefault(),"%d:%02d:%02d", hours, minutes, seconds) :
        String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
  }

  /**
   * Creates <cacheDir>/<storageDirectoryName> on first use. The path is returned even if creating
   * it fails.
   */
  public static String getInternalCacheDirectory() {

    String rootPath = String.format("%s%s%s", GlobalState.getInstance().applicationContext.getCacheDir(), File.separator, GlobalState.getInstance().getStorageDirectoryName());
    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  /**
   * Creates <filesDir>/<storageDirectoryName> if absent. Every storage helper below nests under
   * this path.
   */
  public static String getInternalStorageDirectory() {

    String rootPath = String.format("%s%s%s", GlobalState.getInstance().applicationContext.getFilesDir(), File.separator, GlobalState.getInstance().getStorageDirectoryName());
    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  /**
   * Unlike getInternalStorageDirectory, no storage subdirectory is appended and nothing is
   * created.
   */
  public static File getInternalStorageDirectoryRoot() {
    // return the root application-specific file directory directly
    return GlobalState.getInstance().applicationContext.getFilesDir();
  }

  /**
   * A blank path gives null rather than the storage root itself.
   */
  public static String getFormMediaDirectoryPath(String path) {
    if (!Utilities.stringIsBlank(path)) {
      return String.format("%s%s%s", getInternalStorageDirectory(), File.separator, path);
    } else {
      return null;
    }
  }

  /**
   * true for a directory as well as a file.
   */
  public static boolean fileExists(String filePath, String fileName) {
    return new File(filePath, fileName).exists();
  }

  /**
   * Each cache helper below creates its own subdirectory under the internal storage root as a side
   * effect of asking for the path.
   */
  public static String downloadCacheStorageDirectory() {
    String rootPath = String.format("%s%sdownloads", getInternalStorageDirectory(), File.separator);

    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  public static String inlinePhotosCacheStorageDirectory() {
    String rootPath = String.format("%s%sinlinePhotos", getInternalStorageDirectory(), File.separator);

    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  public static String getDispatchAttachmentsStorageDirectory() {
    String rootPath = String.format("%s%sdispatchAttachments", getInternalStorageDirectory(), File.separator);

    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  public static String customMenuStorageDirectory() {
    String rootPath = String.format("%s%scustomMenus", getInternalStorageDirectory(), File.separator);

    File dirFile = new File(rootPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    return rootPath;
  }

  /**
   * Looks up the drawable by resource name at run time. getIdentifier returns 0 when there is no
   * such resource, and that is returned as null.
   */
  public static Drawable getAndroidDrawable(String name, Context ctx) {

      int resID = ctx.getResources().getIdentifier(name,"drawable", ctx.getPackageName() );

      if (resID == 0) {
          return null;
      }

      return ContextCompat.getDrawable(ctx, resID);
  }

  /**
   * Returns -1 when the package is not found or the context is null.
   */
  public static int getVersionCode(Context context) {
    int versionCode = -1;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Utilities.logException(e);
      Utilities.logInfo(TAG, "Version Code not available");
    } catch (NullPointerException e) {
      Utilities.logException(e);
      Utilities.logInfo(TAG, "Context is null");
    }
    return versionCode;
  }

  /**
   * Buckets are checked from the highest density down, and the first threshold met wins. Examples:
   * 2.625 gives "xhdpi", 1.33 gives "tvhdpi", and 0.75 gives "ldpi".
   */
  public static String getDensityName(Context context) {
    double density = context.getResources().getDisplayMetrics().density;
    if (density >= 4.0) {
      return "xxxhdpi";
    }
    if (density >= 3.0) {
      return "xxhdpi";
    }
    if (density >= 2.0) {
      return "xhdpi";
    }
    if (density >= 1.5) {
      return "hdpi";
    }
    if (density >= 1.3) {
      return "tvhdpi";
    }
    if (density >= 1.0) {
      return "mdpi";
    }
    return "ldpi";
  }

  public static int getDisplayWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getDisplayHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * Returns null when the package is not found or the context is null.
   */
  public static String getVersionName(Context context) {
    String versionName = null;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Utilities.logException(e);
      Utilities.logInfo(TAG, "Version Code not available");
    } catch (NullPointerException e) {
      Utilities.logException(e);
      Utilities.logInfo(TAG, "Context is null");
    }
    return versionName;
  }

  /* BEGIN - Logging Methods */
  public static void logInfo(String tag, String msg) {
    // Every info message goes to the remote logger; nothing is written to logcat.
    Utilities.logRemote(tag, msg);
  }

  /**
   * A null tag or message is sent as an empty string.
   */
  public static void logError(String tag, String msg) {
    Utilities.logError(tag != null ? tag : "", msg != null ? msg : "",true);
  }

  /**
   * Logs an error to the remote logger, or to the local log when the global state is unavailable.
   * @param tag The tag to display with the message
   * @param msg The message to display
   * @param rawLog Set to false to skip the remote logger
   */
  public static void logError(String tag, String msg, boolean rawLog) {

      // Without a GlobalState instance, the entry goes to logcat with Java-style escaping, so line
      // breaks in the message show as \n. When GlobalState exists but rawLog is false, nothing is
      // logged.
      if (GlobalState.getInstance() == null) {
          // no global state available, so write to the local log
          Log.e(Encode.forJava(tag), Encode.forJava(msg));
      } else if (rawLog) {
          GlobalState gs = GlobalState.getInstance();
          String accountString = String.format("ACCOUNT: %s", gs.getCurrentAccountId());
          String userString = String.format(" USER: %s", gs.getCurrentUserId());
          String deviceIP = String.format(" DEVICEIP: %s", Utilities.getIPAddress());

          String formIDString = "";
          String formNameString = "";
          String formSubmissionIDString = "";
          if (gs.currentForm != null) {
              formIDString = String.format("FORM_ID: %s", gs.currentForm.getFormId());
              formNameString = String.format("FORM: %s", gs.currentForm.getFormName());
              formSubmissionIDString = String.format("[%s]", gs.currentForm.getSubmissionId());
          }

          // Entry layout is the tag, a newline, then account, user, device IPv4, form id, form
          // name and submission id, then the message. The form parts stay empty when there is no
          // current form.
          gs.logEntriesLogger.severe(String.format("%s\n%s,%s,%s, %s, %s %s, Error: %s", tag, accountString, userString, deviceIP, formIDString, formNameString, formSubmissionIDString, msg));
      }
  }

  /**
   * Unlike logError(tag, msg, rawLog), this assumes a GlobalState instance exists. A null instance
   * throws on the first getter.
   */
  public static void logRemote(String tag, String msg) {
    GlobalState gs = GlobalState.getInstance();

    String accountString = String.format("ACCOUNT: %s", gs.getCurrentAccountId());
    String userString = String.format(" USER: %s", gs.getCurrentUserId());
    String deviceIP = String.format(" DEVICEIP: %s", Utilities.getIPAddress());

    String formIDString = "";
    String formNameString = "";
    String formSubmissionIDString = "";
    if (gs.currentForm != null) {
      formIDString = String.format("FORM_ID: %s", gs.currentForm.getFormId());
      formNameString = String.format("FORM: %s", gs.currentForm.getFormName());
      formSubmissionIDString = String.format("[%s]", gs.currentForm.getSubmissionId());
    }

    gs.logEntriesLogger.info(String.format("%s\n%s,%s,%s, %s, %s %s, Message: %s", tag, accountString, userString, deviceIP, formIDString, formNameString, formSubmissionIDString, msg));
  }

  public static void logRemoteDebug(String tag, String msg) {
    GlobalState gs = GlobalState.getInstance();
    // Sends only when the debug flag is on and the current account id is -1, 0 or -100. The entry
    // is always labelled with account -100.
    if (Constants.REMOTE_DEBUG_LOGGING_ACTIVE && (gs.getCurrentAccountId() == -1 || gs.getCurrentAccountId() == 0 || gs.getCurrentAccountId() == Constants.DEBUG_ACCOUNT_ID)) {

      String accountString = String.format("ACCOUNT: %s", Constants.DEBUG_ACCOUNT_ID);
      String userString = String.format(" USER: %s", gs.getCurrentUserId());
      String deviceIP = String.format(" DEVICEIP: %s", Utilities.getIPAddress());

      String formIDString = "";
      String formNameString = "";
      String formSubmissionIDString = "";
      if (gs.currentForm != null) {
        formIDString = String.format("FORM_ID: %s", gs.currentForm.getFormId());
        formNameString = String.format("FORM: %s", gs.currentForm.getFormName());
        formSubmissionIDString = String.format("[%s]", gs.currentForm.getSubmissionId());
      }

      gs.logEntriesLogger.info(String.format("%s\n%s,%s,%s, %s, %s %s, Message: %s", tag, accountString, userString, deviceIP, formIDString, formNameString, formSubmissionIDString, msg));
    }
  }

  /**
   * The form id is set before recordException so the report carries it. -1 is used when there is
   * no current form.
   */
  public static void logException(Exception ex) {
    FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

    Form f = GlobalState.getInstance().currentForm;
    if (f != null) {
      fc.setCustomKey("current_form_id", f.getFormId());
    } else {
      fc.setCustomKey("current_form_id", -1);
    }

    fc.recordException(ex);
  }

  /**
   * customTrace goes into the Crashlytics log that accompanies the recorded exception.
   */
  public static void logException(Exception ex, String customTrace) {
    FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

    Form f = GlobalState.getInstance().currentForm;
    if (f != null) {
      fc.setCustomKey("current_form_id", f.getFormId());
    } else {
      fc.setCustomKey("current_form_id", -1);
    }

    fc.log(customTrace);
    fc.recordException(ex);
  }

  public static String stackTraceToString(Exception ex) {
    // converts the supplied exception stack trace into a string that can be logged

    String result = "Exception was null - No stack trace available.";
    // A null exception gives a fixed message instead of throwing.
    if (ex != null) {

      StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
      result = errors.toString();
    }

    return result;
  }
  /* END - Logging Methods */

  public static boolean isOnline(Context context) {
    // A network that is still connecting counts as online here. The work-offline setting is
    // ignored, and a null context returns false.
    if (context != null) {
      try {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
      } catch (Exception e) {
        Utilities.logException(e);
      }
    }

    return false;
  }

  /**
   * Checks the extension only, case-insensitively; the content is never inspected. "A.JPG" matches
   * and "photo.jpg.txt" does not. fn must be non-null.
   */
  public static boolean isImage(String fn) {
    // test by extension
    String lc = fn.toLowerCase();
    return lc.endsWith(".jpg") ||
        lc.endsWith(".jpeg") ||
        lc.endsWith(".png") ||
        lc.endsWith(".gif") ||
        lc.endsWith(".img");
  }

  public static boolean isNumeric(String str) {
    return isNumeric(str, Locale.getDefault());
  }

  /**
   * Numbers are read with the given locale's separators. "12abc" stops at index 2 and returns
   * false. Leading or trailing spaces also make the result false.
   */
  public static boolean isNumeric(String str, Locale useLocale) {
    if (stringIsBlank(str)) return false;

    // the string is numeric if the locale's number format consumes all of it
    ParsePosition pos = new ParsePosition(0);
    try {
      NumberFormat.getInstance(useLocale).parse( str, pos );
    }
    catch (Exception e) {
      return false;
    }
    return str.length() == pos.getIndex();
  }

  /**
   * A lone sign or separator such as "-" or "." reads as 0 instead of failing. The default locale
   * is used, so "1,5" gives 1.5 under a comma-decimal locale and 15 under en-US. Non-numeric input
   * throws NumberFormatException.
   */
  public static double parseDouble(String src) {
    if (src != null
        && (src.equals(".") || src.equals("-.") || src.equals("-") || src.equals(",") || src.equals("-,"))) {
      src = "0";
    }
    if (!isNumeric(src)) {
      throw new NumberFormatException(String.format("Non-numeric input: %s", src));
    }

    NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    Number number;
    try {
      number = numberFormat.parse(src);
    } catch (Exception e) {
      throw new NumberFormatException(e.getMessage());
    }

    return number.doubleValue();
  }

  /**
   * Example: "First Name-2" becomes "First_Name_2". Non-ASCII letters are replaced too, and
   * different names can collide, such as "a b" and "a-b".
   */
  public static String createValidKeyName(String name) {
    // replace every character that isn't a letter or digit with an underscore
    return name.replaceAll("[^a-zA-Z0-9]", "_");
  }

  /**
   * content URIs ask the ContentResolver. Anything else is guessed from the URL extension, which
   * gives null when the extension is missing or unknown.
   */
  public static String getMimeType(Uri uri) {

    String mimeType;
    if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
      ContentResolver cr = GlobalState.getInstance().applicationContext.getContentResolver();
      mimeType = cr.getType(uri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }

    return mimeType;
  }

  /**
   * Copies rather than moves, so legacy files stay in place and existing targets are overwritten.
   * Does nothing when the legacy directory is missing.
   */
  @SuppressWarnings({"ResultOfMethodCallIgnored"})
  public static void copyLegacyFilesToScopedStorage() throws IOException {
    // copies legacy files from the public storage directory to the scoped storage private directory

    File legacyExternalStorage = new File(Utilities.getLegacyExternalFileStorageDirectoryPath());

    if (legacyExternalStorage.exists()) {
      File destDir = new File(getInternalStorageDirectory());

      Utilities.copyDirectory(legacyExternalStorage, destDir);
    }

  }

  /**
   * Path is <external storage root>/<storageDirectoryName>.
   */
  public static String getLegacyExternalFileStorageDirectoryPath() {
    // Access the legacy public storage directory

    // The legacy external storage directory is deprecated with the advent of scoped storage, introduced with Android 10
    return String.format("%s%s%s", Environment.getExternalStorageDirectory().toString(), File.separator, GlobalState.getInstance().getStorageDirectoryName());
  }

  /**
   * Uses mkdir, not mkdirs, so the top-level target's parent must already exist. Below that level,
   * the recursion creates each parent first. Files overwrite their targets.
   */
  public static void copyDirectory( File sourceLocation , File targetLocation) throws IOException {
    if (sourceLocation.isDirectory()) {
      if (!targetLocation.exists()) {
        targetLocation.mkdir();
      }

      // copy the directory content recursively
      String[] children = sourceLocation.list();

      if (children != null) {
        for (String child : children) {
          copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
        }
      }

    } else {

      // because the target is a file, we can create an output stream directly
      try (InputStream in = new FileInputStream(sourceLocation);
           OutputStream out = new FileOutputStream(targetLocation)) {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      }
    }
  }

  /**
   * Directories themselves are not counted. A directory that cannot be listed counts as 0.
   */
  public static int getFilesCount(File directory) {
    // counts the files in the directory, including those in sub-directories
    File[] files = directory.listFiles();
    int count = 0;
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          count += getFilesCount(file);
        } else {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Below API 23 permissions are granted at install time, so this returns true without checking.
   */
  public static boolean permissionGranted(Context context, String permission) {

    return (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Example: ("abcdef", 3) gives "abc". Blank input, including whitespace-only, gives "". chars
   * must not be negative.
   */
  public static String getFirstNChars(String str, int chars) {
    if (!Utilities.stringIsBlank(str)) {
      return str.length() > chars ? str.substring(0, chars) : str;
    }

    return "";
  }

  public static boolean permissionCamera(Context context) {
    return permissionGranted(context, Manifest.permission.CAMERA);
  }

  public static boolean permissionAudio(Context context) {
    return permissionGranted(context, Manifest.permission.RECORD_AUDIO);
  }

  public static boolean permissionLocation(Context context) {
    return permissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Examples: ("ab", "abc") gives "c" and ("abc", "abx") gives "x". Equal strings give "". a must
   * be non-null.
   */
  public static String difference(String a, String b) {
    int at = indexOfDifference(a, b);
    return at == -1 ? "" : b.substring(at, at + 1);
  }

  /**
   * Returns -1 only when the strings are equal by content. Otherwise returns the first differing
   * index, or the shorter length when one string is a prefix of the other.
   */
  private static int indexOfDifference(String a, String b) {
    if (a.equals(b)) {
      return -1;
    }
    else if (b == null) {
      return 0;
    }
    else {
      int i;
      for(i = 0; i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i); ++i) {
      }

      return i >= b.length() && i >= a.length() ? -1 : i;
    }
  }

  /**
   * On API 21 and lower, every app that can handle the intent is granted read and write access to
   * uri. Above that, only the read flag is added to the intent.
   */
  public static void setUriForPackages(Context context, Intent intent, Uri uri) {

    // Used to set the permission flags on intents that have Uri parameters (i.e. docUri)
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
      List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolveInfo : resInfoList) {
        String packageName = resolveInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    } else {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  /**
   * Returns the first non-loopback IPv4 address in enumeration order, or "" if there is none or on
   * error. It only annotates log entries.
   */
  private static  String getIPAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
           en.hasMoreElements();) {
        NetworkInterface nif = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception ignored) {
      // It should not hurt so fail silently
    }

    return "";
  }

  /**
   * Show a generic alert dialog with a title, message, and OK button.
   * @param activity the activity hosting the dialog
   * @param title the dialog title
   * @param msg the dialog message
   * @param cancelable whether the dialog can be cancelled
   */
  public static void showGenericAlertDialog(Activity activity, String title, String msg, boolean cancelable) {
    String logMsg;
    try {
      // A dialog needs a live window, so a null or finishing activity is logged and skipped.
      if (activity == null || activity.isFinishing()) {
        logMsg = String.format("showGenericAlertDialog - Unable to show alert dialog: activity: %s, title: '%s', message: %s", (activity != null ? activity.getLocalClassName() : "Null activity"), title, msg);
        Utilities.logInfo(TAG, logMsg);
        return;
      }

      AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setCancelable(cancelable)
          .setIcon(R.drawable.alert_circle_outline)
          .setTitle(title)
          .setMessage(msg)
          .setPositiveButton(R.string.ok, (dialogInterface, i) -> {});

      AlertDialog alertDialog = alert.create();
      alertDialog.show();

    } catch(Exception e) {
      Utilities.logException(e);
      logMsg = String.format("showGenericAlertDialog - activity: %s, title: '%s', message: %s, error: %s", (activity != null ? activity.getLocalClassName() : "Null activity"), title, msg, e.getMessage());
      Utilities.logError(TAG, logMsg);
    }
  }

  public static void authenticateAndStartSettingsActivity(Activity activity) {
    if(null == activity || activity.isFinishing() || activity.isDestroyed()) {
      // not appropriate to attempt to show the settings UI
      return;
    }

    final View promptView = LayoutInflater.from(activity).inflate(R.layout.dialog_settings_password, null);
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog.setView(promptView);
    alertDialog.setTitle(R.string.settings_enter_pwd);
    final EditText password = promptView.findViewById(R.id.settings_password);
    // The negative button is labelled OK and checks the password. The positive button is labelled
    // Cancel.
    alertDialog.setCancelable(false)
        .setNegativeButton(R.string.ok, (dialog, id) -> {
          // The entry is compared as plain text with the configured settings password. On a wrong
          // entry, Retry reopens this same prompt.
          if (password.getText().toString().equals(GlobalState.getInstance().getSettingsPwd())) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
          } else {
            String msg = activity.getString(R.string.settings_pwd_incorrect_msg);

            AlertDialog.Builder errorAlertDialog = new AlertDialog.Builder(activity);
            errorAlertDialog.setTitle(R.string.error);
            errorAlertDialog.setMessage(msg);
            errorAlertDialog.setNegativeButton(R.string.cancel_uc, null);
            errorAlertDialog.setPositiveButton(R.string.retry_uc, (dialog1, which) -> authenticateAndStartSettingsActivity(activity));
            errorAlertDialog.create().show();
          }
        })
        .setPositiveButton(R.string.cancel_uc, (dialog, id) -> {
          // check whether it is appropriate to dismiss the dialog
          if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.dismiss();
          }
        });
    AlertDialog alertD = alertDialog.create();
    alertD.show();
  }

  public static void logout(Activity activity){

    // Custom menus are cleared even when the activity is gone and nothing else runs.
    GlobalState.getInstance().setCustomMenus(null);

    // check whether it is appropriate to show the UI
    if (activity != null && !activity.isFinishing()) {
      // With SSO, Yes also forces cookie clearing, leaves work-offline mode and blanks ssoUrl,
      // while No logs out and keeps them. Neither SSO choice resets the account or user ids here.
      if (Utilities.isSingleSignOn()) {
        // Prompt the user regarding whether to reset the external login credentials if the logout process originated from a web-based authentication
        new AlertDialog.Builder(activity)
            .setTitle(R.string.sso_logging_out)
            .setMessage(R.string.sso_reset_prompt)
            .setPositiveButton(R.string.yes_uc, (dialog, which) -> {

              // this clear cookies flag is set so that the workflow requesting the session will know to clear all cached login credentials
              GlobalState.getInstance().setClearCookies(true);

              // Since the user has opted to logout of a WebView session, work offline is cleared.
              GlobalState.getInstance().setWorkOffline(false);

              // clear the SSO url to conditionally enable native logins
              SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
              SharedPreferences.Editor editor = sp.edit();
              // The value is blanked rather than removed; isSingleSignOn treats blank as unset.
              editor.putString("ssoUrl", "");
              editor.apply();

              Intent intent = new Intent(activity, StartActivity.class);
              intent.putExtra("type", "logout");
              activity.startActivity(intent);
              activity.finish();
            })
            .setNegativeButton(R.string.no_uc, (dialog, which) -> {
              Intent intent = new Intent(activity, StartActivity.class);
              intent.putExtra("type", "logout");
              activity.startActivity(intent);
              activity.finish();
            }).show();

      } else {

        // tell global state to set the current account and user id's to zero
        GlobalState.getInstance().setCurrentAccountId(0);
        GlobalState.getInstance().setCurrentUserId(0);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("type", "logout");

        activity.startActivity(intent);
        activity.finish();
      }
    }
  }

  /**
   * Null items become empty strings: [a, null, b] gives "a,,b", or "a, , b" with addSpace.
   * commaSeparatedList drops such items instead.
   */
  public static String csvFromList(List<String> valueList, boolean addSpace){

    String join_char = ",";
    if (addSpace) {
      join_char = join_char + " ";
    }
    // join list items, replacing null items with empty strings
    return valueList != null && !valueList.isEmpty() ? valueList.stream().map(v -> Objects.isNull(v) ? "": v).collect(Collectors.joining(join_char)) : "";
  }

  /**
   * Example: ("abc-def", "-", 2) gives "abc", and ("abcdef", "-", 2) gives "ab".
   */
  public static String subStringIfExists(String source, String chars, int defaultLength) {
      // return a substring if the second parameter exists in the source string, and 1st n chars otherwise.
    return !stringIsBlank(source) ? ((!stringIsBlank(chars) && source.contains(chars)) ? source.substring(0, source.indexOf(chars)) : getFirstNChars(source, defaultLength)) : "";
  }

  public static int getScreenWidthPx(Activity activity) {
    int result;
    // On API 30 and later, system bar insets are subtracted whether or not the bars are showing.
    // Older versions read the default display's metrics.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
      WindowInsets windowInsets = windowMetrics.getWindowInsets();
      Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
      result = windowMetrics.getBounds().width() - insets.left - insets.right;

    } else {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      result = displayMetrics.widthPixels;
    }

    return result;
  }

  /**
   * Strings are parsed as doubles and truncated toward zero: "3.9" gives 3, "-3.9" gives -3, and
   * unparseable text gives 0. Numbers use intValue(), so a long of 4294967297 gives 1.
   */
  public static int objectToIntElseZero(Object obj) {
    int result;
    if (obj == null) {
      result = 0;
    } else if (obj instanceof Number) {
      result = ((Number) obj).intValue();
    } else if (obj instanceof String) {
      try {
        result = Double.valueOf(Double.parseDouble((String)obj)).intValue();
      } catch (Exception e) {
        result = 0;
      }
    } else {
      result = 0;
    }

    return result;
  }

  /**
   * Utilizes a regexp expression to validate whether the provided email address complies with the basic validation rules.
   * (a) is not empty, (b) contains an '@' symbol, with (c) text on either side of the '@' symbol, and (d) text after
   * the '@' symbol that contains a dot, with subsequent text after the dot..
   * @param emailAddress to be tested
   * @return true if the emailAddress passes all regex that simulate the basic validation checks, false otherwise
   */
  public static boolean isValidEmailAddress(String emailAddress) {
      if (stringIsBlank(emailAddress)) return false;
      String regExpn =
              "^(?=.{1,64}@)[\\p{L}0-9\\+_-]+(\\.[\\p{L}0-9\\+_-]+)*"
                      + "@"
                      + "[^-][\\p{L}0-9\\+-]+(\\.[\\p{L}0-9\\+-]+)*"
                      + "(\\.[\\p{L}]{2,})$";

      Pattern pattern = Pattern.compile(regExpn);
      Matcher matcher = pattern.matcher(emailAddress);

      return matcher.matches();
  }

  public static String defaultBackgroundColor() {
    return DEFAULT_BACKGROUND_COLOR;
  }

  public static String defaultFontColor() {
    return DEFAULT_FONT_COLOR;
  }

  public static String defaultFontColorDisabled() {
    return DEFAULT_FONT_COLOR_DISABLED;
  }
}
