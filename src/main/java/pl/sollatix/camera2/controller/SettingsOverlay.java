/*
 * Shows a full-screen settings panel over the camera screen and turns taps on its segmented
 * buttons into index changes reported to a SettingsListener. show() inflates the panel into
 * container only when it is not already there, wires every button in bindViews, marks the buttons
 * matching the current values read from the CameraFragment, and plays a circular reveal; hide()
 * plays the reverse reveal and removes the panel when it ends. The showing and closing flags
 * coordinate the two, so a second hide is ignored while one runs. The panel only reports choices;
 * applying them is left to the listener.
 */
package pl.sollatix.camera2.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import pl.sollatix.camera2.CameraFragment;
import pl.sollatix.camera2.R;

public class SettingsOverlay implements View.OnClickListener {

	Context context;
	FrameLayout container;
	View overlayView;
	OverlayHost listener;
	SettingsListener settingsListener;
	/**
	 * Source of the current values displayed in the panel and of the camera capabilities that
	 * decide which rows are hidden; read by bindViews and syncSelection.
	 */
	CameraFragment settings;

	/**
	 * True from the start of the reveal until a hide animation finishes; hide() does nothing while
	 * it is false.
	 */
	public boolean showing;
	/**
	 * Set while the shrinking reveal runs, so repeated hide() calls do not stack animations; the
	 * end handler tears the panel down only while it is still set.
	 */
	boolean closing;
	/**
	 * Each setting has a segment view, passed to the listener to say which setting changed, and
	 * one button per option, whose selected state shows the current choice.
	 */
	View
			aboutButton,
			locationSegment, brightnessSegment, gridSegment, timerSegment, soundsSegment, outputSegment, wbSegment, fullscreenSegment, browserSegment,
			locationOnButton, locationOffButton,
			brightnessOnButton, brightnessOffButton,
			gridOffButton, gridThirdsButton, gridGoldenButton, gridDiagonalButton,
			timerOffButton, timer2SecButton, timer10SecButton,
			soundsOnButton, soundsOffButton,
			outputJpegButton, outputJpegRawButton,
			wbKelvinsButton, wbPresetsButton,
			fullscreenOnButton, fullscreenOffButton,
			browserBuiltinButton, browserExternalButton;

	/**
	 * Stores collaborators only; no views exist until show() runs, so the view fields stay null
	 * until then.
	 */
	public SettingsOverlay(Context context, FrameLayout container, OverlayHost listener, SettingsListener settingsListener, CameraFragment settings) {
		this.context = context;
		this.container = container;
		this.listener = listener;
		this.settingsListener = settingsListener;
		this.settings = settings;
	}

	/**
	 * Looks up every segment and option button in the current panel and registers this object as
	 * their click handler. It runs on every show(), because hide removes the panel and a later
	 * show inflates a fresh one whose views must be bound again.
	 */
	private void bindViews() {
		aboutButton = overlayView.findViewById(R.id.aboutButton);
		aboutButton.setOnClickListener(this);

		locationSegment = overlayView.findViewById(R.id.locationSegment);
		brightnessSegment = overlayView.findViewById(R.id.brightnessSegment);
		gridSegment = overlayView.findViewById(R.id.gridSegment);
		timerSegment = overlayView.findViewById(R.id.timerSegment);
		soundsSegment = overlayView.findViewById(R.id.soundsSegment);
		outputSegment = overlayView.findViewById(R.id.outputSegment);
		wbSegment = overlayView.findViewById(R.id.wbSegment);
		fullscreenSegment = overlayView.findViewById(R.id.fullscreenSegment);
		browserSegment = overlayView.findViewById(R.id.browserSegment);

		locationOnButton = overlayView.findViewById(R.id.locationOn);
		locationOnButton.setOnClickListener(this);
		locationOffButton = overlayView.findViewById(R.id.locationOff);
		locationOffButton.setOnClickListener(this);

		brightnessOnButton = overlayView.findViewById(R.id.brightnessOn);
		brightnessOnButton.setOnClickListener(this);
		brightnessOffButton = overlayView.findViewById(R.id.brightnessOff);
		brightnessOffButton.setOnClickListener(this);

		gridOffButton = overlayView.findViewById(R.id.gridOff);
		gridOffButton.setOnClickListener(this);
		gridThirdsButton = overlayView.findViewById(R.id.gridThirds);
		gridThirdsButton.setOnClickListener(this);
		gridGoldenButton = overlayView.findViewById(R.id.gridGolden);
		gridGoldenButton.setOnClickListener(this);
		gridDiagonalButton = overlayView.findViewById(R.id.gridDiagonal);
		gridDiagonalButton.setOnClickListener(this);

		timerOffButton = overlayView.findViewById(R.id.timerOff);
		timerOffButton.setOnClickListener(this);
		timer2SecButton = overlayView.findViewById(R.id.timer2Sec);
		timer2SecButton.setOnClickListener(this);
		timer10SecButton = overlayView.findViewById(R.id.timer10Sec);
		timer10SecButton.setOnClickListener(this);

		soundsOnButton = overlayView.findViewById(R.id.soundsOn);
		soundsOnButton.setOnClickListener(this);
		soundsOffButton = overlayView.findViewById(R.id.soundsOff);
		soundsOffButton.setOnClickListener(this);

		outputJpegButton = overlayView.findViewById(R.id.outputJpeg);
		outputJpegButton.setOnClickListener(this);
		outputJpegRawButton = overlayView.findViewById(R.id.outputJpegRaw);
		outputJpegRawButton.setOnClickListener(this);

		wbKelvinsButton = overlayView.findViewById(R.id.wbKelvins);
		wbKelvinsButton.setOnClickListener(this);
		wbPresetsButton = overlayView.findViewById(R.id.wbPresets);
		wbPresetsButton.setOnClickListener(this);

		fullscreenOnButton = overlayView.findViewById(R.id.fullscreenOn);
		fullscreenOnButton.setOnClickListener(this);
		fullscreenOffButton = overlayView.findViewById(R.id.fullscreenOff);
		fullscreenOffButton.setOnClickListener(this);

		browserBuiltinButton = overlayView.findViewById(R.id.browserBuiltin);
		browserBuiltinButton.setOnClickListener(this);
		browserExternalButton = overlayView.findViewById(R.id.browserExternal);
		browserExternalButton.setOnClickListener(this);

		//hide hardware settings button if not supported
		if(!settings.cameraController.rawSupported)
			overlayView.findViewById(R.id.outputSettingsRow).setVisibility(View.GONE);
		// Rows for RAW output and white balance are hidden when the camera controller reports no
		// support, and the fullscreen row when the device has a permanent menu key; their buttons
		// stay bound but cannot be reached.
		if(!settings.cameraController.whiteBalanceSupported)
			overlayView.findViewById(R.id.wbSettingsRow).setVisibility(View.GONE);
		//hide fullscreen toggle if we have permanent menu key
		if(ViewConfiguration.get(context.getApplicationContext()).hasPermanentMenuKey())
			overlayView.findViewById(R.id.fullscreenSettingsRow).setVisibility(View.GONE);
	}

	/**
	 * Marks the button for each current value as selected, covering location, brightness, grid,
	 * timer, sounds, output, white balance, fullscreen and browser. A grid type or timer mode
	 * outside the listed cases leaves its group with no button selected.
	 */
	private void syncSelection() {
		if(settings.locationEnabled) {
			locationOnButton.setSelected(true);
		}
		else {
			locationOffButton.setSelected(true);
		}
		if(settings.maximizeBrightness) {
			brightnessOnButton.setSelected(true);
		}
		else {
			brightnessOffButton.setSelected(true);
		}
		switch(settings.gridType) {
			case OFF:
				gridOffButton.setSelected(true);
				break;
			case RULE_OF_THIRDS:
				gridThirdsButton.setSelected(true);
				break;
			case GOLDEN_RATIO:
				gridGoldenButton.setSelected(true);
				break;
			case DIAGONAL:
				gridDiagonalButton.setSelected(true);
				break;
		}
		switch(settings.timerMode) {
			case OFF:
				timerOffButton.setSelected(true);
				break;
			case DELAY_2_SEC:
				timer2SecButton.setSelected(true);
				break;
			case DELAY_10_SEC:
				timer10SecButton.setSelected(true);
				break;
		}
		if(settings.soundsEnabled) {
			soundsOnButton.setSelected(true);
		}
		else {
			soundsOffButton.setSelected(true);
		}
		// RAW output is shown as the JPEG+RAW option; plain JPEG is selected otherwise.
		if(settings.rawEnabled) {
			outputJpegRawButton.setSelected(true);
		}
		else {
			outputJpegButton.setSelected(true);
		}
		if(settings.whiteBalancePresetsEnabled) {
			wbPresetsButton.setSelected(true);
		}
		else {
			wbKelvinsButton.setSelected(true);
		}
		if(settings.fullscreenEnabled) {
			fullscreenOnButton.setSelected(true);
		}
		else {
			fullscreenOffButton.setSelected(true);
		}
		if(settings.useInternalBrowser) {
			browserBuiltinButton.setSelected(true);
		}
		else {
			browserExternalButton.setSelected(true);
		}
	}

	/**
	 * The reveal starts at the container's centre and grows to max(width, height): a 1080x1920
	 * container gives centre (540, 960) and radius 1920, more than the roughly 1101 px to a
	 * corner, so the whole panel is uncovered.
	 */
	public void show() {
		// Reuses a panel already in the container instead of adding a second copy.
		overlayView = container.findViewById(R.id.settings_overlay);
		if(overlayView == null) {
			overlayView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings_overlay, container, false);
			container.addView(overlayView);
		}
		// Binding has to come first, since syncSelection dereferences the button fields bindViews
		// fills.
		bindViews();
		syncSelection();

		int cx = container.getWidth()/2, cy = container.getHeight()/2;
		int radius = Math.max(container.getWidth(), container.getHeight());
		Animator animator = ViewAnimationUtils.createCircularReveal(overlayView, cx, cy, 0, radius);
		overlayView.setVisibility(View.VISIBLE);
		animator.start();
		// This is set as soon as the reveal starts, so hide() works even while the reveal is still
		// running. A hide still shrinking this overlay leaves it in place.
		showing = true;
		closing = false;
	}

	/**
	 * Shrinks the panel back to its centre with the same geometry as show(), then removes it from
	 * container and drops the reference, so the next show() inflates and binds a new panel.
	 * Ignored when not showing, already closing, or no panel exists.
	 */
	public void hide() {
		if(showing && !closing && overlayView != null) {
			closing = true;
			int cx = container.getWidth()/2, cy = container.getHeight()/2;
			int radius = Math.max(container.getWidth(), container.getHeight());
			Animator animator = ViewAnimationUtils.createCircularReveal(overlayView, cx, cy, radius, 0);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// A show() during the shrink clears closing; returning here keeps the reopened
					// panel and its flags untouched.
					if(!closing) return;
					showing = false;
					container.removeView(overlayView);
					overlayView = null;
					closing = false;
				}
			});
			animator.start();
		}
	}


	@Override
	public void onClick(View view) {
		// Each option clears its siblings' selected state and selects itself, so a group shows
		// exactly one choice, then reports the segment view with the option's zero-based index in
		// its group. The settings object is not written here.
		switch(view.getId()) {
			// The about button only notifies the listener and changes no selection.
			case R.id.aboutButton:
				settingsListener.onAboutClicked();
				break;
			// Two-option groups report 0 for the first option and 1 for the second: location on is
			// 0, off is 1.
			case R.id.locationOn:
				locationOffButton.setSelected(false);
				locationOnButton.setSelected(true);
				settingsListener.onSegmentChanged(locationSegment, 0);
				break;
			case R.id.locationOff:
				locationOnButton.setSelected(false);
				locationOffButton.setSelected(true);
				settingsListener.onSegmentChanged(locationSegment, 1);
				break;
			// Brightness: on reports 0, off reports 1.
			case R.id.brightnessOn:
				brightnessOffButton.setSelected(false);
				brightnessOnButton.setSelected(true);
				settingsListener.onSegmentChanged(brightnessSegment, 0);
				break;
			case R.id.brightnessOff:
				brightnessOnButton.setSelected(false);
				brightnessOffButton.setSelected(true);
				settingsListener.onSegmentChanged(brightnessSegment, 1);
				break;
			// Grid indices follow the order off, thirds, golden, diagonal, giving 0 to 3. All
			// three other grid buttons are cleared, because a four-way group has no single
			// counterpart to deselect.
			case R.id.gridOff:
				gridThirdsButton.setSelected(false);
				gridGoldenButton.setSelected(false);
				gridDiagonalButton.setSelected(false);
				gridOffButton.setSelected(true);
				settingsListener.onSegmentChanged(gridSegment, 0);
				break;
			case R.id.gridThirds:
				gridOffButton.setSelected(false);
				gridGoldenButton.setSelected(false);
				gridDiagonalButton.setSelected(false);
				gridThirdsButton.setSelected(true);
				settingsListener.onSegmentChanged(gridSegment, 1);
				break;
			case R.id.gridGolden:
				gridOffButton.setSelected(false);
				gridThirdsButton.setSelected(false);
				gridDiagonalButton.setSelected(false);
				gridGoldenButton.setSelected(true);
				settingsListener.onSegmentChanged(gridSegment, 2);
				break;
			case R.id.gridDiagonal:
				gridOffButton.setSelected(false);
				gridThirdsButton.setSelected(false);
				gridGoldenButton.setSelected(false);
				gridDiagonalButton.setSelected(true);
				settingsListener.onSegmentChanged(gridSegment, 3);
				break;
			// Timer indices: off 0, two seconds 1, ten seconds 2.
			case R.id.timerOff:
				timer2SecButton.setSelected(false);
				timer10SecButton.setSelected(false);
				timerOffButton.setSelected(true);
				settingsListener.onSegmentChanged(timerSegment, 0);
				break;
			case R.id.timer2Sec:
				timerOffButton.setSelected(false);
				timer10SecButton.setSelected(false);
				timer2SecButton.setSelected(true);
				settingsListener.onSegmentChanged(timerSegment, 1);
				break;
			case R.id.timer10Sec:
				timerOffButton.setSelected(false);
				timer2SecButton.setSelected(false);
				timer10SecButton.setSelected(true);
				settingsListener.onSegmentChanged(timerSegment, 2);
				break;
			// Sounds: on 0, off 1.
			case R.id.soundsOn:
				soundsOffButton.setSelected(false);
				soundsOnButton.setSelected(true);
				settingsListener.onSegmentChanged(soundsSegment, 0);
				break;
			case R.id.soundsOff:
				soundsOnButton.setSelected(false);
				soundsOffButton.setSelected(true);
				settingsListener.onSegmentChanged(soundsSegment, 1);
				break;
			// Output: JPEG only is 0, JPEG plus RAW is 1, the same split syncSelection makes on
			// rawEnabled.
			case R.id.outputJpeg:
				outputJpegRawButton.setSelected(false);
				outputJpegButton.setSelected(true);
				settingsListener.onSegmentChanged(outputSegment, 0);
				break;
			case R.id.outputJpegRaw:
				outputJpegButton.setSelected(false);
				outputJpegRawButton.setSelected(true);
				settingsListener.onSegmentChanged(outputSegment, 1);
				break;
			// Browser: built-in 0, external 1, the same split syncSelection makes on
			// useInternalBrowser.
			case R.id.browserBuiltin:
				browserExternalButton.setSelected(false);
				browserBuiltinButton.setSelected(true);
				settingsListener.onSegmentChanged(browserSegment, 0);
				break;
			case R.id.browserExternal:
				browserBuiltinButton.setSelected(false);
				browserExternalButton.setSelected(true);
				settingsListener.onSegmentChanged(browserSegment, 1);
				break;
			// White balance: kelvins 0, presets 1; presets corresponds to
			// whiteBalancePresetsEnabled being true in syncSelection.
			case R.id.wbKelvins:
				wbPresetsButton.setSelected(false);
				wbKelvinsButton.setSelected(true);
				settingsListener.onSegmentChanged(wbSegment, 0);
				break;
			case R.id.wbPresets:
				wbKelvinsButton.setSelected(false);
				wbPresetsButton.setSelected(true);
				settingsListener.onSegmentChanged(wbSegment, 1);
				break;
			// Fullscreen: on 0, off 1.
			case R.id.fullscreenOn:
				fullscreenOffButton.setSelected(false);
				fullscreenOnButton.setSelected(true);
				settingsListener.onSegmentChanged(fullscreenSegment, 0);
				break;
			case R.id.fullscreenOff:
				fullscreenOnButton.setSelected(false);
				fullscreenOffButton.setSelected(true);
				settingsListener.onSegmentChanged(fullscreenSegment, 1);
				break;
		}
	}

	public static interface OverlayHost {
	}

	/**
	 * Receives panel choices: onSegmentChanged gets the segment view identifying the setting and
	 * the chosen option's index, as mapped in onClick.
	 */
	public static interface SettingsListener {
		void onSegmentChanged(View segmentTag, int segmentIndex);
		void onAboutClicked();
	}
}
