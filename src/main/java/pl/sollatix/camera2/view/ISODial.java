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

    /**
     * init is called from this constructor after the superclass constructor, so the text size is
     * set once the base paints exist.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        textPaint.setTextSize(dp(14));
    }

    /**
     * Maps a dial offset to a value between the two neighbouring entries of values, snapped to a
     * quarter of their gap; the last index is clamped so the end offset stays in range.
     */
    @Override
    protected float offsetToValue(float offset) {
        startIndex = (int) Math.floor(offset/interval);
        endIndex = Math.min(startIndex + 1, values.length-1);

        diff = values[endIndex] - values[startIndex];
        step = diff/4f;
        // With gap 100 and offset%8 equal to 3, the raw value is the lower entry plus 37.5,
        // rounded to 38.
        value2 = Math.round( values[startIndex] + ((offset % 8)/8)*diff );

        // snap the value to a quarter of the gap between neighbouring values
        value2 = values[startIndex] + DialMath.roundToStep(value2 - values[startIndex], step);
        return value2;
    }

    /**
     * Inverse of offsetToValue: an exact match maps to its tick, values between entries are
     * interpolated, values below the first map to 0 and values above the last map to the end.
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
        canvas.drawText("ISO", width-innerPadding, handlePoint.y-(bigTextPaint.descent()+bigTextPaint.ascent())/2, bigTextPaint);

        for(int i=0;i<=32;i++) {
            angle = 90 + i*scale - (rotation % scale);
            tick = (int) (Math.floor((offsetPosition + (16-i)*direction)/direction) * direction);
            if(tick >= startOffset && tick <= totalRange) {
                // Every eighth tick gets the value label; the rest get short lines.
                if(tick%8 == 0) {
                    polarOffset(tickStart, handlePoint, tickOuterRadius, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    canvas.drawText(""+values[tick/interval], tickStart.x, tickStart.y-(textPaint.descent()+textPaint.ascent())/2, textPaint);
                    canvas.restore();
                } else {
                    polarOffset(tickStart, handlePoint, tickOuterRadius, angle);
                    polarOffset(tickEnd, handlePoint, tickMidRadius, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
