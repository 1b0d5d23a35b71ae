/*
 * Rotary dial that maps dial positions to entries of values and draws them as rotating labels and
 * ticks. positionToValue interpolates between the two entries around an offset and snaps the
 * result through DialMath.snap, and valueToPosition inverts that mapping. onDraw draws the
 * indicator, the dial face, an "ISO" caption and 33 ticks centred on the current position. The
 * scratch fields are overwritten on every call.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.sollatix.util.DialMath;

public class ISODial extends RotaryView {

    int startIndex;
    int endIndex;
    long diff;
    long value2;
    float step;
    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public ISODial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        textPaint.setTextSize(dp(14));
    }

    @Override
    protected float positionToValue(float offset) {
        // With valuesInterval 8, values[2]=200 and values[3]=400, offset 20 gives startIndex 2,
        // endIndex 3, diff 200, step 50 and, before snapping, value2 = round(200 + 4/8*200) = 300.
        // Clamping endIndex keeps an offset at the very end in range.
        startIndex = (int) Math.floor(offset/valuesInterval);
        endIndex = Math.min(startIndex + 1, values.length-1);

        diff = values[endIndex] - values[startIndex];
        step = diff/4f;
        value2 = Math.round( values[startIndex] + ((offset % 8)/8)*diff );

        // snap the value to a quarter of the gap between neighbouring values
        value2 = values[startIndex] + DialMath.snap(value2 - values[startIndex], step);
        return value2;
    }

    /**
     * Inverse of positionToValue: an exact match maps to its tick, values between entries are
     * interpolated, values below the first map to 0 and values above the last map to the end.
     */
    @Override
    protected float valueToPosition(float value) {
        // The scan stops at the first entry equal to or above value, so entries must be ascending.
        // With values {100, 200, 400} and valuesInterval 8, value 300 stops at index 2 and
        // interpolates to 8 + 8*100/200 = 12.
        int foundIndex = -1;
        int previousIndex = -1;
        for(int i=0;i<values.length;i++) {
            if(values[i] == value) {
                foundIndex = i;
                previousIndex = -1;
                break;
            } else if(values[i] > value) {
                foundIndex = -1;
                previousIndex = i;
                break;
            }
        }

        float result = 0;
        if(foundIndex > -1) {
            result = valuesInterval * foundIndex;
        } else if(previousIndex > 0) {
            int lowerIndex = previousIndex-1;
            int upperIndex = previousIndex;

            // linear interpolation between the two neighbouring values
            result = valuesInterval*lowerIndex + valuesInterval * (value-values[lowerIndex]) / (values[upperIndex] - values[lowerIndex]);
        } else {
            if(previousIndex == 0) {
                result = 0; // first element
            } else if(previousIndex == -1) {
                result = valuesInterval * (values.length-1);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(indicatorCenter.x,indicatorCenter.y,indicatorRadius,accentPaint);
        canvas.drawCircle(center.x, center.y, radius, fillPaint);
        canvas.drawText("ISO", viewWidth-iconSize, center.y-(bigTextPaint.descent()+bigTextPaint.ascent())/2, bigTextPaint);

        for(int i=0;i<=32;i++) {
            // Tick i = 16 sits under the current position; subtracting rotation % degreesPerStep
            // shifts every tick by the fraction of a step the dial has turned.
            angle = 90 + i*degreesPerStep - (rotation % degreesPerStep);
            // Rounds down to a multiple of stepSize the position 16-i steps away, so the 33 ticks
            // reach 16 steps in each direction.
            tick = (int) (Math.floor((position + (16-i)*stepSize)/stepSize) * stepSize);
            if(tick >= minPosition && tick <= maxPosition) {
                // Positions divisible by 8 show the entry at tick/valuesInterval as text, rotated
                // by angle+180 about its anchor; other ticks are short lines between the inner and
                // outer tick radii.
                if(tick%8 == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    canvas.drawText(""+values[tick/valuesInterval], tickStart.x, tickStart.y-(textPaint.descent()+textPaint.ascent())/2, textPaint);
                    canvas.restore();
                } else {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    polarToCartesian(tickEnd, center, tickInnerRadius, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
