package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a barcode for a form field: a picture is taken with the camera app and decoded. The text
 * goes back under "fieldKey"/"fieldValueString" with result code Constants.FIELD_BARCODE_CODE,
 * like NFCCaptureActivity. Has no layout of its own.
 */
public class BarCodeScanActivity extends AppCompatActivity {
    private static final String TAG = "BarCodeScanActivity";
    private static final int PICK_FROM_CAMERA = 1;

    private String mFieldKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
        }

        // After recreation the capture is still pending and arrives in onActivityResult.
        if (savedInstanceState == null) {
            captureFrame();
        }
    }

    private File scanFile() {
        return new File(getCacheDir(), "barcode_scan.jpg");
    }

    private void captureFrame() {
        Uri photoUri = FileProvider.getUriForFile(this,
                String.format("%s.provider", getApplicationContext().getPackageName()),
                scanFile());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Utilities.setUriForPackages(getApplicationContext(), takePictureIntent, photoUri);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
        } else {
            Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to scan barcode.");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.photo_capture_not_available)
                    .setMessage(R.string.photo_capture_not_available_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FROM_CAMERA) {
            return;
        }
        // A cancelled capture ends the scan with no result, so the field keeps its value.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        new DecodeBarcodeTask(this).execute(scanFile().getPath());
    }

    private void onBarcodeDecoded(String text) {
        if (text != null) {
            Intent intent = new Intent();
            intent.putExtra("fieldKey", mFieldKey);
            intent.putExtra("fieldValueString", text);
            setResult(Constants.FIELD_BARCODE_CODE, intent);
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.barcode_not_found)
                    .setMessage(R.string.please_try_again)
                    .setPositiveButton(R.string.retry_uc, (dialog, which) -> captureFrame())
                    .setNegativeButton(R.string.cancel_uc, (dialog, which) -> finish())
                    .show();
        }
    }

    /**
     * Decodes the captured picture off the UI thread and deletes it. The result is null when no
     * barcode is found.
     */
    private static class DecodeBarcodeTask extends AsyncTask<String, Void, String> {
        private final WeakReference<BarCodeScanActivity> activity;

        DecodeBarcodeTask(BarCodeScanActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        protected String doInBackground(String... params) {
            String path = params[0];
            Bitmap bitmap = ImageUtils.decodeBitmapFromPath(path);
            if (bitmap == null) {
                Utilities.logInfo(TAG, "Bitmap null barcode capture");
                return null;
            }
            try {
                // Turn the picture upright, so a 1D barcode shot in portrait is read across.
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation > 1) {
                    bitmap = ImageUtils.getRotatedBitmapImage(bitmap, orientation);
                }
            } catch (IOException e) {
                Utilities.logException(e);
            }
            new File(path).delete();

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                return new MultiFormatReader().decode(binaryBitmap, hints).getText();
            } catch (NotFoundException e) {
                Utilities.logInfo(TAG, "No barcode found in capture");
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (activity.get() != null && !activity.get().isFinishing()) {
                activity.get().onBarcodeDecoded(result);
            }
        }
    }
}
