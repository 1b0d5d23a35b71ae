/*
 * Rotary dial labelled with strings from captions and marked by a faint indicator icon.
 * positionToValue interpolates between the entries below and above an offset and snaps the result
 * via DialMath.snap; valueToPosition maps a value back to an offset. onDraw draws the indicator
 * circle, the dial face, the icon and 33 ticks around the current position.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.sollatix.camera2.R;
import pl.sollatix.util.DialMath;

public class SpeedDial extends RotaryView {

    int startIndex;
    int endIndex;
    long diff;
    long value3;
    float step;
    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public SpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        indicatorDrawable = getResources().getDrawable(R.drawable.ic_speed_12);
        // The 0x22 alpha leaves the white icon mostly transparent.
        indicatorDrawable.setTint(0x22FFFFFF);
    }

    @Override
    protected float positionToValue(float offset) {
        startIndex = (int) Math.floor(offset/valuesInterval);
        // With valuesInterval 8, values[1]=60 and values[2]=125, offset 12 gives diff 65, step
        // 16.25 and, before snapping, value3 = round(60 + 4/8*65) = 93. At an exact multiple of
        // valuesInterval, floor equals ceil, so diff and step are 0 and value3 starts as that
        // entry.
        endIndex = (int) Math.ceil(offset/valuesInterval);

        diff = values[endIndex] - values[startIndex];
        step = diff/4f;
        value3 = Math.round( (double) values[startIndex] + (offset%valuesInterval)/valuesInterval*(values[endIndex] - values[startIndex]));

        // snap the value to a quarter of the gap between neighbouring values
        value3 = values[startIndex] + DialMath.snap(value3 - values[startIndex], step);
        return value3;
    }

    @Override
    protected float valueToPosition(float value) {
        // Stops at the first entry equal to or above value, so entries must be ascending; a value
        // above every entry maps to the last position.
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

        // A square of side 2*tickGap, centred horizontally at viewWidth-iconPadding and vertically
        // on center.y.
        indicatorDrawable.setBounds(viewWidth-iconPadding-tickGap, center.y - tickGap, viewWidth-iconPadding+tickGap,center.y+tickGap);
        indicatorDrawable.draw(canvas);

        for(int i=0;i<=32;i++) {
            angle = 90 + i*degreesPerStep - (rotation % degreesPerStep);
            tick = (int) (Math.floor((position + (16-i)*stepSize)/stepSize) * stepSize);
            if(tick >= minPosition && tick <= maxPosition) {
                // Labels fall on each entry, at every multiple of valuesInterval, and show
                // captions instead of the numbers.
                if(tick%valuesInterval == 0) {
                    polarToCartesian(tickStart, center, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    canvas.drawText(captions[tick/valuesInterval], tickStart.x, tickStart.y-(textPaint.descent()+textPaint.ascent())/2, textPaint);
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
