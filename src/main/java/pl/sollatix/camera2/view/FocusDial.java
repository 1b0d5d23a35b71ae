package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.sollatix.camera2.R;

/**
 * Manual focus dial. The values are focus distances in diopters scaled by one million, from 0
 * (infinity) to the minimum focus distance, and the dial gives the distance in diopters.
 */
public class FocusDial extends RotaryView {

    int startIndex;
    int endIndex;
    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();
    /**
     * Used by onDraw at the two ends of the dial, and tinted once in init.
     */
    Drawable infinityIcon;
    Drawable macroIcon;

    public FocusDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The drawables are mutated so their tint does not reach the focus button, which shows the
     * same icons.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        // The low alpha of 0x22 leaves the indicator icon faint.
        indicatorDrawable = context.getDrawable(R.drawable.ic_focus_14).mutate();
        indicatorDrawable.setTint(0x22FFFFFF);
        infinityIcon = context.getDrawable(R.drawable.ic_landscape).mutate();
        infinityIcon.setTint(textColor);
        macroIcon = context.getDrawable(R.drawable.ic_macro).mutate();
        macroIcon.setTint(textColor);
    }

    /**
     * Interpolates linearly between the two neighbouring entries and scales back to diopters; e.g.
     * position 40 of 80 with entries 0 and 10000000 gives 5.
     */
    @Override
    protected float positionToValue(float position) {
        // Clamped as on the exposure dial, so the top position maps to the last entry.
        startIndex = Math.min((int) Math.floor(position / valuesInterval), values.length - 1);
        endIndex = Math.min(startIndex + 1, values.length - 1);
        return (values[startIndex] + (position - startIndex * valuesInterval) / valuesInterval * (values[endIndex] - values[startIndex])) / 1000000f;
    }

    /**
     * Inverse of positionToValue; distances outside the entries clamp to the first or last tick.
     */
    @Override
    protected float valueToPosition(float value) {
        // Back to the scaled units of values: 5 diopters become 5000000, which is position 40 of
        // 80 with entries 0 and 10000000.
        float scaled = value * 1000000f;
        if (scaled <= values[0]) {
            return 0;
        }
        for (int i = 1; i < values.length; i++) {
            if (scaled <= values[i]) {
                return valuesInterval * (i - 1) + valuesInterval * (scaled - values[i - 1]) / (values[i] - values[i - 1]);
            }
        }
        return valuesInterval * (values.length - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(indicatorCenter.x, indicatorCenter.y, indicatorRadius, accentPaint);
        canvas.drawCircle(center.x, center.y, radius, fillPaint);

        indicatorDrawable.setBounds(viewWidth - iconPadding - tickGap, center.y - tickGap, viewWidth - iconPadding + tickGap, center.y + tickGap);
        indicatorDrawable.draw(canvas);

        for (int i = 0; i <= 32; i++) {
            angle = 90 + i * degreesPerStep - (rotation % degreesPerStep);
            // 16 steps on each side of the current position, as on the other dials.
            tick = (int) (Math.floor((position + (16 - i) * stepSize) / stepSize) * stepSize);
            if (tick >= minPosition && tick <= maxPosition) {
                // Every eighth tick is labelled: the ends with the infinity and macro icons, the
                // ticks between with the percentage the focus button shows (100% is infinity).
                if (tick % 8 == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle + 180, tickStart.x, tickStart.y);
                    // The icons only appear if minPosition and maxPosition are multiples of 8,
                    // because only those ticks reach this branch.
                    if (tick == minPosition || tick == maxPosition) {
                        Drawable d = tick == minPosition ? infinityIcon : macroIcon;
                        // The icon is 16 dp square, starting at the tick and centred on it across
                        // the radius, in the rotated canvas.
                        d.setBounds(Math.round(tickStart.x),
                                Math.round(tickStart.y - dp(8)),
                                Math.round(tickStart.x + dp(16)),
                                Math.round(tickStart.y + dp(8)));
                        d.draw(canvas);
                    } else {
                        // e.g. tick 40 with maxPosition 80 reads 50%; lower ticks read higher,
                        // towards 100% at infinity.
                        canvas.drawText(Math.round(100f - 100f * tick / maxPosition) + "%", tickStart.x, tickStart.y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                    }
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
