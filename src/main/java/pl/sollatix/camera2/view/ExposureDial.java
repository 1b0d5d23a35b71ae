package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Exposure compensation dial. The values are whole EV steps, such as -2 to 2, and the dial gives
 * the fractional EV between them.
 */
public class ExposureDial extends RotaryView {

    int startIndex;
    int endIndex;
    float angle;
    int tick;
    /**
     * Reused on every draw so that onDraw allocates no points.
     */
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public ExposureDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        textPaint.setTextSize(dp(14));
    }

    /**
     * Interpolates linearly between the two neighbouring entries; e.g. position 18 with interval 8
     * and entries -2 to 2 gives 0.25. The end index is clamped so the last position stays in range.
     */
    @Override
    protected float positionToValue(float position) {
        // At the top position, e.g. 32 with interval 8 and five entries, both indices are 4 and
        // the result is the last entry, 2.
        startIndex = Math.min((int) Math.floor(position / valuesInterval), values.length - 1);
        endIndex = Math.min(startIndex + 1, values.length - 1);
        return values[startIndex] + (position - startIndex * valuesInterval) / valuesInterval * (values[endIndex] - values[startIndex]);
    }

    /**
     * Inverse of positionToValue, so 0 EV lands exactly on its tick; values outside the entries
     * clamp to the first or last tick.
     */
    @Override
    protected float valueToPosition(float value) {
        if (value <= values[0]) {
            return 0;
        }
        for (int i = 1; i < values.length; i++) {
            if (value <= values[i]) {
                // e.g. 0.25 with entries -2 to 2 and interval 8 lies between 0 and 1 at i = 3: 16
                // + 8 * 0.25 = 18.
                return valuesInterval * (i - 1) + valuesInterval * (value - values[i - 1]) / (values[i] - values[i - 1]);
            }
        }
        return valuesInterval * (values.length - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(indicatorCenter.x, indicatorCenter.y, indicatorRadius, accentPaint);
        canvas.drawCircle(center.x, center.y, radius, fillPaint);
        // Subtracting half of ascent plus descent centres the text vertically on the given y.
        canvas.drawText("EV", viewWidth - iconSize, center.y - (bigTextPaint.descent() + bigTextPaint.ascent()) / 2, bigTextPaint);

        // Ticks are drawn 16 steps on each side of the current position; subtracting the
        // rotation's remainder slides them smoothly between whole steps.
        for (int i = 0; i <= 32; i++) {
            angle = 90 + i * degreesPerStep - (rotation % degreesPerStep);
            tick = (int) (Math.floor((position + (16 - i) * stepSize) / stepSize) * stepSize);
            if (tick >= minPosition && tick <= maxPosition) {
                // Multiples of valuesInterval fall on entries and get a label; tick /
                // valuesInterval is that entry's index.
                if (tick % valuesInterval == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    // Turning the canvas by angle + 180 around the tick lays the label along the
                    // radius; restore undoes it.
                    canvas.rotate(angle + 180, tickStart.x, tickStart.y);
                    // positive steps carry a plus sign, e.g. "+1", "0", "-1"
                    canvas.drawText((values[tick / valuesInterval] > 0 ? "+" : "") + values[tick / valuesInterval], tickStart.x, tickStart.y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                    canvas.restore();
                } else {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    polarToCartesian(tickEnd, center, tickInnerRadius, angle);
                    canvas.drawLine(tickStart.x, tickStart.y, tickEnd.x, tickEnd.y, strokePaint);
                }
            }
        }
    }
}
