package pl.sollatix.camera2.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.animation.RenderNodeAnimator;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeRenderNodeAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the render thread that runs the circular reveals: a started reveal animation ends
 * after its duration.
 */
@Implements(value = RenderNodeAnimator.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class RenderThreadShadow extends ShadowNativeRenderNodeAnimator {
    @RealObject RenderNodeAnimator animator;

    @Implementation
    protected void start() {
        reflector(Animation.class, animator).start();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (animator.isRunning()) reflector(Animation.class, animator).onFinished();
        }, animator.getDuration());
    }

    @ForType(RenderNodeAnimator.class)
    interface Animation {
        @Direct
        void start();

        void onFinished();
    }
}
