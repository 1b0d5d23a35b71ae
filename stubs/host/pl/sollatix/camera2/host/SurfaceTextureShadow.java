package pl.sollatix.camera2.host;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for SurfaceTexture's buffer queue: keeps its default buffer size and the last frame a producer (the camera stand-
 * in) queued into it.
 */
@Implements(SurfaceTexture.class)
public class SurfaceTextureShadow {
    private static final Map<SurfaceTexture, Boolean> TEXTURES = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject SurfaceTexture texture;
    volatile int width, height;
    volatile Bitmap frame;
    private final Bitmap[] buffers = new Bitmap[2];
    private int next;

    static SurfaceTextureShadow of(SurfaceTexture t) {
        return t == null ? null : Shadow.extract(t);
    }

    /** The texture a Surface was made from with new Surface(SurfaceTexture), which names the Surface after it. */
    static SurfaceTextureShadow of(Surface surface) {
        Object name = ReflectionHelpers.getField(surface, "mName");
        for (SurfaceTexture t : new ArrayList<>(TEXTURES.keySet())) {
            if (t.toString().equals(name)) return of(t);
        }
        return null;
    }

    @Implementation
    protected void setDefaultBufferSize(int w, int h) {
        width = w;
        height = h;
        TEXTURES.put(texture, true);
    }

    /** A buffer of this size for the producer to draw the next frame into (two are reused in turn). */
    synchronized Bitmap dequeue(int w, int h) {
        next = (next + 1) % buffers.length;
        Bitmap b = buffers[next];
        if (b == null || b.getWidth() != w || b.getHeight() != h) buffers[next] = b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        return b;
    }

    /** Queues a frame and tells the texture's OnFrameAvailableListener. */
    void post(Bitmap b) {
        frame = b;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }
}
