package pl.sollatix.camera2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Dial whose labelled ticks are images, one per entry of images.
 */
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
    protected float offsetToValue(float offset) {
        // Returns a fractional index; e.g. offset 20 with interval 8 gives 2.5.
        return 1f*offset/interval;
    }

    @Override
    protected float valueToOffset(float value) {
        // Always 0, so any preset value places the dial at its start.
        return 0;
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
                if(tick%8 == 0) {
                    polarOffset(tickStart, handlePoint, radius * 0.98f, angle);
                    canvas.save();
                    canvas.rotate(angle+180, tickStart.x,tickStart.y);
                    // The drawable is loaded on each draw for each labelled tick; tick/interval
                    // must be a valid index into images.
                    Drawable d = getResources().getDrawable(images[tick/interval]);
                    d.setBounds(Math.round(tickStart.x),
                            Math.round(tickStart.y-dp(8)),
                            Math.round(tickStart.x+dp(16)),
                            Math.round(tickStart.y+dp(8)));
                    d.setTint(textColor);
                    d.draw(canvas);
                    canvas.restore();
                } else {
                    polarOffset(tickStart, handlePoint, radius * 0.98f, angle);
                    polarOffset(tickEnd, handlePoint, radius * 0.93f, angle);
                    canvas.drawLine(tickStart.x,tickStart.y,tickEnd.x,tickEnd.y, strokePaint);
                }
            }
        }
    }
}
