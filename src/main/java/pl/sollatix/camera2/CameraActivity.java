package pl.sollatix.camera2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

/**
 * Launcher activity: hosts the camera screen and hands it the volume and camera keys, which act
 * as the shutter.
 */
public class CameraActivity extends FragmentActivity {

    CameraFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so after a recreate the restored one is used again.
        fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = CameraFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment sees each key event first. When it reports the key as used, the activity's
        // default handling, such as changing the volume, does not run.
        return fragment.onVolumeKey(event) || super.dispatchKeyEvent(event);
    }
}
