/*
 * Robolectric tests for the camera screen's quick buttons and saved settings, plus direct tests of
 * HistogramAnalyzer and MediaHelper. Screen tests click buttons, then check drawable resource ids,
 * preferences, fragment and controller fields, window flags, and the EXIF of photos taken with
 * shoot(). `recreating` runs an action that replaces the activity, waits until the new instance's
 * camera is ready, and rebinds activity and fragment; later steps depend on that rebinding.
 * MediaHelper tests write files into the camera folder and index them with scanFile before
 * querying.
 */
package pl.sollatix.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.sollatix.camera2.browser.PhotoItem;
import pl.sollatix.camera2.controller.HistogramAnalyzer;
import pl.sollatix.camera2.controller.MediaHelper;
import pl.sollatix.camera2.view.GridlineView.GridType;

public class ScreenJobsTest extends CameraScreen {

    /**
     * Returns the resource id the button's current drawable was created from, for comparison with
     * R.drawable ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void restart() {
        controller.pause().stop().destroy();
        launchAsIs();
    }

    /**
     * For actions that recreate the activity: runs the action, then waits for a different activity
     * instance whose controller has an active array size and no exposure reset pending. It then
     * points activity and fragment at that instance; without this, later assertions would read the
     * destroyed one.
     */
    private void recreating(Runnable action) {
        CameraActivity old = activity;
        action.run();
        waitFor(() -> controller.get() != old && controller.get().fragment.cameraController.activeArraySize != null
                && !controller.get().fragment.cameraController.exposureResetPending);
        activity = controller.get();
        fragment = activity.fragment;
    }

    private AlertDialog pictureSizeDialog() {
        click(R.id.resolutionButton);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts every dialog shown so far in the test whose title is Front-Facing Camera; a count
     * still at 1 after a second switch means the warning was not repeated.
     */
    private long frontWarnings() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> "Front-Facing Camera".contentEquals(shadowOf((AlertDialog) d).getTitle())).count();
    }

    private ExifInterface exif(File file) throws IOException {
        return new ExifInterface(file.getPath());
    }

    @Test
    public void gridButtonCyclesThirdsGoldenDiagonalOff() {
        launch();
        // Each click advances the cycle thirds, golden, diagonal, off; the icon is the off
        // drawable only for OFF, and the enum name is saved each time.
        for (GridType type : new GridType[]{GridType.RULE_OF_THIRDS, GridType.GOLDEN_RATIO, GridType.DIAGONAL, GridType.OFF}) {
            click(R.id.gridlineButton);
            assertEquals(type, ReflectionHelpers.getField(fragment.gridlineView, "gridType"));
            assertEquals(type == GridType.OFF ? R.drawable.ic_grid_off : R.drawable.ic_grid_on, icon(R.id.gridlineButton));
            assertEquals(type.name(), prefs().getString("PREF_GRID_TYPE", null));
        }
    }

    /**
     * Reads the histogram array held by the view through reflection; it is null until the analyzer
     * delivers one.
     */
    private int[] shownHistogram() {
        return ReflectionHelpers.getField(fragment.histogramView, "histogram");
    }

    @Test
    public void histogramButtonCyclesLuminanceRgbOffOverThePreview() {
        launch();
        click(R.id.histogramButton);
        assertEquals(View.VISIBLE, fragment.histogramView.getVisibility());
        assertEquals(R.drawable.ic_histogram_on, icon(R.id.histogramButton));
        // The preview's scene spreads over many levels once its first frame is in
        waitFor(() -> shownHistogram() != null && Arrays.stream(shownHistogram()).filter(v -> v > 0).count() > 3);
        // The default mode gives the 64-bin coarse array, scaled so that its largest bin is 255.
        assertEquals(64, shownHistogram().length);
        assertEquals(255, Arrays.stream(shownHistogram()).max().getAsInt());
        // A redraw with no new histogram still shows it.
        drawn(fragment.histogramView);
        // On the second draw with no new data, the bottom-left pixel must still be painted.
        assertNotEquals(0, drawn(fragment.histogramView).getPixel(0, fragment.histogramView.getHeight() - 1));

        // Away and back, the analyzer runs on.
        controller.pause();
        controller.resume();
        idle(500);
        // Clearing the field and waiting for a new array proves that the analyzer publishes again
        // after resume.
        ReflectionHelpers.setField(fragment.histogramView, "histogram", null);
        waitFor(() -> shownHistogram() != null);

        // The second click switches to the 256-entry array; the third hides the view, shows the
        // off icon and waits for the controller's running flag to clear.
        click(R.id.histogramButton);
        waitFor(() -> shownHistogram().length == 256);
        click(R.id.histogramButton);
        assertEquals(View.GONE, fragment.histogramView.getVisibility());
        assertEquals(R.drawable.ic_histogram_off, icon(R.id.histogramButton));
        waitFor(() -> !(boolean) ReflectionHelpers.getField(fragment.histogramController, "running"));
    }

    private Bitmap drawn(View view) {
        // Renders the view into a new ARGB bitmap at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void histogramBinsFourLevelsAndScalesThePeakTo255() throws InterruptedException {
        Bitmap known = Bitmap.createBitmap(28, 1, Bitmap.Config.ARGB_8888);
        // A 28x1 row: 16 black pixels, then 6 of one colour and 6 of another.
        for (int x = 0; x < 28; x++) known.setPixel(x, 0, x < 16 ? 0xFF000000 : x < 22 ? 0xFFFF8004 : 0xFFFE8107);
        // This preview's getBitmap always returns the fixed bitmap, so the analyzer reads known
        // pixels; it is laid out at 200x100 before use.
        TextureView preview = new TextureView(app) {
            @Override
            public Bitmap getBitmap(int width, int height) {
                return known;
            }
        };
        preview.layout(0, 0, 200, 100);
        BlockingQueue<int[][]> results = new ArrayBlockingQueue<>(10);
        // The listener copies both arrays into a queue. poll waits up to 10 s for the first result
        // and returns null on timeout, which then fails the test.
        HistogramAnalyzer analyzer = new HistogramAnalyzer(app, preview, (coarse, normalized) -> results.offer(new int[][]{coarse.clone(), normalized.clone()}));
        analyzer.start();
        int[][] result = results.poll(10, TimeUnit.SECONDS);
        analyzer.stop();

        // 16 black pixels; 12 pixels of two colours whose levels share bins 63 (red), 32 (green) and 1 (blue)
        int[] coarse = new int[64], normalized = new int[256];
        // Coarse bins count all three channels together: bin 0 gets 16*3 = 48 and each other bin
        // 12, scaled so 48 gives 255 and 12 gives 12*255/48 = 63.75, truncated to 63.
        coarse[0] = 255;
        coarse[1] = coarse[32] = coarse[63] = 63;
        // Normalized is indexed bin*4 + channel. Each channel's bin 0 holds 16 and its other bin
        // 12, so 16 gives 255 and 12 gives 12*255/16 = 191.25, truncated to 191; slot 3 of each
        // bin stays 0 here.
        normalized[0] = normalized[1] = normalized[2] = 255;
        normalized[4 + 2] = normalized[32 * 4 + 1] = normalized[63 * 4] = 191;
        assertArrayEquals(coarse, result[0]);
        assertArrayEquals(normalized, result[1]);
    }

    @Test
    public void brightnessButtonForcesFullBrightnessAndBack() {
        launch();
        click(R.id.brightnessButton);
        // On sets the window brightness override to 1; off restores -1, the window's no-override
        // value.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(R.drawable.ic_brightness_max, icon(R.id.brightnessButton));
        assertTrue(prefs().getBoolean("PREF_MAXIMIZE_BRIGHTNESS", false));
        click(R.id.brightnessButton);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(R.drawable.ic_brightness_high, icon(R.id.brightnessButton));
        assertFalse(prefs().getBoolean("PREF_MAXIMIZE_BRIGHTNESS", true));
    }

    @Test
    public void soundsButtonSilencesTheShutter() {
        launch();
        click(R.id.soundsButton);
        assertEquals(R.drawable.ic_sound_off_24, icon(R.id.soundsButton));
        assertFalse(prefs().getBoolean("PREF_SOUNDS_ENABLED", true));
        shoot();
        // With sounds off, the shutter player stays in PREPARED after a shot; with sounds on, the
        // shot moves it out of that state.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(fragment.shutterSoundPrimary).getState());
        click(R.id.soundsButton);
        shoot();
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(fragment.shutterSoundPrimary).getState());
    }

    private void fix(double latitude, double longitude) {
        // Feeds the shadow location manager a GPS fix stamped with the current time, then idles 50
        // ms for the listeners to receive it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        idle(50);
    }

    @Test
    public void locationGoesIntoTheNextPhotoUntilTaggingIsOff() throws IOException {
        launch();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Location tagging is on at launch, so at least one listener is registered.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        fix(52.2297, 21.0122);
        float[] latLong = new float[2];
        assertTrue(exif(shoot()).getLatLong(latLong));
        // The EXIF coordinates must match the fix to within 1e-4 degrees.
        assertEquals(52.2297, latLong[0], 1e-4);
        assertEquals(21.0122, latLong[1], 1e-4);

        // Home and back: the tracker made on resume takes the next fix.
        controller.pause().stop();
        controller.restart().start().resume();
        // The test waits for the session to reopen before shooting.
        waitFor(() -> ReflectionHelpers.getField(fragment.cameraController, "session") != null);
        fix(50.0647, 19.945);
        assertTrue(exif(shoot()).getLatLong(latLong));
        assertEquals(50.0647, latLong[0], 1e-4);

        // Turning location off unregisters every listener, and the next photo carries no
        // coordinates.
        click(R.id.locationButton);
        assertEquals(R.drawable.ic_location_off_24, icon(R.id.locationButton));
        assertFalse(prefs().getBoolean("PREF_LOCATION_ENABLED", true));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(exif(shoot()).getLatLong(latLong));
    }

    @Test
    public void eachLensKeepsItsPictureSizeAndTheFrontWarningComesOnce() {
        launch();
        // Switching lens recreates the activity, saves front, and shows the warning once; the
        // positive button dismisses it.
        recreating(() -> click(R.id.switchCameraButton));
        assertEquals("front", prefs().getString("PREF_LENS_FACING", null));
        assertEquals(CameraMetadata.LENS_FACING_FRONT, fragment.cameraController.lensFacing);
        assertEquals(1, frontWarnings());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog sizes = pictureSizeDialog();
        // On the front lens, list item 1 is 640 wide.
        recreating(() -> shadowOf(sizes).clickOnItem(1));
        assertEquals(640, fragment.cameraController.pictureWidth);

        recreating(() -> click(R.id.switchCameraButton));
        // The back lens comes back at 1600 and the front again at 640, so each lens keeps its own
        // saved size.
        assertEquals(CameraMetadata.LENS_FACING_BACK, fragment.cameraController.lensFacing);
        assertEquals(1600, fragment.cameraController.pictureWidth);
        recreating(() -> click(R.id.switchCameraButton));
        assertEquals(640, fragment.cameraController.pictureWidth);
        assertEquals(1, frontWarnings());
    }

    @Test
    public void pictureSizeDialogReopensTheCameraAtTheChosenSize() throws IOException {
        launch();
        AlertDialog sizes = pictureSizeDialog();
        // Each item shows width x height, megapixels and aspect ratio.
        assertArrayEquals(new CharSequence[]{"1600 x 1200 (2 MP, 4:3)", "1280 x 720 (1 MP, 16:9)", "640 x 480 (0.3 MP, 4:3)"},
                shadowOf(sizes).getItems());
        recreating(() -> shadowOf(sizes).clickOnItem(1));
        // The choice is saved under the back-lens keys, since launch opens the back camera.
        assertEquals(1280, prefs().getInt("PREF_PICTURE_WIDTH_BACK", 0));
        assertEquals(720, prefs().getInt("PREF_PICTURE_HEIGHT_BACK", 0));
        assertEquals("1MP\n16:9", fragment.megapixelText.getText().toString());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the JPEG's dimensions without decoding its pixels, which
        // shows the capture used the chosen size.
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(shoot().toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(720, bounds.outHeight);
    }

    private int systemUi() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void fullscreenIsImmersiveUnlessTurnedOff() {
        launch();
        // Masked over the three flags, the default is immersive sticky with hidden navigation;
        // with fullscreen off, only low profile remains.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                systemUi() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE));
        prefs().edit().putBoolean("PREF_FULLSCREEN_ENABLED", false).commit();
        restart();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                systemUi() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE));
    }

    @Test
    public void controlsAndTheNextPhotoTurnWithTheDevice() throws IOException {
        launch();
        // The orientation event is fed to the controller directly, and the 400 ms idle lets the
        // rotations finish.
        fragment.orientationController.onOrientationChanged(90);
        idle(400);
        for (ViewGroup panel : new ViewGroup[]{fragment.leftPanel, fragment.quickLeftPanel, fragment.quickRightPanel}) {
            // Every child of the three panels, plus the shutter area and the thumbnail,
            // counter-rotates to -90.
            for (int i = 0; i < panel.getChildCount(); i++) assertEquals(-90f, panel.getChildAt(i).getRotation(), 0f);
        }
        assertEquals(-90f, fragment.shutterArea.getRotation(), 0f);
        assertEquals(-90f, fragment.thumbnail.getRotation(), 0f);
        // The back sensor is mounted at 90 degrees, so a device turned 90 more takes an upside-down frame
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif(shoot()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void longPressOnSettingsLeavesTheApp() {
        launch();
        longClick(R.id.settingsButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSurviveARestart() {
        launch();
        // One click each: grid to thirds, timer to 2 s, brightness max, sounds off, location off,
        // media type to JPEG+RAW, flash to always-on; after the restart, each value must be
        // reloaded.
        for (int id : new int[]{R.id.gridlineButton, R.id.timerButton, R.id.brightnessButton, R.id.soundsButton,
                R.id.locationButton, R.id.mediaTypeButton, R.id.flashButton}) {
            click(id);
        }
        // The test waits for the session before restarting.
        waitFor(() -> ReflectionHelpers.getField(fragment.cameraController, "session") != null);
        restart();
        assertEquals(GridType.RULE_OF_THIRDS, ReflectionHelpers.getField(fragment.gridlineView, "gridType"));
        assertEquals("2", fragment.timerText.getText().toString());
        assertEquals(View.VISIBLE, fragment.timerText.getVisibility());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(fragment.soundsEnabled);
        assertFalse(fragment.locationEnabled);
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertTrue(fragment.cameraController.rawRequested);
        assertEquals(R.drawable.ic_jpg_raw, icon(R.id.mediaTypeButton));
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, fragment.cameraController.exposureMode);
    }

    @Test
    public void newMediaFilesAreTimestampedInTheCameraFolder() throws Exception {
        long before = System.currentTimeMillis();
        File jpeg = MediaHelper.newMediaFile(MediaHelper.MediaType.JPEG);
        File raw = MediaHelper.newMediaFile(MediaHelper.MediaType.RAW);
        // Both media types go into the same DCIM/Camera folder, and their names differ only by
        // extension.
        assertEquals(jpeg.getParentFile(), raw.getParentFile());
        assertEquals("Camera", jpeg.getParentFile().getName());
        assertEquals("DCIM", jpeg.getParentFile().getParentFile().getName());
        assertTrue(jpeg.getName(), jpeg.getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        assertTrue(raw.getName(), raw.getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.dng"));
        // Characters 4 to 22, after "IMG_", are the yyyyMMdd_HHmmss_SSS stamp (8+1+6+1+3 = 19
        // characters), which must fall between the test's start and now.
        long stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).parse(jpeg.getName().substring(4, 23)).getTime();
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
    }

    /**
     * Creates a one-byte file with the given modified time and indexes it through
     * MediaHelper.scanFile. It returns the URI the callback stored, or null if the callback had
     * not run by the time scanFile returned.
     */
    private Uri scanned(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        file.setLastModified(modified);
        Uri[] uri = new Uri[1];
        MediaHelper.scanFile(file, app, (path, u) -> uri[0] = u);
        return uri[0];
    }

    @Test
    public void cameraPhotosAreListedNewestFirstAtMostFifty() throws IOException {
        File camera = MediaHelper.newMediaFile(MediaHelper.MediaType.JPEG).getParentFile();
        long start = 1_600_000_000_000L;
        // 51 files one second apart, so P50 is the newest.
        for (int i = 0; i < 51; i++) scanned(new File(camera, "P" + i + ".jpg"), start + i * 1000L);
        // A newer file outside the Camera folder must not be listed.
        scanned(new File(camera.getParentFile(), "Other/Q.jpg"), start + 100_000L);
        PhotoItem[] items = MediaHelper.queryCameraPhotos(app);
        // Only 50 are returned, newest first from P50 down to P1, so P0, the oldest, is dropped.
        assertEquals(50, items.length);
        for (int i = 0; i < 50; i++) assertEquals(new File(camera, "P" + (50 - i) + ".jpg").getPath(), items[i].path);
    }

    @Test
    public void latestJpegIsForgottenWhenItsFileIsGone() throws IOException {
        File photo = MediaHelper.newMediaFile(MediaHelper.MediaType.JPEG);
        Uri uri = scanned(photo, System.currentTimeMillis());
        assertEquals(uri, MediaHelper.findLatestJpegUri(app));
        // The returned id equals the URI's last path segment.
        assertEquals(Long.parseLong(uri.getLastPathSegment()), MediaHelper.findLatestJpegId(app));
        assertTrue(photo.delete());
        // Once the file is deleted, the latest-JPEG lookups return null and 0.
        assertNull(MediaHelper.findLatestJpegUri(app));
        assertEquals(0, MediaHelper.findLatestJpegId(app));
    }
}
