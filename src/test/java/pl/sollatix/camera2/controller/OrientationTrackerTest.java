package pl.sollatix.camera2.controller;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationTrackerTest {

    private final List<Integer> reported = new ArrayList<>();
    private final OrientationTracker tracker = new OrientationTracker(RuntimeEnvironment.getApplication(), reported::add);

    private void feed(int... readings) {
        for (int reading : readings) {
            tracker.onOrientationChanged(reading);
        }
    }

    @Test
    public void gapsAndUnknownAreIgnored() {
        feed(OrientationEventListener.ORIENTATION_UNKNOWN, 20, 70, 110, 160, 200, 250, 290, 340);
        assertEquals(List.of(), reported);
    }

    @Test
    public void bandEdgesMapToQuarterTurnsAndOnlyChangesAreReported() {
        feed(71, 161, 109, 199, 251, 341, 289, 19);
        assertEquals(List.of(90, 180, 90, 180, 270, 0, 270, 0), reported);
        feed(0, 359, OrientationEventListener.ORIENTATION_UNKNOWN, 45, 100);
        assertEquals(List.of(90, 180, 90, 180, 270, 0, 270, 0, 90), reported);
    }
}
