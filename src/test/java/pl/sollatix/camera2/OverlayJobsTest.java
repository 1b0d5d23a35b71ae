/*
 * Robolectric tests for the camera screen's overlays: settings, about, tutorial, photo browser,
 * front-camera notice and the what's-new dialog. Each test drives them with clicks and idles, then
 * checks saved preferences, fragment fields, window flags and started intents. The state it relies
 * on (app, activity, fragment, controller) comes from CameraScreen. `started` takes the next
 * launched Intent from the shadow application, and `chosen` unwraps a chooser. `restart` destroys
 * the activity and relaunches it with launchAsIs, so everything is read again from what was saved.
 */
package pl.sollatix.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import pl.sollatix.camera2.view.GridlineView.GridType;

public class OverlayJobsTest extends CameraScreen {

    /**
     * A second preferences file, separate from prefs(), that holds the compatibility-dismissed
     * flag, the stored app version, the launch count and the rated/shared flags.
     */
    private SharedPreferences otherPrefs() {
        return app.getSharedPreferences("OTHER_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Clicks the view and returns the Intent it launched, taken from the shadow application's
     * queue of started activities; the result is null if the click launched nothing.
     */
    private Intent started(int id) {
        click(id);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails unless the Intent is a chooser, then returns the wrapped target from EXTRA_INTENT so
     * tests can assert on the real action and extras.
     */
    private Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Clicks a dialog button, then idles 50 ms so the button handler's effects are in place before
     * any assertion.
     */
    private void press(Button button) {
        button.performClick();
        idle(50);
    }

    /**
     * Takes the activity through pause, stop and destroy, then launches a new one with launchAsIs,
     * so state comes only from what was persisted.
     */
    private void restart() {
        controller.pause().stop().destroy();
        launchAsIs();
    }

    /**
     * Returns the settings overlay view after idling 1000 ms to let it appear; openAbout relies on
     * that view containing the about button.
     */
    private View openSettings() {
        click(R.id.settingsButton);
        click(R.id.aboutButton);
        idle(1000);
        return view(R.id.settings_overlay);
    }

    /**
     * Clicking about inside the settings overlay replaces it with the about overlay, as the about
     * test asserts.
     */
    private void openAbout() {
        openSettings().findViewById(R.id.aboutButton).performClick();
        idle(1000);
    }

    /**
     * Selects one option by id, then waits until the camera controller's session field is
     * non-null, so options that reopen the camera are finished before the next step runs.
     */
    private void segment(View settings, int id) {
        settings.findViewById(id).performClick();
        idle(50);
        waitFor(() -> ReflectionHelpers.getField(fragment.cameraController, "session") != null);
    }

    @Test
    public void settingsOverlaySavesAndAppliesEachSetting() {
        launch();
        View settings = openSettings();
        // With the preferences launch() leaves in place, location tagging starts selected.
        assertTrue(settings.findViewById(R.id.locationOn).isSelected());

        segment(settings, R.id.locationOff);
        assertFalse(prefs().getBoolean("PREF_LOCATION_ENABLED", true));
        // Turning location off also unregisters every location listener, not just the saved flag.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        segment(settings, R.id.brightnessOn);
        assertTrue(prefs().getBoolean("PREF_MAXIMIZE_BRIGHTNESS", false));
        // A screenBrightness of 1 is the full-brightness window override.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        segment(settings, R.id.gridGolden);
        assertEquals("GOLDEN_RATIO", prefs().getString("PREF_GRID_TYPE", null));
        assertEquals(GridType.GOLDEN_RATIO, ReflectionHelpers.getField(fragment.gridlineView, "gridType"));
        segment(settings, R.id.timer10Sec);
        assertEquals("DELAY_10_SEC", prefs().getString("PREF_TIMER_MODE", null));
        assertEquals("10", fragment.timerText.getText().toString());
        segment(settings, R.id.soundsOff);
        assertFalse(prefs().getBoolean("PREF_SOUNDS_ENABLED", true));
        assertFalse(fragment.soundsEnabled);
        segment(settings, R.id.outputJpegRaw);
        assertTrue(prefs().getBoolean("PREF_RAW_ENABLED", false));
        assertTrue(fragment.cameraController.rawRequested);
        // Choosing kelvins saves presets-enabled as false, and the white balance button then shows
        // the slider.
        segment(settings, R.id.wbKelvins);
        assertFalse(prefs().getBoolean("PREF_WB_PRESETS_ENABLED", true));
        click(R.id.whitebalanceButton);
        assertEquals(View.VISIBLE, fragment.whiteBalanceSlider.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fullscreenSettingsRow).getVisibility());
        segment(settings, R.id.fullscreenOff);
        assertFalse(prefs().getBoolean("PREF_FULLSCREEN_ENABLED", true));
        // Masked to the two flags, fullscreen off leaves only low profile set, and fullscreen on
        // (next check) leaves only hide-navigation set.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        segment(settings, R.id.fullscreenOn);
        assertTrue(prefs().getBoolean("PREF_FULLSCREEN_ENABLED", false));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, activity.getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        segment(settings, R.id.browserExternal);
        assertFalse(prefs().getBoolean("PREF_USE_INTERNAL_BROWSER", true));
        assertFalse(fragment.useInternalBrowser);
    }

    /**
     * Maps each fragment setting back to its option's index in the matching row of the segments
     * table. Booleans are inverted where the "on" option comes first, e.g. rawEnabled true gives 1
     * because outputJpegRaw is second in its row; grid and timer use their enum ordinals.
     */
    private int[] positions() {
        CameraFragment f = fragment;
        return new int[]{f.locationEnabled ? 0 : 1, f.maximizeBrightness ? 0 : 1, f.gridType.ordinal(), f.timerMode.ordinal(),
                f.soundsEnabled ? 0 : 1, f.rawEnabled ? 1 : 0, f.whiteBalancePresetsEnabled ? 1 : 0, f.fullscreenEnabled ? 0 : 1,
                f.useInternalBrowser ? 0 : 1};
    }

    @Test
    public void eachSegmentPositionLandsOnItsValueFromAnyState() {
        launch();
        View settings = openSettings();
        // One row per segmented control, with options in the same order that positions() numbers
        // them.
        int[][] segments = {{R.id.locationOn, R.id.locationOff}, {R.id.brightnessOn, R.id.brightnessOff},
                {R.id.gridOff, R.id.gridThirds, R.id.gridGolden, R.id.gridDiagonal}, {R.id.timerOff, R.id.timer2Sec, R.id.timer10Sec},
                {R.id.soundsOn, R.id.soundsOff}, {R.id.outputJpeg, R.id.outputJpegRaw}, {R.id.wbKelvins, R.id.wbPresets},
                {R.id.fullscreenOn, R.id.fullscreenOff}, {R.id.browserBuiltin, R.id.browserExternal}};
        // For every ordered pair in a row, including from == to, the test selects from and then
        // to, and the fragment must report to; e.g. grid from index 3 to 1 must end at ordinal 1.
        for (int s = 0; s < segments.length; s++) {
            for (int from = 0; from < segments[s].length; from++) {
                for (int to = 0; to < segments[s].length; to++) {
                    segment(settings, segments[s][from]);
                    segment(settings, segments[s][to]);
                    assertEquals("segment " + s + " from " + from, to, positions()[s]);
                }
            }
        }
    }

    @Test
    public void aboutOverlayShowsTheVersionAndOpensEachLink() {
        launch();
        openAbout();
        // Opening about replaces the settings overlay rather than stacking on top of it.
        assertNull(view(R.id.settings_overlay));
        assertEquals("Manual Camera 1.0", ((TextView) view(R.id.appNameLabel)).getText().toString());
        // Each link button paired with the data URI its VIEW intent must carry.
        Object[][] pages = {{R.id.trelloButton, "https://trello.com/b/00000000/camera-app-board"},
                {R.id.privacyPolicyButton, "http://appmaker.example/privacy"},
                {R.id.rateUsButton, "market://details?id=pl.sollatix.camera2"},
                {R.id.facebookButton, "https://www.facebook.com/appmaker"},
                {R.id.twitterButton, "https://twitter.com/appmaker"},
                {R.id.googleButton, "https://plus.google.com/100000000000000000000"}};
        for (Object[] page : pages) {
            Intent intent = started((int) page[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page[1], intent.getDataString());
        }
        // Contact opens a chooser over an e-mail intent whose body starts with the app version and
        // then a device line.
        Intent mail = chosen(started(R.id.contactUsButton));
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Manual Camera Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: 1.0\nDevice: "));
        Intent share = chosen(started(R.id.shareUsButton));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=pl.sollatix.camera2", share.getStringExtra(Intent.EXTRA_TEXT));

        // Closing removes the overlay view and also clears the fragment's visible flag.
        click(R.id.closeAboutButton);
        idle(1000);
        assertNull(view(R.id.about_overlay));
        assertFalse(fragment.aboutOverlay.visible);
    }

    @Test
    public void tutorialFromAboutStartsAtTheFirstStepAndCloses() {
        launch();
        openAbout();
        click(R.id.showTutorialButton);
        idle(1000);
        assertNull(view(R.id.about_overlay));
        // Opened from about, the tutorial begins at step 0.
        assertEquals(View.VISIBLE, view(R.id.overlay_step0).getVisibility());
        step(R.id.overlay_next01);
        step(R.id.overlay_next12);
        click(R.id.overlay_close);
        idle(1000);
        assertNull(view(R.id.tutorial_overlay));

        // Shown again, it starts over from the first step.
        openAbout();
        click(R.id.showTutorialButton);
        idle(1000);
        // One next in the reopened tutorial hides step 0 and shows step 1, so the earlier position
        // (step 2) was not kept.
        step(R.id.overlay_next01);
        assertEquals(View.GONE, view(R.id.overlay_step0).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.overlay_step1).getVisibility());
    }

    /**
     * Clicks a tutorial navigation button and waits 700 ms for the step change.
     */
    private void step(int button) {
        click(button);
        idle(700);
    }

    @Test
    public void firstLaunchTutorialStepsThroughAndDoneIsRemembered() {
        launchAsIs();
        // Nothing marks the tutorial dismissed before launchAsIs, so it shows at launch on step 0.
        assertEquals(View.VISIBLE, view(R.id.overlay_step0).getVisibility());
        // Three nexts reach step 3, and only the current step is visible.
        for (int next : new int[]{R.id.overlay_next01, R.id.overlay_next12, R.id.overlay_next23}) step(next);
        assertEquals(View.VISIBLE, view(R.id.overlay_step3).getVisibility());
        assertEquals(View.GONE, view(R.id.overlay_step2).getVisibility());
        step(R.id.overlay_next34);
        // Going forward to 4 and back returns to 3, with 4 hidden again.
        step(R.id.overlay_back43);
        assertEquals(View.VISIBLE, view(R.id.overlay_step3).getVisibility());
        assertEquals(View.GONE, view(R.id.overlay_step4).getVisibility());
        // Done saves tutorial_dismissed, and the restart proves that flag keeps the tutorial from
        // showing again.
        for (int next : new int[]{R.id.overlay_next34, R.id.overlay_next45, R.id.overlay_done}) step(next);
        assertNull(view(R.id.tutorial_overlay));
        assertTrue(prefs().getBoolean("tutorial_dismissed", false));
        restart();
        assertNull(view(R.id.tutorial_overlay));
    }

    private void tap(View view) {
        // Simulates a tap at (100,100): a down event and an up event 50 ms later, then a 500 ms
        // idle for the panel toggle to settle.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
    }

    @Test
    public void builtInBrowserPagesSharesEditsAndDeletesPhotos() {
        launch();
        // The browser opens on the newer of the two shots, so the first delete removes that one
        // and leaves the older.
        File older = shoot(), newer = shoot();
        click(R.id.galleryButton);
        idle(1000);
        ViewPager pager = view(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Share and edit both act on fragment.lastPhotoUri through choosers, with SEND and EDIT as
        // the wrapped actions.
        Intent share = chosen(started(R.id.shareButton));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(fragment.lastPhotoUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent edit = chosen(started(R.id.editButton));
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(fragment.lastPhotoUri, edit.getData());

        click(R.id.deleteButton);
        // Delete first shows a confirmation dialog; only its positive button removes the file and
        // the page.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(confirm).getTitle().toString());
        press(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(newer.exists());
        assertTrue(older.exists());

        // Each tap toggles the actions panel: hidden after the first tap, shown after the second.
        tap(pager);
        assertEquals(View.GONE, view(R.id.actionsPanel).getVisibility());
        tap(pager);
        assertEquals(View.VISIBLE, view(R.id.actionsPanel).getVisibility());

        // With the last photo gone, taps bring back the close button but no actions.
        click(R.id.deleteButton);
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, pager.getAdapter().getCount());
        // With no photos, the same two taps leave the actions hidden while the close button
        // becomes visible.
        tap(pager);
        tap(pager);
        assertEquals(View.GONE, view(R.id.actionsPanel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.closeButton).getVisibility());
        click(R.id.closeButton);
        idle(1000);
        assertNull(view(R.id.browser_overlay));
    }

    @Test
    public void externalBrowserViewsTheLatestPhoto() {
        // The external-browser preference is stored before launch so the fragment reads it at
        // startup.
        prefs().edit().putBoolean("PREF_USE_INTERNAL_BROWSER", false).commit();
        launch();
        shoot();
        // Gallery then starts a VIEW intent for the latest photo and shows no browser overlay.
        Intent viewer = started(R.id.galleryButton);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(fragment.lastPhotoUri, viewer.getData());
        assertNull(view(R.id.browser_overlay));
    }

    @Test
    public void frontCameraAtFirstLaunchExplainsWhatItLacks() {
        // A front lens stored before launch brings up the incompatibility overlay.
        prefs().edit().putString("PREF_LENS_FACING", "front").commit();
        launch();
        // The flash, focus, ISO and speed controls are disabled on this lens.
        for (View button : new View[]{fragment.flashButton, fragment.focusButton, fragment.isoButton, fragment.speedButton}) {
            assertFalse(button.isEnabled());
        }
        // The summary text must equal the resource string with its HTML markup stripped.
        assertEquals(Html.fromHtml(app.getString(R.string.incompatible_nomanual_noraw)).toString(),
                ((TextView) view(R.id.incompatibleSummaryLabel)).getText().toString());
        assertEquals("market://details?id=com.example.camera2_compatibility_test", started(R.id.compatibilityTestButton).getDataString());
        // The dismissed flag is still unset after the overlay shows and the test link opens; only
        // Continue writes it.
        assertFalse(otherPrefs().getBoolean("compatibility_dismissed", false));
        click(R.id.continueButton);
        assertNull(view(R.id.incompatible_overlay));
        assertTrue(otherPrefs().getBoolean("compatibility_dismissed", false));
    }

    @Test
    public void whatsNewAfterAnUpdateOffersRatingThenSharing() {
        // The tutorial is marked done so that the what's-new dialog is the only thing shown at
        // launch.
        prefs().edit().putBoolean("tutorial_dismissed", true).commit();
        // The stored version and launch count are set before launch; the neutral button's label
        // depends on the rated and shared flags.
        otherPrefs().edit().putInt("last_app_version", 31).putLong("launch_count", 11).commit();
        launchAsIs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new?", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate us", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Rate us records already_rated and opens the store page.
        press(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(otherPrefs().getBoolean("already_rated", false));
        assertEquals("market://details?id=pl.sollatix.camera2", shadowOf(app).getNextStartedActivity().getDataString());

        // Writing the stored version back makes the dialog show again after the restart; with
        // already_rated now true, the neutral button offers sharing instead.
        otherPrefs().edit().putInt("last_app_version", 31).commit();
        restart();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tell your friends", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        // Sharing records already_shared and starts a SEND chooser.
        assertTrue(otherPrefs().getBoolean("already_shared", false));
        assertEquals(Intent.ACTION_SEND, chosen(shadowOf(app).getNextStartedActivity()).getAction());
    }
}
