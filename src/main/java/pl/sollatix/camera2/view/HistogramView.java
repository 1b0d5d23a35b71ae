/*
 * Draws a bar histogram into a cached offscreen bitmap, then copies that bitmap onto the view
 * canvas. setHistogram stores the data and the mode, sets dirty and invalidates the view. onDraw
 * then passes the canvas to one of three draw methods chosen by the mode, and each rebuilds the
 * bitmap only when it is null or dirty. Bar heights are scaled so that 255 spans the full view
 * height, and the bitmap takes the size recorded in onSizeChanged.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class HistogramView extends View {

    /**
     * Chooses the draw method in onDraw: LUMINANCE and THUMBNAIL draw one bar per array entry, and
     * RGB draws one bar per group of four entries.
     */
    public enum HistogramMode {
        LUMINANCE,
        RGB,
        THUMBNAIL
    }

    DisplayMetrics metrics;
    float density;
    /**
     * Bar values on a 0..255 scale; in RGB mode, entries 4i, 4i+1 and 4i+2 hold the red, green and
     * blue values of bin i.
     */
    int[] histogram;
    int width;
    int height;
    HistogramMode mode = HistogramMode.LUMINANCE;

    Paint backgroundPaint;
    Paint barPaint;
    Paint overPaint;
    Paint greenPaint;
    Paint bluePaint;
    Paint currentPaint;

    boolean dirty;
    Bitmap bitmap;
    Canvas bitmapCanvas;

    public HistogramView(Context context) {
        super(context);
        initPaints();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x33000000);
        backgroundPaint.setStyle(Paint.Style.FILL);

        barPaint = new Paint();
        barPaint.setColor(0xFFFFFFFF);
        barPaint.setStyle(Paint.Style.FILL);

        overPaint = new Paint();
        overPaint.setColor(0xFFFF0000);
        overPaint.setStyle(Paint.Style.FILL);

        greenPaint = new Paint();
        greenPaint.setColor(0xFF00FF00);
        greenPaint.setStyle(Paint.Style.FILL);
        // ADD sums this colour with what the red pass already left in the bitmap, so red and green
        // bars that overlap show yellow, and all three together show white.
        greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        bluePaint = new Paint();
        bluePaint.setColor(0xFF0000FF);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    /**
     * Bin width is width divided by histogram.length/4; with 1024 entries (256 bins) and width
     * 512, each bin is 2 px and its bar spans x 2i to 2i+1, so the minus one leaves a gap.
     */
    protected void drawRgb(Canvas canvas) {
        if(bitmap == null || dirty) {
            bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawRect(0,0,width,height,backgroundPaint);

            // The red pass uses no transfer mode, so it paints over the background before green
            // and blue are added on top.
            currentPaint = overPaint;
            for(int i=0;i<histogram.length/4;i++) {
                bitmapCanvas.drawRect((1f*width/(histogram.length/4))*i, height-(1f*height/255)*histogram[i*4]-1, (1f*width/(histogram.length/4))*(i+1)-1,height,currentPaint);
            }

            currentPaint = greenPaint;
            for(int i=0;i<histogram.length/4;i++) {
                bitmapCanvas.drawRect((1f*width/(histogram.length/4))*i, height-(1f*height/255)*histogram[i*4+1]-1, (1f*width/(histogram.length/4))*(i+1)-1,height,currentPaint);
            }

            currentPaint = bluePaint;
            for(int i=0;i<histogram.length/4;i++) {
                bitmapCanvas.drawRect((1f*width/(histogram.length/4))*i, height-(1f*height/255)*histogram[i*4+2]-1, (1f*width/(histogram.length/4))*(i+1)-1,height,currentPaint);
            }
        }

        canvas.drawBitmap(bitmap, 0,0,null);
    }

    /**
     * Stores the array reference as given, together with the mode; the bitmap is rebuilt from them
     * on the next onDraw.
     */
    public void setHistogram(int[] histogram, HistogramMode mode) {
        this.histogram = histogram;
        this.mode = mode;
        dirty = true;
        invalidate();
    }

    /**
     * One bar per entry. Value 255 puts the top at height-height-1 = -1, so the bar fills the
     * height, while value 0 leaves a 1 px sliver.
     */
    protected void drawLuminance(Canvas canvas) {
        if(bitmap == null || dirty) {
            bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawRect(0,0,width,height,backgroundPaint);

            for(int i=0;i<histogram.length;i++) {
                // Only index 0 and the last index pass this test, so just the two end bars turn
                // red, and only when their value exceeds 50.
                if(histogram[i] > 50 && (i < 1 || i > histogram.length-2)) {
                    currentPaint = overPaint;
                } else {
                    currentPaint = barPaint;
                }
                bitmapCanvas.drawRect((1f*width/histogram.length)*i, height-(1f*height/255)*histogram[i]-1, (1f*width/histogram.length)*(i+1)-1,height,currentPaint);
            }
        }
        canvas.drawBitmap(bitmap, 0,0,null);
    }

    /**
     * Same as drawLuminance, except that each bar's right edge is the next bar's left edge, so
     * adjacent bars touch with no gap.
     */
    protected void drawThumbnail(Canvas canvas) {
        if(bitmap == null || dirty) {
            bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawRect(0,0,width,height,backgroundPaint);

            for(int i=0;i<histogram.length;i++) {
                if(histogram[i] > 50 && (i < 1 || i > histogram.length-2)) {
                    currentPaint = overPaint;
                } else {
                    currentPaint = barPaint;
                }
                bitmapCanvas.drawRect((1f*width/histogram.length)*i, height-(1f*height/255)*histogram[i]-1, (1f*width/histogram.length)*(i+1),height,currentPaint);
            }
        }
        canvas.drawBitmap(bitmap, 0,0,null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(histogram == null) return;

        // Each draw method rebuilds its bitmap only while dirty, so a redraw with no new
        // histogram paints the cached one again.
        switch (mode) {
            case LUMINANCE:
                drawLuminance(canvas);
                break;
            case RGB:
                drawRgb(canvas);
                break;
            case THUMBNAIL:
                drawThumbnail(canvas);
                break;
        }
        // Must come after the draw call; clearing it earlier would skip the rebuild for a
        // histogram that was just set.
        dirty = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These sizes are used for the bitmap built on the next rebuild.
        width = w;
        height = h;
    }
}
