package pl.sollatix.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final List<Location> found = new ArrayList<>();
    private final LocationTracker tracker = new LocationTracker(RuntimeEnvironment.getApplication(), found::add);
    private final Location current = fix("gps", 1000000, 20f);

    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    private boolean better(String provider, long dt, float accuracy) {
        return tracker.isBetterLocation(fix(provider, 1000000 + dt, accuracy), current);
    }

    @Test
    public void anyFixBeatsNoFix() {
        assertTrue(tracker.isBetterLocation(fix("network", 0, 5000f), null));
    }

    @Test
    public void moreThanAMinuteApartTimeDecidesAlone() {
        assertTrue(better("network", 60001, 5000f));
        assertFalse(better("network", 60000, 5000f));
        assertFalse(better("gps", -60001, 1f));
    }

    @Test
    public void withinAMinuteAccuracyAndProviderDecide() {
        assertTrue(better("network", -30000, 19f));
        assertTrue(better("network", 1, 20f));
        assertFalse(better("gps", -1, 20f));
        assertFalse(better("gps", 0, 20f));
        assertTrue(better("gps", 1, 220f));
        assertFalse(better("network", 1, 220f));
        assertFalse(better("gps", 1, 221f));
    }

    @Test
    public void accuracyDifferencesBelowOneMetreCount() {
        Location base = fix("gps", 1000000, 10.2f);
        assertTrue(tracker.isBetterLocation(fix("network", 1000001, 10.7f), base));
        assertFalse(tracker.isBetterLocation(fix("network", 999999, 10.2f), fix("gps", 1000000, 10.7f)));
    }

    @Test
    public void providersCompareNullSafely() {
        Location base = fix(null, 1000000, 20f);
        assertTrue(tracker.isBetterLocation(fix(null, 1000001, 50f), base));
        assertFalse(tracker.isBetterLocation(fix("gps", 1000001, 50f), base));
    }

    @Test
    public void onlyBetterFixesAreForwarded() {
        Location first = fix("gps", 1000000, 20f);
        Location stale = fix("gps", 900000, 5f);
        Location olderThanFirst = fix("gps", 990000, 20f);
        Location newer = fix("gps", 1001000, 20f);
        tracker.onLocationChanged(first);
        tracker.onLocationChanged(stale);
        tracker.onLocationChanged(olderThanFirst);
        tracker.onLocationChanged(newer);
        assertEquals(List.of(first, newer), found);
    }
}
