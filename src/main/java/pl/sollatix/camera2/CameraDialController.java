package pl.sollatix.camera2;

import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import java.util.Locale;

import pl.sollatix.camera2.view.LeftButton;
import pl.sollatix.camera2.view.RotaryView;

/**
 * Routes every dial's drag and rotation events to the camera and updates the on-screen captions
 * and side buttons to match.
 */
public class CameraDialController implements RotaryView.DialListener {

    CameraFragment activity;

    public CameraDialController(CameraFragment activity) {
        this.activity = activity;
    }

    /**
     * Each slider's listener is cleared before its values and default are set, so this setup does
     * not fire onDialRotate and push settings to the camera; the listener is attached again last.
     */
    public void configureDials() {

        if (activity.cameraController.focusSupported) { // ManualFocus
            activity.focusSlider.setListener(null);
            // The focus range runs from 0 (infinity) to the minimum focus distance scaled by one
            // million, so a distance of 10.0 becomes the long 10000000.
            activity.focusSlider.setValuesArray(new long[]{0, Math.round(activity.cameraController.minimumFocusDistance.floatValue() * 1000000f)});
            activity.focusSlider.setValuesInterval(80);
            // Only a slider still at 0 gets a default, so a value the user already picked survives
            // a second call.
            if (0f == activity.focusSlider.getValue()) {
                activity.focusSlider.setValue(0f);
            }
            activity.focusSlider.setListener(this);
        }

        if (activity.cameraController.isoSupported) { // withManualExposure
            activity.isoSlider.setListener(null);
            activity.isoSlider.setValuesArray(activity.cameraController.isoValues);
            activity.isoSlider.setValuesInterval(8);
            // ISO defaults to 200 when unset; the rounded value is checked because the slider
            // snaps to the camera's ISO list.
            if (0 == activity.isoSlider.getValueInt()) {
                activity.isoSlider.setValue(200f);
            }
            activity.isoSlider.setListener(this);
        }

        if (activity.cameraController.speedSupported) { // withManualExposure
            activity.shutterSpeedSlider.setListener(null);
            activity.shutterSpeedSlider.setValuesArray(activity.cameraController.exposureTimeValues);
            activity.shutterSpeedSlider.setValuesInterval(4);
            activity.shutterSpeedSlider.setCaptionsArray(activity.cameraController.exposureTimeCaptions);
            // Exposure times are nanoseconds, so the 20000000 default is 1/50 s.
            if (0 == activity.shutterSpeedSlider.getValueLong()) {
                activity.shutterSpeedSlider.setValue(20000000f);
            }
            activity.shutterSpeedSlider.setListener(this);
        }

        if (activity.cameraController.whiteBalanceSupported) {
            activity.whiteBalanceSlider.setListener(null);
            activity.whiteBalanceSlider.setValuesArray(new long[]{1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000});
            activity.whiteBalanceSlider.setValuesInterval(8);
            activity.whiteBalanceSlider.setImagesArray(new int[]{R.drawable.ic_wb_tungsten_12, R.drawable.ic_wb_fluorescent_12, R.drawable.ic_wb_sunny_12, R.drawable.ic_wb_cloudy_12, R.drawable.ic_wb_shady_12});
            activity.whiteBalanceSlider.setListener(this);
        }

        // The preset, flash and exposure sliders are set up whatever the capability flags say.
        activity.whiteBalancePresetSlider.setListener(null);
        activity.whiteBalancePresetSlider.setValuesArray(new long[]{3200, 4000, 5200, 6000, 7000});
        activity.whiteBalancePresetSlider.setValuesInterval(8);
        activity.whiteBalancePresetSlider.setImagesArray(new int[]{R.drawable.ic_wb_tungsten_12, R.drawable.ic_wb_fluorescent_12, R.drawable.ic_wb_sunny_12, R.drawable.ic_wb_cloudy_12, R.drawable.ic_wb_shady_12});
        activity.whiteBalancePresetSlider.setListener(this);

        activity.presetSlider.setListener(null);
        activity.presetSlider.setValuesArray(new long[]{0, 1, 2});
        activity.presetSlider.setValuesInterval(4);
        activity.presetSlider.setCaptionsArray(new String[]{"auto", "off", "on"});
        activity.presetSlider.setListener(this);

        activity.exposureSlider.setListener(null);
        activity.exposureSlider.setValuesArray(activity.cameraController.exposureCompensationValues);
        activity.exposureSlider.setValuesInterval(8);
        if (0f == activity.exposureSlider.getValue()) {
            activity.exposureSlider.setValue(0f);
        }
        activity.exposureSlider.setListener(this);
    }

    @Override
    public void onDialTouched(RotaryView dial) {
        activity.messageDisplay.showStatusLabel();
    }

    @Override
    public void onDialRotate(RotaryView dial, float value) {

        switch (dial.getId()) {
            case R.id.exposureDial:
                // Converts the slider value into whole compensation steps; with a step of 1/3, a
                // value of 0.67 becomes 2 steps.
                int ev = Math.round(value * activity.cameraController.exposureCompensationStep.getDenominator() / activity.cameraController.exposureCompensationStep.getNumerator());
                activity.cameraController.setExposureCompensation(ev);
                // Turns the step count back into EV for display, so 2 steps of 1/3 shows "0.7".
                String evTxt = String.format(Locale.US, "%.1f", (float) ev / (float) activity.cameraController.exposureCompensationStep.getDenominator() * (float) activity.cameraController.exposureCompensationStep.getNumerator());

                activity.zoomText.setText("EV " + evTxt);

                // The button shows AUTO only when the formatted text is exactly "0.0", so small
                // values that round to zero also count as auto.
                activity.exposureButton.setBodyText(evTxt, "0.0".equals(evTxt)  ? LeftButton.LeftButtonState.AUTO : LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.focusDial:
                activity.cameraController.setFocusDistance(value);
                // Turns the focus distance into a percentage where 100 is infinity (value 0) and 0
                // is the minimum focus distance; half the minimum gives 50.
                int percentValue = Math.round(100 - value / activity.cameraController.minimumFocusDistance.floatValue() * 100);
                switch (percentValue) {
                    case 0:
                        activity.focusButton.setBodyDrawable(activity.getActivity().getDrawable(R.drawable.ic_macro), LeftButton.LeftButtonState.CUSTOM);
                        break;
                    case 100:
                        activity.focusButton.setBodyDrawable(activity.getActivity().getDrawable(R.drawable.ic_landscape), LeftButton.LeftButtonState.CUSTOM);
                        break;
                    default:
                        activity.focusButton.setBodyText(percentValue + "%", LeftButton.LeftButtonState.CUSTOM);
                }

                String captionText = percentValue == 100 ? "Infinity" : percentValue == 0 ? "Macro" : percentValue + "%";
                activity.zoomText.setText("FOCUS: " + captionText);
                break;
            case R.id.whitebalanceDial:
                int temp = Math.round(value);

                activity.cameraController.setWhiteBalanceTemperature(temp);
                activity.zoomText.setText("WB " + temp + "K");
                activity.whiteBalanceButton.setBodyText(temp + "K", LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.isoDial:
            case R.id.speedDial:

                // ISO and shutter speed are always sent together, reading both sliders, whichever
                // of the two dials moved.
                activity.cameraController.setIsoAndExposureTime(activity.isoSlider.getValueInt(), activity.shutterSpeedSlider.getValueLong());

                // ISO above 1600 and exposures longer than 50000000 ns (1/20 s) are flagged with
                // the EXCEEDED state.
                LeftButton.LeftButtonState exposureState = activity.isoSlider.getValueInt() > 1600 ? LeftButton.LeftButtonState.EXCEEDED : LeftButton.LeftButtonState.CUSTOM;
                activity.isoButton.setBodyText("" + activity.isoSlider.getValueInt(), exposureState);

                String shutterSpeedCaption;
                // Exposures under 0.3 s are shown as a fraction, so 20000000 ns reads "1/50";
                // longer ones are shown in seconds with one decimal, such as "0.5s".
                if (activity.shutterSpeedSlider.getValueLong() < 300000000L) {
                    shutterSpeedCaption = "1/" + Math.round(1f / activity.shutterSpeedSlider.getValueLong() *1000000000f);
                } else {
                    shutterSpeedCaption = String.format(Locale.US, "%.1fs", (float) activity.shutterSpeedSlider.getValueLong() / 1000000000f);
                }

                LeftButton.LeftButtonState speedState = activity.shutterSpeedSlider.getValueLong() > 50000000 ? LeftButton.LeftButtonState.EXCEEDED : LeftButton.LeftButtonState.CUSTOM;
                activity.speedButton.setBodyText(shutterSpeedCaption, speedState);

                if (R.id.isoDial == dial.getId()) {
                    activity.zoomText.setText("ISO " + activity.isoSlider.getValueInt());
                } else {
                    activity.zoomText.setText("S " + shutterSpeedCaption);
                }

                break;
            case R.id.whitebalanceLegacyDial:
                String MODE;
                int mode;
                Drawable icon;
                // Slider positions 0 to 4 map to the white balance modes; any other position falls
                // through to Shade.
                switch (Math.round(value)) {
                    case 0:
                        mode = 2;
                        MODE = "Tungsten";
                        icon = activity.getActivity().getDrawable(R.drawable.ic_wb_tungsten_12);
                        break;
                    case 1:
                        mode = 3;
                        MODE = "Fluorescent";
                        icon = activity.getActivity().getDrawable(R.drawable.ic_wb_fluorescent_12);
                        break;
                    case 2:
                        mode = 5;
                        MODE = "Daylight";
                        icon = activity.getActivity().getDrawable(R.drawable.ic_wb_sunny_12);
                        break;
                    case 3:
                        mode = 6;
                        MODE = "Cloudy";
                        icon = activity.getActivity().getDrawable(R.drawable.ic_wb_cloudy_12);
                        break;
                    case 4:
                    default:
                        mode = 8;
                        MODE = "Shade";
                        icon = activity.getActivity().getDrawable(R.drawable.ic_wb_shady_12);
                        break;
                }

                activity.cameraController.setWhiteBalanceMode(mode);
                activity.zoomText.setText("WB " + MODE);
                activity.whiteBalanceButton.setBodyDrawable(icon, LeftButton.LeftButtonState.CUSTOM);
                break;
            case R.id.flashDial:
                String flashMode;
                // Position 0 is auto flash, 1 keeps auto exposure and turns the flash off, and any
                // other position forces the flash on.
                switch (Math.round(value)) {
                    case 0:
                        activity.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        flashMode = "Auto";
                        break;
                    case 1:
                        activity.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        activity.cameraController.setCaptureParameter(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                        flashMode = "Off";
                        break;
                    default:
                        activity.cameraController.setCaptureParameter(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        flashMode = "On";
                        break;
                }

                activity.zoomText.setText("Flash " + flashMode);
                break;
        }
    }

    @Override
    public void onDialReleased(RotaryView dial) {
        activity.messageDisplay.hideStatusLabel();
    }
}
