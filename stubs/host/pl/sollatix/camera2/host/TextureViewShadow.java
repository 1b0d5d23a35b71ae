package pl.sollatix.camera2.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for TextureView's hardware layer: once laid out and attached it gets a SurfaceTexture and reports it available;
 * getBitmap and software draws show the last frame queued into that texture, through the view's transform.
 */
@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {
    @RealObject TextureView view;
    private boolean pending;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        makeAvailable();
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
        makeAvailable();
    }

    private void makeAvailable() {
        if (pending || view.getSurfaceTexture() != null || view.getWidth() == 0 || view.getHeight() == 0 || !view.isAttachedToWindow()) return;
        pending = true;
        view.post(() -> {
            pending = false;
            if (view.getSurfaceTexture() != null || !view.isAttachedToWindow()) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
            texture.setOnFrameAvailableListener(ReflectionHelpers.getField(view, "mUpdateListener"), new Handler(Looper.getMainLooper()));
            ReflectionHelpers.setField(TextureView.class, view, "mSurface", texture);
            TextureView.SurfaceTextureListener l = view.getSurfaceTextureListener();
            if (l != null) l.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        });
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null && view.isAvailable() && view.getWidth() > 0 && view.getHeight() > 0) {
            Canvas c = new Canvas(bitmap);
            c.scale((float) bitmap.getWidth() / view.getWidth(), (float) bitmap.getHeight() / view.getHeight());
            paint(c);
        }
        return bitmap;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view).draw(canvas);
        paint(canvas);
    }

    @Implementation(methodName = "getTextureLayer", minSdk = 31)
    protected Object getTextureLayerRPlus() {
        return null;
    }

    private void paint(Canvas c) {
        SurfaceTextureShadow t = SurfaceTextureShadow.of(view.getSurfaceTexture());
        Bitmap frame = t == null ? null : t.frame;
        if (frame == null) return;
        c.save();
        c.concat(view.getTransform(new Matrix()));
        c.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        c.restore();
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct void onAttachedToWindow();
        @Direct void onSizeChanged(int w, int h, int oldw, int oldh);
        @Direct void draw(Canvas canvas);
    }
}
