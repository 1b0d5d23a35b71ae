/*
 * Turns the shared rotary dial into a flash mode picker. The position maps linearly to a
 * fractional index into values: position divided by valuesInterval. Each frame draws the indicator
 * dot, the dial face and a tinted flash icon, then up to 33 ticks around the current position.
 * Ticks on whole indexes get the matching caption and the others get a short line, so captions
 * must have one entry per labelled tick.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.sollatix.camera2.R;

/**
 * Flash mode dial. Its value is the fractional index into values, and the labelled ticks show the
 * captions, which must line up with values.
 */
public class FlashDial extends RotaryView {

    /**
     * Scratch fields that onDraw reuses for every tick, so drawing allocates no new points.
     */
    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public FlashDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // mutated so the tint does not reach the flash button, which draws the same icon
        indicatorDrawable = context.getDrawable(R.drawable.ic_flash_14).mutate();
        indicatorDrawable.setTint(0x22FFFFFF);
    }

    @Override
    protected float positionToValue(float position) {
        // e.g. position 6 with interval 4 gives 1.5
        return position / valuesInterval;
    }

    @Override
    protected float valueToPosition(float value) {
        // Inverse of positionToValue: value 1.5 with interval 4 gives position 6, the same pair as
        // the example above.
        return value * valuesInterval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(indicatorCenter.x, indicatorCenter.y, indicatorRadius, accentPaint);
        canvas.drawCircle(center.x, center.y, radius, fillPaint);

        // A square of side 2 * tickGap, centred on the dial's middle height at iconPadding in from
        // the right edge.
        indicatorDrawable.setBounds(viewWidth - iconPadding - tickGap, center.y - tickGap, viewWidth - iconPadding + tickGap, center.y + tickGap);
        indicatorDrawable.draw(canvas);

        // i runs 0 to 32, and i = 16 stands for the current position; each step of i moves the
        // angle on by degreesPerStep.
        for (int i = 0; i <= 32; i++) {
            // Subtracting the part of rotation below one step makes the ticks slide with the dial
            // instead of jumping a whole step at a time.
            angle = 90 + i * degreesPerStep - (rotation % degreesPerStep);
            // Lower i gives higher positions. With position 6 and stepSize 1, i = 0 gives tick 22
            // and i = 32 gives -10, which the range check below skips.
            tick = (int) (Math.floor((position + (16 - i) * stepSize) / stepSize) * stepSize);
            if (tick >= minPosition && tick <= maxPosition) {
                // Only multiples of valuesInterval carry a caption. With interval 4, tick 8 shows
                // captions[2].
                if (tick % valuesInterval == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    // Rotating by angle + 180 around the tick's outer point makes the caption run
                    // along the radius.
                    canvas.rotate(angle + 180, tickStart.x, tickStart.y);
                    // Subtracting half of descent + ascent centres the text vertically on the tick
                    // point.
                    canvas.drawText(captions[tick / valuesInterval], tickStart.x, tickStart.y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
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
