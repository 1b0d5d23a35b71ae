/*
 * Rotary dial whose value is the position measured in entries, drawing an icon from images at each
 * labelled tick instead of text. positionToValue divides the offset by valuesInterval, and
 * valueToPosition returns 0 for every value. onDraw draws the indicator, the face, a "WB" caption
 * and 33 ticks centred on the current position.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class WhitebalanceLegacyDial extends RotaryView {

    float angle;
    int tick;
    PointF tickStart = new PointF();
    PointF tickEnd = new PointF();

    public WhitebalanceLegacyDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected float positionToValue(float offset) {
        // Gives a fractional entry index; offset 12 with valuesInterval 8 returns 1.5.
        return offset/valuesInterval;
    }

    @Override
    protected float valueToPosition(float value) {
        return 0;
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
                if(tick%8 == 0) {
                    polarToCartesian(tickStart, center, radius * 0.98f, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    // The icon is tinted with textColor and drawn in a box 16 dp wide and 16 dp
                    // tall, starting at the tick point and centred vertically on it, inside the
                    // rotated canvas.
                    Drawable d = getResources().getDrawable(images[tick/valuesInterval]);
                    d.setBounds(Math.round(tickStart.x),
                            Math.round(tickStart.y-dp(8)),
                            Math.round(tickStart.x+dp(16)),
                            Math.round(tickStart.y+dp(8)));
                    d.setTint(textColor);
                    d.draw(canvas);
                    canvas.restore();
                } else {
                    polarToCartesian(tickStart, center, radius * 0.98f, angle);
                    polarToCartesian(tickEnd, center, radius * 0.93f, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
