package pl.sollatix.camera2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that measures itself to the aspect ratio of the camera preview, as large as fits in
 * the space it is given.
 */
public class AutoFitTextureView extends TextureView {

    int ratioWidth;
    int ratioHeight;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the ratio of width to height counts, so 4000 x 3000 and 4 x 3 give the same size. Call
     * it on the main thread, since it asks for a new layout.
     */
    public void setAspectRatio(int width, int height) {
        // Zero stays allowed: it clears the ratio and the view fills its whole space again.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measurement is made first and then replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Until a ratio is set the view takes the whole space.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            // The width is the tighter side: keep it and shorten the height.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // The height is the tighter side, e.g. 2000 x 1080 at 4:3 gives 1440 x 1080. Integer
            // division rounds the derived side down.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
