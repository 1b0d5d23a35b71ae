/*
 * Imitates an opened camera under Robolectric. On a device, createCaptureRequest takes each
 * template from the camera's own defaults. Here every template gets the same fixed settings,
 * varied only by template type and the minimum focus distance in the characteristics, such as JPEG
 * quality 95 and orientation 0. New sessions are configured through CaptureSessionShadow before
 * their state callback is posted.
 */
package pl.sollatix.camera2.host;

import static android.hardware.camera2.CaptureRequest.*;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stands in for an opened camera: request templates filled with the camera's defaults, and capture sessions on the given
 * outputs (a new one closes the old).
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {
    @RealObject CameraDeviceImpl device;
    private CaptureSessionShadow session;
    volatile boolean closed;

    CameraCharacteristics characteristics() {
        return ReflectionHelpers.getField(device, "mCharacteristics");
    }

    static Handler handler(Handler h) {
        if (h != null) return h;
        if (Looper.myLooper() == null) throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        return new Handler(Looper.myLooper());
    }

    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int template) {
        CaptureRequest.Builder b = super.createCaptureRequest(template);
        CameraCharacteristics c = characteristics();
        Float minFocus = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean still = template == CameraDevice.TEMPLATE_STILL_CAPTURE || template == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG;
        b.set(CONTROL_CAPTURE_INTENT, template);
        b.set(CONTROL_MODE, template == CameraDevice.TEMPLATE_MANUAL ? CONTROL_MODE_OFF : CONTROL_MODE_AUTO);
        b.set(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        b.set(CONTROL_AE_LOCK, false);
        b.set(CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        b.set(CONTROL_AF_MODE, minFocus == null || minFocus == 0 ? CONTROL_AF_MODE_OFF
                : template == CameraDevice.TEMPLATE_RECORD ? CONTROL_AF_MODE_CONTINUOUS_VIDEO : CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        b.set(CONTROL_AWB_MODE, CONTROL_AWB_MODE_AUTO);
        b.set(CONTROL_AWB_LOCK, false);
        b.set(CONTROL_EFFECT_MODE, CONTROL_EFFECT_MODE_OFF);
        b.set(FLASH_MODE, FLASH_MODE_OFF);
        b.set(COLOR_CORRECTION_MODE, still ? COLOR_CORRECTION_MODE_HIGH_QUALITY : COLOR_CORRECTION_MODE_FAST);
        b.set(SCALER_CROP_REGION, c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        b.set(JPEG_QUALITY, (byte) 95);
        b.set(JPEG_ORIENTATION, 0);
        return b;
    }

    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        checkIfCameraClosedOrInError();
        if (outputs == null || outputs.isEmpty()) throw new IllegalArgumentException("outputs must be a non-empty list");
        Handler h = handler(handler);
        if (session != null) session.close();
        CameraCaptureSessionImpl s = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, s, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, s, "mDeviceImpl", device);
        session = Shadow.extract(s);
        boolean configured = session.configure(this, outputs, callback, h);
        h.post(() -> {
            if (configured) callback.onConfigured(s); else callback.onConfigureFailed(s);
        });
    }

    @Implementation
    protected void close() {
        closed = true;
        if (session != null) session.close();
        super.close();
    }
}
