/*
 * Base for the screen tests. Before each test it clears a static cache, calls Phone.install and
 * points MediaHelper at DCIM/Camera. launch writes the returning-user preferences and then goes
 * through launchAsIs, which creates the activity and waits for the first capture result. waitFor
 * and idle move the paused main looper forward while also sleeping in real time for the camera's
 * threads. The click helpers and shoot build on them, and shoot also reads the folder that
 * cameraDir was set to.
 */
package pl.sollatix.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import pl.sollatix.camera2.controller.MediaHelper;
import pl.sollatix.camera2.host.Phone;
import pl.sollatix.util.Prefs;

/** Base of the job tests: the launcher activity on the stand-in phone, driven through its views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public abstract class CameraScreen {
    /**
     * Set by create; fragment is taken from the activity's field once setup has run.
     */
    protected Application app;
    protected ActivityController<CameraActivity> controller;
    protected CameraActivity activity;
    protected CameraFragment fragment;

    @Before
    public void installPhone() {
        // The application Robolectric made for the current test.
        app = RuntimeEnvironment.getApplication();
        // Both cache what the first test's application gave them.
        ReflectionHelpers.setStaticField(Prefs.class, "prefs", null);
        Phone.install();
        // The same DCIM/Camera folder that photos() lists, so shoot finds the files the app
        // writes.
        ReflectionHelpers.setStaticField(MediaHelper.class, "cameraDir",
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
    }

    /** A returning user: tutorial done, no what's-new dialog for this version. */
    protected void launch() {
        // commit writes at once, so the values are there before create starts the activity.
        prefs().edit().putBoolean("tutorial_dismissed", true).commit();
        app.getSharedPreferences("OTHER_PREFS", Context.MODE_PRIVATE).edit().putInt("last_app_version", 32).commit();
        launchAsIs();
    }

    protected void launchAsIs() {
        create();
        // Tests read fragment.lastCaptureResult straight away, so the wait holds until it is
        // non-null and no exposure reset is pending.
        waitFor(() -> fragment.cameraController != null && !fragment.cameraController.exposureResetPending
                && fragment.lastCaptureResult != null);
    }

    /** The launcher activity, its camera still opening. */
    protected void create() {
        // setup() takes the activity through create, start and resume, built from the launch
        // intent of this package.
        controller = Robolectric.buildActivity(CameraActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        fragment = activity.fragment;
    }

    /** Runs the main looper while the camera's threads work, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline of 20 seconds; the AssertionError fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle(20);
        }
    }

    protected void idle(long millis) {
        // idleFor moves the looper clock forward and runs what falls due. The real sleep is capped
        // at 20 ms, so idle(500) advances 500 ms of looper time but sleeps only 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 20));
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        // The 50 ms idle lets work posted by the click run before the test checks anything.
        view(id).performClick();
        idle(50);
    }

    protected void longClick(int id) {
        view(id).performLongClick();
        idle(50);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Takes a photo with the shutter button and returns its JPEG once the gallery has it. */
    protected File shoot() {
        // Counts JPEGs and keeps the last photo URI, so the wait below needs both a new file and a
        // new URI.
        int before = photos(".jpg").length;
        Uri last = fragment.lastPhotoUri;
        click(R.id.shutterButton);
        // last may be null before the first photo; equals(null) is false, so any non-null URI then
        // counts as new.
        waitFor(() -> photos(".jpg").length > before && fragment.lastPhotoUri != null && !fragment.lastPhotoUri.equals(last));
        File[] files = photos(".jpg");
        // Sorting by path makes the returned file the one whose name sorts last.
        Arrays.sort(files);
        return files[files.length - 1];
    }

    /** Photos in the photo folder with the given ending. */
    protected File[] photos(String ending) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                .listFiles((dir, name) -> name.endsWith(ending));
        // listFiles gives null when the folder is missing or cannot be read, so callers get an
        // empty array instead.
        return files == null ? new File[0] : files;
    }
}
