/*
 * Sets up Robolectric as a two-camera phone with fixed characteristics, a MediaProvider under the
 * media authority, granted manifest permissions and sound durations estimated from file size.
 * Cameras are added only while id 0 is missing and the provider only when the registered one is
 * not a MediaProvider, so repeat calls keep the existing ones.
 */
package pl.sollatix.camera2.host;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The stand-in phone. install() (call it in each test before launching an activity; calling it again does nothing more) puts in
 * a back and a front camera, the media store provider, the permissions the manifest declares and playable sounds, and like
 * the phones the app is made for it has no permanent menu key.
 */
public final class Phone {
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private Phone() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        CaptureSessionShadow.stopOthers(app);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        try {
            if (!Arrays.asList(cameras.getCameraIdList()).contains("0")) {
                ShadowCameraManager shadow = Shadow.extract(cameras);
                shadow.addCamera("0", camera(false));
                shadow.addCamera("1", camera(true));
            }
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (CameraAccessException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ContentProviderClient media = app.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        if (media == null || !(media.getLocalContentProvider() instanceof MediaProvider)) Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        if (media != null) media.close();
        // Durations are estimated, not decoded: a WAV's bytes past its 44-byte header over its
        // byte rate, so 88,244 bytes at 44,100 bytes/s gives 2000 ms; any other file at 128
        // kbit/s, so 16,000 bytes gives 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(app, source), 0));
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
    }

    /**
     * The values are fixed: the back camera is a FULL-level device with manual sensor, RAW output,
     * flash and autofocus, the front one a LIMITED, fixed-focus device without flash.
     */
    private static CameraCharacteristics camera(boolean front) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        Rect active = front ? new Rect(0, 0, 2560, 1920) : new Rect(0, 0, 4000, 3000);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int[] size : front ? new int[][]{{1280, 960}, {640, 480}} : new int[][]{{1600, 1200}, {1280, 720}, {640, 480}}) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(size[0], size[1]));
        }
        for (int[] size : front ? new int[][]{{1280, 960}, {640, 480}, {320, 240}} : new int[][]{{1600, 1200}, {1280, 960}, {1280, 720}, {960, 720}, {640, 480}, {320, 240}}) {
            map.addOutputSize(new Size(size[0], size[1]));
        }
        if (!front) map.addOutputSize(ImageFormat.RAW_SENSOR, new Size(1600, 1200));
        s.set(LENS_FACING, front ? LENS_FACING_FRONT : LENS_FACING_BACK);
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, front ? INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED : INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(REQUEST_AVAILABLE_CAPABILITIES, front ? new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE}
                : new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING, REQUEST_AVAILABLE_CAPABILITIES_RAW});
        s.set(FLASH_INFO_AVAILABLE, !front);
        s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, front ? 0f : 10f);
        s.set(CONTROL_AF_AVAILABLE_MODES, front ? new int[]{CONTROL_AF_MODE_OFF}
                : new int[]{CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_MACRO, CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        s.set(CONTROL_MAX_REGIONS_AF, front ? 0 : 1);
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, front ? 2f : 4f);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, active);
        s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(active.width(), active.height()));
        s.set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, front ? 1600 : 3200));
        s.set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, front ? 100_000_000L : 1_000_000_000L));
        s.set(CONTROL_AE_COMPENSATION_RANGE, front ? new Range<>(-4, 4) : new Range<>(-6, 6));
        s.set(CONTROL_AE_COMPENSATION_STEP, front ? new Rational(1, 2) : new Rational(1, 3));
        s.set(SENSOR_ORIENTATION, front ? 270 : 90);
        s.set(CONTROL_AVAILABLE_EFFECTS, front ? new int[]{CONTROL_EFFECT_MODE_OFF, CONTROL_EFFECT_MODE_MONO, CONTROL_EFFECT_MODE_NEGATIVE}
                : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        s.set(SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        s.set(SENSOR_INFO_WHITE_LEVEL, 1023);
        s.set(SENSOR_BLACK_LEVEL_PATTERN, new BlackLevelPattern(new int[]{64, 64, 64, 64}));
        s.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** Milliseconds of sound in the data source: a WAV's data chunk at its byte rate, otherwise the bytes at 128 kbit/s. */
    private static int duration(Application app, DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        Uri uri = Uri.parse(name);
        try (InputStream in = "android.resource".equals(uri.getScheme())
                ? app.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new java.io.FileInputStream(name)) {
            byte[] head = new byte[44], rest = new byte[8192];
            int n = in.read(head);
            long length = Math.max(0, n);
            for (int r; (r = in.read(rest)) > 0; ) length += r;
            if (n == 44 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WAVE")) {
                int byteRate = (head[28] & 0xFF) | (head[29] & 0xFF) << 8 | (head[30] & 0xFF) << 16 | (head[31] & 0xFF) << 24;
                return (int) ((length - 44) * 1000 / Math.max(1, byteRate));
            }
            return (int) (length * 8 / 128);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("No sound at " + name, e);
        }
    }
}
