/*
 * Links the camera fragment's rotary dials to its camera controller and on-screen labels.
 * configureDials sets each dial's value range, step interval, captions or icons and, for some
 * dials, a starting value. It then registers this object as the dial listener. After that,
 * onDialRotate maps a dial's id and value to a camera setting and refreshes the status label and
 * the matching left button, while touch and release show and hide that label. All state lives on
 * the shared fragment, and configureDials reads the controller's capability flags and value
 * tables, so those must be filled before it runs.
 */
package pl.sollatix.camera2;

import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import java.util.Locale;

import pl.sollatix.camera2.view.LeftButton;
import pl.sollatix.camera2.view.RotaryView;

public class CameraDialController implements RotaryView.DialListener {

    /**
     * Shared view and camera state; every dial, button, label and the camera controller are
     * reached through this reference.
     */
    CameraFragment fragment;

    public CameraDialController(CameraFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each slider's listener is cleared before its values and default are set, so this setup does
     * not fire onDialRotate and push settings to the camera; the listener is attached again last.
     */
    public void configureDials() {

        if (fragment.cameraController.focusSupported) {
            fragment.focusSlider.setListener(null);
            // The range is held as longs, so the upper bound (the minimum focus distance) is
            // scaled by a million before rounding to keep six decimal places.
            fragment.focusSlider.setValuesArray(new long[]{0, Math.round(fragment.cameraController.minimumFocusDistance.floatValue() * 1000000f)});
            fragment.focusSlider.setValuesInterval(80);
            if (0f == fragment.focusSlider.getValue()) {
                fragment.focusSlider.setValue(0f);
            }
            fragment.focusSlider.setListener(this);
        }

        if (fragment.cameraController.isoSupported) {
            fragment.isoSlider.setListener(null);
            fragment.isoSlider.setValuesArray(fragment.cameraController.isoValues);
            fragment.isoSlider.setValuesInterval(8);
            // Only a slider reading 0 gets ISO 200, so a nonzero value already on the dial
            // survives a repeated call.
            if (0 == fragment.isoSlider.getValueInt()) {
                fragment.isoSlider.setValue(200f);
            }
            fragment.isoSlider.setListener(this);
        }

        if (fragment.cameraController.speedSupported) {
            fragment.shutterSpeedSlider.setListener(null);
            fragment.shutterSpeedSlider.setValuesArray(fragment.cameraController.exposureTimeValues);
            fragment.shutterSpeedSlider.setValuesInterval(4);
            fragment.shutterSpeedSlider.setCaptionsArray(fragment.cameraController.exposureTimeCaptions);
            if (0 == fragment.shutterSpeedSlider.getValueLong()) {
                // Exposure times are handled in nanoseconds throughout this class, so the default
                // of 20,000,000 is 0.02 s, captioned "1/50" in onDialRotate.
                fragment.shutterSpeedSlider.setValue(20000000f);
            }
            fragment.shutterSpeedSlider.setListener(this);
        }

        if (fragment.cameraController.whiteBalanceSupported) {
            fragment.whiteBalanceSlider.setListener(null);
            // Ten kelvin stops from 1000 to 10000; onDialRotate rounds the dial value and passes
            // it on as kelvin. No starting value is set here.
            fragment.whiteBalanceSlider.setValuesArray(new long[]{1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000});
            fragment.whiteBalanceSlider.setValuesInterval(8);
            fragment.whiteBalanceSlider.setImagesArray(new int[]{R.drawable.ic_wb_tungsten_12, R.drawable.ic_wb_fluorescent_12, R.drawable.ic_wb_sunny_12, R.drawable.ic_wb_cloudy_12, R.drawable.ic_wb_shady_12});
            fragment.whiteBalanceSlider.setListener(this);
        }

        fragment.whiteBalancePresetSlider.setListener(null);
        // Five preset temperatures, one per icon in the array below.
        fragment.whiteBalancePresetSlider.setValuesArray(new long[]{3200, 4000, 5200, 6000, 7000});
        fragment.whiteBalancePresetSlider.setValuesInterval(8);
        fragment.whiteBalancePresetSlider.setImagesArray(new int[]{R.drawable.ic_wb_tungsten_12, R.drawable.ic_wb_fluorescent_12, R.drawable.ic_wb_sunny_12, R.drawable.ic_wb_cloudy_12, R.drawable.ic_wb_shady_12});
        fragment.whiteBalancePresetSlider.setListener(this);

        fragment.flashSlider.setListener(null);
        // Positions 0, 1 and 2 line up with the captions below and with the cases of the flash
        // branch in onDialRotate.
        fragment.flashSlider.setValuesArray(new long[]{0, 1, 2});
        fragment.flashSlider.setValuesInterval(4);
        fragment.flashSlider.setCaptionsArray(new String[]{"auto", "off", "on"});
        fragment.flashSlider.setListener(this);

        fragment.exposureSlider.setListener(null);
        fragment.exposureSlider.setValuesArray(fragment.cameraController.exposureCompensationValues);
        fragment.exposureSlider.setValuesInterval(8);
        if (0f == fragment.exposureSlider.getValue()) {
            fragment.exposureSlider.setValue(0f);
        }
        fragment.exposureSlider.setListener(this);
    }

    @Override
    public void onDialTouched(RotaryView dial) {
        // Rotation handlers write their text into the status label while it is shown between touch
        // and release.
        fragment.messageDisplay.showStatusLabel();
    }

    @Override
    public void onDialRotate(RotaryView dial, float value) {

        switch (dial.getId()) {
            case R.id.exposureDial:
                // Converts the EV value to whole compensation steps. For example, with a step of
                // 1/3 and a value of 0.5, 0.5 * 3 / 1 = 1.5 rounds to 2 steps.
                int steps = Math.round(value * fragment.cameraController.exposureCompensationStep.getDenominator() / fragment.cameraController.exposureCompensationStep.getNumerator());
                fragment.cameraController.setExposureCompensation(steps);
                // Recomputes the EV actually applied from the rounded steps, so 2 steps of 1/3
                // shows "0.7". Locale.US keeps the dot separator the "0.0" check below relies on.
                String evTxt = String.format(Locale.US, "%.1f", (float) steps / (float) fragment.cameraController.exposureCompensationStep.getDenominator() * (float) fragment.cameraController.exposureCompensationStep.getNumerator());

                fragment.statusLabel.setText("EV " + evTxt);

                fragment.exposureButton.setBodyText(evTxt, "0.0".equals(evTxt)  ? LeftButton.LeftButtonState.AUTO : LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.focusDial:
                fragment.cameraController.setFocusDistance(value);
                // Camera2 focus distance is in diopters with 0 meaning infinity, so 0 maps to 100%
                // and the minimum focus distance maps to 0%. For example, with a minimum of 10 and
                // a value of 2.5, the result is round(100 - 25) = 75.
                int percentValue = Math.round(100 - value / fragment.cameraController.minimumFocusDistance.floatValue() * 100);
                switch (percentValue) {
                    case 0:
                        fragment.focusButton.setBodyDrawable(fragment.getActivity().getDrawable(R.drawable.ic_macro), LeftButton.LeftButtonState.CUSTOM);
                        break;
                    case 100:
                        fragment.focusButton.setBodyDrawable(fragment.getActivity().getDrawable(R.drawable.ic_landscape), LeftButton.LeftButtonState.CUSTOM);
                        break;
                    default:
                        fragment.focusButton.setBodyText(percentValue + "%", LeftButton.LeftButtonState.CUSTOM);
                }

                String captionText = percentValue == 100 ? "Infinity" : percentValue == 0 ? "Macro" : percentValue + "%";
                fragment.statusLabel.setText("FOCUS: " + captionText);
                break;
            case R.id.whitebalanceDial:
                int kelvin = Math.round(value);

                fragment.cameraController.setWhiteBalanceTemperature(kelvin);
                fragment.statusLabel.setText("WB " + kelvin + "K");
                fragment.whiteBalanceButton.setBodyText(kelvin + "K", LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.isoDial:
            case R.id.speedDial:

                // Both ISO and shutter dials land here and push the current values of both sliders
                // together, whichever one moved.
                fragment.cameraController.setIsoAndExposureTime(fragment.isoSlider.getValueInt(), fragment.shutterSpeedSlider.getValueLong());

                // ISO above 1600 is flagged EXCEEDED.
                LeftButton.LeftButtonState isoState = fragment.isoSlider.getValueInt() > 1600 ? LeftButton.LeftButtonState.EXCEEDED : LeftButton.LeftButtonState.CUSTOM;
                fragment.isoButton.setBodyText("" + fragment.isoSlider.getValueInt(), isoState);

                String shutterSpeedCaption;
                // Times under 0.3 s are shown as a fraction: 20,000,000 ns gives 1 / 20,000,000 *
                // 1e9 = 50, so "1/50". Longer times show seconds, for example 500,000,000 gives
                // "0.5s".
                if (fragment.shutterSpeedSlider.getValueLong() < 300000000L) {
                    shutterSpeedCaption = "1/" + Math.round(1f / fragment.shutterSpeedSlider.getValueLong() *1000000000f);
                } else {
                    shutterSpeedCaption = String.format(Locale.US, "%.1fs", (float) fragment.shutterSpeedSlider.getValueLong() / 1000000000f);
                }

                // Times longer than 50,000,000 ns (1/20 s) are flagged EXCEEDED.
                LeftButton.LeftButtonState speedState = fragment.shutterSpeedSlider.getValueLong() > 50000000 ? LeftButton.LeftButtonState.EXCEEDED : LeftButton.LeftButtonState.CUSTOM;
                fragment.speedButton.setBodyText(shutterSpeedCaption, speedState);

                if (R.id.isoDial == dial.getId()) {
                    fragment.statusLabel.setText("ISO " + fragment.isoSlider.getValueInt());
                } else {
                    fragment.statusLabel.setText("S " + shutterSpeedCaption);
                }

                break;
            case R.id.whitebalanceLegacyDial:
                String modeName;
                int awbMode;
                Drawable icon;
                // The rounded value is read as a position from 0 to 4 in the icon order; anything
                // outside that range falls through to shade.
                switch (Math.round(value)) {
                    case 0:
                        awbMode = CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
                        modeName = "Tungsten";
                        icon = fragment.getActivity().getDrawable(R.drawable.ic_wb_tungsten_12);
                        break;
                    case 1:
                        awbMode = CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
                        modeName = "Fluorescent";
                        icon = fragment.getActivity().getDrawable(R.drawable.ic_wb_fluorescent_12);
                        break;
                    case 2:
                        awbMode = CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
                        modeName = "Daylight";
                        icon = fragment.getActivity().getDrawable(R.drawable.ic_wb_sunny_12);
                        break;
                    case 3:
                        awbMode = CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                        modeName = "Cloudy";
                        icon = fragment.getActivity().getDrawable(R.drawable.ic_wb_cloudy_12);
                        break;
                    case 4:
                    default:
                        awbMode = CameraMetadata.CONTROL_AWB_MODE_SHADE;
                        modeName = "Shade";
                        icon = fragment.getActivity().getDrawable(R.drawable.ic_wb_shady_12);
                        break;
                }

                fragment.cameraController.setWhiteBalanceMode(awbMode);
                fragment.statusLabel.setText("WB " + modeName);
                fragment.whiteBalanceButton.setBodyDrawable(icon, LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.flashDial:
                String flashCaption;
                // Position 0 is auto flash, 1 keeps auto exposure and turns the flash off, and any
                // other position forces the flash on.
                switch (Math.round(value)) {
                    case 0:
                        fragment.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        flashCaption = "Auto";
                        break;
                    case 1:
                        fragment.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        // Only this branch writes FLASH_MODE; the other two leave flash to the
                        // auto-exposure mode.
                        fragment.cameraController.setCaptureParameter(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                        flashCaption = "Off";
                        break;
                    default:
                        fragment.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        flashCaption = "On";
                        break;
                }

                fragment.statusLabel.setText("Flash " + flashCaption);
                break;
        }
    }

    @Override
    public void onDialReleased(RotaryView dial) {
        // Hides the label that onDialTouched showed.
        fragment.messageDisplay.hideStatusLabel();
    }
}
