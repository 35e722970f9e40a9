package com.meta.agenticxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.branenor.workspace.stubs.CaptureConsentStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manager is a singleton: each test ends with release(). */
@RunWith(RobolectricTestRunner.class)
public class AgenticMediaProjectionManagerTest {

    /**
     * The same instance serves every test, so state carries over unless release() runs.
     */
    private final AgenticMediaProjectionManager manager = AgenticMediaProjectionManager.getInstance();
    private Activity activity;
    private Surface surface;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 640x480 RGBA surface with two buffers for the virtual display to render into.
        surface = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).getSurface();
        manager.init(activity);
    }

    @After
    public void tearDown() {
        manager.release();
        // Idling runs the callbacks that release posts, so the next test starts from a cleared
        // manager.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void requestPermission() {
        manager.requestPermission();
        idle();
    }

    /**
     * Finds the manager's virtual display by its name; returns null when none exists.
     */
    private Display captureDisplay() {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getName().equals("AgenticXR_ScreenCapture")) return display;
        }
        return null;
    }

    @Test
    public void requestRunsTheForegroundServiceAndAGrantIsKept() throws Exception {
        requestPermission();
        Service service = CaptureConsentStandIn.runStartedService(activity);
        assertTrue(service instanceof AgenticMediaProjectionService);
        // The service must have gone to the foreground with a notification, as the system requires
        // before projecting.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        CaptureConsentStandIn.answer(activity, true);
        assertTrue(manager.isPermissionGranted());
    }

    @Test
    public void deniedRequestCanBeMadeAgain() {
        requestPermission();
        CaptureConsentStandIn.answer(activity, false);
        assertFalse(manager.isPermissionGranted());

        // A denial does not block a further request: a new consent activity is started and
        // answered.
        requestPermission();
        CaptureConsentStandIn.answer(activity, false);
    }

    @Test
    public void captureAskedBeforeTheGrantStartsWhenGranted() {
        requestPermission();
        manager.startCapture(surface, 640, 480);
        // Capture asked for before consent is held, not started.
        assertFalse(manager.isActive());

        CaptureConsentStandIn.answer(activity, true);
        assertTrue(manager.isActive());
        // On the grant the held request starts, with the display sized as asked.
        assertEquals(640, captureDisplay().getWidth());
        assertEquals(480, captureDisplay().getHeight());
    }

    @Test
    public void captureCanStopAndStartAgainOnOneGrantAndReleaseEndsEverything() {
        requestPermission();
        CaptureConsentStandIn projection = CaptureConsentStandIn.answer(activity, true);
        manager.startCapture(surface, 640, 480);
        // Kept to check that starting again reuses this display.
        int displayId = captureDisplay().getDisplayId();

        manager.stopCapture();
        assertFalse(manager.isActive());
        assertTrue(manager.isPermissionGranted());

        // A projection gives one virtual display: capturing again goes on with that one
        manager.startCapture(surface, 640, 480);
        assertTrue(manager.isActive());
        assertEquals(displayId, captureDisplay().getDisplayId());

        manager.release();
        // Release removes the display, stops the projection, drops the grant and stops the
        // foreground service.
        assertNull(captureDisplay());
        assertTrue(projection.isStopped());
        assertFalse(manager.isPermissionGranted());
        assertEquals(AgenticMediaProjectionService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void systemStoppingTheProjectionClearsGrantAndDisplay() throws Exception {
        requestPermission();
        CaptureConsentStandIn projection = CaptureConsentStandIn.answer(activity, true);
        manager.startCapture(surface, 640, 480);
        assertNotNull(captureDisplay());

        // Stopping from the projection side acts as the system ending it; idling delivers the
        // onStop callback.
        projection.stop();
        idle();
        assertFalse(manager.isPermissionGranted());
        assertFalse(manager.isActive());
        assertNull(captureDisplay());
    }
}
