/*
 * Exposes recorded .ts files from the app's private recordings directory to other apps as
 * read-only content URIs. uri builds a URI whose single path segment is the file name, and item
 * maps such a URI back to a file. item refuses anything that has more than one segment, is not a
 * name of the allowed form, or is not an existing file. openFile and query both go through item.
 */
package com.alsadex.streamoraplayer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class RecordingFiles extends ContentProvider {

    static File directory(Context context) {
        return new File(context.getFilesDir(), "recordings");
    }

    /**
     * Only files whose names match the pattern in item can later be opened through the returned
     * URI; others give FileNotFoundException.
     */
    static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".recordings")
                .appendPath(file.getName()).build();
    }

    private File item(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The allowed characters exclude slashes and dots, so the name always resolves directly
        // inside the recordings directory.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[A-Za-z0-9 _-]{1,85}\\.ts"))
            throw new FileNotFoundException();
        File file = new File(directory(getContext()), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "video/mp2t"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain read, such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(item(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection,
            String[] arguments, String order) {
        if (columns == null) columns = new String[] {OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        // Requested columns other than the two known ones stay null, and an invalid or missing
        // file yields an empty cursor rather than an exception.
        MatrixCursor result = new MatrixCursor(columns);
        try {
            File file = item(uri);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index]))
                    row[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[index]))
                    row[index] = file.length();
            }
            result.addRow(row);
        } catch (FileNotFoundException ignored) {}
        return result;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] arguments) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
