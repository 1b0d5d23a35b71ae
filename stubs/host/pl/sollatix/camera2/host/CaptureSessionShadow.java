/*
 * Imitates CameraCaptureSessionImpl for host tests. One daemon thread shared by all sessions
 * computes every frame, so callbacks reach the request's Handler asynchronously and images land in
 * ImageReaderShadow and SurfaceTextureShadow outputs. configure, called by CameraDeviceShadow,
 * must run before any request. meter carries 3A state from frame to frame, result echoes the
 * request's settings, and output renders the images with Scene. The static OPEN set lets tests
 * stop sessions left by earlier Applications and wait for preview frames.
 */
package pl.sollatix.camera2.host;

import static android.hardware.camera2.CaptureResult.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the camera's capture pipeline: on a sensor thread it answers capture and repeating (every 100 ms) requests
 * with TotalCaptureResults built from the request and its 3A state, and puts frames into the target ImageReaders and preview textures.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    static final long FRAME_MS = 100, AUTO_EXPOSURE_NS = 20_000_000L, MAX_AUTO_EXPOSURE_NS = 33_333_333L;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-sensor");
        t.setDaemon(true);
        return t;
    });
    private static final Set<CaptureSessionShadow> OPEN = Collections.synchronizedSet(new HashSet<>());
    private static List<Object[]> echoedKeys;
    @RealObject CameraCaptureSessionImpl session;
    private CameraDeviceShadow device;
    private CameraCharacteristics chars;
    private boolean front;
    private int orientation;
    private List<Surface> outputs;
    private final Map<Surface, SurfaceTextureShadow> textures = new HashMap<>();
    private final Map<Surface, Size> textureSizes = new HashMap<>();
    private CameraCaptureSession.StateCallback state;
    private Handler stateHandler;
    private boolean closed;
    private ScheduledFuture<?> repeating;
    private int sequence, aeFrames, afFrames, awbFrames;
    private long frameNumber, lastTimestamp, exposure = AUTO_EXPOSURE_NS;
    private int iso = 100;
    private boolean afLocked;
    private float focus;
    private RggbChannelVector awbGains;
    private Application app;
    private volatile long previewFrames;

    /** Stops the sessions left open by earlier tests (other Applications). */
    static void stopOthers(Application current) {
        for (CaptureSessionShadow s : new ArrayList<>(OPEN)) if (s.app != current) s.stop();
    }

    /** Whether an open session of this Application has put at least n frames into a preview texture. */
    static boolean previewing(Application current, long n) {
        for (CaptureSessionShadow s : new ArrayList<>(OPEN)) if (s.app == current && s.previewFrames >= n) return true;
        return false;
    }

    boolean configure(CameraDeviceShadow device, List<Surface> outputs, CameraCaptureSession.StateCallback state, Handler handler) {
        this.device = device;
        this.chars = device.characteristics();
        this.front = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        this.orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.outputs = new ArrayList<>(outputs);
        this.state = state;
        this.stateHandler = handler;
        this.app = RuntimeEnvironment.getApplication();
        OPEN.add(this);
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        boolean ok = true;
        for (Surface s : outputs) {
            ImageReaderShadow reader = ImageReaderShadow.of(s);
            SurfaceTextureShadow texture = SurfaceTextureShadow.of(s);
            if (reader != null) {
                Size[] sizes = map.getOutputSizes(reader.format);
                ok &= sizes != null && Arrays.asList(sizes).contains(new Size(reader.width, reader.height));
            } else if (texture != null) {
                textures.put(s, texture);
                textureSizes.put(s, texture.width > 0 ? new Size(texture.width, texture.height) : new Size(640, 480));
            }
        }
        return ok;
    }

    private synchronized void check(CaptureRequest request) {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        if (request == null) throw new IllegalArgumentException("request must not be null");
        if (request.getTargets().isEmpty()) throw new IllegalArgumentException("Each request must have at least one Surface target");
        for (Surface s : request.getTargets()) {
            if (!outputs.contains(s)) throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
        }
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        check(request);
        Handler h = CameraDeviceShadow.handler(handler);
        int seq = ++sequence;
        if (repeating != null) repeating.cancel(false);
        // Repeating frames come FRAME_MS (100 ms) after the previous frame ends, whatever exposure
        // or frame duration is requested. On a camera, the frame rate follows the request's timing
        // settings.
        repeating = SENSOR.scheduleWithFixedDelay(() -> frame(request, callback, h, seq), 0, FRAME_MS, TimeUnit.MILLISECONDS);
        return seq;
    }

    @Implementation
    protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        check(request);
        Handler h = CameraDeviceShadow.handler(handler);
        int seq = ++sequence;
        SENSOR.execute(() -> frame(request, callback, h, seq));
        return seq;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        if (repeating != null) repeating.cancel(false);
        repeating = null;
    }

    @Implementation
    protected void close() {
        if (stop()) stateHandler.post(() -> state.onClosed(session));
    }

    private synchronized boolean stop() {
        OPEN.remove(this);
        if (repeating != null) repeating.cancel(false);
        repeating = null;
        boolean wasOpen = !closed;
        closed = true;
        return wasOpen;
    }

    private void frame(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h, int seq) {
        try {
            if (device.closed) return;
            Frame f;
            synchronized (this) {
                f = meter(r);
            }
            TotalCaptureResult result = result(r, f, seq);
            if (cb != null) {
                h.post(() -> cb.onCaptureStarted(session, r, f.timestamp, f.number));
                h.post(() -> cb.onCaptureCompleted(session, r, result));
            }
            for (Surface s : r.getTargets()) output(s, r, f);
        } catch (RuntimeException e) {
            // A frame that throws is printed and dropped, and onCaptureFailed is never called,
            // although a camera session reports failed captures through that callback.
            e.printStackTrace();
        }
    }

    private static <T> T get(CaptureRequest r, CaptureRequest.Key<T> key, T fallback) {
        T v = r.get(key);
        return v == null ? fallback : v;
    }

    private static final class Frame {
        long number, timestamp, exposure;
        int iso, aeState, afState, awbState, flashState;
        float focus, gain;
        float[] wb;
        RggbChannelVector gains;
        ColorSpaceTransform transform;
        Rect crop;
    }

    /** 3A: auto exposure (ISO 100, 1/50 s shifted by the compensation), AF and AWB states that follow the request's modes, locks and triggers. */
    private Frame meter(CaptureRequest r) {
        Frame f = new Frame();
        f.number = frameNumber++;
        f.timestamp = lastTimestamp = Math.max(SystemClock.elapsedRealtimeNanos(), lastTimestamp + FRAME_MS * 1_000_000);
        boolean auto = get(r, CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO) != CONTROL_MODE_OFF;
        Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        Range<Long> timeRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        int aeMode = auto ? get(r, CaptureRequest.CONTROL_AE_MODE, CONTROL_AE_MODE_ON) : CONTROL_AE_MODE_OFF;
        int aeTrigger = get(r, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        boolean aeLock = get(r, CaptureRequest.CONTROL_AE_LOCK, false);
        if (aeMode == CONTROL_AE_MODE_OFF) {
            iso = isoRange.clamp(get(r, CaptureRequest.SENSOR_SENSITIVITY, iso));
            exposure = timeRange.clamp(get(r, CaptureRequest.SENSOR_EXPOSURE_TIME, exposure));
            f.aeState = CONTROL_AE_STATE_INACTIVE;
            aeFrames = 0;
        } else {
            if (!aeLock) {
                Rational step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                double ev = get(r, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0) * step.doubleValue();
                double t = AUTO_EXPOSURE_NS * Math.pow(2, ev);
                iso = isoRange.clamp((int) Math.round(100 * Math.max(1, t / MAX_AUTO_EXPOSURE_NS)));
                exposure = timeRange.clamp((long) Math.min(t, MAX_AUTO_EXPOSURE_NS));
            }
            // AE here reports SEARCHING for one frame and CONVERGED from the next, whatever the
            // scene. PRECAPTURE appears only on the frame that carries the trigger, unlike a
            // camera, where the precapture sequence usually lasts several frames.
            f.aeState = aeTrigger == CONTROL_AE_PRECAPTURE_TRIGGER_START ? CONTROL_AE_STATE_PRECAPTURE
                    : aeLock ? CONTROL_AE_STATE_LOCKED : aeFrames++ == 0 ? CONTROL_AE_STATE_SEARCHING : CONTROL_AE_STATE_CONVERGED;
        }
        f.iso = iso;
        f.exposure = exposure;
        f.gain = (float) (iso * (double) exposure / (100.0 * AUTO_EXPOSURE_NS));

        Rect active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect crop = new Rect(get(r, CaptureRequest.SCALER_CROP_REGION, active));
        float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        int minW = (int) Math.ceil(active.width() / maxZoom), minH = (int) Math.ceil(active.height() / maxZoom);
        if (crop.width() < minW) crop.inset((crop.width() - minW) / 2, 0);
        if (crop.height() < minH) crop.inset(0, (crop.height() - minH) / 2);
        if (!crop.intersect(active)) crop.set(active);
        f.crop = crop;

        Float minFocus = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        int afMode = auto ? get(r, CaptureRequest.CONTROL_AF_MODE, CONTROL_AF_MODE_OFF) : CONTROL_AF_MODE_OFF;
        int afTrigger = get(r, CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        boolean continuous = afMode == CONTROL_AF_MODE_CONTINUOUS_PICTURE || afMode == CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if (afTrigger == CONTROL_AF_TRIGGER_CANCEL) afLocked = false;
        if (minFocus == null || minFocus == 0) {
            focus = 0;
            f.afState = CONTROL_AF_STATE_INACTIVE;
        } else if (afMode == CONTROL_AF_MODE_OFF || afMode == CONTROL_AF_MODE_EDOF) {
            focus = Math.max(0, Math.min(minFocus, get(r, CaptureRequest.LENS_FOCUS_DISTANCE, focus)));
            f.afState = CONTROL_AF_STATE_INACTIVE;
            afLocked = false;
        } else {
            if (afTrigger == CONTROL_AF_TRIGGER_START) afLocked = true;
            if (!afLocked || afTrigger == CONTROL_AF_TRIGGER_START) focus = Math.min(minFocus, depth(r, orientation, active, crop));
            // A START trigger locks focus on the same frame, with no ACTIVE_SCAN state and never
            // NOT_FOCUSED_LOCKED, unlike a camera, which scans first. Continuous modes report
            // PASSIVE_SCAN once, then PASSIVE_FOCUSED.
            f.afState = afLocked ? CONTROL_AF_STATE_FOCUSED_LOCKED : !continuous ? CONTROL_AF_STATE_INACTIVE
                    : afFrames++ == 0 ? CONTROL_AF_STATE_PASSIVE_SCAN : CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        f.focus = focus;

        int awbMode = auto ? get(r, CaptureRequest.CONTROL_AWB_MODE, CONTROL_AWB_MODE_AUTO) : CONTROL_AWB_MODE_OFF;
        boolean awbLock = get(r, CaptureRequest.CONTROL_AWB_LOCK, false);
        RggbChannelVector neutral = vector(Scene.gains(front ? Scene.FRONT_KELVIN : Scene.BACK_KELVIN));
        f.transform = new ColorSpaceTransform(new int[]{1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1});
        if (awbMode == CONTROL_AWB_MODE_OFF) {
            f.gains = get(r, CaptureRequest.COLOR_CORRECTION_GAINS, awbGains != null ? awbGains : neutral);
            f.transform = get(r, CaptureRequest.COLOR_CORRECTION_TRANSFORM, f.transform);
            f.awbState = CONTROL_AWB_STATE_INACTIVE;
            awbFrames = 0;
        } else if (awbMode == CONTROL_AWB_MODE_AUTO) {
            if (!awbLock || awbGains == null) awbGains = neutral;
            f.gains = awbGains;
            f.awbState = awbLock ? CONTROL_AWB_STATE_LOCKED : awbFrames++ == 0 ? CONTROL_AWB_STATE_SEARCHING : CONTROL_AWB_STATE_CONVERGED;
        } else {
            int[] kelvin = {0, 0, 2700, 4200, 3000, 5500, 6500, 9000, 7500};
            f.gains = vector(Scene.gains(kelvin[Math.min(awbMode, 8)]));
            f.awbState = CONTROL_AWB_STATE_INACTIVE;
        }
        f.wb = new float[]{f.gains.getRed() / neutral.getRed(), f.gains.getGreenEven() / neutral.getGreenEven(), f.gains.getBlue() / neutral.getBlue()};

        int flash = get(r, CaptureRequest.FLASH_MODE, FLASH_MODE_OFF);
        boolean still = get(r, CaptureRequest.CONTROL_CAPTURE_INTENT, 0) == CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
        boolean fired = (aeMode == CONTROL_AE_MODE_OFF || aeMode == CONTROL_AE_MODE_ON) ? flash != FLASH_MODE_OFF
                : aeMode == CONTROL_AE_MODE_ON_ALWAYS_FLASH && (still || aeTrigger == CONTROL_AE_PRECAPTURE_TRIGGER_START);
        f.flashState = !Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) ? FLASH_STATE_UNAVAILABLE
                : fired ? FLASH_STATE_FIRED : FLASH_STATE_READY;
        return f;
    }

    /** Scene depth in diopters at the first AF region's centre (else the crop's): nearer towards the bottom of the world. */
    private static float depth(CaptureRequest r, int orientation, Rect active, Rect crop) {
        MeteringRectangle[] regions = r.get(CaptureRequest.CONTROL_AF_REGIONS);
        Rect at = regions != null && regions.length > 0 && regions[0].getMeteringWeight() > 0 ? regions[0].getRect() : crop;
        float v = Scene.worldY(orientation, active, at.exactCenterX(), at.exactCenterY());
        return 0.2f + 4.8f * v * v;
    }

    private static RggbChannelVector vector(float[] g) {
        return new RggbChannelVector(g[0], g[1], g[2], g[3]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private TotalCaptureResult result(CaptureRequest r, Frame f, int seq) {
        TotalCaptureResultBuilder b = TotalCaptureResultBuilder.newBuilder().setSequenceId(seq);
        for (Object[] k : echoedKeys()) {
            Object v = r.get((CaptureRequest.Key) k[0]);
            if (v != null) b.set((CaptureResult.Key) k[1], v);
        }
        // LENS_STATE is always STATIONARY and the frame duration is at least 100 ms. Any request
        // key with a same-named result key that is not set here is copied back exactly as asked,
        // rather than as a camera would have applied it.
        b.set(CONTROL_AE_STATE, f.aeState).set(CONTROL_AF_STATE, f.afState).set(CONTROL_AWB_STATE, f.awbState)
                .set(SENSOR_SENSITIVITY, f.iso).set(SENSOR_EXPOSURE_TIME, f.exposure).set(SENSOR_FRAME_DURATION, Math.max(f.exposure, FRAME_MS * 1_000_000))
                .set(SENSOR_TIMESTAMP, f.timestamp).set(LENS_FOCUS_DISTANCE, f.focus).set(LENS_STATE, LENS_STATE_STATIONARY)
                .set(COLOR_CORRECTION_GAINS, f.gains).set(COLOR_CORRECTION_TRANSFORM, f.transform)
                .set(SCALER_CROP_REGION, f.crop).set(FLASH_STATE, f.flashState);
        TotalCaptureResult result = b.build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", r);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", f.number);
        ReflectionHelpers.setField(CaptureResult.class, result, "mCameraId", device.device.getId());
        return result;
    }

    private static Bitmap bitmap(ImageReaderShadow reader) {
        return Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888);
    }

    /** Pairs of request and result keys with the same name: the result reports the settings the request asked for. */
    private static synchronized List<Object[]> echoedKeys() {
        if (echoedKeys == null) {
            Map<String, Object> results = new HashMap<>();
            for (Field f : CaptureResult.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == CaptureResult.Key.class) results.put(f.getName(), ReflectionHelpers.getStaticField(f));
            }
            List<Object[]> pairs = new ArrayList<>();
            for (Field f : CaptureRequest.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == CaptureRequest.Key.class && results.containsKey(f.getName())) {
                    pairs.add(new Object[]{ReflectionHelpers.getStaticField(f), results.get(f.getName())});
                }
            }
            echoedKeys = pairs;
        }
        return echoedKeys;
    }

    private void output(Surface s, CaptureRequest r, Frame f) {
        Rect active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int effect = get(r, CaptureRequest.CONTROL_EFFECT_MODE, CONTROL_EFFECT_MODE_OFF);
        ImageReaderShadow reader = ImageReaderShadow.of(s);
        if (reader != null && reader.format == ImageFormat.JPEG) {
            Bitmap b = Scene.render(bitmap(reader), front, orientation, false, active, f.crop, f.gain, f.wb, effect);
            byte[] jpeg = Scene.jpeg(b, get(r, CaptureRequest.JPEG_QUALITY, (byte) 95) & 0xFF, get(r, CaptureRequest.JPEG_ORIENTATION, 0), r.get(CaptureRequest.JPEG_GPS_LOCATION));
            b.recycle();
            ByteBuffer data = ByteBuffer.allocateDirect(jpeg.length).put(jpeg);
            data.flip();
            reader.queue(data, 0, 0, f.timestamp);
        } else if (reader != null && reader.format == ImageFormat.RAW_SENSOR) {
            RggbChannelVector n = vector(Scene.gains(front ? Scene.FRONT_KELVIN : Scene.BACK_KELVIN));
            Bitmap b = Scene.render(bitmap(reader), front, orientation, false, active, active, f.gain, new float[]{1 / n.getRed(), 1, 1 / n.getBlue()}, CONTROL_EFFECT_MODE_OFF);
            BlackLevelPattern black = chars.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
            Integer white = chars.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
            Integer cfa = chars.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
            reader.queue(Scene.raw16(b, black == null ? 0 : black.getOffsetForIndex(0, 0), white == null ? 1023 : white, cfa == null ? 0 : cfa), reader.width * 2, 2, f.timestamp);
            b.recycle();
        } else if (reader == null && textures.containsKey(s)) {
            Size size = textureSizes.get(s);
            SurfaceTextureShadow texture = textures.get(s);
            boolean swap = orientation % 180 != 0;
            Bitmap frame = texture.dequeue(swap ? size.getHeight() : size.getWidth(), swap ? size.getWidth() : size.getHeight());
            texture.post(Scene.render(frame, front, orientation, true, active, f.crop, f.gain, f.wb, effect));
            previewFrames++;
        }
    }
}
