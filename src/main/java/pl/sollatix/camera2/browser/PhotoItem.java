/*
 * Pairs a MediaStore image id with its file path; getUri appends the id to the external images
 * content URI, so id 42 ends in /42.
 */
package pl.sollatix.camera2.browser;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class PhotoItem {
    public long imageId;
    public String path;

    public PhotoItem(long imageId, String path) {
        this.imageId = imageId;
        this.path = path;
    }

    public Uri getUri(){
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
    }
}
