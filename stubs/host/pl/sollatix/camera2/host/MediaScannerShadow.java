/*
 * Scans synchronously on the calling thread, where the platform scanner calls back on another
 * thread.
 */
package pl.sollatix.camera2.host;

import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Stands in for the media scanner: scanning an existing file records it in the media provider (MediaProvider) and reports its
 * content uri, on the calling thread.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            Uri uri = scan(context, paths[i], mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null);
            if (callback != null) callback.onScanCompleted(paths[i], uri);
        }
    }

    private static Uri scan(Context context, String path, String mimeType) {
        File file = new File(path);
        if (!file.isFile()) return null;
        String name = file.getName(), parent = file.getParent();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = mimeType != null ? mimeType : extension.equals("dng") ? "image/x-adobe-dng" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues v = new ContentValues();
        v.put(Media.DATA, file.getPath());
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.MIME_TYPE, type);
        v.put(Media.BUCKET_ID, parent.toLowerCase().hashCode());
        v.put(Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        // Date taken is the file's modification time, since EXIF date tags are not read.
        v.put(Media.DATE_TAKEN, file.lastModified());
        v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(Media.SIZE, file.length());
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            v.put(Media.WIDTH, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            v.put(Media.HEIGHT, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            v.put(Media.ORIENTATION, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        } catch (IOException | RuntimeException e) {
            v.put(Media.ORIENTATION, 0);
        }
        return context.getContentResolver().insert(MediaProvider.IMAGES, v);
    }
}
