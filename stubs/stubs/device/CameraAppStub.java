// Stand-in for the device's camera app (Robolectric has none): answers MediaStore.ACTION_IMAGE_CAPTURE
// by writing a plain solid JPEG, or a photo of a barcode drawn with ZXing's writer, to the request's
// EXTRA_OUTPUT URI, and ACTION_VIDEO_CAPTURE by writing a small MP4 file there, then hands back the
// result data the camera app returns with RESULT_OK. Tests register it for those actions.
package stubs.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.OutputStream;

public final class CameraAppStub {

    /** ISO base media file: an "ftyp" box (mp42) and an empty "mdat" box. */
    private static final byte[] SMALL_MP4 = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    private CameraAppStub() {
    }

    /** Takes a photo of a plain blue wall. */
    public static Intent takePicture(Context context, Intent request) throws IOException {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(70, 130, 180));
        return writePhoto(context, request, photo);
    }

    /** Takes a photo of a Code 128 barcode holding the text, on a white label. */
    public static Intent takePictureOfBarcode(Context context, Intent request, String text) throws IOException, WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 600, 200);
        Bitmap photo = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                photo.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return writePhoto(context, request, photo);
    }

    /** Records a short clip. */
    public static Intent recordVideo(Context context, Intent request) throws IOException {
        expect(request, MediaStore.ACTION_VIDEO_CAPTURE);
        try (OutputStream out = open(context, request)) {
            out.write(SMALL_MP4);
        }
        return new Intent().setData(output(request));
    }

    private static Intent writePhoto(Context context, Intent request, Bitmap photo) throws IOException {
        expect(request, MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = open(context, request)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // With EXTRA_OUTPUT the camera app returns no data of its own.
        return new Intent();
    }

    private static void expect(Intent request, String action) {
        if (!action.equals(request.getAction()) || output(request) == null) {
            throw new IllegalArgumentException("Not a " + action + " request with EXTRA_OUTPUT: " + request);
        }
    }

    private static Uri output(Intent request) {
        return request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private static OutputStream open(Context context, Intent request) throws IOException {
        OutputStream out = context.getContentResolver().openOutputStream(output(request), "w");
        if (out == null) {
            throw new IOException("Cannot write " + output(request));
        }
        return out;
    }
}
