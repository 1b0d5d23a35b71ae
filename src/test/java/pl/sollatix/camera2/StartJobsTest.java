package pl.sollatix.camera2;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

public class StartJobsTest extends CameraScreen {
    @Test
    public void startOpensBackCameraWithTutorial() {
        launchAsIs();
        assertTrue(fragment.cameraController.rawSupported);
        assertTrue(fragment.isoButton.isEnabled());
        assertEquals(View.VISIBLE, fragment.exposureSlider.getVisibility());
        assertEquals("2MP\n4:3", fragment.megapixelText.getText().toString());
        assertNotNull(view(R.id.tutorial_overlay));
    }
}
