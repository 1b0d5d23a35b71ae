/*
 * Rotary dial that maps positions to entries of values by interpolating and snapping through
 * DialMath.snap, with a step of a tenth of the gap. onDraw draws the indicator, the face, a "WB"
 * caption and 33 ticks centred on the current position, and labels each entry's position with its
 * number. Minor ticks are drawn at fixed fractions of the face radius.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.sollatix.util.DialMath;

public class WhitebalanceDial extends RotaryView {

    int startIndex;
    int endIndex;
    long diff;
    long value4;
    float step;
    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public WhitebalanceDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

    }

    @Override
    protected float positionToValue(float offset) {
        startIndex = (int) Math.floor(offset/valuesInterval);
        // With valuesInterval 8, values[1]=3000 and values[2]=4000, offset 10 gives diff 1000,
        // step 100 and, before snapping, value4 = 3000 + 2/8*1000 = 3250. At an exact multiple,
        // floor equals ceil, so diff and step are 0.
        endIndex = (int) Math.ceil(offset/valuesInterval);

        diff = values[endIndex] - values[startIndex];
        step = diff/10f;
        value4 = Math.round( values[startIndex] + (offset%valuesInterval)/valuesInterval*(values[endIndex] - values[startIndex]));

        // snap the value to a tenth of the gap between neighbouring values
        value4 = values[startIndex] + DialMath.snap(value4 - values[startIndex], step);
        return value4;
    }

    @Override
    protected float valueToPosition(float value) {
        int foundIndex = -1;
        int previousIndex = -1;
        // Stops at the first entry equal to or above value, so entries must be ascending. For
        // example, 3250 between 3000 at index 1 and 4000 at index 2 interpolates to 8 + 8*250/1000
        // = 10.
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
        canvas.drawText("WB", viewWidth-iconSize, center.y-(bigTextPaint.descent()+bigTextPaint.ascent())/2, bigTextPaint);

        for(int i=0;i<=32;i++) {
            angle = 90 + i*degreesPerStep - (rotation % degreesPerStep);
            tick = (int) (Math.floor((position + (16-i)*stepSize)/stepSize) * stepSize);
            if(tick >= minPosition && tick <= maxPosition) {
                // Labels appear at every multiple of valuesInterval, one per entry.
                if(tick%valuesInterval == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    canvas.drawText(""+values[tick/valuesInterval], tickStart.x, tickStart.y-(textPaint.descent()+textPaint.ascent())/2, textPaint);
                    canvas.restore();
                } else {
                    // Minor ticks run from 98% to 93% of the face radius, so their length scales
                    // with the dial.
                    polarToCartesian(tickStart, center, radius * 0.98f, angle);
                    polarToCartesian(tickEnd, center, radius * 0.93f, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
