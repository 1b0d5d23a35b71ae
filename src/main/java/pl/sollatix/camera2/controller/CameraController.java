package pl.sollatix.camera2.controller;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import pl.sollatix.camera2.view.AutoFitTextureView;

/**
 * Drives one camera through camera2: a preview on the texture, a JPEG reader and, when asked for,
 * a RAW reader. Every control writes its request keys into one settings map, and each request,
 * the repeating preview as well as a still, is built from its template plus that map, so a
 * setting holds until another control replaces it. Requests are built on the main thread, where
 * the controls are called; results and images arrive on a background thread.
 */
public class CameraController extends CameraCompatibility {

    public enum FocusMode {AUTO, TOUCH, MANUAL}

    /** ISO stops offered by the ISO dial, where the sensor's sensitivity range allows them. */
    private static final long[] ISO_STOPS = {50, 100, 200, 400, 800, 1600, 3200, 6400};

    /** Shutter speeds in third stops, offered where the sensor's exposure-time range allows. */
    private static final String[] SHUTTER_SPEEDS = {"1/8000", "1/6400", "1/5000", "1/4000",
            "1/3200", "1/2500", "1/2000", "1/1600", "1/1250", "1/1000", "1/800", "1/640", "1/500",
            "1/400", "1/320", "1/250", "1/200", "1/160", "1/125", "1/100", "1/80", "1/60", "1/50",
            "1/40", "1/30", "1/25", "1/20", "1/15", "1/13", "1/10", "1/8", "1/6", "1/5", "1/4",
            "0.3s", "0.4s", "0.5s", "0.6s", "0.8s", "1s", "1.3s", "1.6s", "2s", "2.5s", "3.2s",
            "4s", "5s", "6s", "8s", "10s", "13s", "15s", "20s", "25s", "30s"};

    /** Wavelengths in nm standing for the R, G, G and B channels in the white balance model. */
    private static final double[] WAVELENGTHS = {610, 550, 550, 465};

    /** The second radiation constant of Planck's law, in nm K. */
    private static final double C2 = 1.4388e7;

    /**
     * Indexed by captureOrientation / 90, so the order must stay 0, 90, 180 and 270 degrees.
     */
    private static final int[] EXIF_ORIENTATIONS = {ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270};

    /** CameraMetadata.LENS_FACING_BACK or LENS_FACING_FRONT, set before open(). */
    public int lensFacing = CameraMetadata.LENS_FACING_BACK;
    /** Set before open(); 0 x 0 or a size the camera lacks means its largest JPEG size. */
    public int pictureWidth, pictureHeight;
    /** The AE mode that auto exposure uses: CONTROL_AE_MODE_ON, ON_AUTO_FLASH or ON_ALWAYS_FLASH. */
    public int exposureMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
    /**
     * Read whenever a session is created: at open and at each setRawOutput.
     */
    public boolean rawRequested;

    public boolean flashSupported, focusSupported, isoSupported, speedSupported, whiteBalanceSupported;
    public float maxZoom;
    public Rect activeArraySize;
    /** In diopters; 0 is infinity. */
    public Float minimumFocusDistance;
    public long[] isoValues, exposureTimeValues, exposureCompensationValues;
    public String[] exposureTimeCaptions;
    public Rational exposureCompensationStep;

    public FocusMode focusMode = FocusMode.AUTO;
    /**
     * releaseCaptureArmed is true from startShutterHold until releaseShutterHold.
     */
    public boolean focusLocked, exposureLocked, whiteBalanceLocked, releaseCaptureArmed;
    /** Set by every open, which puts the manual controls back to auto; the caller clears it. */
    public boolean exposureResetPending;

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private AutoFitTextureView textureView;
    private Surface previewSurface;
    private Size previewSize;
    private CameraCharacteristics characteristics;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Volatile because createSession and closeReaders write these on the background thread, while
     * capture and the onConfigured check read them on the main thread.
     */
    private volatile ImageReader jpegReader, rawReader;
    /**
     * Touched on the main thread only: the controls write it there and newRequest reads it there.
     */
    private final Map<CaptureRequest.Key<?>, Object> settings = new HashMap<>();
    private int sensorOrientation, rotation, captureOrientation, effectIndex;
    private int[] effects;
    private Location location;
    private RggbChannelVector lockedGains;
    private float lockedTemperature;
    /** The RAW image and the result of its capture arrive apart; the DNG needs both. */
    private Image rawImage;
    private CaptureResult rawResult;
    /** RAW switches posted to the background thread and not yet through createSession. */
    private final AtomicInteger switchesPending = new AtomicInteger();

    public CameraController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTextureView(AutoFitTextureView textureView) {
        this.textureView = textureView;
    }

    public void open() {
        // A new thread and handler on every open; close quits this one.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Posted, so that what the caller sets right after open() (exposureMode, rawRequested) is
        // in place when the camera is configured.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // textureView must be given through setTextureView before open.
                if (textureView.isAvailable()) openCamera();
                else textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        });
    }

    public void close() {
        // Drops a pending openCamera and any posted onConfigured, so a session that finishes
        // configuring after close is never installed or started.
        mainHandler.removeCallbacksAndMessages(null);
        if (session != null) session.close();
        if (camera != null) camera.close();
        session = null;
        camera = null;
        // The readers are closed on the background thread, after any image it is still saving.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                closeReaders();
            }
        });
        // quitSafely still runs the closeReaders posted above, and any save queued before it,
        // before the thread ends.
        backgroundThread.quitSafely();
    }

    public Size[] getPictureSizes() {
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // When no camera faces lensFacing, the loop ends on the last camera listed. Either
            // way, characteristics belong to the cameraId that is opened.
            for (String id : manager.getCameraIdList()) {
                cameraId = id;
                characteristics = manager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) break;
            }
            // readCharacteristics comes before resetToAuto, whose setAutoExposure reads
            // flashSupported.
            readCharacteristics();
            resetToAuto();

            Size pictureSize = new Size(pictureWidth, pictureHeight);
            if (!Arrays.asList(getPictureSizes()).contains(pictureSize)) pictureSize = largest(getPictureSizes());
            pictureWidth = pictureSize.getWidth();
            pictureHeight = pictureSize.getHeight();

            // Comes after the picture size is settled, because choosePreviewSize compares aspect
            // ratios against pictureWidth and pictureHeight.
            previewSize = choosePreviewSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class));
            // The screen is portrait and the sensor landscape, so the preview's width runs down
            // the view.
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

            manager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void readCharacteristics() {
        List<Integer> capabilities = new ArrayList<>();
        for (int capability : characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
            capabilities.add(capability);
        }
        manualControlSupported = capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        manualSettingsSupported = capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING);
        rawSupported = capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW);

        flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A fixed-focus lens reports a minimum focus distance of 0.
        focusSupported = manualControlSupported && minimumFocusDistance > 0;
        isoSupported = manualControlSupported;
        speedSupported = manualControlSupported;
        whiteBalanceSupported = manualSettingsSupported;

        maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);

        // The sensitivity and exposure-time ranges are only reported with manual sensor control.
        if (manualControlSupported) {
            Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            List<Long> isos = new ArrayList<>();
            for (long iso : ISO_STOPS) {
                // Stops outside the sensor's range are left out, so isoValues can be shorter than
                // ISO_STOPS, or empty.
                if (isoRange.contains((int) iso)) isos.add(iso);
            }
            isoValues = toArray(isos);

            Range<Long> timeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            List<Long> times = new ArrayList<>();
            List<String> captions = new ArrayList<>();
            for (String speed : SHUTTER_SPEEDS) {
                // E.g. "1/125" gives 8,000,000 ns and "0.3s" gives 300,000,000 ns; integer
                // division truncates "1/6" to 166,666,666 ns. Value and caption are added
                // together, so both arrays stay index-aligned and in SHUTTER_SPEEDS order.
                long nanos = speed.startsWith("1/")
                        ? 1000000000L / Long.parseLong(speed.substring(2))
                        : Math.round(Double.parseDouble(speed.replace("s", "")) * 1e9);
                if (timeRange.contains(nanos)) {
                    times.add(nanos);
                    captions.add(speed);
                }
            }
            exposureTimeValues = toArray(times);
            exposureTimeCaptions = captions.toArray(new String[0]);
        }

        // The range is in steps; the dial offers the whole EVs inside it, e.g. -12..12 steps of
        // 1/6 EV give -2..2.
        Range<Integer> evRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        exposureCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Rounded inward so every offered EV lies inside the range: -13 steps of 1/6 EV is about
        // -2.17 EV, rounded up to -2. The values are whole EVs, not steps; at 1/6 EV, one EV is 6
        // steps.
        int lowest = (int) Math.ceil((double) evRange.getLower() * exposureCompensationStep.getNumerator() / exposureCompensationStep.getDenominator());
        int highest = (int) Math.floor((double) evRange.getUpper() * exposureCompensationStep.getNumerator() / exposureCompensationStep.getDenominator());
        exposureCompensationValues = new long[highest - lowest + 1];
        for (int i = 0; i < exposureCompensationValues.length; i++) {
            exposureCompensationValues[i] = lowest + i;
        }
    }

    /**
     * Zoom and colour effect carry over to a reopened camera; exposure, focus and white balance go
     * back to auto.
     */
    private void resetToAuto() {
        // Removing from keySet removes those entries from the map.
        settings.keySet().retainAll(Arrays.asList(CaptureRequest.SCALER_CROP_REGION, CaptureRequest.CONTROL_EFFECT_MODE));
        setAutoExposure();
        setAutoFocus();
        setAutoWhiteBalance();
        exposureResetPending = true;
    }

    /**
     * At most 1920 x 1080, the largest preview every camera streams beside a full-size JPEG, and
     * of the picture's aspect ratio as near as the sizes allow, the larger on a tie.
     */
    private Size choosePreviewSize(Size[] sizes) {
        Size best = null;
        for (Size size : sizes) {
            // The sizes are landscape, so width is held to 1920 and height to 1080.
            if (size.getWidth() > 1920 || size.getHeight() > 1080) continue;
            if (best == null || aspectError(size) < aspectError(best)
                    || (aspectError(size) == aspectError(best) && size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // Null when every size exceeds 1920 x 1080.
        return best;
    }

    private float aspectError(Size size) {
        // E.g. for a 4032 x 3024 picture (ratio 1.333), 1440 x 1080 scores 0 and 1920 x 1080
        // scores about 0.444.
        return Math.abs((float) size.getWidth() / size.getHeight() - (float) pictureWidth / pictureHeight);
    }

    private static Size largest(Size[] sizes) {
        // sizes must hold at least one entry.
        Size largest = sizes[0];
        for (Size size : sizes) {
            // Areas are multiplied as long so the product cannot overflow int. On equal areas the
            // first size listed stays.
            if ((long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) largest = size;
        }
        return largest;
    }

    private static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Runs on the background thread: on open, and again when RAW output is switched. The
     * announcement tells the listener once the first preview request of an open is running.
     */
    private void createSession(final boolean announceReady) {
        // Runs on the thread that also runs the image listeners, so no image of the old readers is
        // mid-save while they close.
        closeReaders();
        // Up to two images per reader may be held at once. The JPEG listener closes each one as
        // soon as its bytes are copied.
        jpegReader = ImageReader.newInstance(pictureWidth, pictureHeight, ImageFormat.JPEG, 2);
        jpegReader.setOnImageAvailableListener(jpegListener, backgroundHandler);
        // Here rather than on open: the relayout that setAspectRatio asks for sets the buffer
        // back to the view's size.
        SurfaceTexture texture = textureView.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewSurface = new Surface(texture);
        List<Surface> outputs = new ArrayList<>(Arrays.asList(previewSurface, jpegReader.getSurface()));
        // Without both, rawReader stays null from closeReaders, and capture adds no RAW target.
        if (rawRequested && rawSupported) {
            Size rawSize = largest(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.RAW_SENSOR));
            rawReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 2);
            rawReader.setOnImageAvailableListener(rawListener, backgroundHandler);
            outputs.add(rawReader.getSurface());
        }
        // Kept so the posted onConfigured can tell whether this session still belongs to the
        // current readers, since any later createSession replaces jpegReader first.
        final ImageReader sessionReader = jpegReader;
        try {
            camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(final CameraCaptureSession configured) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A RAW switch made since has closed this session, or will, for a newer one.
                            if (sessionReader != jpegReader || switchesPending.get() > 0) return;
                            // session is set before updatePreview, which sends nothing while it is
                            // null.
                            session = configured;
                            updatePreview();
                            if (announceReady) listener.onCameraReady();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeReaders() {
        if (jpegReader != null) jpegReader.close();
        if (rawReader != null) rawReader.close();
        jpegReader = null;
        rawReader = null;
        // A RAW image or result still waiting for its partner belonged to the old readers.
        rawImage = null;
        rawResult = null;
    }

    /**
     * A request from the template with the current settings, going to the target.
     */
    @SuppressWarnings("unchecked")
    private CaptureRequest.Builder newRequest(int template, Surface target) throws CameraAccessException {
        CaptureRequest.Builder builder = camera.createCaptureRequest(template);
        builder.addTarget(target);
        for (Map.Entry<CaptureRequest.Key<?>, Object> setting : settings.entrySet()) {
            builder.set((CaptureRequest.Key<Object>) setting.getKey(), setting.getValue());
        }
        // A repeating FLASH_MODE_SINGLE would fire on every frame; only stills use the flash mode.
        if (template == CameraDevice.TEMPLATE_PREVIEW) builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        return builder;
    }

    /**
     * Only records the value. The preview changes when updatePreview next runs, and a still takes
     * the value at capture.
     */
    private <T> void set(CaptureRequest.Key<T> key, T value) {
        settings.put(key, value);
    }

    private void remove(CaptureRequest.Key<?>... keys) {
        settings.keySet().removeAll(Arrays.asList(keys));
    }

    /** Nothing is sent before the session is ready, while it opens or restarts. */
    private void updatePreview() {
        if (session == null) return;
        try {
            session.setRepeatingRequest(newRequest(CameraDevice.TEMPLATE_PREVIEW, previewSurface).build(), previewCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** One preview frame carrying the AF and AE precapture triggers. */
    private void trigger(int afTrigger, int aePrecaptureTrigger) {
        if (session == null) return;
        try {
            CaptureRequest.Builder builder = newRequest(CameraDevice.TEMPLATE_PREVIEW, previewSurface);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aePrecaptureTrigger);
            // Sent once rather than as the repeating request, so the triggers act on a single
            // frame.
            session.capture(builder.build(), previewCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void capture() {
        if (session == null) return;
        try {
            CaptureRequest.Builder builder = newRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, jpegReader.getSurface());
            if (rawReader != null) builder.addTarget(rawReader.getSurface());
            // As CaptureRequest.JPEG_ORIENTATION describes: a front camera is mirrored, so the
            // device's rotation counts the other way.
            int deviceRotation = lensFacing == CameraMetadata.LENS_FACING_FRONT ? -rotation : rotation;
            // The + 360 keeps the sum non-negative where the front camera subtracts, because %
            // keeps the sign. E.g. a back sensor at 90 with the device at 270 gives 0, and a front
            // sensor at 270 with the device at 90 gives 180. The result also indexes
            // EXIF_ORIENTATIONS for the DNG.
            captureOrientation = (sensorOrientation + deviceRotation + 360) % 360;
            builder.set(CaptureRequest.JPEG_ORIENTATION, captureOrientation);
            if (location != null) builder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
            session.capture(builder.build(), stillCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** Locks focus and exposure for a shot taken on release. */
    public void startShutterHold() {
        // Set with the precapture trigger, the lock takes hold once the precapture metering ends.
        set(CaptureRequest.CONTROL_AE_LOCK, true);
        updatePreview();
        trigger(CameraMetadata.CONTROL_AF_TRIGGER_START, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        releaseCaptureArmed = true;
    }

    public void releaseShutterHold() {
        // The still is built while CONTROL_AE_LOCK is still in the settings, so it takes the
        // exposure held since startShutterHold. The lock is lifted only afterwards.
        capture();
        remove(CaptureRequest.CONTROL_AE_LOCK);
        updatePreview();
        // CANCEL releases the focus locked by the START trigger of startShutterHold.
        trigger(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        releaseCaptureArmed = false;
    }

    /** In steps of exposureCompensationStep EV. */
    public void setExposureCompensation(int steps) {
        set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
        updatePreview();
    }

    /** The flash goes off with it, so auto exposure comes back without flash. */
    public void enableManualExposure() {
        exposureMode = CameraMetadata.CONTROL_AE_MODE_ON;
        set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        // exposureLocked marks manual exposure; nextFlashMode reads it to drive FLASH_MODE instead
        // of the AE mode.
        exposureLocked = true;
        updatePreview();
    }

    public void setIsoAndExposureTime(int iso, long exposureTimeNanos) {
        set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTimeNanos);
        updatePreview();
    }

    /** A camera without a flash only has the plain AE mode. */
    public void setAutoExposure() {
        set(CaptureRequest.CONTROL_AE_MODE, flashSupported ? exposureMode : CameraMetadata.CONTROL_AE_MODE_ON);
        // FLASH_MODE goes too, so a flash chosen in manual exposure does not carry over under the
        // AE mode's own flash control.
        remove(CaptureRequest.SENSOR_SENSITIVITY, CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureRequest.FLASH_MODE);
        exposureLocked = false;
        updatePreview();
    }

    /**
     * In manual exposure the flash is driven directly: FLASH_MODE toggles between OFF and SINGLE
     * and is returned. Otherwise exposureMode steps ON, ON_AUTO_FLASH, ON_ALWAYS_FLASH and round
     * again, and the new mode is returned.
     */
    public int nextFlashMode() {
        if (exposureLocked) {
            // A FLASH_MODE never set counts as off, so the first press gives SINGLE. No preview
            // update is sent, because preview requests force FLASH_MODE_OFF and only the next
            // still uses this value.
            int flashMode = Objects.equals(settings.get(CaptureRequest.FLASH_MODE), CameraMetadata.FLASH_MODE_SINGLE)
                    ? CameraMetadata.FLASH_MODE_OFF : CameraMetadata.FLASH_MODE_SINGLE;
            set(CaptureRequest.FLASH_MODE, flashMode);
            return flashMode;
        }
        // Stepping by one assumes exposureMode is ON, ON_AUTO_FLASH or ON_ALWAYS_FLASH, which are
        // the consecutive constants 1, 2 and 3.
        exposureMode = exposureMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                ? CameraMetadata.CONTROL_AE_MODE_ON : exposureMode + 1;
        set(CaptureRequest.CONTROL_AE_MODE, exposureMode);
        updatePreview();
        return exposureMode;
    }

    public int lockAutoFlash() {
        exposureMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
        set(CaptureRequest.CONTROL_AE_MODE, exposureMode);
        updatePreview();
        return exposureMode;
    }

    public <T> void setCaptureParameter(CaptureRequest.Key<T> key, T value) {
        set(key, value);
        updatePreview();
    }

    /** Focuses once on the regions and holds that focus until auto focus is set again. */
    public void setAfRegions(MeteringRectangle[] regions) {
        set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        focusMode = FocusMode.TOUCH;
        focusLocked = true;
        updatePreview();
        // The repeating request has switched to AF_MODE_AUTO before this trigger, so the single
        // scan runs in that mode and the lens then stays where it stopped.
        trigger(CameraMetadata.CONTROL_AF_TRIGGER_START, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    }

    /** Touch focus on the whole frame. A manual focus distance is left as it is. */
    public void beginTouchFocus() {
        if (focusMode == FocusMode.MANUAL) return;
        setAfRegions(new MeteringRectangle[]{new MeteringRectangle(0, 0, activeArraySize.width(),
                activeArraySize.height(), MeteringRectangle.METERING_WEIGHT_MAX)});
    }

    /** Back to the template's AF mode, continuous picture on a camera that focuses. */
    public void setAutoFocus() {
        remove(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.LENS_FOCUS_DISTANCE);
        focusMode = FocusMode.AUTO;
        focusLocked = false;
        updatePreview();
    }

    /** In diopters, from 0 (infinity) to minimumFocusDistance. */
    public void setFocusDistance(float distance) {
        set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
        focusMode = FocusMode.MANUAL;
        updatePreview();
    }

    /**
     * Holds the colour correction that auto white balance last chose. These gains also calibrate
     * setWhiteBalanceTemperature to this sensor.
     */
    public void lockWhiteBalance(ColorSpaceTransform transform, RggbChannelVector gains) {
        lockedGains = gains;
        lockedTemperature = whiteBalanceToValue(gains);
        set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF);
        set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
        set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, transform);
        set(CaptureRequest.COLOR_CORRECTION_GAINS, gains);
        whiteBalanceLocked = true;
        updatePreview();
    }

    /**
     * The light is taken as a black body (Wien's approximation of Planck's law, sampled at the
     * channel wavelengths), and the gains cancel it: each channel's gain goes as
     * exp(C2 / (wavelength * kelvin)). They are moved from the locked gains by the change from
     * the locked temperature, so the sensor's own balance between channels stays, and scaled so
     * the smallest gain is 1. Call it after lockWhiteBalance.
     */
    public void setWhiteBalanceTemperature(int kelvin) {
        float[] gains = new float[4];
        float smallest = Float.MAX_VALUE;
        for (int i = 0; i < gains.length; i++) {
            // Only the change from the locked temperature enters the exponent. E.g. locked at 5000
            // K and set to 4000 K, red is multiplied by about 3.25 and blue by about 4.70, so blue
            // rises about 1.45 times against red. Dividing by the smallest gain then brings the
            // lowest channel to exactly 1.
            gains[i] = lockedGains.getComponent(i) * (float) Math.exp(C2 / WAVELENGTHS[i] * (1.0 / kelvin - 1.0 / lockedTemperature));
            smallest = Math.min(smallest, gains[i]);
        }
        set(CaptureRequest.COLOR_CORRECTION_GAINS, new RggbChannelVector(gains[0] / smallest,
                gains[1] / smallest, gains[2] / smallest, gains[3] / smallest));
        updatePreview();
    }

    /**
     * The temperature, within 1000..10000 K, whose black-body light these gains cancel, read from
     * their red to blue ratio: ln(red / blue) = 5 ln(610 / 465) + C2 (1/610 - 1/465) / kelvin. It
     * is the exact inverse of setWhiteBalanceTemperature.
     */
    public float whiteBalanceToValue(RggbChannelVector gains) {
        // The denominator C2/610 - C2/465 is about -7355, so a larger red to blue ratio gives
        // fewer mireds, a hotter temperature. E.g. red 2.0 and blue 1.5 give about 145 mireds,
        // about 6880 K.
        double mired = 1e6 * (Math.log(gains.getRed() / gains.getBlue()) - 5 * Math.log(WAVELENGTHS[0] / WAVELENGTHS[3]))
                / (C2 / WAVELENGTHS[0] - C2 / WAVELENGTHS[3]);
        // Clamped in mireds (1e6 / K), which also sends gains past the hot end to 10000 K.
        return (float) (1e6 / Math.max(100, Math.min(1000, mired)));
    }

    /** An AWB preset such as CONTROL_AWB_MODE_DAYLIGHT. */
    public void setWhiteBalanceMode(int awbMode) {
        set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
        whiteBalanceLocked = false;
        updatePreview();
    }

    /** Back to the template's AWB, which ignores the colour correction keys. */
    public void setAutoWhiteBalance() {
        remove(CaptureRequest.CONTROL_AWB_MODE);
        whiteBalanceLocked = false;
        updatePreview();
    }

    /** From 1 to maxZoom: the crop keeps the centre of the active array. */
    public void setZoom(float zoom) {
        // E.g. a 4000 x 3000 array at zoom 2 gives a 2000 x 1500 crop with its corner at 1000,
        // 750. Crop coordinates are relative to the active array.
        int width = Math.round(activeArraySize.width() / zoom);
        int height = Math.round(activeArraySize.height() / zoom);
        int left = (activeArraySize.width() - width) / 2;
        int top = (activeArraySize.height() - height) / 2;
        set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
        updatePreview();
    }

    /** Moves to the camera's next colour effect, applies it and returns it. */
    public int nextEffect() {
        // The modulo keeps the index within effects even when a reopened camera lists fewer of
        // them. The first call moves to index 1.
        effectIndex = (effectIndex + 1) % effects.length;
        set(CaptureRequest.CONTROL_EFFECT_MODE, effects[effectIndex]);
        updatePreview();
        return effects[effectIndex];
    }

    /** Restarts the session with or without the RAW reader. */
    public void setRawOutput(boolean raw) {
        // Set on the main thread before posting, so the createSession that runs next reads the new
        // value.
        rawRequested = raw;
        // A second switch can come before the session from the first is configured.
        if (session != null) session.close();
        session = null;
        // Counted on the main thread before posting, so a session that finishes configuring in the
        // meantime finds the switch pending and is not installed.
        switchesPending.incrementAndGet();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                createSession(false);
                // Decremented right after createSession returns. That is before this session's
                // onConfigured can run on this same thread, so when the main thread checks, only a
                // later switch is still counted.
                switchesPending.decrementAndGet();
            }
        });
    }

    /** Goes into the JPEG and DNG of later shots. */
    public void setLocation(Location location) {
        this.location = location;
    }

    /** The device's rotation from its natural orientation, 0, 90, 180 or 270. */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    private static byte[] planeBytes(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        // Read through a duplicate, so that DngCreator still finds the buffer at its start.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private void saveRawWhenComplete() {
        // Called both when the RAW image arrives and when the still's result does, on the
        // background thread either way. Whichever comes second writes the DNG.
        if (rawImage == null || rawResult == null) return;
        byte[] bytes = planeBytes(rawImage);
        File file = MediaHelper.newMediaFile(MediaHelper.MediaType.RAW);
        try (FileOutputStream out = new FileOutputStream(file)) {
            DngCreator dngCreator = new DngCreator(characteristics, rawResult).setOrientation(EXIF_ORIENTATIONS[captureOrientation / 90]);
            if (location != null) dngCreator.setLocation(location);
            dngCreator.writeImage(out, rawImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing frees the RAW reader's slot, and clearing both fields starts the next shot's
        // pair afresh.
        rawImage.close();
        rawImage = null;
        rawResult = null;
        // The listener gets the bytes before the media scan; onMediaSaved follows once the scan
        // answers.
        listener.onRawSaved(bytes, file);
        MediaHelper.scanFile(file, context, scanCallback);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            camera = device;
            // Runs on the background thread, this callback's handler. Passing true asks for
            // onCameraReady once the preview runs.
            createSession(true);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            device.close();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            device.close();
        }
    };

    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            listener.onCaptureCompleted(session, request, result);
        }
    };

    private final CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            listener.onShutterFired(request);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            listener.onShutterFinished(request, result);
            // Kept for every still; saveRawWhenComplete writes only once a RAW image has also
            // come.
            rawResult = result;
            saveRawWhenComplete();
        }
    };

    private final ImageReader.OnImageAvailableListener jpegListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            byte[] bytes = planeBytes(image);
            // Closed before the file write, which frees the reader's slot for the next shot.
            image.close();
            File file = MediaHelper.newMediaFile(MediaHelper.MediaType.JPEG);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            listener.onImageAvailable(bytes);
            MediaHelper.scanFile(file, context, scanCallback);
        }
    };

    private final ImageReader.OnImageAvailableListener rawListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            rawImage = reader.acquireNextImage();
            saveRawWhenComplete();
        }
    };

    private final MediaHelper.ScanCallback scanCallback = new MediaHelper.ScanCallback() {
        @Override
        public void onScanned(String path, Uri uri) {
            listener.onMediaSaved(path, uri);
        }
    };

    public interface Listener {
        void onCameraReady();

        void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result);

        void onMediaSaved(String path, Uri uri);

        void onShutterFired(CaptureRequest request);

        void onShutterFinished(CaptureRequest request, CaptureResult result);

        void onRawSaved(byte[] bytes, File file);

        void onImageAvailable(byte[] bytes);
    }
}
