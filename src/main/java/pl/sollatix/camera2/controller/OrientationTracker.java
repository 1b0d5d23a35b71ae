/*
 * Snaps raw device orientation in degrees to 0, 90, 180 or 270 and tells the listener only when
 * that snapped value changes.
 */
package pl.sollatix.camera2.controller;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {
    OrientationListener listener;
    /**
     * -1 matches no rotation, so the first reading inside a band is always reported.
     */
    int lastRotation = -1;

    public OrientationTracker(Context context, OrientationListener listener){
        super(context);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN){
            return;
        }
        int rotation;
        // Each band reaches 20 degrees either side of its angle. Readings between bands are
        // ignored, so 130 keeps whatever rotation was last reported and tilting near a boundary
        // does not flicker.
        if (orientation > 70 && orientation < 110){
            rotation = 90;
        } else if (orientation > 160 && orientation < 200){
            rotation = 180;
        } else if (orientation > 250 && orientation < 290){
            rotation = 270;
        } else if (orientation > 340 || orientation < 20){
            rotation = 0;
        } else {
            return;
        }

        if (rotation != lastRotation){
            lastRotation = rotation;
            listener.onRotationChanged(lastRotation);
        }
    }

    public interface OrientationListener {
        void onRotationChanged(int degrees);
    }
}
