/*
 * Drives the camera screen end to end. Each test launches through CameraScreen and changes a
 * setting in one of several ways: setting a dial value, clicking or long-clicking a button,
 * calling the dial controller, or dispatching synthetic touches. It then polls until the request
 * behind the latest capture result carries the expected value. Captions come from the status
 * label, while button labels, states and icons are read from private fields by reflection. Each
 * wait fails after 20 seconds, so a setting that never reaches the camera fails the test.
 */
package pl.sollatix.camera2;

import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import pl.sollatix.camera2.view.LeftButton.LeftButtonState;
import pl.sollatix.camera2.view.RotaryView;

public class DialJobsTest extends CameraScreen {
    /**
     * The request that produced the latest result, so a match shows the camera used the setting,
     * not only that it was asked for.
     */
    private CaptureRequest request() {
        return fragment.lastCaptureResult.getRequest();
    }

    private <T> void waitForRequest(CaptureRequest.Key<T> key, T value) {
        // Objects.equals also matches null, so it can wait for a key to be absent.
        waitFor(() -> Objects.equals(request().get(key), value));
    }

    /** A dial reports at most one value per 50 ms. */
    private void ready(RotaryView dial) {
        // Reads the private lastCallbackTime and waits until 50 ms have passed since it, so the
        // next value does not fall inside that limit.
        waitFor(() -> System.currentTimeMillis() >= (long) ReflectionHelpers.getField(dial, "lastCallbackTime") + 50);
    }

    private void turn(RotaryView dial, float value) {
        ready(dial);
        dial.setValue(value);
        // Gives the dial's report and the work it posts time to run.
        idle(20);
    }

    /** Rests before lifting, so that the dial does not fling on. */
    private void drag(View view, float fromY, float toY) {
        // DOWN at fromY, a move to toY at 100 ms, a second move to the same point at 500 ms, then
        // UP at 600 ms. x stays at 10 throughout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, toY, 0));
        idle(20);
    }

    private String caption() {
        return fragment.statusLabel.getText().toString();
    }

    private String body(View button) {
        return ReflectionHelpers.getField(button, "bodyText");
    }

    private LeftButtonState state(View button) {
        return ReflectionHelpers.getField(button, "state");
    }

    private int bodyIcon(View button) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(ReflectionHelpers.<Drawable>getField(button, "bodyDrawable")).getCreatedFromResId();
    }

    private int savedExposureMode() {
        // -1 means the preference was never written.
        return prefs().getInt("PREF_EXPOSURE_MODE", -1);
    }

    private void focusLocked() {
        // Calling equals on the constant keeps a missing AF state from throwing.
        waitFor(() -> Integer.valueOf(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .equals(fragment.lastCaptureResult.get(CaptureResult.CONTROL_AF_STATE)));
    }

    @Test
    public void exposureDialSetsCompensationAndLongPressResets() {
        launch();
        // 0.67 EV is expected as compensation 2 and, in the next test, -0.34 as -1; both fit a
        // step of one third EV. The caption and label show one decimal.
        turn(fragment.exposureSlider, 0.67f);
        waitForRequest(CONTROL_AE_EXPOSURE_COMPENSATION, 2);
        assertEquals("EV 0.7", caption());
        assertEquals("0.7", body(fragment.exposureButton));
        assertEquals(LeftButtonState.CUSTOM, state(fragment.exposureButton));
        // Waits out the dial's 50 ms limit after the turn before the long press.
        ready(fragment.exposureSlider);
        longClick(R.id.exposureButton);
        waitForRequest(CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        assertEquals("0.0", body(fragment.exposureButton));
        assertEquals(LeftButtonState.AUTO, state(fragment.exposureButton));
    }

    @Test
    public void evCaptionRoundsToWholeStepsAndZeroIsAuto() {
        launch();
        turn(fragment.exposureSlider, -0.34f);
        waitForRequest(CONTROL_AE_EXPOSURE_COMPENSATION, -1);
        assertEquals("EV -0.3", caption());
        assertEquals(LeftButtonState.CUSTOM, state(fragment.exposureButton));
        // 0.1 EV is under half a step, so compensation 0 is sent. The caption shows 0.0 rather
        // than 0.1, and the state is AUTO.
        turn(fragment.exposureSlider, 0.1f);
        waitForRequest(CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        assertEquals("EV 0.0", caption());
        assertEquals(LeftButtonState.AUTO, state(fragment.exposureButton));
    }

    @Test
    public void isoButtonLocksExposureFromLastResultAndLongPressReturnsToAuto() {
        launch();
        turn(fragment.exposureSlider, 1f);
        // The +1 EV turn comes first, and the test waits for ISO 120 in the result before the ISO
        // button locks it.
        waitFor(() -> Integer.valueOf(120).equals(fragment.lastCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY)));
        click(R.id.isoButton);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_OFF);
        // ISO 120 snaps to the dial's quarter step between 100 and 200.
        waitForRequest(SENSOR_SENSITIVITY, 125);
        assertEquals("1/30", body(fragment.speedButton));
        // The ISO dial's value is the ISO number itself.
        turn(fragment.isoSlider, 800);
        waitForRequest(SENSOR_SENSITIVITY, 800);
        assertEquals("ISO 800", caption());
        assertEquals("800", body(fragment.isoButton));
        longClick(R.id.isoButton);
        // manual exposure turned the flash off, as the flash button shows
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        // With auto exposure back on, the request carries no sensitivity at all.
        assertNull(request().get(SENSOR_SENSITIVITY));
        assertEquals("auto", body(fragment.isoButton));
    }

    @Test
    public void manualButtonsBeforeTheFirstFrameUseDefaultsAndPresets() {
        // create rather than launch, so the buttons are pressed before any capture result exists.
        create();
        // The camera's thread is held, so no frame comes while the buttons are pressed.
        CountDownLatch held = new CountDownLatch(1);
        // A task that blocks the camera's handler until held opens; work queued after it waits
        // too. The countDown at the end releases it.
        ReflectionHelpers.<Handler>getField(fragment.cameraController, "backgroundHandler").post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits only for this flag, since no frame can arrive while the handler is blocked.
        waitFor(() -> fragment.cameraController.speedSupported);
        click(R.id.speedButton);
        assertEquals("Exposure Locked", caption());
        click(R.id.focusButton);
        assertEquals("Focus Distance Locked", caption());
        click(R.id.whitebalanceButton);
        assertEquals(View.VISIBLE, fragment.whiteBalancePresetSlider.getVisibility());
        // No frame came in, so the captions and the visible preset dial above came from defaults
        // alone.
        assertNull(fragment.lastCaptureResult);
        held.countDown();
        waitFor(() -> fragment.lastCaptureResult != null);
    }

    @Test
    public void speedButtonLocksExposureAndLongPressReturnsToAuto() {
        launch();
        click(R.id.speedButton);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_OFF);
        // 125,000,000 ns is 1/8 s, hence the caption "S 1/8". Sensitivity is expected to stay at
        // 100.
        turn(fragment.shutterSpeedSlider, 125_000_000f);
        waitForRequest(SENSOR_EXPOSURE_TIME, 125_000_000L);
        assertEquals(Integer.valueOf(100), request().get(SENSOR_SENSITIVITY));
        assertEquals("S 1/8", caption());
        longClick(R.id.speedButton);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        assertNull(request().get(SENSOR_EXPOSURE_TIME));
        assertEquals("auto", body(fragment.speedButton));
    }

    @Test
    public void isoAndSpeedButtonsFlagValuesPastTheLimitsAndCaptionLongExposuresInSeconds() {
        launch();
        click(R.id.isoButton);
        // 1600 counts as CUSTOM and 3200 as EXCEEDED, so the ISO limit lies between them.
        turn(fragment.isoSlider, 1600);
        waitForRequest(SENSOR_SENSITIVITY, 1600);
        assertEquals(LeftButtonState.CUSTOM, state(fragment.isoButton));
        turn(fragment.isoSlider, 3200);
        waitForRequest(SENSOR_SENSITIVITY, 3200);
        assertEquals(LeftButtonState.EXCEEDED, state(fragment.isoButton));
        // 50 ms (1/20) is CUSTOM and 250 ms (1/4) EXCEEDED. At 300 ms the label is in seconds,
        // "0.3s", rather than a fraction.
        turn(fragment.shutterSpeedSlider, 50_000_000f);
        waitForRequest(SENSOR_EXPOSURE_TIME, 50_000_000L);
        assertEquals("1/20", body(fragment.speedButton));
        assertEquals(LeftButtonState.CUSTOM, state(fragment.speedButton));
        turn(fragment.shutterSpeedSlider, 250_000_000f);
        waitForRequest(SENSOR_EXPOSURE_TIME, 250_000_000L);
        assertEquals("1/4", body(fragment.speedButton));
        assertEquals(LeftButtonState.EXCEEDED, state(fragment.speedButton));
        turn(fragment.shutterSpeedSlider, 300_000_000f);
        waitForRequest(SENSOR_EXPOSURE_TIME, 300_000_000L);
        assertEquals("0.3s", body(fragment.speedButton));
    }

    @Test
    public void focusDialSetsManualDistanceAndLongPressReturnsToAutoFocus() {
        launch();
        click(R.id.focusButton);
        waitForRequest(CONTROL_AF_MODE, CONTROL_AF_MODE_OFF);
        // 10 diopters is captioned Macro and 0 Infinity, so 5 sits halfway and shows 50%.
        turn(fragment.focusSlider, 5f);
        waitForRequest(LENS_FOCUS_DISTANCE, 5f);
        assertEquals("FOCUS: 50%", caption());
        assertEquals("50%", body(fragment.focusButton));
        turn(fragment.focusSlider, 10f);
        waitForRequest(LENS_FOCUS_DISTANCE, 10f);
        assertEquals("FOCUS: Macro", caption());
        assertEquals(R.drawable.ic_macro, bodyIcon(fragment.focusButton));
        turn(fragment.focusSlider, 0f);
        waitForRequest(LENS_FOCUS_DISTANCE, 0f);
        assertEquals("FOCUS: Infinity", caption());
        assertEquals(R.drawable.ic_landscape, bodyIcon(fragment.focusButton));
        longClick(R.id.focusButton);
        waitForRequest(CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        assertNull(request().get(LENS_FOCUS_DISTANCE));
        assertEquals("auto", body(fragment.focusButton));
    }

    @Test
    public void tapOnPreviewFocusesAroundTheTouch() {
        launch();
        // the ring's fade-out after the first passive focus ends before the tap
        waitFor(() -> Integer.valueOf(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED).equals(fragment.lastCaptureResult.get(CaptureResult.CONTROL_AF_STATE)));
        idle(300);
        View texture = fragment.texture;
        // A tap a quarter of the way across and down the preview.
        float x = texture.getWidth() / 4f, y = texture.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        texture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        texture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The centre (1000, 750) is a quarter of the 4000 x 3000 frame, and the region is a tenth
        // of each side, 400 by 300, around it.
        MeteringRectangle[] around = {new MeteringRectangle(new Rect(800, 600, 1200, 900), MeteringRectangle.METERING_WEIGHT_MAX)};
        waitFor(() -> Arrays.equals(around, request().get(CONTROL_AF_REGIONS)));
        // A tap switches to one-shot AF_MODE_AUTO instead of continuous focus.
        assertEquals(Integer.valueOf(CONTROL_AF_MODE_AUTO), request().get(CONTROL_AF_MODE));
        focusLocked();
        // the ring's pop-in from the scan ends, and a locked focus keeps it
        idle(500);
        // A zero delta demands the ring be fully opaque.
        assertEquals(1f, fragment.focusRing.getAlpha(), 0f);
    }

    @Test
    public void longPressOnPreviewFocusesTheWholeFrame() {
        launch();
        fragment.texture.performLongClick();
        // The whole 4000 x 3000 frame, the same size the full crop uses below.
        MeteringRectangle[] whole = {new MeteringRectangle(0, 0, 4000, 3000, MeteringRectangle.METERING_WEIGHT_MAX)};
        waitFor(() -> Arrays.equals(whole, request().get(CONTROL_AF_REGIONS)));
        focusLocked();
    }

    @Test
    public void kelvinDialLocksCurrentGainsThenShiftsThem() {
        // With presets off the button opens the Kelvin dial, whiteBalanceSlider, rather than the
        // preset dial used in the next tests.
        prefs().edit().putBoolean("PREF_WB_PRESETS_ENABLED", false).commit();
        launch();
        RggbChannelVector auto = fragment.lastCaptureResult.get(CaptureResult.COLOR_CORRECTION_GAINS);
        click(R.id.whitebalanceButton);
        waitForRequest(CONTROL_AWB_MODE, CONTROL_AWB_MODE_OFF);
        RggbChannelVector locked = request().get(COLOR_CORRECTION_GAINS);
        // Locking is expected to keep the blue-to-red gain ratio of auto white balance within 5%.
        float ratio = auto.getBlue() / auto.getRed();
        assertEquals(ratio, locked.getBlue() / locked.getRed(), ratio * 0.05f);
        turn(fragment.whiteBalanceSlider, 3000);
        // 3000 K must more than double that blue-to-red ratio.
        waitFor(() -> request().get(COLOR_CORRECTION_GAINS).getBlue() / request().get(COLOR_CORRECTION_GAINS).getRed() > 2 * ratio);
        assertEquals("WB 3000K", caption());
        assertEquals("3000K", body(fragment.whiteBalanceButton));
        longClick(R.id.whitebalanceButton);
        waitForRequest(CONTROL_AWB_MODE, CONTROL_AWB_MODE_AUTO);
        assertEquals("auto", body(fragment.whiteBalanceButton));
    }

    @Test
    public void presetDialSendsAwbModeAndLongPressReturnsToAuto() {
        launch();
        click(R.id.whitebalanceButton);
        View dial = fragment.whiteBalancePresetSlider;
        // The drag distances come from the dial's height, so it must be laid out first.
        waitFor(() -> dial.getHeight() > 0);
        // Half the dial's height turns it 90 degrees: two of its four steps, to Daylight.
        drag(dial, dial.getHeight() * 0.75f, dial.getHeight() * 0.25f);
        waitForRequest(CONTROL_AWB_MODE, CONTROL_AWB_MODE_DAYLIGHT);
        assertEquals("WB Daylight", caption());
        longClick(R.id.whitebalanceButton);
        waitForRequest(CONTROL_AWB_MODE, CONTROL_AWB_MODE_AUTO);
        assertEquals("auto", body(fragment.whiteBalanceButton));
    }

    @Test
    public void presetPositionsMapToAwbModesAndOutOfRangeToShade() {
        launch();
        // Calls onDialRotate directly, bypassing touch and the 50 ms limit. Positions 0 to 4 give
        // AWB modes 2, 3, 5, 6 and 8 (incandescent, fluorescent, daylight, cloudy daylight,
        // shade). Position 7, past the last preset, also gives shade.
        float[] positions = {7, 0, 1, 2, 3, 4};
        int[] modes = {8, 2, 3, 5, 6, 8};
        String[] names = {"Shade", "Tungsten", "Fluorescent", "Daylight", "Cloudy", "Shade"};
        for (int i = 0; i < positions.length; i++) {
            fragment.dialController.onDialRotate(fragment.whiteBalancePresetSlider, positions[i]);
            waitForRequest(CONTROL_AWB_MODE, modes[i]);
            assertEquals("WB " + names[i], caption());
        }
    }

    @Test
    public void flashButtonCyclesSavedAeModesAndLongPressSetsAuto() {
        launch();
        // Starting from the launch mode, four clicks go always flash, on, auto flash, always
        // flash. Each click is saved to the preferences.
        int[] modes = {CONTROL_AE_MODE_ON_ALWAYS_FLASH, CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH, CONTROL_AE_MODE_ON_ALWAYS_FLASH};
        String[] labels = {"on", "off", "auto", "on"};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.flashButton);
            waitForRequest(CONTROL_AE_MODE, modes[i]);
            assertEquals(labels[i], body(fragment.flashButton));
            assertEquals(modes[i], savedExposureMode());
        }
        longClick(R.id.flashButton);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON_AUTO_FLASH);
        assertEquals("auto", body(fragment.flashButton));
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, savedExposureMode());
    }

    @Test
    public void flashButtonInManualExposureTogglesStillFlashWithoutSaving() {
        launch();
        click(R.id.isoButton);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_OFF);
        int saved = savedExposureMode();
        // The checks below read the controller's private settings map right after each click,
        // without waiting for a capture request.
        Map<CaptureRequest.Key<?>, Object> settings = ReflectionHelpers.getField(fragment.cameraController, "settings");
        click(R.id.flashButton);
        assertEquals(CONTROL_AE_MODE_OFF, settings.get(CONTROL_AE_MODE));
        // With AE off, the flash shows up as FLASH_MODE_SINGLE while the AE mode stays off, and
        // the saved mode is left as it was.
        assertEquals(FLASH_MODE_SINGLE, settings.get(FLASH_MODE));
        assertEquals("on", body(fragment.flashButton));
        click(R.id.flashButton);
        assertEquals(FLASH_MODE_OFF, settings.get(FLASH_MODE));
        assertEquals("off", body(fragment.flashButton));
        assertEquals(saved, savedExposureMode());
    }

    @Test
    public void flashDialPositionsSetAeAndFlashModes() {
        launch();
        // Dial values 0, 1 and 2 give flash auto, off and on.
        turn(fragment.flashSlider, 1f);
        // auto exposure stays; only the flash is off
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        assertEquals("Flash Off", caption());
        turn(fragment.flashSlider, 2f);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        assertEquals("Flash On", caption());
        turn(fragment.flashSlider, 0f);
        waitForRequest(CONTROL_AE_MODE, CONTROL_AE_MODE_ON_AUTO_FLASH);
        assertEquals("Flash Auto", caption());
    }

    @Test
    public void pinchZoomsTheCropWithinOneToMaxZoom() {
        launch();
        View texture = fragment.texture;
        float cx = texture.getWidth() / 2f, cy = texture.getHeight() / 2f;
        // Spans 240 to 336. The expected crop is 2778 of 4000 wide, a 1.44x zoom shown rounded as
        // 1.4x, centred in the frame.
        pinch(texture, cx, cy, 240, 280, 336);
        assertEquals("ZOOM 1.4x", caption());
        waitForRequest(SCALER_CROP_REGION, new Rect(611, 458, 3389, 2541));
        // A far wider pinch ends at a 1000 x 750 crop, a quarter of each side: 4.0x, the upper
        // bound.
        pinch(texture, cx, cy, 240, 280, 600);
        assertEquals("ZOOM 4.0x", caption());
        waitForRequest(SCALER_CROP_REGION, new Rect(1500, 1125, 2500, 1875));
        // Narrowing the span down to 176 must stop at the full 4000 x 3000 crop, 1.0x.
        pinch(texture, cx, cy, 400, 360, 300, 240, 176);
        assertEquals("ZOOM 1.0x", caption());
        waitForRequest(SCALER_CROP_REGION, new Rect(0, 0, 4000, 3000));
    }

    /**
     * Two fingers on a horizontal line through (cx, cy). The first span places them for the downs,
     * each later span is a move 20 ms after the last, and the last span is used for the lifts.
     */
    private void pinch(View view, float cx, float cy, float... spans) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, fingers, cx, cy, spans[0]));
        // Adds pointer index 1 into the action's index bits, so this event reports the second
        // finger going down.
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, cx, cy, spans[0]));
        for (int i = 1; i < spans.length; i++) {
            view.dispatchTouchEvent(event(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, fingers, cx, cy, spans[i]));
        }
        // The lift comes 10 ms after the last move.
        long end = t + 20 + 20 * spans.length;
        float last = spans[spans.length - 1];
        view.dispatchTouchEvent(event(t, end, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, cx, cy, last));
        view.dispatchTouchEvent(event(t, end + 10, MotionEvent.ACTION_UP, 1, fingers, cx, cy, last));
        idle(20);
    }

    /**
     * Pointer 0 sits at cx - span/2 and pointer 1 at cx + span/2, so their distance equals span.
     * With count 1 only the first finger is included.
     */
    private static MotionEvent event(long down, long time, int action, int count, MotionEvent.PointerProperties[] fingers, float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device, edge flags, source and flags are 0, and both
        // precisions are 1.
        return MotionEvent.obtain(down, time, action, count, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void effectButtonStepsThroughTheCameraEffects() {
        launch();
        click(R.id.effectButton);
        waitForRequest(CONTROL_EFFECT_MODE, CONTROL_EFFECT_MODE_MONO);
        assertEquals("FX\nMONO", fragment.effectText.getText().toString());
        click(R.id.effectButton);
        waitForRequest(CONTROL_EFFECT_MODE, CONTROL_EFFECT_MODE_NEGATIVE);
        assertEquals("FX\nNEGATE", fragment.effectText.getText().toString());
        // Nine clicks from OFF in all, two above and seven here, must land on OFF again.
        for (int i = 0; i < 7; i++) click(R.id.effectButton);
        waitForRequest(CONTROL_EFFECT_MODE, CONTROL_EFFECT_MODE_OFF);
        assertEquals("FX\nOFF", fragment.effectText.getText().toString());
    }
}
