/*
 * Checks, under Robolectric, how the dials map values to positions and rotations, clamp
 * out-of-range input, throttle rotate callbacks and turn vertical drags and flings into rotation.
 * Each test gets an ISODial laid out at 200 by 400 pixels. Tests that attach the listener compare
 * the ordered strings it appends to events. Gestures go through touch, which gives every event of
 * a gesture the same down time.
 */
package pl.sollatix.camera2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RotaryViewTest {

    private final List<String> events = new ArrayList<>();
    private final RotaryView.DialListener listener = new RotaryView.DialListener() {
        @Override
        public void onDialTouched(RotaryView view) {
            events.add("touched");
        }

        @Override
        public void onDialRotate(RotaryView view, float value) {
            events.add("rotate " + value);
        }

        @Override
        public void onDialReleased(RotaryView view) {
            events.add("released");
        }
    };
    private ISODial iso;

    @Before
    public void setUp() {
        iso = new ISODial(RuntimeEnvironment.getApplication(), null);
        // The 400 pixel height matters because the drag test expects one view height of drag to
        // turn the dial 180 degrees.
        iso.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        iso.layout(0, 0, 200, 400);
    }

    @Test
    public void setValueLandsOnItsRotationAndPosition() {
        // The assertions imply eight positions per value step at -5.625 degrees each: 400 is index
        // 2, so it lands on position 16 at -90 degrees.
        iso.setValuesArray(new long[]{100, 200, 400, 800});
        iso.setValue(400);
        assertEquals(16f, iso.position, 0f);
        assertEquals(-90f, iso.rotation, 0f);
        assertEquals(400f, iso.getValue(), 0f);
        // 300 is halfway between 200 and 400, so it lands on position 12 at 12 × -5.625 = -67.5
        // degrees, and getValue returns 300 even though it is not a listed value.
        iso.setValue(300);
        assertEquals(12f, iso.position, 0f);
        assertEquals(-67.5f, iso.rotation, 0f);
        assertEquals(300f, iso.getValue(), 0f);
    }

    @Test
    public void outOfRangeValuesClampToTheEnds() {
        FlashDial flash = new FlashDial(RuntimeEnvironment.getApplication(), null);
        // With interval 4 and value 2 at the top end, the top is position 8 at -45 degrees; 5
        // clamps to that end and -1 clamps to zero.
        flash.setValuesInterval(4);
        flash.setValue(5);
        assertEquals(-45f, flash.rotation, 0f);
        assertEquals(8f, flash.position, 0f);
        assertEquals(2f, flash.getValue(), 0f);
        flash.setValue(-1);
        assertEquals(0f, flash.rotation, 0f);
        assertEquals(0f, flash.position, 0f);
        assertEquals(0f, flash.getValue(), 0f);
    }

    @Test
    public void rotationIsClampedToTheRangeOfPositions() {
        assertEquals(16, iso.maxPosition);
        iso.setRotationWithConstraints(-200);
        assertEquals(-90f, iso.rotation, 0f);
        assertEquals(16f, iso.position, 0f);
        iso.setRotationWithConstraints(10);
        assertEquals(0f, iso.rotation, 0f);
        iso.setRotationWithConstraints(-45);
        assertEquals(8f, iso.position, 0f);

        iso.stepSize = 2;
        iso.minPosition = 4;
        iso.setRotationWithConstraints(-100);
        // -5.625 / 2 * (16 - 4)
        assertEquals(-33.75f, iso.rotation, 0f);
        assertEquals(16f, iso.position, 0f);
        // The lower end is now position 4, so a positive rotation stops there rather than at 0.
        iso.setRotationWithConstraints(5);
        assertEquals(4f, iso.position, 0f);
    }

    @Test
    public void maxPositionFollowsValuesAndInterval() {
        // The expected maxPosition is (values − 1) × interval. That gives 4 × 8 = 32 with the
        // default interval, 4 × 4 = 16 after the change, then 1 × 4 = 4, so -1000 clamps to 4 ×
        // -5.625 = -22.5 degrees.
        iso.setValuesArray(new long[]{100, 200, 400, 800, 1600});
        assertEquals(32, iso.maxPosition);
        iso.setValuesInterval(4);
        assertEquals(16, iso.maxPosition);
        iso.setValuesArray(new long[]{100, 200});
        assertEquals(4, iso.maxPosition);
        iso.setRotationWithConstraints(-1000);
        assertEquals(-22.5f, iso.rotation, 0f);
    }

    @Test
    public void callbacksAreThrottledToOnePerInterval() {
        iso.setListener(listener);
        // The first call passes and the immediate second is dropped. Backdating lastCallbackTime
        // by 50 ms lets the third through, and the fourth is dropped again.
        iso.notifyValueChanged(1);
        iso.notifyValueChanged(2);
        long now = System.currentTimeMillis();
        iso.lastCallbackTime = now - 50;
        iso.notifyValueChanged(3);
        iso.notifyValueChanged(4);
        assertEquals(List.of("rotate 1.0", "rotate 3.0"), events);
        assertTrue(iso.lastCallbackTime >= now);
    }

    @Test
    public void dragTurnsHalfATurnPerViewHeightAndReportsTouchAndRelease() {
        iso.setValuesArray(new long[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        iso.setRotationWithConstraints(-270);
        iso.setListener(listener);
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 50);
        assertEquals(List.of("touched"), events);
        // 100 pixels down a 400 pixel view is +45 degrees; the next 300 pixels add 135 to reach
        // -90, which is position 16.
        touch(t + 300, MotionEvent.ACTION_MOVE, 150);
        assertEquals(-225f, iso.rotation, 0.001f);
        touch(t + 600, MotionEvent.ACTION_MOVE, 450);
        assertEquals(-90f, iso.rotation, 0.001f);
        assertEquals(16f, iso.position, 0.001f);
        // The up event comes 1.4 s after the last move, so no fling is expected and released is
        // reported at once, and only once.
        touch(t + 2000, MotionEvent.ACTION_UP, 450);
        assertEquals("released", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter("released"::equals).count());
    }

    @Test
    public void releaseAfterFlingComesOnceWhenTheAnimationEnds() {
        iso.setListener(listener);
        long t = SystemClock.uptimeMillis();
        // Moving 50 pixels every 10 ms is quick enough that the up event is expected to start a
        // fling and hold back released until the animation ends.
        touch(t, MotionEvent.ACTION_DOWN, 0);
        touch(t + 10, MotionEvent.ACTION_MOVE, 50);
        touch(t + 20, MotionEvent.ACTION_MOVE, 100);
        touch(t + 30, MotionEvent.ACTION_UP, 150);
        assertTrue(iso.flinging);
        assertFalse(events.contains("released"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, events.stream().filter("released"::equals).count());
    }

    private long down;

    private void touch(long time, int action, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            down = time;
        }
        MotionEvent e = MotionEvent.obtain(down, time, action, 10, y, 0);
        iso.onTouchEvent(e);
        e.recycle();
    }
}
