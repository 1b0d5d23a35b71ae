package pl.sollatix.camera2.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isoSnapsToQuartersOfTheGapAndClampsOutsideTheStops() {
        ISODial dial = new ISODial(context, null);
        dial.setValuesArray(new long[]{100, 200, 400, 800, 1600, 3200});
        dial.setValuesInterval(8);
        assertEquals(200f, dial.positionToValue(8), 0f);
        // 137.5 snaps to the nearest quarter of 100
        assertEquals(150f, dial.positionToValue(3), 0f);
        assertEquals(125f, dial.positionToValue(1), 0f);
        assertEquals(300f, dial.positionToValue(12), 0f);
        assertEquals(3200f, dial.positionToValue(40), 0f);

        assertEquals(16f, dial.valueToPosition(400), 0f);
        assertEquals(12f, dial.valueToPosition(300), 0f);
        assertEquals(0f, dial.valueToPosition(50), 0f);
        assertEquals(40f, dial.valueToPosition(6400), 0f);
    }

    @Test
    public void speedInterpolatesOverItsIntervalAndSnapsToQuarters() {
        SpeedDial dial = new SpeedDial(context, null);
        dial.setValuesArray(new long[]{10000000, 12500000, 16666666, 20000000});
        dial.setValuesInterval(4);
        assertEquals(11250000f, dial.positionToValue(2), 0f);
        // 875000 above 1/100 s snaps down to a quarter of the 2500000 gap
        assertEquals(10625000f, dial.positionToValue(1.4f), 0f);
        assertEquals(20000000f, dial.positionToValue(12), 0f);

        assertEquals(12f, dial.valueToPosition(20000000), 0f);
        assertEquals(2f, dial.valueToPosition(11250000), 0f);
        assertEquals(0f, dial.valueToPosition(1000000), 0f);
        assertEquals(12f, dial.valueToPosition(1000000000), 0f);

        // long exposures past the int range of nanoseconds
        dial.setValuesArray(new long[]{2000000000L, 2500000000L, 3200000000L, 4000000000L});
        assertEquals(2675000000f, dial.positionToValue(5), 1f);
    }

    @Test
    public void whitebalanceSnapsToTenthsOfTheGap() {
        WhitebalanceDial dial = new WhitebalanceDial(context, null);
        dial.setValuesArray(new long[]{1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000});
        dial.setValuesInterval(8);
        // 1375 snaps to the nearest 100
        assertEquals(1400f, dial.positionToValue(3), 0f);
        assertEquals(5500f, dial.positionToValue(36), 0f);
        assertEquals(10000f, dial.positionToValue(72), 0f);

        assertEquals(36f, dial.valueToPosition(5500), 0f);
        assertEquals(0f, dial.valueToPosition(500), 0f);
        assertEquals(72f, dial.valueToPosition(12000), 0f);
    }

    @Test
    public void whitebalancePresetGivesAFractionalIndexAndAlwaysStartsAtZero() {
        WhitebalanceLegacyDial dial = new WhitebalanceLegacyDial(context, null);
        dial.setValuesArray(new long[]{3200, 4000, 5200, 6000, 7000});
        dial.setValuesInterval(8);
        assertEquals(2.5f, dial.positionToValue(20), 0f);
        assertEquals(4f, dial.positionToValue(32), 0f);
        dial.setValue(5200);
        assertEquals(0f, dial.rotation, 0f);
        assertEquals(0f, dial.getValue(), 0f);
    }

    @Test
    public void exposureGivesFractionalEvAndZeroLandsOnItsTick() {
        ExposureDial dial = new ExposureDial(context, null);
        dial.setValuesArray(new long[]{-2, -1, 0, 1, 2});
        dial.setValuesInterval(8);
        assertEquals(0.25f, dial.positionToValue(18), 0f);
        assertEquals(-2f, dial.positionToValue(0), 0f);
        assertEquals(2f, dial.positionToValue(32), 0f);

        assertEquals(20f, dial.valueToPosition(0.5f), 0f);
        assertEquals(0f, dial.valueToPosition(-5), 0f);
        assertEquals(32f, dial.valueToPosition(5), 0f);

        dial.setValue(0);
        assertEquals(16f, dial.position, 0f);
        assertEquals(-90f, dial.rotation, 0f);
        assertEquals(0f, dial.getValue(), 0f);
    }

    @Test
    public void flashValueIsTheIndex() {
        FlashDial dial = new FlashDial(context, null);
        dial.setValuesArray(new long[]{0, 1, 2});
        dial.setValuesInterval(4);
        assertEquals(1.5f, dial.positionToValue(6), 0f);
        assertEquals(8f, dial.valueToPosition(2), 0f);
    }

    @Test
    public void focusMapsDioptersToMillionthsAndClamps() {
        FocusDial dial = new FocusDial(context, null);
        dial.setValuesArray(new long[]{0, 10000000});
        dial.setValuesInterval(80);
        assertEquals(5f, dial.positionToValue(40), 0f);
        assertEquals(10f, dial.positionToValue(80), 0f);
        assertEquals(0f, dial.positionToValue(0), 0f);

        assertEquals(20f, dial.valueToPosition(2.5f), 0f);
        assertEquals(0f, dial.valueToPosition(-1), 0f);
        assertEquals(80f, dial.valueToPosition(20), 0f);
    }
}
