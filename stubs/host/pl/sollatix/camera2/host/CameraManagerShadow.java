package pl.sollatix.camera2.host;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Stands in for the camera service: as on a phone, opening a camera takes a while, so the opened device's callbacks come some
 * frames after openCamera rather than at once.
 */
@Implements(CameraManager.class)
public class CameraManagerShadow extends ShadowCameraManager {
    static final long OPEN_MILLIS = 100;

    @Override
    @Implementation
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset) {
        // CameraManager wraps the Handler that openCamera was given.
        Handler handler = ReflectionHelpers.getField(executor, "mHandler");
        // Every callback waits a fixed 100 ms; real opening time varies.
        return super.openCameraDeviceUserAsync(cameraId, callback, r -> handler.postDelayed(r, OPEN_MILLIS), uid, oomScoreOffset);
    }
}
