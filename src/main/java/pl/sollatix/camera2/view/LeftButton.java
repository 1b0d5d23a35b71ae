/*
 * A two-part button view: a header above the centre (drawable or text) and a body below it (text
 * or a tinted drawable), with the body coloured by a LeftButtonState. loadStyle reads every colour
 * from the theme once, at construction. Each setter stores new content, clears the other form of
 * its part and invalidates the view. onDraw prefers the header drawable over header text, and body
 * text over the body drawable.
 */
package pl.sollatix.camera2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import pl.sollatix.camera2.ThemeAttributes;

public class LeftButton extends View {

    Context context;
    DisplayMetrics metrics;
    float density;

    int height;
    int width;

    /**
     * Drawn as they are until a header or body setter replaces them.
     */
    String headerText = "XX";
    String bodyText = "yyy";

    Paint titlePaint;
    Paint subtitlePaint;
    Paint customPaint;
    Paint exceededPaint;
    Drawable headerDrawable;
    Drawable bodyDrawable;

    /**
     * Tints for a body drawable, read from the same theme attributes as the colours of the
     * matching body-text paints.
     */
    int headerColor;
    int autoTint;
    int customTint;
    int exceededTint;

    public enum LeftButtonState {
        AUTO,
        CUSTOM,
        EXCEEDED
    }

    LeftButtonState state = LeftButtonState.AUTO;

    public LeftButton(Context context) {
        super(context);
        loadStyle(context);
    }

    public LeftButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(context);
    }

    public LeftButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyle(context);
    }

    /**
     * Converts dp to px; with density 2, dp(7) is 14 px.
     */
    private float dp(float dp) {
        return density*dp;
    }

    private void loadStyle(Context context) {
        this.context = context;
        metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        // Theme colours are read from this styleable, with 0 when missing.
        TypedArray ta = context.getTheme().obtainStyledAttributes(ThemeAttributes.MyAppThemeStyleable.MyAppTheme);

        titlePaint = new Paint();
        titlePaint.setColor(ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_light,0));
        titlePaint.setTextSize(dp(12));
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));
        // A 1 dp black shadow with no offset draws a dark halo around the glyphs.
        titlePaint.setShadowLayer(dp(1),0,0,0xFF000000);

        subtitlePaint = new Paint();
        subtitlePaint.setColor(ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_dark,0));
        subtitlePaint.setTextSize(dp(14));
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));
        subtitlePaint.setShadowLayer(dp(1),0,0,0xFF000000);

        // The copy keeps the size, alignment, typeface and shadow of subtitlePaint; only the
        // colour changes.
        customPaint = new Paint(subtitlePaint);
        customPaint.setColor(ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_accent,0));
        exceededPaint = new Paint(subtitlePaint);
        exceededPaint.setColor(ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_exceeded,0));

        headerColor = ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_light,0);
        autoTint = ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_dark,0);
        customTint = ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_accent,0);
        exceededTint = ta.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_exceeded,0);

        // Comes after the last read, because a recycled TypedArray must not be used again.
        ta.recycle();
    }

    /**
     * Clears bodyText because onDraw checks text first and would otherwise never reach the
     * drawable.
     */
    public void setBodyDrawable(Drawable sceneDrawableId, LeftButtonState state) {
        this.bodyDrawable = sceneDrawableId;
        this.bodyText = null;
        this.state = state;
        invalidate();
    }

    /**
     * Passing null leaves both text and drawable null, so no body is drawn.
     */
    public void setBodyText(String text, LeftButtonState state) {
        this.bodyText = text;
        this.bodyDrawable = null;
        this.state = state;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(headerDrawable != null) {
            // A 14 dp wide box from 16 dp to 2 dp above the centre; for a 100x100 view at density
            // 2 it is Rect(36, 18, 64, 46).
            Rect bounds = new Rect(
                    Math.round(width/2 - dp(7)),
                    Math.round(height/2 - dp(16)),
                    Math.round(width/2 + dp(7)),
                    Math.round(height/2 + dp(-2)));
            headerDrawable.setBounds(bounds);
            headerDrawable.draw(canvas);
        } else if(headerText != null) {
            // width/2 is integer division; Align.CENTER centres the text on it, and the baseline
            // sits 3 dp above the centre.
            canvas.drawText(headerText, width/2, height/2 - dp(3), titlePaint);
        }

        if(bodyText != null) {
            // ascent is negative, so subtracting descent+ascent pushes the baseline down by about
            // the text height; the text then sits just below the centre, and 2.33 dp lower still.
            float verticalOffset = subtitlePaint.descent() + subtitlePaint.ascent();
            // Any state other than CUSTOM or AUTO, null included, uses exceededPaint.
            Paint paint = state == LeftButtonState.CUSTOM ? customPaint : (state == LeftButtonState.AUTO ? subtitlePaint : exceededPaint);
            canvas.drawText(bodyText, width/2, height/2 - verticalOffset + dp(2.33f), paint);
        } else if(bodyDrawable != null) {
            Rect bounds = new Rect(
                    Math.round(width/2 - dp(7)),
                    Math.round(height/2 + dp(0)),
                    Math.round(width/2 + dp(7)),
                    Math.round(height/2 + dp(14)));

            int tint = state == LeftButtonState.CUSTOM ? customTint : (state == LeftButtonState.AUTO ? autoTint : exceededTint);
            bodyDrawable.setBounds(bounds);
            // The tint is set on every draw, so a state change shows on the next frame.
            bodyDrawable.setTint(tint);
            bodyDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at 30% opacity.
        setAlpha(enabled ? 1.0f : 0.3f);
    }

    public void setHeaderDrawable(Drawable drawable) {
        this.headerDrawable = drawable;
        this.headerText = null;
        invalidate();
    }

    public void setHeaderText(String text) {
        this.headerText = text;
        this.headerDrawable = null;
        invalidate();
    }
}
