/*
 * Keeps the frames pushed in through queue() and hands each out as an Image with one plane
 * whatever the format, where a platform ImageReader gives YUV images three planes.
 */
package pl.sollatix.camera2.host;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for ImageReader's buffer queue: its Surface takes frames from the camera stand-in, which it hands out as Images
 * with one plane.
 */
@Implements(ImageReader.class)
public class ImageReaderShadow {
    private static final Map<Surface, ImageReaderShadow> READERS = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject ImageReader reader;
    int width, height, format, maxImages;
    private Surface surface;
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    private final List<Image> acquired = new ArrayList<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private boolean closed;

    static ImageReaderShadow of(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("The image dimensions must be positive");
        if (maxImages < 1) throw new IllegalArgumentException("Maximum outstanding image count must be at least 1");
        ImageReader reader = Shadow.newInstanceOf(ImageReader.class);
        ImageReaderShadow s = Shadow.extract(reader);
        s.width = width;
        s.height = height;
        s.format = format;
        s.maxImages = maxImages;
        // Unlike the platform's, this Surface is not backed by a buffer queue, so a producer must
        // find the reader through of() and call queue() to deliver a frame.
        s.surface = new Surface();
        ReflectionHelpers.setField(ImageReader.class, reader, "mWidth", width);
        ReflectionHelpers.setField(ImageReader.class, reader, "mHeight", height);
        ReflectionHelpers.setField(ImageReader.class, reader, "mFormat", format);
        ReflectionHelpers.setField(ImageReader.class, reader, "mMaxImages", maxImages);
        READERS.put(s.surface, s);
        return reader;
    }

    @Implementation
    protected Surface getSurface() {
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
        if (l != null && h == null && Looper.myLooper() == null) throw new IllegalArgumentException("handler is null but the current thread is not a looper");
        listener = l;
        handler = l == null ? null : h != null ? h : new Handler(Looper.myLooper());
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (closed) throw new IllegalStateException("ImageReader is closed");
        if (acquired.size() >= maxImages) throw new IllegalStateException(String.format("maxImages (%d) has already been acquired, call #close before acquiring more.", maxImages));
        Frame f = queue.poll();
        if (f == null) return null;
        Image image = new FrameImage(f);
        acquired.add(image);
        return image;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (queue.size() > 1) queue.poll();
        return acquireNextImage();
    }

    @Implementation
    protected void close() {
        synchronized (this) {
            closed = true;
            queue.clear();
            listener = null;
        }
        for (Image i : new ArrayList<>(acquired)) i.close();
        READERS.remove(surface);
    }

    /** Called by the camera stand-in: queues a frame (dropping the oldest when all buffers are taken) and tells the listener on its handler. */
    void queue(ByteBuffer data, int rowStride, int pixelStride, long timestamp) {
        final ImageReader.OnImageAvailableListener l;
        final Handler h;
        synchronized (this) {
            if (closed) return;
            while (!queue.isEmpty() && queue.size() + acquired.size() >= maxImages) queue.poll();
            queue.add(new Frame(data, rowStride, pixelStride, timestamp));
            l = listener;
            h = handler;
        }
        if (l != null) h.post(() -> l.onImageAvailable(reader));
    }

    private static final class Frame {
        final ByteBuffer data;
        final int rowStride, pixelStride;
        final long timestamp;

        Frame(ByteBuffer data, int rowStride, int pixelStride, long timestamp) {
            this.data = data;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.timestamp = timestamp;
        }
    }

    private final class FrameImage extends Image {
        private final Frame frame;
        private final Plane[] planes;

        FrameImage(Frame f) {
            frame = f;
            mIsImageValid = true;
            planes = new Plane[]{new Plane() {
                @Override public int getRowStride() { return frame.rowStride; }
                @Override public int getPixelStride() { return frame.pixelStride; }
                @Override public ByteBuffer getBuffer() { throwISEIfImageIsInvalid(); return frame.data; }
            }};
        }

        @Override public int getFormat() { throwISEIfImageIsInvalid(); return format; }
        @Override public int getWidth() { throwISEIfImageIsInvalid(); return width; }
        @Override public int getHeight() { throwISEIfImageIsInvalid(); return height; }
        @Override public long getTimestamp() { throwISEIfImageIsInvalid(); return frame.timestamp; }
        /**
         * Transform and scaling mode are always 0 here rather than read from a buffer.
         */
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { throwISEIfImageIsInvalid(); return planes.clone(); }

        @Override
        public void close() {
            synchronized (ImageReaderShadow.this) {
                if (mIsImageValid) acquired.remove(this);
                mIsImageValid = false;
            }
        }
    }
}
