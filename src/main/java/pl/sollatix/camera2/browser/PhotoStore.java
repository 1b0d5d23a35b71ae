/*
 * Holds one static array of the camera photos returned by MediaHelper.queryCameraPhotos. Each init
 * call replaces the whole array, and count and getPhoto read it, so init must run before either.
 */
package pl.sollatix.camera2.browser;

import android.content.Context;

import pl.sollatix.camera2.controller.MediaHelper;

public class PhotoStore {
    private static PhotoItem[] photos;

    public static void init(Context context){
        loadPhotos(context);
    }

    public static int count(){
        return photos.length;
    }

    public static PhotoItem getPhoto(int position){
        return photos[position];
    }

    private static void loadPhotos(Context context){
        photos = MediaHelper.queryCameraPhotos(context);
    }
}
