package com.aldero.tellofpv.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the flights' KML files to the app an intent names, read-only, under content URIs: Android
 * refuses to hand file URIs to other apps.
 */
public class FlightFileProvider extends ContentProvider {
    /**
     * Viewers and share targets match on this MIME type.
     */
    static final String KML_TYPE = "application/vnd.google-earth.kml+xml";
    /**
     * Must equal the authority declared for this provider in the manifest, or the URIs reach no
     * provider.
     */
    private static final String AUTHORITY = "com.aldero.tellofpv.flights";

    /**
     * The URI's path is the file's: only the URIs an intent grants can be opened.
     */
    static Uri uriFor(File file) {
        // The absolute file path becomes the URI path unchanged, and fileOf reverses this.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return KML_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The name and size, which the apps that take a shared file ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row is returned whatever the projection asks. A missing file gives size 0.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused: insert returns null, and delete and update change nothing.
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
