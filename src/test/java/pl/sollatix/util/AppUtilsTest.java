/*
 * Checks, under Robolectric, aspect-ratio naming, launch and version bookkeeping in Prefs, the
 * rule for showing what's new, the compatibility overlay and getViewCenter. The static prefs field
 * of Prefs is cleared before each test so nothing from an earlier test carries over. Overlay tests
 * build CameraCompatibility values with compatibility and read the shown summary through label.
 */
package pl.sollatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.sollatix.camera2.R;
import pl.sollatix.camera2.controller.CameraCompatibility;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void resetPrefsCache() throws Exception {
        // The field is static, so set takes null as its receiver; the second null clears whatever
        // an earlier test left there.
        Field prefs = Prefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @Test
    public void aspectRatioNamesHaveTenthWideWindows() {
        // Each name accepts ratios within about 0.1 of its exact value. 4:3 is 1.333, so 1.24 and
        // 1.43 match but 1.23 does not; 16:9 is 1.778, so 1.68 to 1.87 match; 1.5 falls between
        // the two windows.
        assertEquals("4:3", AppUtils.formatAspectRatio(4.0 / 3));
        assertEquals("16:9", AppUtils.formatAspectRatio(16.0 / 9));
        assertEquals("UNKNOWN", AppUtils.formatAspectRatio(1.5));
        assertEquals("4:3", AppUtils.formatAspectRatio(1.24));
        assertEquals("UNKNOWN", AppUtils.formatAspectRatio(1.23));
        assertEquals("4:3", AppUtils.formatAspectRatio(1.43));
        assertEquals("16:9", AppUtils.formatAspectRatio(1.68));
        assertEquals("UNKNOWN", AppUtils.formatAspectRatio(1.67));
        assertEquals("16:9", AppUtils.formatAspectRatio(1.87));
        assertEquals("UNKNOWN", AppUtils.formatAspectRatio(1.88));
    }

    @Test
    public void launchesAreCountedAndStored() {
        assertEquals(0, Prefs.getLaunchCount(context));
        Prefs.recordLaunch(context);
        Prefs.recordLaunch(context);
        assertEquals(2, Prefs.getLaunchCount(context));
        // The count is stored as a long under launch_count in the OTHER_PREFS file, which the test
        // reads directly.
        assertEquals(2, context.getSharedPreferences("OTHER_PREFS", 0).getLong("launch_count", 0));
    }

    @Test
    public void versionCountsAsChangedUntilSaved() {
        // With nothing saved, the last version reads 0 and counts as changed; saving stores 32 and
        // the changed flag clears.
        assertEquals(0, Prefs.getLastAppVersion(context));
        assertTrue(Prefs.isVersionChanged(context));
        Prefs.saveLastAppVersion(context);
        assertEquals(32, Prefs.getLastAppVersion(context));
        assertFalse(Prefs.isVersionChanged(context));
    }

    @Test
    public void whatsNewNeedsANewVersionAndASecondLaunchOrTheTutorialDismissed() {
        // With a changed version, a true argument is enough on its own. Otherwise two recorded
        // launches are needed, and one is not. Saving the version turns it off whatever the
        // argument.
        assertFalse(AppUtils.shouldShowWhatsNew(context, false));
        assertTrue(AppUtils.shouldShowWhatsNew(context, true));
        Prefs.recordLaunch(context);
        assertFalse(AppUtils.shouldShowWhatsNew(context, false));
        Prefs.recordLaunch(context);
        assertTrue(AppUtils.shouldShowWhatsNew(context, false));
        Prefs.saveLastAppVersion(context);
        assertFalse(AppUtils.shouldShowWhatsNew(context, true));
    }

    @Test
    public void fullSupportShowsNothingAndDismissesTheNotice() {
        FrameLayout root = new FrameLayout(context);
        assertTrue(AppUtils.shouldShowCompatibilityNotice(context));
        AppUtils.showIncompatibleOverlay(context, compatibility(true, true, true), root);
        assertEquals(0, root.getChildCount());
        assertFalse(AppUtils.shouldShowCompatibilityNotice(context));
    }

    @Test
    public void missingSupportShowsTheMatchingNoticeInOneReusedOverlay() {
        // A themed Activity is the context here so that shadowOf(context) can report the Activity
        // that the test button starts.
        Activity context = Robolectric.buildActivity(Activity.class).create().get();
        context.setTheme(R.style.AppTheme);
        FrameLayout root = new FrameLayout(context);
        AppUtils.showIncompatibleOverlay(context, compatibility(true, true, false), root);
        View overlay = root.findViewById(R.id.incompatible_overlay);
        assertEquals(text(R.string.incompatible_yesmanual_noraw), label(root));
        // Missing either manual control or manual settings gives the nomanual text; raw support
        // picks between yesraw and noraw.
        AppUtils.showIncompatibleOverlay(context, compatibility(true, false, true), root);
        assertEquals(text(R.string.incompatible_nomanual_yesraw), label(root));
        AppUtils.showIncompatibleOverlay(context, compatibility(false, true, true), root);
        assertEquals(text(R.string.incompatible_nomanual_yesraw), label(root));
        AppUtils.showIncompatibleOverlay(context, compatibility(false, true, false), root);
        assertEquals(text(R.string.incompatible_nomanual_noraw), label(root));
        // After four calls root still has a single child, the same overlay found after the first
        // call, so the overlay is reused rather than added again.
        assertEquals(1, root.getChildCount());
        assertSame(overlay, root.getChildAt(0));
        // The test button is expected to start a market: URI for the listed package and leave the
        // notice enabled; only continue removes the overlay and disables the notice.
        overlay.findViewById(R.id.compatibilityTestButton).performClick();
        assertEquals("market://details?id=com.example.camera2_compatibility_test",
                shadowOf(context).getNextStartedActivity().getDataString());
        assertTrue(AppUtils.shouldShowCompatibilityNotice(context));

        overlay.findViewById(R.id.continueButton).performClick();
        assertEquals(0, root.getChildCount());
        assertFalse(AppUtils.shouldShowCompatibilityNotice(context));
    }

    @Test
    public void viewCenterHalvesWithIntegerDivision() {
        View view = new View(context);
        view.layout(0, 0, 101, 201);
        Point center = AppUtils.getViewCenter(view);
        assertEquals(50, center.x);
        assertEquals(100, center.y);
    }

    private static CameraCompatibility compatibility(boolean manualControl, boolean manualSettings, boolean raw) {
        CameraCompatibility c = new CameraCompatibility();
        c.manualControlSupported = manualControl;
        c.manualSettingsSupported = manualSettings;
        c.rawSupported = raw;
        return c;
    }

    /**
     * Parses the resource through Html.fromHtml and flattens it to plain text, the form the
     * label's text is expected to take.
     */
    private String text(int id) {
        return Html.fromHtml(context.getString(id)).toString();
    }

    private static String label(FrameLayout root) {
        return ((TextView) root.findViewById(R.id.incompatibleSummaryLabel)).getText().toString();
    }
}
