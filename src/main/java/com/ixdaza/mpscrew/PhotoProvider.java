/*
 * Serves camera capture files from a camera_capture folder under the app cache directory. openFile
 * accepts only URIs of the form capture/MPS_<name>.jpg and opens the file read-write, creating or
 * truncating it, so another app can write the full-size photo there. query reports a display name
 * and the file's current size. insert throws, and delete and update change nothing and return 0.
 */
package com.ixdaza.mpscrew;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Private provider for the camera's full-size output, kept in the app's cache directory. */
public final class PhotoProvider extends ContentProvider {
  public static File captureDirectory(Context context) {
    // Every caller goes through here, so the folder is created on first use even if the cache was
    // cleared.
    File directory = new File(context.getCacheDir(), "camera_capture");
    if (!directory.exists()) directory.mkdirs();
    return directory;
  }

  @Override public boolean onCreate() {
    // The provider reports a failed start when the folder cannot be made into a directory.
    return getContext() != null && captureDirectory(getContext()).isDirectory();
  }

  @Override public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Exactly two path segments are accepted, and the first must be "capture".
    if (getContext() == null || uri == null
        || uri.getPathSegments().size() != 2
        || !"capture".equals(uri.getPathSegments().get(0))) {
      throw new FileNotFoundException("Invalid camera target.");
    }
    String name = uri.getPathSegments().get(1);
    // The name may contain only letters, digits, '_' and '-' between "MPS_" and ".jpg", so it
    // cannot hold '/' or '..' and stays inside the capture folder.
    if (!name.matches("MPS_[A-Za-z0-9_-]+\\.jpg")) throw new FileNotFoundException("Invalid camera filename.");
    // MODE_TRUNCATE empties an existing file of the same name before the camera writes to it.
    return ParcelFileDescriptor.open(new File(captureDirectory(getContext()), name),
        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    // A URI with no path reports the fixed name MPS_photo.jpg, and a missing file reports size 0.
    String name = uri == null || uri.getPathSegments().isEmpty() ? "MPS_photo.jpg" : uri.getLastPathSegment();
    File target = getContext() == null ? null : new File(captureDirectory(getContext()), name);
    MatrixCursor cursor = new MatrixCursor(new String[] {
      OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    });
    cursor.addRow(new Object[] { name, target != null && target.isFile() ? target.length() : 0L });
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String where, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
