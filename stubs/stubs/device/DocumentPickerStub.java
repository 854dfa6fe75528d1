// Stand-in for the system document picker (Intent.ACTION_OPEN_DOCUMENT / ACTION_GET_CONTENT) and the
// documents provider behind it (Robolectric has neither): the device's documents are plain files in one
// folder; picking returns their content:// URIs, which this provider names, sizes and opens for reading.
// Tests register the provider under AUTHORITY and the picker for those actions.
package stubs.device;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

public class DocumentPickerStub extends ContentProvider {

    public static final String AUTHORITY = "stubs.device.documents";

    /** Puts a document on the "device" and returns its URI. */
    public static Uri addDocument(Context context, String name, byte[] content) throws IOException {
        File folder = folder(context);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), content);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** The user picks the documents: the result data of the picker, one URI or, for several, a ClipData. */
    public static Intent pick(Intent request, Uri... documents) {
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()) && !Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
            throw new IllegalArgumentException("Not a document picker request: " + request);
        }
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (documents.length == 1) {
            return result.setData(documents[0]);
        }
        ClipData clip = ClipData.newRawUri(null, documents[0]);
        for (int i = 1; i < documents.length; i++) {
            clip.addItem(new ClipData.Item(documents[i]));
        }
        result.setClipData(clip);
        return result;
    }

    private static File folder(Context context) {
        return new File(context.getApplicationContext().getFilesDir().getParentFile(), "device-documents");
    }

    private File file(Uri uri) throws FileNotFoundException {
        File file = new File(folder(getContext()), uri.getLastPathSegment());
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are read only");
    }
}
