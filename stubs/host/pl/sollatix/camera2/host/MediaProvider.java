/*
 * Keeps image rows in an in-memory SQLite table that lasts only as long as the provider; unlike
 * the platform media store it knows only the external images collection and a dozen columns, and
 * inserting a path it already holds updates that row.
 */
package pl.sollatix.camera2.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Stands in for the phone's media store: the images table of content://media/external/images/media in an in-memory SQLite
 * database; deleting a row deletes its file.
 */
public class MediaProvider extends ContentProvider {
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, mime_type TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER, _size INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        // Any other collection, such as video or audio, is rejected with IllegalArgumentException
        // here.
        if (path.size() < 3 || !path.subList(0, 3).equals(IMAGES.getPathSegments()) || path.size() > 4) throw new IllegalArgumentException("Unknown URL " + uri);
        if (path.size() == 3) return selection;
        return "_id=" + Long.parseLong(path.get(3)) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String where = where(uri, null);
        return where == null ? "vnd.android.cursor.dir/image" : DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM images WHERE " + where, null);
    }

    /** Adds the image, or updates the row that already has its _data path. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (where(uri, null) != null) throw new IllegalArgumentException("Invalid URI " + uri);
        String path = values.getAsString("_data");
        long id = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(_id), -1) FROM images WHERE _data=?", new String[]{String.valueOf(path)});
        if (id >= 0) db.update("images", values, "_id=" + id, null); else id = db.insertOrThrow("images", null, values);
        Uri item = ContentUris.withAppendedId(IMAGES, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String where = where(uri, selection);
        try (Cursor c = db.query("images", new String[]{"_data"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        int n = db.delete("images", where, args);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("images", values, where(uri, selection), args);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
