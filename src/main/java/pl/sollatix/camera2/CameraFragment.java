/*
 * Runs a camera screen. Touch, click, long-press, pinch and volume-key input drive a
 * CameraController, and the controller's callbacks are reflected back into the views.
 * onActivityCreated builds the controller, reads settings from the default SharedPreferences into
 * fields, and copies lens and picture size into the controller. The first onResume after that
 * opens the camera, recreates the trackers and pushes the remaining settings into the controller,
 * trackers and window. Each later toggle or cycle changes a field, shows a message, persists the
 * new value and usually refreshes the icons through updateIcons. The camera is closed and the
 * trackers and analyzer are stopped in onPause. Callbacks that touch views go through
 * runOnUiThread.
 */
package pl.sollatix.camera2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import pl.sollatix.util.AppUtils;
import pl.sollatix.util.Prefs;
import pl.sollatix.camera2.controller.AboutOverlay;
import pl.sollatix.camera2.controller.BrowserOverlay;
import pl.sollatix.camera2.controller.CameraController;
import pl.sollatix.camera2.controller.HistogramAnalyzer;
import pl.sollatix.camera2.controller.LocationTracker;
import pl.sollatix.camera2.controller.MediaHelper;
import pl.sollatix.camera2.controller.OrientationTracker;
import pl.sollatix.camera2.controller.SettingsOverlay;
import pl.sollatix.camera2.controller.TutorialOverlay;
import pl.sollatix.camera2.view.AutoFitTextureView;
import pl.sollatix.camera2.view.GridlineView;
import pl.sollatix.camera2.view.HistogramView;
import pl.sollatix.camera2.view.LeftButton;
import pl.sollatix.camera2.view.RotaryView;

/**
 * The fragment implements every listener and host interface itself, so each controller, tracker,
 * overlay and gesture detector is handed this same instance, and all of them share the fields
 * declared below.
 */
public class CameraFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener,
        AboutOverlay.Listener,
        BrowserOverlay.Listener,
        HistogramAnalyzer.HistogramListener,
        CameraController.Listener,
        LocationTracker.LocationUpdateListener,
        OrientationTracker.OrientationListener,
        ScaleGestureDetector.OnScaleGestureListener, SettingsOverlay.SettingsListener, SettingsOverlay.OverlayHost, TutorialOverlay.TutorialListener {

    /**
     * cycleHistogramMode steps OFF, LUMINANCE, RGB and back to OFF. onHistogramUpdated also routes
     * THUMBNAIL to the thumbnail histogram view.
     */
    public enum HistogramMode {
        OFF,
        THUMBNAIL,
        LUMINANCE,
        RGB
    }

    /**
     * startCountdown turns DELAY_2_SEC into a count of 3 and any other non-OFF mode into 11; OFF
     * makes triggerCapture shoot at once.
     */
    public enum TimerMode {
        OFF,
        DELAY_2_SEC,
        DELAY_10_SEC
    }

    LeftButton whiteBalanceButton, focusButton, isoButton, speedButton, exposureButton;
    TextView statusLabel, focusDebugText, timerText, megapixelText;
    RotaryView exposureSlider, flashSlider, focusSlider, isoSlider, shutterSpeedSlider, whiteBalanceSlider, whiteBalancePresetSlider;
    HistogramView histogramView, thumbnailHistogramView;
    View thumbnailPanel;
    LeftButton flashButton;
    HistogramAnalyzer histogramController;
    AboutOverlay aboutOverlay;
    SettingsOverlay settingsOverlay;
    TutorialOverlay tutorialController;
    BrowserOverlay browserOverlay;
    SharedPreferences preferences;
    ImageView settingsIcon, mediaTypeIcon, gridIcon, timerIcon, brightnessIcon;
    ImageView soundIcon, locationIcon, cameraSwitchIcon, histogramIcon;
    TextView effectText;
    /**
     * Both handlers use the looper of the thread that constructs the fragment. cancelCountdown
     * clears every pending runnable on timerHandler, and the key-up branch of onVolumeKey clears
     * everything on volumeHandler, so each handler must carry only its own runnables.
     */
    Handler timerHandler = new Handler(), volumeHandler = new Handler();
    AutoFitTextureView texture;
    ImageView aboutIcon, focusRing, thumbnail, thumbnailPreview;
    GridlineView gridlineView;
    /**
     * Two players load the same shutter sound, so onShutterFired can start the second one while
     * the first is still playing.
     */
    MediaPlayer shutterSoundPrimary, shutterSoundSecondary, timerSound;
    FrameLayout shutterArea, previewContainer;
    FrameLayout container, centerContainer;
    ViewGroup leftPanel, rightPanel, quickLeftPanel, quickRightPanel;
    public CameraController cameraController;
    OrientationTracker orientationController;
    LocationTracker locationController;
    Uri lastPhotoUri;
    Vibrator vibrator;
    CameraUiController messageDisplay;
    CameraDialController dialController;
    /**
     * Loaded from the front or back keys for the current lens. The value is 0 when no size was
     * ever saved, and it is copied into the controller before the camera is opened.
     */
    int pictureWidth, pictureHeight;
    String lensFacing;
    /**
     * volumeKeyDown ignores repeated ACTION_DOWN events while a key is held. volumeKeyLongPressed
     * stops the release from also taking a normal shot once the long-press runnable has fired.
     */
    boolean volumeKeyDown, volumeKeyLongPressed;
    public boolean rawEnabled = false;
    boolean settingsVisible;
    /**
     * countdownSeconds holds the remaining ticks and countdownRunning lets a second shutter press
     * cancel a running countdown instead of starting another.
     */
    int countdownSeconds;
    boolean countdownRunning;
    /**
     * Starts at 0, the value of CONTROL_AF_STATE_INACTIVE, so a first result reporting that state
     * triggers no focus-ring animation.
     */
    int lastAfState;
    /**
     * The last ACTION_DOWN or ACTION_MOVE position on the texture, in view pixels. The texture's
     * onClick reads it to place the focus ring and the metering region.
     */
    float touchX, touchY;
    public boolean soundsEnabled = true, locationEnabled = true, maximizeBrightness;
    public boolean whiteBalancePresetsEnabled = false;
    public boolean fullscreenEnabled = true;
    public boolean useInternalBrowser = true;
    /**
     * prefsLoaded is true from loadPreferences until the next onResume has applied the settings.
     * showWhatsNew and showCompatibilityNotice are computed once per onActivityCreated.
     */
    boolean prefsLoaded, showWhatsNew, showCompatibilityNotice;
    public GridlineView.GridType gridType = GridlineView.GridType.OFF;
    /**
     * Starts as auto flash, may be overwritten from PREF_EXPOSURE_MODE, and is copied into the
     * controller by applyPreferences.
     */
    int exposureMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
    public TimerMode timerMode = TimerMode.OFF;
    public HistogramMode histogramMode = HistogramMode.OFF;
    /**
     * Null until the first onCaptureCompleted. The white balance click and lastResultValue check
     * for null before reading it.
     */
    TotalCaptureResult lastCaptureResult;
    ScaleGestureDetector zoomGestureDetector;
    /**
     * A zoom factor that pinch gestures multiply, kept between 1 and the controller's maxZoom by
     * onScale.
     */
    float zoomLevel = 1.0f;
    /**
     * True from a shutter touch-down or volume-key down until the matching release, so
     * onShutterReleased knows a hold may need ending.
     */
    boolean shutterHeld;

    /**
     * Creates the fragment through the one factory. Callers should use this rather than the
     * constructor so that setRetainInstance(true) is always applied.
     */
    public static CameraFragment newInstance() {
        CameraFragment fragment = new CameraFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Reads every persisted setting into fields; getActivity() must be non-null. A key that was
     * never written takes the default given here.
     */
    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        lensFacing = preferences.getString("PREF_LENS_FACING", "back");
        // Any value other than "front" reads the back-camera size keys.
        if ("front".equals(this.lensFacing)) {
            pictureWidth = preferences.getInt("PREF_PICTURE_WIDTH_FRONT", 0);
            pictureHeight = preferences.getInt("PREF_PICTURE_HEIGHT_FRONT", 0);
        } else {
            pictureWidth = preferences.getInt("PREF_PICTURE_WIDTH_BACK", 0);
            pictureHeight = preferences.getInt("PREF_PICTURE_HEIGHT_BACK", 0);
        }

        locationEnabled = preferences.getBoolean("PREF_LOCATION_ENABLED", true);
        maximizeBrightness = preferences.getBoolean("PREF_MAXIMIZE_BRIGHTNESS", false);
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant. The
        // stored strings come from name() in cycleGridType and cycleTimerMode.
        gridType = GridlineView.GridType.valueOf(preferences.getString("PREF_GRID_TYPE", GridlineView.GridType.OFF.name()));
        timerMode = TimerMode.valueOf(preferences.getString("PREF_TIMER_MODE", TimerMode.OFF.name()));
        soundsEnabled = preferences.getBoolean("PREF_SOUNDS_ENABLED", true);
        rawEnabled = preferences.getBoolean("PREF_RAW_ENABLED", false);
        fullscreenEnabled = preferences.getBoolean("PREF_FULLSCREEN_ENABLED", true);
        // The fallback is the field's current value, so a missing key keeps auto flash.
        exposureMode = preferences.getInt("PREF_EXPOSURE_MODE", exposureMode);
        // The defaults depend on Build.MODEL and apply only while the key has never been stored.
        whiteBalancePresetsEnabled = preferences.getBoolean("PREF_WB_PRESETS_ENABLED", !"Nexus 5".equals(Build.MODEL));
        useInternalBrowser = preferences.getBoolean("PREF_USE_INTERNAL_BROWSER", !("Nexus 6".equals(Build.MODEL)));

        // This flag lets onResume() apply the loaded values exactly once, after the controllers
        // that applyPreferences needs have been created.
        prefsLoaded = true;
    }

    /**
     * Pushes the loaded settings into the controller, the trackers and the window. It must run
     * after onResume() has created locationController, and that is why it is gated by prefsLoaded.
     */
    private void applyPreferences() {
        cameraController.exposureMode = exposureMode;
        if (locationEnabled) locationController.start();
        if (maximizeBrightness) {
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            layout.screenBrightness = 1f;
            getActivity().getWindow().setAttributes(layout);
        }

        gridlineView.setGridType(gridType);
        // cancelCountdown is called here so the timer label shows or hides according to the loaded
        // timerMode.
        cancelCountdown();

        // Only a true value is pushed; when RAW is off, the controller's rawRequested is left as
        // it was.
        if (rawEnabled) cameraController.rawRequested = true;

        updateIcons();
    }

    /**
     * MediaHelper does the loading off the caller's path and is handed this fragment as its
     * receiver.
     */
    private void loadThumbnail() {
        MediaHelper.loadThumbnailAsync(getActivity(), this);
    }

    /**
     * Clearing the bitmap drops the preview image as well as hiding the panel.
     */
    private void hideThumbnail() {
        thumbnailPanel.setVisibility(View.GONE);
        thumbnailPreview.setImageBitmap(null);
    }

    /**
     * Cycles OFF, Rule of Thirds, Golden Ratio, Diagonal, then OFF. The name is persisted so that
     * loadPreferences can restore it with valueOf.
     */
    private void cycleGridType() {
        switch (gridType) {
            case OFF:
                gridType = GridlineView.GridType.RULE_OF_THIRDS;
                messageDisplay.showMessage("Rule of Thirds");
                break;
            case RULE_OF_THIRDS:
                gridType = GridlineView.GridType.GOLDEN_RATIO;
                messageDisplay.showMessage("Golden Ratio");
                break;
            case GOLDEN_RATIO:
                gridType = GridlineView.GridType.DIAGONAL;
                messageDisplay.showMessage("Diagonal Grid");
                break;
            case DIAGONAL:
                gridType = GridlineView.GridType.OFF;
                messageDisplay.showMessage("Grid Off");
                break;
        }
        gridlineView.setGridType(gridType);
        preferences.edit().putString("PREF_GRID_TYPE", gridType.name()).apply();
        updateIcons();
    }

    /**
     * LUMINANCE and RGB both (re)start the analyzer, and onHistogramUpdated reads histogramMode to
     * choose which array to draw. With THUMBNAIL no case matches and only the icons are refreshed.
     * The mode is not persisted, so it lasts only as long as this fragment instance.
     */
    private void cycleHistogramMode() {
        switch (histogramMode) {
            case OFF:
                histogramMode = HistogramMode.LUMINANCE;
                getHistogramController().start();
                histogramView.setVisibility(View.VISIBLE);
                thumbnailHistogramView.setVisibility(View.GONE);
                thumbnail.setAlpha(1f);
                messageDisplay.showMessage("Luminance Histogram");
                break;
            case LUMINANCE:
                histogramMode = HistogramMode.RGB;
                getHistogramController().start();
                histogramView.setVisibility(View.VISIBLE);
                thumbnailHistogramView.setVisibility(View.GONE);
                thumbnail.setAlpha(1f);
                messageDisplay.showMessage("RGB Histogram");
                break;
            case RGB:
                histogramMode = HistogramMode.OFF;
                histogramView.setVisibility(View.GONE);
                thumbnailHistogramView.setVisibility(View.GONE);
                thumbnail.setAlpha(1f);
                getHistogramController().stop();
                messageDisplay.showMessage("Histogram Off");
                break;
        }
        updateIcons();
    }

    /**
     * Cycles OFF, 2 s, 10 s, then OFF. cancelCountdown stops any running countdown and relabels
     * the timer text for the new delay.
     */
    private void cycleTimerMode() {
        switch (timerMode) {
            case OFF:
                timerMode = TimerMode.DELAY_2_SEC;
                messageDisplay.showMessage("Timer 2 seconds");
                break;
            case DELAY_2_SEC:
                timerMode = TimerMode.DELAY_10_SEC;
                messageDisplay.showMessage("Timer 10 seconds");
                break;
            case DELAY_10_SEC:
                timerMode = TimerMode.OFF;
                messageDisplay.showMessage("Timer Off");
                break;
        }

        cancelCountdown();
        preferences.edit().putString("PREF_TIMER_MODE", timerMode.name()).apply();
    }

    /**
     * A screenBrightness of 1f forces full brightness; -1f hands control back to the system
     * brightness setting.
     */
    private void toggleBrightness() {
        maximizeBrightness = !maximizeBrightness;
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        layout.screenBrightness = maximizeBrightness ? 1f : -1f;
        getActivity().getWindow().setAttributes(layout);

        if (maximizeBrightness)
            messageDisplay.showMessage("Maximum Brightness");
        else
            messageDisplay.showMessage("Auto Brightness");

        preferences.edit().putBoolean("PREF_MAXIMIZE_BRIGHTNESS", maximizeBrightness).apply();
        updateIcons();
    }

    /**
     * Inverts the flag before applying it. Both onResume() and the fullscreen segment pre-invert
     * the flag so that this call lands on the intended state.
     */
    private void toggleFullscreen() {
        // When enabled, immersive sticky mode hides both bars. Otherwise the status bar is hidden
        // and the navigation bar is only dimmed by LOW_PROFILE. Needs an attached activity.
        fullscreenEnabled = !fullscreenEnabled;
        if (fullscreenEnabled) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        preferences.edit().putBoolean("PREF_FULLSCREEN_ENABLED", fullscreenEnabled).apply();
    }

    /**
     * Swaps the visible dial only if the other white balance dial is on screen; otherwise only the
     * flag and the preference change.
     */
    private void toggleWhiteBalancePresets() {
        whiteBalancePresetsEnabled = !whiteBalancePresetsEnabled;

        if (whiteBalancePresetsEnabled && whiteBalanceSlider.getVisibility() == View.VISIBLE) {
            messageDisplay.showDial(whiteBalancePresetSlider);
        }

        if (!whiteBalancePresetsEnabled && whiteBalancePresetSlider.getVisibility() == View.VISIBLE) {
            messageDisplay.showDial(whiteBalanceSlider);
        }

        preferences.edit().putBoolean("PREF_WB_PRESETS_ENABLED", whiteBalancePresetsEnabled).apply();
    }

    private void toggleSounds() {
        soundsEnabled = !soundsEnabled;

        if (soundsEnabled)
            messageDisplay.showMessage("Sounds On");
        else
            messageDisplay.showMessage("Sounds Off");

        updateIcons();
        preferences.edit().putBoolean("PREF_SOUNDS_ENABLED", soundsEnabled).apply();
    }

    /**
     * On a device without RAW the flag is forced to false and that false is persisted, whatever
     * the caller preset.
     */
    private void toggleRawOutput() {
        if (!cameraController.rawSupported) {
            rawEnabled = false;
            messageDisplay.showMessage("Not supported on this device");
        } else {
            rawEnabled = !rawEnabled;

            if (rawEnabled) {
                cameraController.setRawOutput(true);
                messageDisplay.showMessage("JPEG + RAW");
            } else {
                cameraController.setRawOutput(false);
                messageDisplay.showMessage("JPEG only");
            }
        }

        updateIcons();
        preferences.edit().putBoolean("PREF_RAW_ENABLED", rawEnabled).apply();
    }

    /**
     * Turning location off also hands null to the controller, replacing any location it was given
     * earlier.
     */
    private void toggleLocation() {
        locationEnabled = !locationEnabled;

        if (locationEnabled) {
            messageDisplay.showMessage("GPS Location On");
            locationController.start();
        } else {
            messageDisplay.showMessage("GPS Location Off");
            locationController.stop();
            cameraController.setLocation(null);
        }

        updateIcons();
        preferences.edit().putBoolean("PREF_LOCATION_ENABLED", locationEnabled).apply();
    }

    /**
     * recreate() rebuilds the activity, and onActivityCreated then reads the new PREF_LENS_FACING
     * through loadPreferences and passes it to the controller.
     */
    private void toggleLensFacing() {
        lensFacing = ("back".equals(lensFacing) ? "front" : "back");
        preferences.edit().putString("PREF_LENS_FACING", lensFacing).apply();
        messageDisplay.hideSettings(true);
        getActivity().recreate();
    }

    private void showResolutionOptions() {
        messageDisplay.showPictureSizeDialog();
    }

    /**
     * The flash label maps ON to "off", ON_AUTO_FLASH to "auto" and ON_ALWAYS_FLASH to "on"; any
     * other AE mode leaves the label unchanged. The RAW icon appears only when RAW is both enabled
     * and supported, and the media-type icon is disabled and dimmed to 30% when RAW is
     * unsupported.
     */
    private void updateIcons() {
        switch (cameraController.exposureMode) {
            case CaptureRequest.CONTROL_AE_MODE_ON:
                flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                break;
            case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
                flashButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                break;
            case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                flashButton.setBodyText("on", LeftButton.LeftButtonState.CUSTOM);
                break;
        }

        if (locationEnabled)
            locationIcon.setImageResource(R.drawable.ic_location_on_24);
        else
            locationIcon.setImageResource(R.drawable.ic_location_off_24);

        if (soundsEnabled)
            soundIcon.setImageResource(R.drawable.ic_sound_on_24);
        else
            soundIcon.setImageResource(R.drawable.ic_sound_off_24);

        if (rawEnabled && cameraController.rawSupported)
            mediaTypeIcon.setImageResource(R.drawable.ic_jpg_raw);
        else
            mediaTypeIcon.setImageResource(R.drawable.ic_jpg);

        mediaTypeIcon.setEnabled(cameraController.rawSupported);
        mediaTypeIcon.setAlpha(cameraController.rawSupported ? 1f : 0.3f);

        if (maximizeBrightness)
            brightnessIcon.setImageResource(R.drawable.ic_brightness_max);
        else
            brightnessIcon.setImageResource(R.drawable.ic_brightness_high);

        if (GridlineView.GridType.OFF == gridType)
            gridIcon.setImageResource(R.drawable.ic_grid_off);
        else
            gridIcon.setImageResource(R.drawable.ic_grid_on);

        if (HistogramMode.OFF == histogramMode)
            histogramIcon.setImageResource(R.drawable.ic_histogram_off);
        else
            histogramIcon.setImageResource(R.drawable.ic_histogram_on);
    }

    private void markShutterHeld() {
        if (!shutterHeld) shutterHeld = true;
    }

    /**
     * With a timer set, a press during a running countdown reaches startCountdown's first branch
     * and cancels it.
     */
    private void triggerCapture() {
        if (TimerMode.OFF == timerMode) cameraController.capture();
        else startCountdown();
    }

    private void onShutterLongPress() {
        cameraController.startShutterHold();
    }

    /**
     * The flag is cleared on every release after a hold. The controller's hold ends only if it
     * reports releaseCaptureArmed.
     */
    private void onShutterReleased() {
        if (shutterHeld) {
            shutterHeld = false;
            if (cameraController.releaseCaptureArmed) cameraController.releaseShutterHold();
        }
    }

    /**
     * The count starts one above the delay because the first tick runs at once. For the 2 s timer,
     * 3 becomes 2 and shows "2", one second later 1 shows "1", and one second after that 0 fires
     * the capture, about 2 s after the press.
     */
    private void startCountdown() {
        if (countdownRunning) {
            cancelCountdown();
        } else {
            // One more than the delay, since the first tick decrements right away
            if (timerMode == TimerMode.DELAY_2_SEC) countdownSeconds = 3;
            else countdownSeconds = 11;
            countdownRunning = true;

            timerHandler.post(new Runnable() {
                @Override
                public void run() {
                    --countdownSeconds;

                    if (0 == countdownSeconds) {
                        // The running flag is cleared before capture so a press arriving after
                        // this point starts a new countdown instead of cancelling.
                        countdownRunning = false;
                        cameraController.capture();
                        // Resets the label to the full delay and removes any pending tick.
                        cancelCountdown();
                    } else {
                        if (soundsEnabled) timerSound.start();

                        // Cancelling the previous shrink and restoring full scale and alpha makes
                        // each tick's one-second fade start from full size.
                        timerText.animate().cancel();
                        timerText.setText(String.valueOf(countdownSeconds));
                        timerText.setScaleX(1f);
                        timerText.setScaleY(1f);
                        timerText.setAlpha(1f);
                        timerText.animate().scaleX(0.2f).scaleY(0.2f).alpha(0.2f).setDuration(1000).start();

                        timerHandler.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on timerHandler, so no further
     * tick or capture occurs.
     */
    private void cancelCountdown() {
        timerHandler.removeCallbacksAndMessages(null);
        timerText.animate().cancel();
        timerText.setScaleX(1f);
        timerText.setScaleY(1f);
        timerText.setAlpha(1f);

        if (timerMode == TimerMode.OFF) timerText.setVisibility(View.GONE);
        else {
            // Any mode other than DELAY_2_SEC and OFF shows "10".
            timerText.setText(timerMode == TimerMode.DELAY_2_SEC ? "2" : "10");
            timerText.setVisibility(View.VISIBLE);
        }

        countdownRunning = false;
    }

    /**
     * Runs on the UI thread. Scanning states fade the ring in from 1.5x scale over 150 ms. Settled
     * states fade it out over 100 ms unless focus is locked. States not listed, such as inactive,
     * change nothing. setListener(null) removes a listener left by an earlier animation before
     * that animation is cancelled.
     */
    private void animateFocusState(final int state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                        focusRing.animate().setListener(null).cancel();
                        focusRing.setAlpha(0f);
                        focusRing.setScaleX(1.5f);
                        focusRing.setScaleY(1.5f);
                        focusRing.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                        if (!cameraController.focusLocked) {
                            focusRing.animate().setListener(null).cancel();
                            focusRing.animate().alpha(0f).setDuration(100).start();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both helpers are built before findViews, and the exposure button and dial are selected
        // as the starting state after it.
        messageDisplay = new CameraUiController(this);
        dialController = new CameraDialController(this);
        messageDisplay.findViews(view);
        messageDisplay.selectButton(exposureButton);
        messageDisplay.showDial(exposureSlider);
    }

    /**
     * Builds the controller and attaches the texture before preferences are read. Lens and picture
     * size are then copied into the controller so they are in place when onResume opens the
     * camera.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        cameraController = new CameraController(getActivity(), this);
        cameraController.setTextureView(texture);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        shutterSoundPrimary = MediaPlayer.create(getActivity(), R.raw.shutter2);
        shutterSoundSecondary = MediaPlayer.create(getActivity(), R.raw.shutter2);
        timerSound = MediaPlayer.create(getActivity(), R.raw.timer2);

        loadPreferences();
        // Only "front" selects the front lens; every other stored value selects the back lens.
        cameraController.lensFacing = lensFacing.equals("front")
                ? CameraMetadata.LENS_FACING_FRONT
                : CameraMetadata.LENS_FACING_BACK;
        cameraController.pictureWidth = pictureWidth;
        cameraController.pictureHeight = pictureHeight;

        // The tutorial is shown until onTutorialDone stores the dismissed flag.
        boolean tutorialDismissed = preferences.getBoolean("tutorial_dismissed", false);
        if (!tutorialDismissed) {
            tutorialController = new TutorialOverlay(getActivity(), container, this);
            tutorialController.show(false);
        }

        // The compatibility notice and what's-new checks are evaluated before recordLaunch and
        // saveLastAppVersion, so they see the counts from before this launch.
        showCompatibilityNotice = AppUtils.shouldShowCompatibilityNotice(getActivity());
        Prefs.recordLaunch(getActivity());
        showWhatsNew = AppUtils.shouldShowWhatsNew(getActivity(), tutorialDismissed);
        Prefs.saveLastAppVersion(getActivity());

        // The overlays are given centerContainer or container as their parent. This fragment is
        // passed as both listener and host.
        aboutOverlay = new AboutOverlay(getActivity(), centerContainer, this);
        settingsOverlay = new SettingsOverlay(getActivity(), centerContainer, this, this, this);
        browserOverlay = new BrowserOverlay(getActivity(), container, this);
        zoomGestureDetector = new ScaleGestureDetector(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is opened on every onResume() and closed in onPause().
        cameraController.open();

        // Two seconds after resume, the gridline view takes the texture's width and height so the
        // grid covers the same area as the preview.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridlineView.getLayoutParams();
                layoutParams.width = texture.getWidth();
                layoutParams.height = texture.getHeight();
                gridlineView.setLayoutParams(layoutParams);
            }
        }, 2000);

        // May be null when no JPEG is found; the gallery button ignores presses while it is null.
        lastPhotoUri = MediaHelper.findLatestJpegUri(getActivity());
        loadThumbnail();

        // The trackers are recreated on every onResume(). That is why onPause() checks them for null
        // before stopping them.
        orientationController = new OrientationTracker(getActivity(), this);
        locationController = new LocationTracker(getActivity(), this);
        // The first resume after loadPreferences applies every setting once. Later resumes only
        // restart location, because the tracker was just recreated and onPause stopped the old
        // one.
        if (prefsLoaded) {
            applyPreferences();
            prefsLoaded = false;
        } else if (locationEnabled) {
            locationController.start();
        }
        // onPause() stopped the analyzer; a histogram that was on runs again.
        if (HistogramMode.OFF != histogramMode) getHistogramController().start();

        // Invert first so the toggle re-applies the stored setting
        fullscreenEnabled = !fullscreenEnabled;
        toggleFullscreen();

        // Cleared after showing, so the dialog appears at most once per onActivityCreated.
        if (showWhatsNew) {
            messageDisplay.showWhatsNewDialog();
            showWhatsNew = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated() makes new players each time the retained fragment gets a new host.
        shutterSoundPrimary.release();
        shutterSoundSecondary.release();
        timerSound.release();
    }

    @Override
    public void onPause() {
        // cancelCountdown also restores the timer label, so a countdown interrupted by pausing
        // never fires. The histogram mode is kept, so onResume can restart the analyzer.
        super.onPause();
        cameraController.close();
        cancelCountdown();
        if (null != orientationController) orientationController.disable();
        if (null != locationController) locationController.stop();
        if (null != histogramController) histogramController.stop();
    }

    /**
     * Returning true consumes the long press, so the view's click is not delivered as well.
     * Unlisted views return false.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.settingsButton:
                vibrator.vibrate(10);
                // A long press on the settings button closes the activity.
                getActivity().finish();
                return true;
            case R.id.texture:
                vibrator.vibrate(1);
                cameraController.beginTouchFocus();
                // Centres the ring on the texture. For example, a texture at left 0, 1080 wide,
                // with a 200-wide ring gives x = 0 + (1080 − 200) / 2 = 440.
                focusRing.setX(texture.getLeft() + (texture.getWidth() - focusRing.getWidth()) / 2);
                focusRing.setY(texture.getTop() + (texture.getHeight() - focusRing.getHeight()) / 2);
                focusRing.setImageDrawable(getResources().getDrawable(R.drawable.viewfinder_121));
                if (CameraController.FocusMode.MANUAL == cameraController.focusMode) focusRing.setAlpha(0f);
                return true;
            case R.id.shutterButton:
                onShutterLongPress();
                return true;
            case R.id.flashButton:
                // The flash long press does nothing while exposure is locked. Otherwise the mode
                // returned by lockAutoFlash is persisted.
                if (!cameraController.exposureLocked) {
                    vibrator.vibrate(1);
                    int newFlashMode = cameraController.lockAutoFlash();
                    flashButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                    messageDisplay.showMessage("Flash AUTO");
                    preferences.edit().putInt("PREF_EXPOSURE_MODE", newFlashMode).apply();
                }
                return true;
            case R.id.exposureButton:
                vibrator.vibrate(1);
                exposureSlider.setValue(0f);
                messageDisplay.showMessage("EV 0.0");
                return true;
            // A long press on either ISO or speed returns to auto exposure and relabels all three
            // exposure-related buttons.
            case R.id.isoButton:
            case R.id.speedButton:
                vibrator.vibrate(1);
                cameraController.setAutoExposure();
                messageDisplay.showMessage("Auto Exposure (AE)");
                isoButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                speedButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                return true;
            case R.id.focusButton:
                vibrator.vibrate(1);
                cameraController.setAutoFocus();
                messageDisplay.showMessage("Auto Focus (AF)");
                focusButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                return true;
            case R.id.whitebalanceButton:
                vibrator.vibrate(1);
                cameraController.setAutoWhiteBalance();
                messageDisplay.showMessage("Auto White Balance (AWB)");
                whiteBalanceButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                return true;
        }
        return false;
    }

    /**
     * Returns false except for a touch-down on the preview frame, so click and long-click
     * listeners still see shutter and texture touches.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.shutterButton:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) markShutterHeld();
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) onShutterReleased();
                break;
            case R.id.previewFrame:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideThumbnail();
                    return true;
                }
                break;
            case R.id.texture:
                // Every texture event goes to the scale detector first, so a pinch is tracked even
                // while DOWN and MOVE positions are recorded for taps.
                zoomGestureDetector.onTouchEvent(motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                }

                // The masked action is checked so that a second finger landing clears the
                // texture's pressed state during a pinch.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    texture.setPressed(false);
                }

                break;
        }
        return false;
    }

    /**
     * The scale factor is squared, which doubles the zoom speed. For example, zoom 2.0 with factor
     * 1.1 becomes 2.0 × 1.21 = 2.42, and with a maxZoom of 4 it stays 2.42 and shows "ZOOM 2.4x".
     * If maxZoom were below 1, the outer max would still give 1.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoomLevel *= (detector.getScaleFactor() * detector.getScaleFactor());
        zoomLevel = Math.max(1.0f, Math.min(cameraController.maxZoom, zoomLevel));
        cameraController.setZoom(zoomLevel);
        statusLabel.setText(String.format(Locale.US, "ZOOM %.1fx", zoomLevel));
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        messageDisplay.showStatusLabel();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        messageDisplay.hideStatusLabel();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settingsButton:
                if (settingsVisible) messageDisplay.hideSettings(true);
                else messageDisplay.showPanels();
                break;
            case R.id.shutterButton:
                triggerCapture();
                break;
            // With no known photo the gallery button does nothing. Otherwise it opens the internal
            // browser from the thumbnail's centre or hands the URI to another app via ACTION_VIEW.
            case R.id.galleryButton:
                if (lastPhotoUri != null) {
                    if (useInternalBrowser)
                        browserOverlay.show(AppUtils.getViewCenter(thumbnail));
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, lastPhotoUri));
                }
                break;
            case R.id.exposureButton:
                messageDisplay.showDial(exposureSlider);
                messageDisplay.selectButton(exposureButton);
                messageDisplay.showMessage("Exposure Compensation");
                break;
            case R.id.speedButton:
                if (!cameraController.speedSupported) {
                    messageDisplay.showMessage("Not supported on this device");
                } else {
                    // The first press moves from auto to manual exposure and seeds both dials from
                    // the last capture result. If there is none yet or a value is missing, ISO 100
                    // and an exposure time of 156250 ns are used. A press while exposure is already
                    // locked only reselects the dial.
                    if (!cameraController.exposureLocked) {
                        cameraController.enableManualExposure();
                        flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                        preferences.edit().putInt("PREF_EXPOSURE_MODE", CaptureRequest.CONTROL_AE_MODE_ON).apply();
                        Integer iso = AppUtils.valueOrDefault(lastResultValue(CaptureResult.SENSOR_SENSITIVITY), 100);
                        Long time = AppUtils.valueOrDefault(lastResultValue(CaptureResult.SENSOR_EXPOSURE_TIME), 156250L);
                        isoSlider.setValue(iso.intValue());
                        shutterSpeedSlider.setValue(time.longValue());
                        messageDisplay.showMessage("Exposure Locked");
                    } else {
                        messageDisplay.showMessage("Shutter Speed");
                    }
                    messageDisplay.showDial(shutterSpeedSlider);
                    messageDisplay.selectButton(speedButton);
                }
                break;
            case R.id.focusButton:
                if (!cameraController.focusSupported) {
                    messageDisplay.showMessage("Not supported on this device");
                } else {
                    // In auto or touch focus, the first press locks the distance reported by the
                    // last result, or 0 if it or the result is missing, and the ring alpha then
                    // reflects the lock state.
                    if (CameraController.FocusMode.AUTO == cameraController.focusMode || CameraController.FocusMode.TOUCH == cameraController.focusMode) {
                        Float focus = AppUtils.valueOrDefault(lastResultValue(CaptureResult.LENS_FOCUS_DISTANCE), 0f);
                        focusRing.animate().setListener(null).cancel();
                        focusRing.setScaleX(1f);
                        focusRing.setScaleY(1f);
                        if (cameraController.focusLocked) {
                            focusRing.setAlpha(1f);
                        } else {
                            focusRing.setAlpha(0f);
                        }
                        focusSlider.setValue(focus);
                        messageDisplay.showMessage("Focus Distance Locked");
                    } else {
                        messageDisplay.showMessage("Focus Distance");
                    }
                    messageDisplay.showDial(focusSlider);
                    messageDisplay.selectButton(focusButton);
                }
                break;
            case R.id.isoButton:
                if (!cameraController.isoSupported) {
                    messageDisplay.showMessage("Not supported on this device");
                } else {
                    // Same unlock-and-seed path as the shutter speed branch, except that the ISO
                    // dial is selected.
                    if (!cameraController.exposureLocked) {
                        cameraController.enableManualExposure();
                        flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                        preferences.edit().putInt("PREF_EXPOSURE_MODE", CaptureRequest.CONTROL_AE_MODE_ON).apply();
                        Integer iso = AppUtils.valueOrDefault(lastResultValue(CaptureResult.SENSOR_SENSITIVITY), 100);
                        Long time = AppUtils.valueOrDefault(lastResultValue(CaptureResult.SENSOR_EXPOSURE_TIME), 156250L);
                        isoSlider.setValue(iso.intValue());
                        shutterSpeedSlider.setValue(time.longValue());
                        messageDisplay.showMessage("Exposure Locked");
                    } else {
                        messageDisplay.showMessage("ISO");
                    }
                    messageDisplay.showDial(isoSlider);
                    messageDisplay.selectButton(isoButton);
                }
                break;
            case R.id.whitebalanceButton:
                // When presets are enabled, when manual white balance is unsupported, or before the
                // first result has brought gains to lock, the preset dial is used.
                if (whiteBalancePresetsEnabled || !cameraController.whiteBalanceSupported || null == lastCaptureResult) {
                    messageDisplay.showDial(whiteBalancePresetSlider);
                    messageDisplay.selectButton(whiteBalanceButton);
                    messageDisplay.showMessage("White Balance");
                } else {
                    // Copies the last result's transform and gains into the controller, then
                    // positions the dial at the value the controller derives from those gains.
                    if (!cameraController.whiteBalanceLocked) {
                        ColorSpaceTransform transform = lastCaptureResult.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                        RggbChannelVector gains = lastCaptureResult.get(CaptureResult.COLOR_CORRECTION_GAINS);
                        cameraController.lockWhiteBalance(transform, gains);
                        whiteBalanceSlider.setValue(cameraController.whiteBalanceToValue(gains));
                        messageDisplay.showMessage("White Balance Locked");
                    } else {
                        messageDisplay.showMessage("White Balance");
                    }
                    messageDisplay.showDial(whiteBalanceSlider);
                    messageDisplay.selectButton(whiteBalanceButton);
                }
                break;
            // Both branches advance the flash mode, but only when exposure is unlocked is the new
            // mode persisted as PREF_EXPOSURE_MODE and shown through setFlashMode.
            case R.id.flashButton:
                if (cameraController.exposureLocked) {
                    int newFlashMode = cameraController.nextFlashMode();
                    messageDisplay.setFlashOnOff(newFlashMode);
                } else {
                    int newFlashMode = cameraController.nextFlashMode();
                    messageDisplay.setFlashMode(newFlashMode);
                    preferences.edit().putInt("PREF_EXPOSURE_MODE", newFlashMode).apply();
                }
                break;
            case R.id.histogramButton:
                cycleHistogramMode();
                break;
            case R.id.gridlineButton:
                cycleGridType();
                break;
            case R.id.timerButton:
                cycleTimerMode();
                break;
            case R.id.brightnessButton:
                toggleBrightness();
                break;
            case R.id.switchCameraButton:
                toggleLensFacing();
                break;
            case R.id.aboutButton:
                messageDisplay.hideSettings(false);
                // The settings overlay appears 200 ms after the panels start hiding. 0xcc000000 is
                // black at about 80% opacity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingsOverlay.show();
                        messageDisplay.setPanelBackgroundColor(0xcc000000);
                    }
                }, 200);
                break;
            case R.id.effectButton:
                int effect = cameraController.nextEffect();
                messageDisplay.setEffect(effect);
                break;
            case R.id.locationButton:
                toggleLocation();
                break;
            case R.id.soundsButton:
                toggleSounds();
                break;
            case R.id.mediaTypeButton:
                toggleRawOutput();
                break;
            case R.id.resolutionButton:
                showResolutionOptions();
                break;
            // The ring is centred on the last touch and switched to the smaller drawable.
            case R.id.texture:
                focusRing.setX(touchX - focusRing.getWidth() / 2);
                focusRing.setY(touchY - focusRing.getHeight() / 2);
                focusRing.setImageDrawable(getResources().getDrawable(R.drawable.viewfinder_73));
                focusRing.setAlpha(1f);

                // Maps the touch's fraction of the view linearly onto the sensor's active array. A
                // square of one tenth of the array's width and height is placed around that point
                // and clipped at the edges. For a 4000 × 3000 array on a 1080 × 1440 view, a touch
                // at (540, 720) gives (2000, 1500) and a region of (1800, 1350)–(2200, 1650); a
                // touch at (10, 10) gives (37, 21) and the clipped region (0, 0)–(237, 171).
                int x = Math.round(cameraController.activeArraySize.width() * (touchX / texture.getWidth()));
                int y = Math.round(cameraController.activeArraySize.height() * (touchY / texture.getHeight()));
                Rect region = new Rect(
                        Math.max(0, x - cameraController.activeArraySize.width() / 20),
                        Math.max(0, y - cameraController.activeArraySize.height() / 20),
                        Math.min(cameraController.activeArraySize.width(), x + cameraController.activeArraySize.width() / 20),
                        Math.min(cameraController.activeArraySize.height(), y + cameraController.activeArraySize.height() / 20)
                );
                MeteringRectangle[] regions = new MeteringRectangle[]{
                        new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)
                };
                cameraController.setAfRegions(regions);

                break;
        }
    }

    // Each case presets the preceding value, so the toggle or cycle after it lands on the chosen one
    @Override
    public void onSegmentChanged(View group, int checkedPosition) {
        switch (group.getId()) {
            // Browser choice is set directly with no toggle: position 0 is the internal browser, 1
            // an external app.
            case R.id.browserSegment:
                if (checkedPosition == 0) this.useInternalBrowser = true;
                else if (1 == checkedPosition) this.useInternalBrowser = false;
                preferences.edit().putBoolean("PREF_USE_INTERNAL_BROWSER", this.useInternalBrowser).apply();
                break;
            case R.id.outputSegment:
                // Position 0 presets true, which toggleRawOutput flips to JPEG only; position 1
                // yields JPEG + RAW when RAW is supported.
                if (checkedPosition == 0) this.rawEnabled = true;
                else if (1 == checkedPosition) this.rawEnabled = false;
                toggleRawOutput();
                break;
            case R.id.gridSegment:
                // After the cycle, positions 0 to 3 land on Off, Rule of Thirds, Golden Ratio and
                // Diagonal.
                if (checkedPosition == 0) this.gridType = GridlineView.GridType.DIAGONAL;
                else if (1 == checkedPosition) this.gridType = GridlineView.GridType.OFF;
                else if (2 == checkedPosition) this.gridType = GridlineView.GridType.RULE_OF_THIRDS;
                else if (3 == checkedPosition) this.gridType = GridlineView.GridType.GOLDEN_RATIO;
                cycleGridType();
                break;
            case R.id.timerSegment:
                // After the cycle, positions 0, 1 and 2 land on Off, 2 s and 10 s.
                if (checkedPosition == 0) this.timerMode = TimerMode.DELAY_10_SEC;
                else if (1 == checkedPosition) this.timerMode = TimerMode.OFF;
                else if (2 == checkedPosition) this.timerMode = TimerMode.DELAY_2_SEC;
                cycleTimerMode();
                break;
            case R.id.wbSegment:
                // After the toggle, position 0 turns presets off and 1 turns them on. In every
                // case here, a position no branch matches leaves the field unchanged, so the
                // toggle still flips the current value.
                if (checkedPosition == 0) this.whiteBalancePresetsEnabled = true;
                else if (1 == checkedPosition) this.whiteBalancePresetsEnabled = false;
                toggleWhiteBalancePresets();
                break;
            case R.id.soundsSegment:
                // After the toggles, position 0 means on and 1 means off for sounds and location;
                // for brightness, 0 is maximum and 1 is auto; for fullscreen, 0 is immersive and 1
                // is not.
                if (checkedPosition == 0) this.soundsEnabled = false;
                else if (1 == checkedPosition) this.soundsEnabled = true;
                toggleSounds();
                break;
            case R.id.brightnessSegment:
                if (checkedPosition == 0) this.maximizeBrightness = false;
                else if (1 == checkedPosition) this.maximizeBrightness = true;
                toggleBrightness();
                break;
            case R.id.fullscreenSegment:
                if (checkedPosition == 0) this.fullscreenEnabled = false;
                else if (1 == checkedPosition) this.fullscreenEnabled = true;
                toggleFullscreen();
                break;
            case R.id.locationSegment:
                if (checkedPosition == 0) this.locationEnabled = false;
                else if (1 == checkedPosition) this.locationEnabled = true;
                toggleLocation();
                break;
        }
    }

    @Override
    public void onCameraReady() {
        // Dials are configured first, so the exposure reset below sets the exposure dial after it
        // has been configured.
        dialController.configureDials();

        // The controller raises exposureResetPending; the controls and the exposure dial are reset
        // once, and the flag is cleared here.
        if (cameraController.exposureResetPending) {
            messageDisplay.resetControls();
            exposureSlider.setValue(0f);
            messageDisplay.showDial(exposureSlider);
            messageDisplay.selectButton(exposureButton);
            cameraController.exposureResetPending = false;
        }

        updateIcons();
        // Orientation tracking starts only once the camera is ready, so onRotationChanged always
        // finds an open controller.
        orientationController.enable();
        if (showCompatibilityNotice) AppUtils.showIncompatibleOverlay(getActivity(), cameraController, container);

        flashButton.setEnabled(cameraController.flashSupported);
        focusButton.setEnabled(cameraController.focusSupported);
        isoButton.setEnabled(cameraController.isoSupported);
        speedButton.setEnabled(cameraController.speedSupported);

        // At or below 0.9 MP the count keeps one decimal, otherwise it is rounded. For example,
        // 4032 × 3024 is 12.19, shown as "12MP", and 640 × 480 is 0.31, shown as "0.3MP", each
        // followed by the formatted aspect ratio.
        if ((float) cameraController.pictureWidth * (float) cameraController.pictureHeight / 1000000f > 0.9)
            megapixelText.setText(String.format(Locale.US, "%dMP\n%s",
                    Math.round((float) cameraController.pictureWidth * (float) cameraController.pictureHeight / 1000000f),
                    AppUtils.formatAspectRatio((float) cameraController.pictureWidth / (float) cameraController.pictureHeight)));
        else
            megapixelText.setText(String.format(Locale.US, "%.1fMP\n%s",
                    (float) cameraController.pictureWidth * (float) cameraController.pictureHeight / 1000000f,
                    AppUtils.formatAspectRatio((float) cameraController.pictureWidth / (float) cameraController.pictureHeight)));

        if (CameraMetadata.LENS_FACING_FRONT == cameraController.lensFacing && AppUtils.shouldShowFrontCameraWarning(getActivity())) {
            messageDisplay.showFrontCameraWarning();
        }
    }

    @Override
    public void onDismissed() {
        messageDisplay.hideSettings(true);
    }

    /**
     * The about overlay opens 300 ms after the settings overlay starts hiding.
     */
    @Override
    public void onAboutClicked() {
        settingsOverlay.hide();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                aboutOverlay.show();
            }
        }, 300);
    }

    /**
     * Created here only if onActivityCreated skipped it because the tutorial was already
     * dismissed. show(true) is then used, unlike the false used on first launch.
     */
    @Override
    public void onTutorialRequested() {
        if (tutorialController == null) {
            tutorialController = new TutorialOverlay(getActivity(), container, this);
        }
        tutorialController.show(true);
    }

    @Override
    public void onTutorialDone() {
        preferences.edit().putBoolean("tutorial_dismissed", true).apply();
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, final TotalCaptureResult result) {
        // The focus animation runs only when the AF state changes, so steady results do not
        // restart it.
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (null != afState && afState != lastAfState) {
            lastAfState = afState;
            animateFocusState(lastAfState);
        }

        // Stored for the click handlers that seed manual exposure, focus and white balance from
        // the latest result.
        lastCaptureResult = result;

        // The debug text is built only while its view is visible. The string is formatted on the
        // UI thread from the captured result.
        if (focusDebugText.getVisibility() == View.VISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String debugText = String.format(Locale.US, "Focus: %.2f\n" +
                                    "Time: %d\n" +
                                    "ISO: %d\n" +
                                    "AE MODE: %d\n" +
                                    "AF MODE: %d\n" +
                                    "AWB MODE: %d\n" +
                                    "AF State: %d\n" +
                                    "AF Regions: %s\n" +
                                    "Correction Gains: %s\n" +
                                    "Correction Transform: %s\n" +
                                    "Correction Mode: %d",
                            result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                            result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                            result.get(CaptureResult.SENSOR_SENSITIVITY),
                            result.get(CaptureResult.CONTROL_AE_MODE),
                            result.get(CaptureResult.CONTROL_AF_MODE),
                            result.get(CaptureResult.CONTROL_AWB_MODE),
                            result.get(CaptureResult.CONTROL_AF_STATE),
                            "",
                            result.get(CaptureResult.COLOR_CORRECTION_GAINS),
                            result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM),
                            result.get(CaptureResult.COLOR_CORRECTION_MODE)
                    );
                    focusDebugText.setText(debugText);
                }
            });
        }
    }

    @Override
    public void onMediaSaved(String path, final Uri uri) {
        // Only paths ending in ".jpg" update the gallery target and thumbnail; every other saved
        // file is ignored here.
        if (path.endsWith(".jpg")) {
            lastPhotoUri = uri;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadThumbnail();
                }
            });
        }
    }

    @Override
    public void onShutterFired(CaptureRequest shotRequest) {
        // Uses the second player only while the first is still playing. If both are playing, that
        // shot is silent.
        if (soundsEnabled) {
            if (!shutterSoundPrimary.isPlaying()) shutterSoundPrimary.start();
            else if (!shutterSoundSecondary.isPlaying()) shutterSoundSecondary.start();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The preview fades to transparent over 100 ms when the shutter fires, and
                // onShutterFinished fades it back in.
                previewContainer.animate().cancel();
                previewContainer.animate().alpha(0f).setDuration(100).start();
            }
        });
    }

    @Override
    public void onShutterFinished(CaptureRequest shotRequest, CaptureResult result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewContainer.animate().cancel();
                previewContainer.animate().alpha(1f).setDuration(100).start();
            }
        });
    }

    @Override
    public void onRawSaved(byte[] imagePlaneData, File outputFile) {
    }

    @Override
    public void onImageAvailable(byte[] imagePlaneData) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHiding() {
    }

    @Override
    public void onHistogramUpdated(final int[] histogram, final int[] histograms) {
        // Skipped when the fragment has no activity. histogramMode is read when the runnable runs,
        // not when the data arrived, and OFF draws nothing.
        if (null != getActivity()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (histogramMode) {
                    case LUMINANCE:
                        histogramView.setHistogram(histogram, HistogramView.HistogramMode.LUMINANCE);
                        break;
                    case RGB:
                        histogramView.setHistogram(histograms, HistogramView.HistogramMode.RGB);
                        break;
                    case THUMBNAIL:
                        thumbnailHistogramView.setHistogram(histogram, HistogramView.HistogramMode.THUMBNAIL);
                        break;
                }
            }
        });
    }

    /** A value of the last capture result, or null while no result has arrived. */
    private <T> T lastResultValue(CaptureResult.Key<T> key) {
        return null == lastCaptureResult ? null : lastCaptureResult.get(key);
    }

    /**
     * Created lazily on first use with the texture as its source and then reused; onPause only
     * stops it.
     */
    public HistogramAnalyzer getHistogramController() {
        if (null == histogramController)
            histogramController = new HistogramAnalyzer(getActivity(), texture, this);
        return histogramController;
    }

    @Override
    public void onLocationFound(Location location) {
        // Reaches the controller only while the tracker is running, which toggleLocation and
        // onResume control.
        cameraController.setLocation(location);
    }

    @Override
    public void onRotationChanged(int angle) {
        // The controls are rotated and the controller is given the same angle.
        messageDisplay.rotateControls(angle);
        cameraController.setRotation(angle);
    }

    /**
     * Consumes volume up, volume down and camera keys, returning true; other keys return false. A
     * down event arms a 500 ms long-press runnable. The release cancels it, ends any hold, and
     * takes a normal shot only if the long press never fired. For example, a 300 ms press takes
     * one shot, while a 700 ms press starts a hold at 500 ms that the release ends.
     */
    public boolean onVolumeKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !volumeKeyDown) {
                volumeKeyDown = true;
                shutterArea.setPressed(true);
                markShutterHeld();
                volumeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        volumeKeyLongPressed = true;
                        onShutterLongPress();
                    }
                }, 500);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                volumeKeyDown = false;
                shutterArea.setPressed(false);
                volumeHandler.removeCallbacksAndMessages(null);
                onShutterReleased();
                if (!volumeKeyLongPressed) triggerCapture();
                volumeKeyLongPressed = false;
            }
            return true;
        }
        return false;
    }

    /**
     * The thumbnail pops in over 200 ms from zero scale and full transparency.
     */
    public void showThumbnail(Bitmap thumb) {
        thumbnail.setScaleX(0f);
        thumbnail.setScaleY(0f);
        thumbnail.setAlpha(0f);
        thumbnail.setImageBitmap(thumb);
        thumbnail.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    /**
     * Saves width, height and formatted aspect ratio under the current lens's keys. The activity
     * is then recreated so loadPreferences reads the new size before the camera opens again.
     */
    public void savePictureSize(Size size) {
        if ("front".equals(lensFacing)) {
            preferences.edit().putInt("PREF_PICTURE_WIDTH_FRONT", size.getWidth()).apply();
            preferences.edit().putInt("PREF_PICTURE_HEIGHT_FRONT", size.getHeight()).apply();
            preferences.edit().putString("PREF_PICTURE_ASPECT_FRONT", AppUtils.formatAspectRatio((float) size.getWidth() / (float) size.getHeight())).apply();
        } else {
            preferences.edit().putInt("PREF_PICTURE_WIDTH_BACK", size.getWidth()).apply();
            preferences.edit().putInt("PREF_PICTURE_HEIGHT_BACK", size.getHeight()).apply();
            preferences.edit().putString("PREF_PICTURE_ASPECT_BACK", AppUtils.formatAspectRatio((float) size.getWidth() / (float) size.getHeight())).apply();
        }
        messageDisplay.hideSettings(true);
        getActivity().recreate();
    }
}
