package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Composition guides drawn over the preview: thirds, golden ratio or the two diagonals.
 */
public class GridlineView extends View {

    // The names are stored in the preferences, so renaming one loses the saved choice.
    public enum GridType {
        OFF,
        RULE_OF_THIRDS,
        GOLDEN_RATIO,
        DIAGONAL
    }

    GridType gridType = GridType.OFF;
    Paint linePaint;

    public GridlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        // The 0x66 alpha keeps the lines translucent over the preview.
        linePaint.setColor(0x66FFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke one density unit wide is 1 dp on any screen.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        linePaint.setAntiAlias(true);
    }

    public void setGridType(GridType gridType) {
        this.gridType = gridType;
        // Redraws with the new type; OFF draws nothing.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read at each draw, so the lines follow any change of size.
        int width = getWidth();
        int height = getHeight();
        switch (gridType) {
            case RULE_OF_THIRDS:
                drawLines(canvas, width, height, 1f / 3f, 2f / 3f);
                break;
            case GOLDEN_RATIO:
                // 0.618 is the golden section of the side; 0.382 is the same cut from the other end.
                drawLines(canvas, width, height, 0.382f, 0.618f);
                break;
            case DIAGONAL:
                // Corner to corner, crossing at the centre.
                canvas.drawLine(0, 0, width, height, linePaint);
                canvas.drawLine(width, 0, 0, height, linePaint);
                break;
            default:
                break;
        }
    }

    // two vertical and two horizontal lines, each at the given fractions of the side
    private void drawLines(Canvas canvas, int width, int height, float first, float second) {
        canvas.drawLine(width * first, 0, width * first, height, linePaint);
        canvas.drawLine(width * second, 0, width * second, height, linePaint);
        canvas.drawLine(0, height * first, width, height * first, linePaint);
        canvas.drawLine(0, height * second, width, height * second, linePaint);
    }
}
