/*
 * Gathers the media-store plumbing for the camera: naming new capture files under DCIM/Camera,
 * finding the newest JPEG, listing the latest photos of that folder, deleting an item, asking the
 * media scanner to index a file, and turning the newest JPEG into a round thumbnail.
 * loadThumbnailAsync chains findLatestJpegId, the platform micro-thumbnail lookup and circleCrop
 * on a background executor, then hands the result to the fragment on the UI thread. The helpers
 * are all static, so the executors and date formats are shared by every caller in the process.
 */
package pl.sollatix.camera2.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pl.sollatix.camera2.CameraFragment;
import pl.sollatix.camera2.ThemeAttributes;
import pl.sollatix.camera2.browser.PhotoItem;

public class MediaHelper {

	/**
	 * Picks the extension newMediaFile gives a capture: .jpg for JPEG, .dng for RAW.
	 */
	public enum MediaType {JPEG, RAW}

	/**
	 * Created lazily on first use by loadThumbnailAsync; being single-threaded, thumbnail loads
	 * run one after another in request order.
	 */
	static Executor thumbnailExecutor;
	static Executor deleteExecutor;

	/**
	 * Public DCIM/Camera folder on external storage; newMediaFile creates it on demand, and
	 * queryCameraPhotos rebuilds this path by hand to derive its bucket id.
	 */
	private static File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	private static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

	/**
	 * Returns a new ARGB bitmap the size of thumb in which only a centred disc of the image
	 * remains, with a theme-coloured ring over its edge; thumb itself is not modified, so the
	 * caller may recycle it afterwards. The radius comes from the width alone: a 96x96 thumbnail
	 * gives centre (48, 48) and radius 96/2 - 1 = 47.
	 */
	public static Bitmap circleCrop(Context context, Bitmap thumb, int size) {
		Bitmap output = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect bounds = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
		RectF rectCircle = new RectF(bounds);
		new RectF(rectCircle).inset(1.5f, 1.5f);
		new RectF(rectCircle).inset(3, 3);
		Paint paintBorder = new Paint();
		//outer halo
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(0x33000000);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3.0f);
		//border
		TypedArray a = context.getTheme().obtainStyledAttributes(ThemeAttributes.MyAppThemeStyleable.MyAppTheme);
		// A theme without this attribute gives 0, a fully transparent ring; the TypedArray is
		// recycled once the colour has been read.
		int borderColor = a.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_last_picture_border, 0);
		Paint paintBorderColor = new Paint();
		paintBorderColor.setAntiAlias(true);
		paintBorderColor.setColor(borderColor);
		paintBorderColor.setStyle(Paint.Style.STROKE);
		paintBorderColor.setStrokeWidth(2.0f);
		a.recycle();

		// prepare canvas for transfer
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so pixels outside the disc stay see-through
		// after the SRC_IN pass.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the mask's alpha matters for SRC_IN; the opaque disc just marks which pixels will
		// keep the photo.
		paint.setColor(0xff424242);

		canvas.drawCircle(rectCircle.centerX(), rectCircle.centerY(), rectCircle.width()/2 - 1.f, paint);

		// draw bitmap
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// With SRC_IN each thumbnail pixel is kept only where the disc was painted, scaled by its
		// alpha, so the anti-aliased edge stays soft and the corners stay transparent. The
		// xfermode has to be set after the disc is drawn, or the disc itself would be composited
		// onto an empty canvas and vanish.
		canvas.drawBitmap(thumb, bounds, bounds, paint);

		// draw overlay
		canvas.drawCircle(rectCircle.centerX(), rectCircle.centerY(), rectCircle.width()/2 - 1.f, paintBorderColor);

		return output;
	}

	/**
	 * Builds the path for a new capture but does not create the file; only the directory is made
	 * if absent. A JPEG requested at 14:03:05.250 gets a name ending in _140305_250.jpg, so two
	 * calls for the same type within one millisecond return the same File.
	 */
	public static File newMediaFile(MediaType type) {
		String timestamp = millisFormat.format(new Date());
		if(!cameraDir.exists()) {
			cameraDir.mkdirs();
		}
		File out = null;
		switch(type) {
			case JPEG:
				out = new File(cameraDir, "IMG_" + timestamp + ".jpg");
				break;
			case RAW:
				out = new File(cameraDir, "IMG_" + timestamp + ".dng");
				break;
			default:
				// Unreachable with the two current constants; a new MediaType needs its own case
				// here.
				throw new RuntimeException("Unsupported MediaType!");
		}
		return out;
	}

	/**
	 * Finds the newest on-disk DCIM JPEG, fetches its micro thumbnail, crops it round and passes
	 * it to fragment.showThumbnail. The queries and bitmap work run on thumbnailExecutor; only the
	 * final call goes through runOnUiThread, since views may be touched only on the main thread.
	 */
	public static void loadThumbnailAsync(final Activity activity, final CameraFragment fragment) {
		if(thumbnailExecutor == null) {
			thumbnailExecutor = Executors.newSingleThreadExecutor();
		}
		Runnable loadThumb = new Runnable() {
			@Override
			public void run() {
				long imageId = findLatestJpegId(activity);
				Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				// When no thumbnail comes back, the fragment is never called and keeps whatever it
				// showed before.
				if (thumb != null) {
					final Bitmap croppedThumb = circleCrop(activity, thumb, 0);
					// circleCrop drew into a separate bitmap, so the source thumbnail can be
					// released right away.
					thumb.recycle();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fragment.showThumbnail(croppedThumb);
						}
					});
				}
			}
		};
		thumbnailExecutor.execute(loadThumb);
	}

	/**
	 * Deletes the row behind uri through the content resolver on the calling thread, then asks the
	 * browser overlay to reload so the removed item disappears from it.
	 */
	public static void deleteMedia(Uri uri, Context context, BrowserOverlay browser) {
		if(deleteExecutor == null) {
			deleteExecutor = Executors.newSingleThreadExecutor();
		}
		context.getContentResolver().delete(uri, null, null);
		browser.refresh();
	}

	/**
	 * Asks the platform media scanner to index one file, leaving its MIME type to the scanner;
	 * when scanning ends, ScanListener forwards the path and resulting content URI to callback.
	 */
	public static void scanFile(File file, Context context, ScanCallback callback) {
		ScanListener listener = new ScanListener(callback);
		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, listener);
	}

	/**
	 * Adapts the platform completion listener to ScanCallback, so callers only implement the app's
	 * own interface.
	 */
	private static class ScanListener implements MediaScannerConnection.OnScanCompletedListener {

		ScanCallback callback;

		private ScanListener(ScanCallback cb) {
			callback = cb;
		}

		@Override
		public void onScanCompleted(String s, Uri uri) {
			callback.onScanned(s, uri);
		}
	}

	/**
	 * Returns up to 50 images of the DCIM/Camera bucket, newest DATE_TAKEN first, as PhotoItem(id,
	 * path). A null cursor yields an empty array rather than null.
	 */
	public static PhotoItem[] queryCameraPhotos(Context context) {
		String album = "Camera";
		String bucketPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/"+album;
		// MediaStore's BUCKET_ID for a folder is the Java hashCode of its lower-cased path, so the
		// folder is matched by id rather than by a LIKE on file paths.
		String bucketId = String.valueOf(bucketPath.toLowerCase().hashCode());
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };
		String selection = MediaStore.Images.Media.BUCKET_ID + " = " + bucketId;
		// The LIMIT rides inside the sort-order argument, which the provider appends to the ORDER
		// BY clause of its SQL.
		String sortAndLimit = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 50";
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, sortAndLimit);
		if(cursor == null) return new PhotoItem[0];
		// Sized from the row count, so the loop below fills every slot; an empty result gives a
		// zero-length array.
		PhotoItem[] results = new PhotoItem[cursor.getCount()];
		if(cursor.moveToFirst()) {
			int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int dateTakenCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int pathCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int row = 0;
			do {
				long id = cursor.getLong(idCol);
				String dateTaken = cursor.getString(dateTakenCol);
				String path = cursor.getString(pathCol);
				results[row++] = new PhotoItem(id, path);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return results;
	}

	public static Uri findLatestJpegUri(Context context) {
		Uri result = null;
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Matches any DATA path containing DCIM and ending in .jpg; SQLite's default LIKE ignores
		// ASCII case, so .JPG names match as well.
		String selection = MediaStore.Images.Media.DATA  + " LIKE '%DCIM%.jpg'";
		// With LIMIT 1 the loop sees at most one row, so if the newest matching file has been
		// removed from disk the method returns no result instead of trying an older one.
		String sortAndLimit = MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 1";
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortAndLimit);
		if(cursor != null) {
			String filePathColumn = MediaStore.Images.Media.DATA;
			String idColumn = MediaStore.Images.Media._ID;
			String idString = null;
			while(cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(filePathColumn));
				if(!TextUtils.isEmpty(path) && new File(path).exists()) {
					idString = cursor.getString(cursor.getColumnIndex(idColumn));
					break;
				}
			}
			cursor.close();
			if(!TextUtils.isEmpty(idString)) {
				result = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + idString);
			}
		}
		return result;
	}

	/**
	 * Returns the _ID of the newest matching JPEG whose file still exists, as needed by the
	 * thumbnail lookup in loadThumbnailAsync.
	 */
	public static long findLatestJpegId(Context context) {
		long result = -1;
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		String selection = MediaStore.Images.Media.DATA  + " LIKE '%DCIM%.jpg'";
		String sortAndLimit = MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 1";
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortAndLimit);
		if(cursor != null) {
			// no matching file yields 0, a failed query yields -1
			result = 0;
			String filePathColumn = MediaStore.Images.Media.DATA;
			String idColumn = MediaStore.Images.Media._ID;
			while(cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(filePathColumn));
				// The file is checked on disk because the media store can still list an image
				// whose file was deleted.
				if(!TextUtils.isEmpty(path) && new File(path).exists()) {
					result = cursor.getLong(cursor.getColumnIndex(idColumn));
					break;
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Receives the scanned path and the content URI the scanner assigned to it.
	 */
	public static interface ScanCallback {
		void onScanned(String path, Uri uri);
	}
}
