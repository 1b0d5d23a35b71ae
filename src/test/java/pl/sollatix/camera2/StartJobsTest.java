package pl.sollatix.camera2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void previewHasThePhotosProportions() throws Exception {
        launch();
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(shoot().toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, photo);
        Bitmap frame = ReflectionHelpers.getField(Shadow.extract(fragment.texture.getSurfaceTexture()), "frame");
        // The photo lies as the sensor does, the frame upright.
        assertEquals((float) photo.outWidth / photo.outHeight, (float) frame.getHeight() / frame.getWidth(), 0.01f);
    }
}
