/*
 * Builds a_2 on the Robolectric application and checks the boolean results of its calls in order.
 * One of them is given a canvas backed by a real bitmap.
 */
package android.support.v4.e;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric turns edge effects off (ShadowEdgeEffect), so a pull never starts one. */
@RunWith(RobolectricTestRunner.class)
public class EdgeEffectTest {

    @Test
    public void callsReachThePlatformEffect() {
        a_2 effect = new a_2(RuntimeEnvironment.getApplication());
        assertTrue(effect.a());
        assertTrue(effect.a(0.5f));
        assertTrue(effect.a());
        // A 100 x 100 ARGB_8888 bitmap gives the canvas real pixels to draw on; this call is the
        // only one expected to return false.
        assertFalse(effect.a(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))));
        assertTrue(effect.c());
    }
}
