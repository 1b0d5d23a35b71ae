/*
 * A dial view turned by vertical drags and flings. Touch input changes a rotation angle, and
 * setRotationWithConstraints clamps that angle and turns it into a position. The position becomes
 * a value through the subclass's positionToValue, and the value is reported to a DialListener at
 * most once per callbackInterval. setValue works the other way through valueToPosition. Flings
 * animate the same setter through an ObjectAnimator. onSizeChanged derives all geometry from the
 * view height, so drags assume it has already run.
 */
package pl.sollatix.camera2.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import pl.sollatix.camera2.ThemeAttributes;

public abstract class RotaryView extends View {

    Point indicatorCenter;
    float radius;
    float indicatorRadius;
    float outerRadius;
    float tickOuterRadius;
    float tickInnerRadius;
    float labelRadius;
    Paint bigTextPaint;
    int iconPadding;
    Drawable indicatorDrawable;
    int iconSize;
    int tickGap;
    float rotation;
    float value;
    float touchStartY;
    float startPosition;
    float startRotation;
    boolean flinging;
    DialListener listener;
    long lastCallbackTime;
    Context context;
    DisplayMetrics metrics;
    float density;
    int viewWidth;
    int viewHeight;
    Paint fillPaint;
    Paint accentPaint;
    Paint strokePaint;
    Paint textPaint;
    ObjectAnimator animator;
    GestureDetector gestureDetector;
    Point center;
    long[] values = {0L, 1L, 2L};
    int valuesInterval = 8;
    /**
     * Field initializers run in order, so this is (3 - 1) * 8 = 16 with the defaults; the value
     * and interval setters recompute it.
     */
    long maxPosition = (values.length - 1) * valuesInterval;
    String[] captions = {"caption1", "caption2", "caption3"};
    int[] images = {pl.sollatix.camera2.R.drawable.ic_macro, pl.sollatix.camera2.R.drawable.ic_landscape,
            pl.sollatix.camera2.R.drawable.ic_exposure};
    long minPosition = 0L;
    float position = minPosition;
    /**
     * These defaults are overwritten in init, which the constructor calls after field
     * initialization, by theme colors or 0 when an attribute is absent.
     */
    int backgroundColor = -13421773;
    int strokeColor = -10066330;
    int textColor = -6710887;
    int accentColor = -13312;
    int margin = 3;
    /**
     * One position step turns 5.625 degrees, so the default range of 16 steps spans 90 degrees of
     * rotation.
     */
    float degreesPerStep = 5.625F;
    int stepSize = 1;
    // minimum time in milliseconds between two value callbacks
    long callbackInterval = 50L;

    public RotaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // converts polar coordinates (distance, angle in degrees) around origin into a point
    protected static void polarToCartesian(PointF out, Point origin, float distance, float angle) {
        out.x = origin.x + (float) Math.cos(angle * Math.PI / 180.0) * distance;
        out.y = origin.y + (float) Math.sin(angle * Math.PI / 180.0) * distance;
    }

    public float getValue() {
        return value;
    }

    protected void notifyValueChanged(float newValue) {
        // lastCallbackTime starts at 0, so the first change always passes; later changes within 50
        // ms are dropped rather than queued, so the last value of a quick move may never be
        // reported.
        if (listener != null && System.currentTimeMillis() >= lastCallbackTime + callbackInterval) {
            listener.onDialRotate(this, newValue);
            lastCallbackTime = System.currentTimeMillis();
        }
    }

    protected void init(Context context) {
        this.context = context;
        animator = new ObjectAnimator();
        animator.setTarget(this);
        // resolved by name to setRotationWithConstraints(float)
        animator.setPropertyName("rotationWithConstraints");
        gestureDetector = new GestureDetector(context, new GestureListener());
        metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        // The TypedArray must be recycled once read, which happens below after the four colors are
        // taken.
        TypedArray array = context.getTheme().obtainStyledAttributes(ThemeAttributes.MyAppThemeStyleable.MyAppTheme);
        backgroundColor = array.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_wheel_background, 0);
        strokeColor = array.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_dark, 0);
        textColor = array.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_text_light, 0);
        accentColor = array.getColor(ThemeAttributes.MyAppThemeStyleable.MyAppTheme_color_dot, 0);
        array.recycle();
        fillPaint = new Paint();
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // The copy constructor carries over antialiasing and fill style, which are then overridden
        // where needed.
        strokePaint = new Paint(fillPaint);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.0F));
        accentPaint = new Paint(fillPaint);
        accentPaint.setColor(accentColor);
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(dp(13.0F));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        bigTextPaint = new Paint(textPaint);
        bigTextPaint.setTextSize(dp(24.0F));
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        bigTextPaint.setColor(Color.WHITE);
        bigTextPaint.setAlpha(34);
        iconPadding = Math.round(dp(8.0F));
        iconSize = Math.round(dp(12.0F));
        tickGap = Math.round(dp(4.0F));
    }

    protected abstract float positionToValue(float position);

    public int getValueInt() {
        return Math.round(value);
    }

    protected abstract float valueToPosition(float value);

    public long getValueLong() {
        return Math.round((double) value);
    }

    protected float dp(float dp) {
        return density * dp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // The dial center sits four margins right of its radius; e.g. height 200 at density 2
        // gives margin 6 px, so center (124, 100) and indicator at (12, 100).
        center = new Point(Math.round(dp(margin) * 4.0F) + this.viewHeight / 2, this.viewHeight / 2);
        radius = this.viewHeight / 2;
        indicatorCenter = new Point(Math.round(dp(margin * 2.0F)), this.viewHeight / 2);
        indicatorRadius = dp(margin);
        // The ring radii are fixed fractions of radius, so they scale with the view height.
        outerRadius = radius * 0.98F;
        tickOuterRadius = radius * 0.92F;
        tickInnerRadius = radius * 0.88F;
        labelRadius = radius * 0.94F;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so its onDown cancels a running fling before
        // ACTION_DOWN records the start rotation.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                startPosition = position;
                startRotation = rotation;
                if (listener != null) {
                    listener.onDialTouched(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                // During a fling the release is reported by the animator's end callback instead,
                // so it is not sent twice.
                if (listener != null && !flinging) {
                    listener.onDialReleased(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dragging across the full view height turns the dial by 180 degrees
                setRotationWithConstraints(startRotation + (event.getY() - touchStartY) / viewHeight * 180.0F);
                break;
            default:
                break;
        }
        return true;
    }

    public void setCaptionsArray(String[] captions) {
        this.captions = captions;
        maxPosition = (values.length - 1) * valuesInterval;
    }

    public void setImagesArray(int[] images) {
        this.images = images;
    }

    public void setListener(DialListener listener) {
        this.listener = listener;
    }

    void setRotationWithConstraints(float newRotation) {
        rotation = newRotation;
        // Rotation is clamped to [-degreesPerStep / stepSize * (maxPosition - minPosition), 0];
        // with the defaults that is [-90, 0].
        rotation = Math.max(rotation, -degreesPerStep / stepSize * (maxPosition - this.minPosition));
        rotation = Math.min(rotation, 0.0F);
        // Negative rotation maps to increasing position; e.g. rotation -45 gives 0 - 1 * (-45 /
        // 5.625) = 8.
        position = this.minPosition - stepSize * (rotation / degreesPerStep);
        value = positionToValue(position);
        invalidate();
        // Drawing is requested before the throttled callback, so the view updates even when the
        // listener is skipped.
        notifyValueChanged(value);
    }

    public void setValue(float value) {
        this.value = value;
        position = valueToPosition(value);
        // This inverts the position formula; setRotationWithConstraints then reassigns value from
        // positionToValue, so a value outside the range ends up replaced by the clamped one.
        setRotationWithConstraints((this.minPosition - position) / stepSize * degreesPerStep);
    }

    public void setValuesArray(long[] values) {
        this.values = values;
        // maxPosition follows the array length so the rotation clamp covers every entry.
        maxPosition = (this.values.length - 1) * valuesInterval;
    }

    public void setValuesInterval(int valuesInterval) {
        this.valuesInterval = valuesInterval;
        maxPosition = (values.length - 1) * this.valuesInterval;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Listeners are removed before cancel, so stopping an earlier fling fires neither its
            // cancel nor its end callback, and no release is reported for it.
            animator.removeAllListeners();
            animator.cancel();
            flinging = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Vertical flings slower than 67 dp per second are ignored and leave the drag result
            // as is.
            if (!(Math.abs(velocityY) < dp(67.0F))) {
                flinging = true;
                // Example: a 2000 px/s fling adds 100 degrees over 500 ms; each animated frame
                // passes through the clamp, so the dial stops at the range ends.
                animator.setFloatValues(rotation, rotation + velocityY / 20.0F);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(500L);
                // A new listener is added per fling; onDown removes it so listeners do not pile
                // up.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        flinging = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        flinging = false;
                        if (listener != null) {
                            listener.onDialReleased(RotaryView.this);
                        }
                    }
                });
                animator.start();
            }
            return true;
        }
    }

    /**
     * A touch brings onDialTouched, then throttled onDialRotate calls, then onDialReleased on lift
     * or at the end of a fling.
     */
    public interface DialListener {
        void onDialTouched(RotaryView view);

        void onDialRotate(RotaryView view, float value);

        void onDialReleased(RotaryView view);
    }
}
