package pl.sollatix.camera2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

import pl.sollatix.camera2.CameraActivity;
import pl.sollatix.camera2.CameraFragment;

/**
 * Starts the app on the stand-in phone: launches the launcher activity, waits for the camera screen and saves a
 * screenshot of it to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class Start {
    @Test
    public void start() throws Exception {
        Phone.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || !CameraActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new AssertionError("The manifest's launcher activity is not " + CameraActivity.class.getName() + ": " + launch);
        }
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 60_000;
        while (!ready(activity)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The camera screen did not become ready within 60 s");
            main.idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        main.idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target", "start-screenshot.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println();
        System.out.println(out.getAbsolutePath());
    }

    /** The fragment's controller has reported onCameraReady (the fragment then clears exposureResetPending) and the preview is streaming. */
    private static boolean ready(CameraActivity activity) throws IllegalAccessException {
        CameraFragment fragment = fragment(activity);
        return fragment != null && fragment.cameraController != null && !fragment.cameraController.exposureResetPending
                && CaptureSessionShadow.previewing(RuntimeEnvironment.getApplication(), 3);
    }

    private static CameraFragment fragment(CameraActivity activity) throws IllegalAccessException {
        List<?> added = ReflectionHelpers.getField(activity.getSupportFragmentManager(), "mAdded");
        for (Object f : added == null ? List.of() : added) {
            if (f instanceof CameraFragment) return (CameraFragment) f;
        }
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (CameraFragment.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(activity) != null) return (CameraFragment) f.get(activity);
                }
            }
        }
        return null;
    }
}
