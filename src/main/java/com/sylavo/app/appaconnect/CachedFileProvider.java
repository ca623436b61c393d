package com.sylavo.app.appaconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the app's cache folder as content://<SystemReference.getProviderAuthority()>/<file name>,
 * so that shared CSV files and screenshots can be read by the app the user picks.
 */
public class CachedFileProvider extends ContentProvider {

    public static String getFullFilePath(Context context, String fileName) {
        return context.getCacheDir() + File.separator + fileName;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the name is used, so the URI reaches no file outside the cache folder.
        String fileName = new File(uri.getLastPathSegment()).getName();
        return ParcelFileDescriptor.open(new File(getFullFilePath(getContext(), fileName)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
