// Stand-in for Android's media store, which Robolectric lacks: a provider for MediaStore's
// authority that keeps the inserted rows, writes each file under a folder of its own (or, as the
// index before Android 10 does, keeps the DATA path it is given), and answers a query by display
// name with the stored file's path in DATA.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            File folder = new File(new File(getContext().getFilesDir(), "media-store"), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            folder.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    // Only the selection "DISPLAY_NAME=?" is known: its argument picks the rows.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            // The selection text is ignored, and null arguments return every row, unlike Android's
            // media store, which applies the SQL selection to pick rows.
            if (selectionArgs == null || selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Delete and update change nothing and always report 0 rows here, whereas Android's media
     * store removes or edits the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
