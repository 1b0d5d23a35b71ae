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

    /**
     * Like the other dials, but the value snaps to a tenth of the gap; e.g. between 5000 and 6000
     * the steps are 100.
     */
    @Override
    protected float offsetToValue(float offset) {
        startIndex = (int) Math.floor(offset/interval);
        endIndex = (int) Math.ceil(offset/interval);

        diff = values[endIndex] - values[startIndex];
        step = diff/10f;
        value4 = Math.round( values[startIndex] + (offset%interval)/interval*(values[endIndex] - values[startIndex]));

        // snap the value to a tenth of the gap between neighbouring values
        value4 = values[startIndex] + DialMath.roundToStep(value4 - values[startIndex], step);
        return value4;
    }

    /**
     * Exact matches map to their tick, values between entries are interpolated, and values outside
     * the range clamp to 0 or the end.
     */
    @Override
    protected float valueToOffset(float value) {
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
            result = interval * foundIndex + 0;
        } else if(previousIndex > 0) {
            int lowerIndex = previousIndex-1;
            int upperIndex = previousIndex;

            // linear interpolation between the two neighbouring values
            result = interval*lowerIndex + interval * (value-values[lowerIndex]) / (values[upperIndex] - values[lowerIndex]);
        } else {
            if(previousIndex == 0) {
                result = 0; // first element
            } else if(previousIndex == -1) {
                result = interval * (values.length-1);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(startPoint.x,startPoint.y,dotRadius,accentPaint);
        canvas.drawCircle(handlePoint.x, handlePoint.y, radius, fillPaint);
        canvas.drawText("WB", width-innerPadding, handlePoint.y-(bigTextPaint.descent()+bigTextPaint.ascent())/2, bigTextPaint);

        for(int i=0;i<=32;i++) {
            angle = 90 + i*scale - (rotation % scale);
            tick = (int) (Math.floor((offsetPosition + (16-i)*direction)/direction) * direction);
            if(tick >= startOffset && tick <= totalRange) {
                if(tick%interval == 0) {
                    polarOffset(tickStart, handlePoint, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    canvas.drawText(""+values[tick/interval], tickStart.x, tickStart.y-(textPaint.descent()+textPaint.ascent())/2, textPaint);
                    canvas.restore();
                } else {
                    // Minor ticks use fixed fractions of radius rather than the shared tick radii.
                    polarOffset(tickStart, handlePoint, radius * 0.98f, angle);
                    polarOffset(tickEnd, handlePoint, radius * 0.93f, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
