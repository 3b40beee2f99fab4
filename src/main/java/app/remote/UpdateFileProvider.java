/*
 * Hands the verified update package (cache/app-update/current.apk) to the system installer as
 * content://<package>.updates/update.apk, read-only. No other name is served.
 */
package app.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Only the exact path /update.apk is served; getType and openFile check the same path, query
 * returns null, and insert, delete and update throw UnsupportedOperationException, so callers can
 * read the package but not list or change it.
 */
public final class UpdateFileProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        // Nothing is set up here; openFile looks up the cache directory again on each call.
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The whole path must match exactly, so a trailing slash or an extra segment is refused
        // before any file is touched.
        if (!"/update.apk".equals(uri.getPath())) {
            throw new FileNotFoundException("不可用的更新文件");
        }
        File file = new File(getContext().getCacheDir(), "app-update/current.apk");
        // If no package has been stored yet, the open fails with FileNotFoundException, which
        // reaches the caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        return "/update.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
