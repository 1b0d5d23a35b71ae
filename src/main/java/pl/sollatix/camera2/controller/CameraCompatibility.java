package pl.sollatix.camera2.controller;

/**
 * The camera capabilities the app depends on, read when the camera opens. The incompatible-camera
 * notice decides from these three flags alone.
 */
public class CameraCompatibility {

    /** REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR: exposure time, ISO and focus distance. */
    public boolean manualControlSupported;

    /** REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING: colour correction gains. */
    public boolean manualSettingsSupported;

    /** REQUEST_AVAILABLE_CAPABILITIES_RAW: RAW_SENSOR output, saved as DNG. */
    public boolean rawSupported;
}
