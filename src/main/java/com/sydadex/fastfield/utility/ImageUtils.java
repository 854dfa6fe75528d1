package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.databinding.ActivityPhotoZoomBinding;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.location.LocationServiceHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Decoding, scaling, stamping and saving of photos, and their EXIF data. Save methods take the
 * file name without extension (".jpg" or ".png" is added) and then the directory.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    private static final String IMAGE_EXTENSION_REGEX = "(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$";

    /**
     * Copied by copyExif. Orientation is left out because saved bitmaps are already upright.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_APERTURE_VALUE, ExifInterface.TAG_SHUTTER_SPEED_VALUE, ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_METERING_MODE, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, ExifInterface.TAG_WHITE_BALANCE
    };
    private static final String[] EXIF_GPS_TAGS = {
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    // Decoding

    /**
     * The largest power of two that keeps both sides at least reqWidth x reqHeight.
     */
    public static int calculateImageInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes sampled down towards Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE; null if unreadable.
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateImageInSampleSize(options, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same as decodeBitmapFromPath; the descriptor's position is left unchanged.
     */
    public static Bitmap decodeBitmapFromFileDescriptor(FileDescriptor fileDescriptor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateImageInSampleSize(options, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Decodes directory/fileName sampled down to about reqWidth x reqHeight; null if missing.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, String fileName, int reqWidth, int reqHeight) {
        File file = new File(path, fileName);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateImageInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * A photo of the form's media directory fitted into width x height.
     */
    public static Bitmap getScaledFormPhotoBitmap(Form form, String fileName, int width, int height) {
        Bitmap bitmap = decodeSampledBitmapFromPath(form.mediaDirectory(), fileName, width, height);
        if (bitmap == null) {
            return null;
        }
        float factor = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return factor < 1 ? scale(bitmap, factor) : bitmap;
    }

    public static Bitmap loadImageByPath(String path, String fileName) {
        return loadImageByPath(path, fileName, false);
    }

    /**
     * Full-size decode of path/fileName (fileName may start with "/"); null if the file is missing,
     * which is logged unless silentIfMissing.
     */
    public static Bitmap loadImageByPath(String path, String fileName, boolean silentIfMissing) {
        File file = new File(path, fileName);
        if (!file.exists()) {
            if (!silentIfMissing) {
                Utilities.logInfo(TAG, String.format("loadImageByPath - file not found: %s", file));
            }
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    // Transforming

    /**
     * Turns a bitmap upright for an EXIF orientation value (ExifInterface.ORIENTATION_*).
     */
    public static Bitmap getRotatedBitmapImage(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws overlay (already at the base image's size) over a copy of baseImage.
     */
    public static Bitmap flattenImages(Bitmap baseImage, Bitmap overlay) {
        Bitmap result = baseImage.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(overlay, 0, 0, null);
        return result;
    }

    /**
     * Draws the current date and time, formatted with dateFormat, at the bottom right.
     */
    public static Bitmap addDateTimeStampToImage(Bitmap bitmap, String dateFormat, Activity activity) {
        String stamp = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date());
        return drawOverlayText(bitmap, stamp, false);
    }

    /**
     * Draws the display value of field at the top left; a field without a value leaves the image
     * as it is.
     */
    public static Bitmap addFieldValueToImage(Bitmap bitmap, Field field, Activity activity) {
        String value = FieldUtils.getDisplayStringFromFieldValue(field);
        if (Utilities.stringIsBlank(value)) {
            return bitmap;
        }
        return drawOverlayText(bitmap, value, true);
    }

    /**
     * White text with a dark shadow, one line per line of text, sized to
     * Constants.IMAGE_OVERLAY_TEXT_SIZE_LINES_PER_IMAGE lines per image height.
     */
    private static Bitmap drawOverlayText(Bitmap bitmap, String text, boolean topLeft) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        float textSize = result.getHeight() / Constants.IMAGE_OVERLAY_TEXT_SIZE_LINES_PER_IMAGE;
        float margin = textSize / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setShadowLayer(textSize / 8, 1, 1, Color.BLACK);
        paint.setTextAlign(topLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);

        String[] lines = text.split("\n");
        float x = topLeft ? margin : result.getWidth() - margin;
        float y = topLeft ? margin - paint.ascent() : result.getHeight() - margin - paint.descent() - (lines.length - 1) * paint.getFontSpacing();
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += paint.getFontSpacing();
        }
        return result;
    }

    /**
     * A marker bitmap: the drawable at scale times its size with text centred horizontally, its
     * middle at height / verticalDivisor.
     */
    public static Bitmap writeTextOnDrawable(Context context, int drawableId, String text, float textSizeDp, int verticalDivisor, float scale) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        int width = Math.round(drawable.getIntrinsicWidth() * scale);
        int height = Math.round(drawable.getIntrinsicHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertDpToPixel(textSizeDp));
        canvas.drawText(text, width / 2f, height / (float) verticalDivisor - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * The size of the drawable as drawn inside the ImageView, after its scale type is applied.
     */
    public static Point getDisplayedImageSize(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return new Point(imageView.getWidth(), imageView.getHeight());
        }
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return new Point(Math.round(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]),
                Math.round(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]));
    }

    // Saving

    /**
     * Saves the photo of a field: PNG when photoQuality is "png", otherwise JPEG with the quality
     * named by photoQuality (jpglow, jpgmed, jpghigh). The longer side is at most maxSize. A name
     * that already ends in .jpg, .jpeg or .png is used as it is.
     */
    public static void saveImage(Bitmap bitmap, int maxSize, String fileName, String directory, String photoQuality) {
        boolean png = "png".equalsIgnoreCase(photoQuality);
        String name = fileName.matches("(?i).*\\.(jpg|jpeg|png)$") ? fileName : fileName + (png ? ".png" : ".jpg");
        writeBitmap(scaleToMaxSize(bitmap, maxSize), png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                png ? 100 : jpegQuality(photoQuality), directory, name);
    }

    /**
     * Saves fileName.jpg with its longer side at most maxSize, e.g. a "thumb_" image.
     */
    public static void saveImageJPEG(Bitmap bitmap, int maxSize, String fileName, String directory, int quality) {
        writeBitmap(scaleToMaxSize(bitmap, maxSize), Bitmap.CompressFormat.JPEG, quality, directory, fileName + ".jpg");
    }

    public static void saveImageJPEG(Bitmap bitmap, int width, int height, String fileName, String directory, int quality) {
        writeBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), Bitmap.CompressFormat.JPEG, quality, directory, fileName + ".jpg");
    }

    /**
     * Saves a thumbnail of Constants.IMAGE_THUMBNAIL_SAVE_SIZE.
     */
    public static void saveImageJPEG(Bitmap bitmap, String fileName, String directory, int quality) {
        saveImageJPEG(bitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, fileName, directory, quality);
    }

    public static void saveImagePNG(Bitmap bitmap, int maxSize, String fileName, String directory) {
        writeBitmap(scaleToMaxSize(bitmap, maxSize), Bitmap.CompressFormat.PNG, 100, directory, fileName + ".png");
    }

    public static void saveImagePNG(Bitmap bitmap, int width, int height, String fileName, String directory) {
        writeBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), Bitmap.CompressFormat.PNG, 100, directory, fileName + ".png");
    }

    private static int jpegQuality(String photoQuality) {
        String quality = photoQuality == null ? "" : photoQuality.toLowerCase(Locale.ROOT);
        if (quality.contains("low")) {
            return 50;
        } else if (quality.contains("med")) {
            return 75;
        } else if (quality.contains("high")) {
            return 90;
        }
        return 100;
    }

    private static Bitmap scaleToMaxSize(Bitmap bitmap, int maxSize) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        return longest > maxSize ? scale(bitmap, (float) maxSize / longest) : bitmap;
    }

    private static Bitmap scale(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String directory, String fileName) {
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("writeBitmap %s: %s", fileName, e.getMessage()));
        }
    }

    // EXIF

    /**
     * Copies the camera and time tags of source to destination, and its GPS tags unless
     * excludeLocation. The caller saves destination.
     */
    public static void copyExif(ExifInterface destination, ExifInterface source, boolean excludeLocation) {
        if (source == null) {
            return;
        }
        copyExifTags(destination, source, EXIF_TAGS);
        if (!excludeLocation) {
            copyExifTags(destination, source, EXIF_GPS_TAGS);
        }
    }

    private static void copyExifTags(ExifInterface destination, ExifInterface source, String[] tags) {
        for (String tag : tags) {
            String value = source.getAttribute(tag);
            if (value != null) {
                destination.setAttribute(tag, value);
            }
        }
    }

    public static boolean exifIsMissingLocation(ExifInterface exif) {
        return exif.getLatLong() == null;
    }

    /**
     * Writes the latest device location (and the tags of sourceExif, if given) into the EXIF of
     * the JPEG at filePath. False when no location is known or the file cannot be written.
     */
    public static boolean MarkGeoTagImage(String filePath, Context context, ExifInterface sourceExif) {
        FastFieldLocation location = LocationServiceHelper.getInstance(context).getLocationObject();
        if (location == null) {
            Utilities.logInfo(TAG, String.format("MarkGeoTagImage - no location for %s", filePath));
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            copyExif(exif, sourceExif, true);
            exif.setLatLong(location.getLatitude(), location.getLongitude());
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("MarkGeoTagImage %s: %s", filePath, e.getMessage()));
            return false;
        }
    }

    // Form photos

    /**
     * The photo file name held by a photo field: the entry at position of a multi photo (or list)
     * value, otherwise the value itself.
     */
    public static String getPhotoFieldFileNameWithExt(Field field, int position) {
        Object value = field.getValue();
        if (value instanceof List) {
            Object item = ((List<?>) value).get(position);
            return item instanceof MultiPhoto ? ((MultiPhoto) item).getPhoto() : String.valueOf(item);
        }
        return value != null ? value.toString() : null;
    }

    /**
     * Deletes the files of the photo at position of field; the caller updates the field value.
     */
    public static void deleteFormFieldPhoto(Form form, Field field, int position) {
        deleteFormFieldPhoto(form, getPhotoFieldFileNameWithExt(field, position));
    }

    /**
     * Deletes a photo and its thumb_, capture_ and overlay_ files from the form's media directory.
     */
    public static void deleteFormFieldPhoto(Form form, String fileNameWithExt) {
        if (form == null || Utilities.stringIsBlank(fileNameWithExt)) {
            return;
        }
        String baseName = fileNameWithExt.replaceAll(IMAGE_EXTENSION_REGEX, "");
        String[] names = {fileNameWithExt, String.format("thumb_%s.jpg", baseName), String.format("capture_%s", fileNameWithExt),
                String.format("capture_%s.png", baseName), String.format("overlay_%s.png", baseName)};
        for (String name : names) {
            File file = new File(form.mediaDirectory(), name);
            if (file.exists() && !file.delete()) {
                Utilities.logError(TAG, String.format("deleteFormFieldPhoto - could not delete %s", file));
            }
        }
    }

    // Viewing

    /**
     * Shows path/fileName full screen in a zoomable WebView; back closes it.
     */
    public static void viewImage(Activity activity, String path, String fileName) {
        ActivityPhotoZoomBinding binding = ActivityPhotoZoomBinding.inflate(activity.getLayoutInflater());
        WebSettings settings = binding.photoViewer.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        binding.photoViewer.loadUrl(Uri.fromFile(new File(path, fileName)).toString());

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(binding.getRoot());
        dialog.show();
    }
}
