/*
 * Drives the camera screen's on-screen controls on behalf of a CameraFragment. It looks up the
 * views from the inflated layout and stores them in the fragment's fields, then updates button
 * labels, dials, panels and status text from camera metadata values and user choices. All state
 * lives in the fragment and this class keeps only a reference to it, so findViews must run before
 * any other method touches those fields. Short feedback goes through the status label, which
 * showMessage fades in, holds and fades out. The three dialogs share one showing sequence that
 * copies the activity's system UI flags onto the dialog window, and rotateControls turns and moves
 * the controls to follow display and device orientation.
 */
package pl.sollatix.camera2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.camera2.CameraMetadata;
import android.text.Html;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.sollatix.util.AppUtils;
import pl.sollatix.util.Prefs;
import pl.sollatix.camera2.view.AutoFitTextureView;
import pl.sollatix.camera2.view.ExposureDial;
import pl.sollatix.camera2.view.FlashDial;
import pl.sollatix.camera2.view.FocusDial;
import pl.sollatix.camera2.view.GridlineView;
import pl.sollatix.camera2.view.HistogramView;
import pl.sollatix.camera2.view.ISODial;
import pl.sollatix.camera2.view.LeftButton;
import pl.sollatix.camera2.view.SpeedDial;
import pl.sollatix.camera2.view.WhitebalanceDial;
import pl.sollatix.camera2.view.WhitebalanceLegacyDial;

public class CameraUiController {
    /**
     * Every method reads and writes its views and flags through this reference; the same fragment
     * also serves as the click, long-click and touch listener for the views wired in findViews.
     */
    CameraFragment cameraFragment;

    public CameraUiController(CameraFragment cameraFragment) {
        this.cameraFragment = cameraFragment;
    }

    /**
     * Animates both side panels' backgrounds from their current colour to 0 (fully transparent)
     * over 200 ms, the same as setPanelBackgroundColor(0), and does nothing when the right panel's
     * background alpha reads 255. Both backgrounds must be ColorDrawable, since their colours are
     * read through that cast.
     */
    public void fadeOutPanelBackgrounds() {
        if (cameraFragment.rightPanel.getBackground().getAlpha() != 255) {
            ObjectAnimator.ofArgb(cameraFragment.leftPanel, "backgroundColor", new int[]{((ColorDrawable) cameraFragment.leftPanel.getBackground()).getColor(), 0}).setDuration(200).start();
            ObjectAnimator.ofArgb(cameraFragment.rightPanel, "backgroundColor", new int[]{((ColorDrawable) cameraFragment.rightPanel.getBackground()).getColor(), 0}).setDuration(200).start();
        }
    }

    /**
     * Must run once the layout is inflated and before any other method here, because all the other
     * methods dereference the fields set below. Each cast assumes the layout declares that view
     * type, so a mismatch throws ClassCastException at this point instead of later.
     */
    public void findViews(View view) {
        cameraFragment.container = (FrameLayout) view.findViewById(R.id.container);
        cameraFragment.leftPanel = (ViewGroup) view.findViewById(R.id.leftPanel);
        cameraFragment.rightPanel = (ViewGroup) view.findViewById(R.id.rightPanel);
        cameraFragment.texture = (AutoFitTextureView) view.findViewById(R.id.texture);
        // The fragment itself handles click, long-click and touch on the preview surface, as it
        // does for the shutter area below.
        cameraFragment.texture.setOnClickListener(cameraFragment);
        cameraFragment.texture.setOnLongClickListener(cameraFragment);
        cameraFragment.texture.setOnTouchListener(cameraFragment);
        cameraFragment.previewContainer = (FrameLayout) view.findViewById(R.id.previewContainer);
        cameraFragment.centerContainer = (FrameLayout) view.findViewById(R.id.centerContainer);
        cameraFragment.gridlineView = (GridlineView) view.findViewById(R.id.gridlineView);
        cameraFragment.quickLeftPanel = (ViewGroup) view.findViewById(R.id.quickLeftPanel);
        cameraFragment.quickRightPanel = (ViewGroup) view.findViewById(R.id.quickRightPanel);
        cameraFragment.focusRing = (ImageView) view.findViewById(R.id.viewfinder);
        cameraFragment.statusLabel = (TextView) view.findViewById(R.id.statusLabel);
        cameraFragment.focusDebugText = (TextView) view.findViewById(R.id.debugLabel);
        cameraFragment.timerText = (TextView) view.findViewById(R.id.timerSecondsLabel);
        cameraFragment.shutterArea = (FrameLayout) view.findViewById(R.id.shutterButton);
        cameraFragment.shutterArea.setOnTouchListener(cameraFragment);
        cameraFragment.shutterArea.setOnClickListener(cameraFragment);
        cameraFragment.shutterArea.setOnLongClickListener(cameraFragment);
        cameraFragment.thumbnail = (ImageView) view.findViewById(R.id.galleryButton);
        cameraFragment.thumbnail.setOnClickListener(cameraFragment);
        cameraFragment.settingsIcon = (ImageView) view.findViewById(R.id.settingsButton);
        cameraFragment.settingsIcon.setOnClickListener(cameraFragment);
        cameraFragment.settingsIcon.setOnLongClickListener(cameraFragment);
        cameraFragment.gridIcon = (ImageView) view.findViewById(R.id.gridlineButton);
        cameraFragment.gridIcon.setOnClickListener(cameraFragment);
        cameraFragment.timerIcon = (ImageView) view.findViewById(R.id.timerButton);
        cameraFragment.timerIcon.setOnClickListener(cameraFragment);
        cameraFragment.brightnessIcon = (ImageView) view.findViewById(R.id.brightnessButton);
        cameraFragment.brightnessIcon.setOnClickListener(cameraFragment);
        cameraFragment.soundIcon = (ImageView) view.findViewById(R.id.soundsButton);
        cameraFragment.soundIcon.setOnClickListener(cameraFragment);
        cameraFragment.mediaTypeIcon = (ImageView) view.findViewById(R.id.mediaTypeButton);
        cameraFragment.mediaTypeIcon.setOnClickListener(cameraFragment);
        cameraFragment.locationIcon = (ImageView) view.findViewById(R.id.locationButton);
        cameraFragment.locationIcon.setOnClickListener(cameraFragment);
        cameraFragment.cameraSwitchIcon = (ImageView) view.findViewById(R.id.switchCameraButton);
        cameraFragment.cameraSwitchIcon.setOnClickListener(cameraFragment);
        cameraFragment.aboutIcon = (ImageView) view.findViewById(R.id.aboutButton);
        cameraFragment.aboutIcon.setOnClickListener(cameraFragment);
        cameraFragment.megapixelText = (TextView) view.findViewById(R.id.resolutionButton);
        cameraFragment.megapixelText.setOnClickListener(cameraFragment);
        cameraFragment.effectText = (TextView) view.findViewById(R.id.effectButton);
        cameraFragment.effectText.setOnClickListener(cameraFragment);
        cameraFragment.histogramIcon = (ImageView) view.findViewById(R.id.histogramButton);
        cameraFragment.histogramIcon.setOnClickListener(cameraFragment);
        cameraFragment.thumbnailPanel = view.findViewById(R.id.previewFrame);
        cameraFragment.thumbnailPanel.setOnTouchListener(cameraFragment);
        cameraFragment.thumbnailPreview = (ImageView) view.findViewById(R.id.previewImage);
        // The six LeftButton controls start in the AUTO state with body "auto", and exposure with
        // "0.0", which are the same values resetControls restores; flash, focus, speed and
        // exposure get an icon header, while white balance and ISO get a text header.
        cameraFragment.flashButton = (LeftButton) view.findViewById(R.id.flashButton);
        cameraFragment.flashButton.setHeaderDrawable(cameraFragment.getActivity().getDrawable(R.drawable.ic_flash_14));
        cameraFragment.flashButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.flashButton.setOnClickListener(cameraFragment);
        cameraFragment.flashButton.setOnLongClickListener(cameraFragment);
        cameraFragment.whiteBalanceButton = (LeftButton) view.findViewById(R.id.whitebalanceButton);
        cameraFragment.whiteBalanceButton.setHeaderText("WB");
        cameraFragment.whiteBalanceButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.whiteBalanceButton.setOnClickListener(cameraFragment);
        cameraFragment.whiteBalanceButton.setOnLongClickListener(cameraFragment);
        cameraFragment.focusButton = (LeftButton) view.findViewById(R.id.focusButton);
        cameraFragment.focusButton.setHeaderDrawable(cameraFragment.getActivity().getDrawable(R.drawable.ic_focus_14));
        cameraFragment.focusButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.focusButton.setOnClickListener(cameraFragment);
        cameraFragment.focusButton.setOnLongClickListener(cameraFragment);
        cameraFragment.isoButton = (LeftButton) view.findViewById(R.id.isoButton);
        cameraFragment.isoButton.setHeaderText("ISO");
        cameraFragment.isoButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.isoButton.setOnClickListener(cameraFragment);
        cameraFragment.isoButton.setOnLongClickListener(cameraFragment);
        cameraFragment.speedButton = (LeftButton) view.findViewById(R.id.speedButton);
        cameraFragment.speedButton.setHeaderDrawable(cameraFragment.getActivity().getDrawable(R.drawable.ic_speed_14));
        cameraFragment.speedButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.speedButton.setOnClickListener(cameraFragment);
        cameraFragment.speedButton.setOnLongClickListener(cameraFragment);
        cameraFragment.exposureButton = (LeftButton) view.findViewById(R.id.exposureButton);
        cameraFragment.exposureButton.setHeaderDrawable(cameraFragment.getActivity().getDrawable(R.drawable.ic_exposure_14));
        cameraFragment.exposureButton.setBodyText("0.0", LeftButton.LeftButtonState.AUTO);
        cameraFragment.exposureButton.setOnClickListener(cameraFragment);
        cameraFragment.exposureButton.setOnLongClickListener(cameraFragment);
        // The dials are only looked up here; showDial switches their visibility and selectButton
        // marks the matching button.
        cameraFragment.focusSlider = (FocusDial) view.findViewById(R.id.focusDial);
        cameraFragment.isoSlider = (ISODial) view.findViewById(R.id.isoDial);
        cameraFragment.shutterSpeedSlider = (SpeedDial) view.findViewById(R.id.speedDial);
        cameraFragment.whiteBalanceSlider = (WhitebalanceDial) view.findViewById(R.id.whitebalanceDial);
        cameraFragment.whiteBalancePresetSlider = (WhitebalanceLegacyDial) view.findViewById(R.id.whitebalanceLegacyDial);
        cameraFragment.flashSlider = (FlashDial) view.findViewById(R.id.flashDial);
        cameraFragment.exposureSlider = (ExposureDial) view.findViewById(R.id.exposureDial);
        cameraFragment.histogramView = (HistogramView) view.findViewById(R.id.histogramView);
        cameraFragment.thumbnailHistogramView = (HistogramView) view.findViewById(R.id.histogramThumbnailView);
    }

    /**
     * Clearing the listener before cancel stops an earlier message's pending chain from setting
     * the label GONE after this new text appears, because a ViewPropertyAnimator keeps its
     * listener across animations and still calls it when cancelled.
     */
    public void showMessage(String message) {
        TextView textView = cameraFragment.statusLabel;
        textView.setText(message);
        textView.animate().setListener(null).cancel();
        textView.setVisibility(View.VISIBLE);
        // Three chained steps: fade in over 100 ms, a hold of 800 ms done as an alpha animation
        // from 1 to 1, then a fade out over 800 ms followed by GONE. A message therefore stays up
        // for about 1.7 s in total, unless another call restarts the chain.
        textView.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                textView.animate().alpha(1.0f).setDuration(800).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        textView.animate().alpha(0.0f).setDuration(800).setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                textView.setVisibility(View.GONE);
                            }
                        }).start();
                    }
                }).start();
            }
        }).start();
    }

    /**
     * With animated true, settingsVisible becomes false and the settings icon rotation, its
     * drawable transition and the panel backgrounds are also reset. With animated false it becomes
     * true and only the overlays and quick panels are hidden.
     */
    public void hideSettings(boolean animated) {
        cameraFragment.settingsVisible = !animated;
        // At most one of the settings or about overlays is hidden here; the settings overlay takes
        // precedence.
        if (cameraFragment.settingsOverlay.showing) {
            cameraFragment.settingsOverlay.hide();
        } else if (cameraFragment.aboutOverlay.visible) {
            cameraFragment.aboutOverlay.hide();
        }
        // The listener is cleared before cancel so a previous show or hide does not run its end
        // action. The left panel then slides left by its own width while fading, and becomes
        // INVISIBLE only when the slide finishes.
        cameraFragment.quickLeftPanel.animate().setListener(null).cancel();
        cameraFragment.quickLeftPanel.animate().x((float) (-cameraFragment.quickLeftPanel.getWidth())).alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                cameraFragment.quickLeftPanel.setVisibility(View.INVISIBLE);
            }
        }).start();
        cameraFragment.quickRightPanel.animate().setListener(null).cancel();
        // The right panel slides to x = centre container width, which puts its left edge at the
        // container's right edge and so fully off-screen on that side.
        cameraFragment.quickRightPanel.animate().x((float) cameraFragment.centerContainer.getWidth()).alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                cameraFragment.quickRightPanel.setVisibility(View.INVISIBLE);
            }
        }).start();
        if (!cameraFragment.settingsVisible) {
            // Undoes the 180-degree turn and, on the next line, the forward cross-fade from
            // showPanels; the icon drawable must be a TransitionDrawable for that cast.
            cameraFragment.settingsIcon.animate().rotation(0.0f).setDuration(200).start();
            ((TransitionDrawable) cameraFragment.settingsIcon.getDrawable()).reverseTransition(200);
            fadeOutPanelBackgrounds();
        }
    }

    /**
     * Calls hide on both overlays unconditionally, unlike hideSettings, which only hides the one
     * that is showing.
     */
    public void showPanels() {
        cameraFragment.settingsVisible = true;
        cameraFragment.settingsOverlay.hide();
        cameraFragment.aboutOverlay.hide();
        // Panels start off-screen on their side before sliding in. The left panel enters from
        // -width, and the right panel enters from the far edge of the centre container to end flush
        // with it.
        cameraFragment.quickLeftPanel.setX((float) (-cameraFragment.quickLeftPanel.getWidth()));
        cameraFragment.quickLeftPanel.setVisibility(View.VISIBLE);
        cameraFragment.quickLeftPanel.animate().setListener(null).cancel();
        // No end listener is set because the panel is already VISIBLE. Clearing the old listener
        // still matters: a leftover hide listener would otherwise set the panel INVISIBLE at the
        // end of this slide.
        cameraFragment.quickLeftPanel.animate().x(0.0f).alpha(1.0f).setDuration(200).start();
        cameraFragment.quickRightPanel.setX((float) cameraFragment.centerContainer.getWidth());
        cameraFragment.quickRightPanel.setVisibility(View.VISIBLE);
        cameraFragment.quickRightPanel.animate().setListener(null).cancel();
        // The right panel ends flush with the container's right edge. With a container width of
        // 1080 and a panel width of 200, it moves from x 1080 to 880.
        cameraFragment.quickRightPanel.animate().x((float) (cameraFragment.centerContainer.getWidth() - cameraFragment.quickRightPanel.getWidth())).alpha(1.0f).setDuration(200).start();
        // The translucent panel background.
        setPanelBackgroundColor(0x99000000);
        // The 180-degree rotation and the forward transition below are reversed by hideSettings
        // when it is called with animated true.
        cameraFragment.settingsIcon.animate().rotation(180.0f).setDuration(200).start();
        ((TransitionDrawable) cameraFragment.settingsIcon.getDrawable()).setCrossFadeEnabled(true);
        ((TransitionDrawable) cameraFragment.settingsIcon.getDrawable()).startTransition(200);
    }

    /**
     * Both panel backgrounds animate together from their current colour to color over 200 ms. The
     * call is skipped whenever the right panel's background alpha reads 255, and both backgrounds
     * must be ColorDrawable for the colour reads.
     */
    public void setPanelBackgroundColor(int color) {
        if (cameraFragment.rightPanel.getBackground().getAlpha() != 255) {
            ObjectAnimator.ofArgb(cameraFragment.leftPanel, "backgroundColor", new int[]{((ColorDrawable) cameraFragment.leftPanel.getBackground()).getColor(), color}).setDuration(200).start();
            ObjectAnimator.ofArgb(cameraFragment.rightPanel, "backgroundColor", new int[]{((ColorDrawable) cameraFragment.rightPanel.getBackground()).getColor(), color}).setDuration(200).start();
        }
    }

    /**
     * When the passed dial is one of the seven listed, it alone ends VISIBLE and the rest GONE. A
     * view outside the list is still made visible while all listed dials are hidden, and a null
     * dial throws at the final call.
     */
    public void showDial(View dial) {
        View[] dials = new View[]{cameraFragment.flashSlider, cameraFragment.focusSlider, cameraFragment.isoSlider, cameraFragment.shutterSpeedSlider, cameraFragment.whiteBalanceSlider, cameraFragment.whiteBalancePresetSlider, cameraFragment.exposureSlider};
        for (int i = 0; i < dials.length; i++) {
            if (dials[i] != dial) {
                dials[i].setVisibility(View.GONE);
            }
        }
        dial.setVisibility(View.VISIBLE);
    }

    public void showFrontCameraWarning() {
        // The positive button records the dismissal in Prefs. Because the dialog is not
        // cancelable, that button is the only way to close it.
        AlertDialog alert = new AlertDialog.Builder(cameraFragment.getActivity()).setTitle("Front-Facing Camera").setMessage("Keep in mind front camera is usually of low quality & low resolution, and it may not support manual focus, flash, ISO, RAW etc.\n\n" + "We recomend not using it, unless you really have to.").setPositiveButton("OK, I understand", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Prefs.setFrontCameraWarningDismissed(cameraFragment.getActivity(), true);
            }
        }).setCancelable(false).create();
        // The dialog is shown while FLAG_NOT_FOCUSABLE is set, given the activity's system UI
        // visibility flags, and only then made focusable, so its window starts out with the same
        // system bar state as the activity. The other two dialogs here use the same sequence.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alert.show();
        alert.getWindow().getDecorView().setSystemUiVisibility(cameraFragment.getActivity().getWindow().getDecorView().getSystemUiVisibility());
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void setFlashOnOff(int value) {
        // Only FLASH_MODE_OFF shows "off" in the AUTO state; every other value, including the
        // single and torch modes, shows "on" in the CUSTOM state.
        switch (value) {
            case CameraMetadata.FLASH_MODE_OFF:
                cameraFragment.flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                showMessage("Flash OFF");
                return;
            default:
                cameraFragment.flashButton.setBodyText("on", LeftButton.LeftButtonState.CUSTOM);
                showMessage("Flash ON");
                return;
        }
    }

    /**
     * Same pattern as showDial, applied to the six LeftButtons: only the passed view ends
     * selected, even if it is not one of them.
     */
    public void selectButton(View button) {
        View[] buttons = new View[]{cameraFragment.flashButton, cameraFragment.whiteBalanceButton, cameraFragment.focusButton, cameraFragment.isoButton, cameraFragment.speedButton, cameraFragment.exposureButton};
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != button) {
                buttons[i].setSelected(false);
            }
        }
        button.setSelected(true);
    }

    public void showWhatsNewDialog() {
        // Runs only when the installed version code equals 32; for any other code nothing is
        // shown.
        if (AppUtils.getVersionCode(cameraFragment.getActivity()) == 32) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cameraFragment.getActivity()).setTitle("What's new?").setMessage(Html.fromHtml(cameraFragment.getString(R.string.whats_new_message))).setCancelable(false).setPositiveButton("OK", null);
            // An extra neutral button appears only after more than 10 launches, and only while the
            // app is not both rated and shared. Rating is offered first, and sharing only once
            // rating has been recorded. Example: launch count 11, rated true and shared false
            // gives the "Tell your friends" button.
            if (Prefs.getLaunchCount(cameraFragment.getActivity()) > 10 && (!Prefs.isRated(cameraFragment.getActivity()) || !Prefs.isShared(cameraFragment.getActivity()))) {
                if (!Prefs.isRated(cameraFragment.getActivity())) {
                    builder.setNeutralButton("Rate us", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is saved before the action runs, so this check will not
                            // offer the same button again once it has been tapped.
                            Prefs.setRated(cameraFragment.getActivity(), true);
                            AppUtils.openOwnMarketPage(cameraFragment.getActivity());
                        }
                    });
                } else if (!Prefs.isShared(cameraFragment.getActivity())) {
                    builder.setNeutralButton("Tell your friends", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Prefs.setShared(cameraFragment.getActivity(), true);
                            AppUtils.shareApp(cameraFragment.getActivity());
                        }
                    });
                }
            }
            // Same non-focusable show sequence as showFrontCameraWarning, so the system bar state
            // carries over to this dialog.
            AlertDialog alert = builder.create();
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alert.show();
            alert.getWindow().getDecorView().setSystemUiVisibility(cameraFragment.getActivity().getWindow().getDecorView().getSystemUiVisibility());
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * AE modes ON, ON_AUTO_FLASH and ON_ALWAYS_FLASH set off, auto and on respectively. Other
     * values change nothing and show no message.
     */
    public void setFlashMode(int mode) {
        switch (mode) {
            // CONTROL_AE_MODE_ON is auto exposure without flash, so it maps to "off" in the AUTO
            // state, matching the off display in setFlashOnOff.
            case CameraMetadata.CONTROL_AE_MODE_ON:
                cameraFragment.flashButton.setBodyText("off", LeftButton.LeftButtonState.AUTO);
                showMessage("Flash OFF");
                return;
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                cameraFragment.flashButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
                showMessage("Flash AUTO");
                return;
            case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                cameraFragment.flashButton.setBodyText("on", LeftButton.LeftButtonState.CUSTOM);
                showMessage("Flash ON");
                return;
            default:
                return;
        }
    }

    public void showPictureSizeDialog() {
        // The tapped index is passed straight back into sizes. This works because sizeNames gets
        // exactly one entry per size, in the same order. An empty array gives a list with no
        // items, leaving only Cancel.
        Size[] sizes = cameraFragment.cameraController.getPictureSizes();
        List<String> sizeNames = new ArrayList<>();
        for (Size size : sizes) {
            // Sizes above 0.9 MP show whole megapixels and smaller ones show one decimal. For
            // example, 4000 x 3000 gives 12.0 and prints "12 MP", while 640 x 480 gives 0.3072 and
            // prints "0.3 MP". Locale.US keeps the decimal separator a dot.
            if ((float) size.getWidth() * size.getHeight() / 1E06F > 0.9) {
                sizeNames.add(String.format(Locale.US, "%d x %d (%d MP, %s)",
                        size.getWidth(), size.getHeight(),
                        Math.round((double) size.getWidth() * size.getHeight() / 1E06),
                        AppUtils.formatAspectRatio(((double) size.getWidth()) / ((double) size.getHeight()))));
            } else {
                sizeNames.add(String.format(Locale.US, "%d x %d (%.1f MP, %s)",
                        size.getWidth(), size.getHeight(),
                        (double) size.getWidth() * size.getHeight() / 1E06,
                        AppUtils.formatAspectRatio(((double) size.getWidth()) / ((double) size.getHeight()))));
            }
        }
        AlertDialog alert = new AlertDialog.Builder(cameraFragment.getActivity()).setTitle("Picture Size")
                .setItems(sizeNames.toArray(new String[sizeNames.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener captures sizes, so the fragment receives the Size object
                        // itself rather than its label.
                        cameraFragment.savePictureSize(sizes[which]);
                    }
                })
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
                .create();
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alert.show();
        alert.getWindow().getDecorView().setSystemUiVisibility(cameraFragment.getActivity().getWindow().getDecorView().getSystemUiVisibility());
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Effects OFF to AQUA update both the side label and the status message. Other values are
     * ignored.
     */
    public void setEffect(int effect) {
        switch (effect) {
            case CameraMetadata.CONTROL_EFFECT_MODE_OFF:
                // The side label is two lines, "FX" over a short name, while the status message
                // uses a longer name for the same effect.
                cameraFragment.effectText.setText("FX\nOFF");
                showMessage("No Effect");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_MONO:
                cameraFragment.effectText.setText("FX\nMONO");
                showMessage("FX Mono");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE:
                cameraFragment.effectText.setText("FX\nNEGATE");
                showMessage("FX Negative");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE:
                cameraFragment.effectText.setText("FX\nSOLAR");
                showMessage("FX Solarize");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_SEPIA:
                cameraFragment.effectText.setText("FX\nSEPIA");
                showMessage("FX Sepia");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE:
                cameraFragment.effectText.setText("FX\nPOSTER");
                showMessage("FX Posterize");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD:
                cameraFragment.effectText.setText("FX\nWHITE");
                showMessage("FX Whiteboard");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD:
                cameraFragment.effectText.setText("FX\nBLACK");
                showMessage("FX Blackboard");
                return;
            case CameraMetadata.CONTROL_EFFECT_MODE_AQUA:
                cameraFragment.effectText.setText("FX\nAQUA");
                showMessage("FX Aqua");
                return;
            default:
                return;
        }
    }

    /**
     * Unlike showMessage, this leaves the label showing with no timed fade; hideStatusLabel is the
     * matching call to remove it. Clearing the listener first keeps a pending fade-out from
     * setting the label GONE.
     */
    public void showStatusLabel() {
        cameraFragment.statusLabel.setVisibility(View.VISIBLE);
        cameraFragment.statusLabel.animate().setListener(null).cancel();
        cameraFragment.statusLabel.animate().alpha(1.0f).setDuration(300).start();
    }

    public void hideStatusLabel() {
        cameraFragment.statusLabel.animate().setListener(null).cancel();
        // Fades over 600 ms and only then sets GONE. A later showMessage or showStatusLabel
        // cancels this with the listener cleared, so it will not hide the new text.
        cameraFragment.statusLabel.animate().alpha(0.0f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cameraFragment.statusLabel.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Restores the same labels findViews sets at start-up. It also hides the focus ring at once,
     * after stopping any animation on it with its listener cleared.
     */
    public void resetControls() {
        cameraFragment.flashButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.whiteBalanceButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.focusButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.isoButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.speedButton.setBodyText("auto", LeftButton.LeftButtonState.AUTO);
        cameraFragment.exposureButton.setBodyText("0.0", LeftButton.LeftButtonState.AUTO);
        cameraFragment.focusRing.animate().setListener(null).cancel();
        cameraFragment.focusRing.setAlpha(0.0f);
    }

    /**
     * degrees is added to the display rotation, reduced modulo 360, and applied as -degrees to
     * each child of the three panels, to the thumbnail and shutter area, and to the status label.
     * Nothing happens while the fragment has no activity.
     */
    public void rotateControls(int degrees) {
        if (cameraFragment.getActivity() != null) {
            int orientationOffset;
            // Display rotations are mapped to 0, 90, 180 and 270 degrees; any other value is
            // treated as 0.
            switch (cameraFragment.getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    orientationOffset = 90;
                    break;
                case Surface.ROTATION_180:
                    orientationOffset = 180;
                    break;
                case Surface.ROTATION_270:
                    orientationOffset = 270;
                    break;
                default:
                    orientationOffset = 0;
                    break;
            }
            // Example: with the display at ROTATION_90 and degrees 270, (90 + 270) % 360 gives 0,
            // so every control animates back to rotation 0.
            degrees = (orientationOffset + degrees) % 360;
            ViewGroup[] groups = new ViewGroup[]{cameraFragment.leftPanel, cameraFragment.quickLeftPanel, cameraFragment.quickRightPanel};
            for (int i = 0; i < groups.length; i++) {
                ViewGroup root = groups[i];
                for (int j = 0; j < root.getChildCount(); j++) {
                    View view = root.getChildAt(j);
                    // Rotations 0 and -360 look the same, so jumping to -360 makes the animation
                    // to -270 turn 90 degrees instead of 270. Likewise, -270 is swapped for 90 so
                    // the move to 0 is a 90-degree turn.
                    if (view.getRotation() == 0.0f && degrees == 270) {
                        view.setRotation(-360.0f);
                    } else if (view.getRotation() == -270.0f && degrees == 0) {
                        view.setRotation(90.0f);
                    }
                    view.animate().rotation((float) (-degrees)).setDuration(300).start();
                }
            }
            // The thumbnail and shutter area get the same short-turn adjustment and 300 ms
            // animation as the panel children.
            View[] singles = new View[]{cameraFragment.thumbnail, cameraFragment.shutterArea};
            for (int i = 0; i < singles.length; i++) {
                View view = singles[i];
                if (view.getRotation() == 0.0f && degrees == 270) {
                    view.setRotation(-360.0f);
                } else if (view.getRotation() == -270.0f && degrees == 0) {
                    view.setRotation(90.0f);
                }
                view.animate().rotation((float) (-degrees)).setDuration(300).start();
            }
            // Computed from the layout position, which translation and rotation do not change, so
            // repeated calls always measure from the same untranslated centre.
            int labelCenterY = cameraFragment.statusLabel.getTop() + (cameraFragment.statusLabel.getHeight() / 2);
            // Same short-turn adjustment as the other controls, made before the translation
            // animation starts.
            if (cameraFragment.statusLabel.getRotation() == 0.0f && degrees == 270) {
                cameraFragment.statusLabel.setRotation(-360.0f);
            } else if (cameraFragment.statusLabel.getRotation() == -270.0f && degrees == 0) {
                cameraFragment.statusLabel.setRotation(90.0f);
            }
            // The status label is rotated and also moved so it stays readable at the matching
            // screen edge. The offsets are measured from the label's own vertical centre within
            // the preview container.
            if (degrees == 0) {
                // At 0 both translations return to zero, the label's layout position. Any value
                // other than 0, 90 and 180 takes the last branch, not only 270; with width 1080
                // and centreY 100, that branch moves x by 540 - 300 = +240.
                cameraFragment.statusLabel.animate().translationX(0.0f).translationY(0.0f).rotation((float) (-degrees)).setDuration(300).start();
            } else if (degrees == 90) {
                // For 90 degrees the label moves vertically to the container's centre (height/2 -
                // centreY). Horizontally it moves by 3*centreY - width/2. With width 1080 and
                // centreY 100, that is 300 - 540 = -240.
                cameraFragment.statusLabel.animate().translationX((float) (labelCenterY * 3 - cameraFragment.previewContainer.getWidth() / 2)).translationY((float) (cameraFragment.previewContainer.getHeight() / 2 - labelCenterY)).rotation((float) (-degrees)).setDuration(300).start();
            } else if (degrees == 180) {
                // At 180 degrees the label is flipped vertically about the container: a centre at
                // y=100 in a 1920-high container moves by 1920 - 200 = 1720.
                cameraFragment.statusLabel.animate().translationX(0.0f).translationY((float) (cameraFragment.previewContainer.getHeight() - labelCenterY * 2)).rotation((float) (-degrees)).setDuration(300).start();
            } else {
                // The 270 branch mirrors the 90 branch horizontally, with the same vertical move
                // to the container's centre.
                cameraFragment.statusLabel.animate().translationX((float) (cameraFragment.previewContainer.getWidth() / 2 - labelCenterY * 3)).translationY((float) (cameraFragment.previewContainer.getHeight() / 2 - labelCenterY)).rotation((float) (-degrees)).setDuration(300).start();
            }
        }
    }
}
