package com.branenor.workspace.quest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;

import com.branenor.workspace.stubs.AndroidKeyStoreStandIn;
import com.branenor.workspace.stubs.CaptureConsentStandIn;
import com.branenor.workspace.stubs.MetricsToolStandIn;
import com.branenor.workspace.transport.AbuPairingVault;
import com.lorletix.metrics.OVRMetricsToolClient;
import com.meta.agenticxr.AgenticMediaProjectionManager;

import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the engine scripts' part under Robolectric and prints what each call returned.
 * Not a test; run it with {@code mvn -q test -Dtest=EngineScriptsExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineScriptsExample {

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where Robolectric delivers service
        // connections and activity results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The device: its key store and the metrics tool.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidKeyStoreStandIn.install();
        // Registers the metrics tool as an installed package with a service, so bind can find and
        // connect to it.
        MetricsToolStandIn.install(activity.getApplication(), 14, "1.12.0", new MetricsToolStandIn());

        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        AbuPairingVault.savePairing(activity, "", Base64.encodeToString(raw, Base64.NO_WRAP));
        print("savePairing", "saved");
        print("readPairing", AbuPairingVault.readPairing(activity));
        AbuPairingVault.clearPairing(activity);
        print("clearPairing", "cleared");
        // Once cleared, readPairing returns null, as AbuPairingVaultTest asserts.
        print("readPairing", AbuPairingVault.readPairing(activity));

        OVRMetricsToolClient.bind(activity);
        idle();
        // An empty error string means the bind succeeded.
        print("bind", OVRMetricsToolClient.getError().isEmpty() ? "connected" : OVRMetricsToolClient.getError());
        print("defineAppMetrics", OVRMetricsToolClient.defineAppMetrics(activity, "{\"Metrics\":[\"score\"]}"));
        print("updateMetrics", OVRMetricsToolClient.updateMetrics(activity, "{\"fps\":72}"));
        print("updateAppMetrics", OVRMetricsToolClient.updateAppMetrics(activity, "{\"score\":3}"));
        print("getLatestEventJson", OVRMetricsToolClient.getLatestEventJson(activity));
        print("getError", "\"" + OVRMetricsToolClient.getError() + "\"");
        OVRMetricsToolClient.shutdown(activity);
        print("shutdown", OVRMetricsToolClient.getError());

        AgenticMediaProjectionManager capture = AgenticMediaProjectionManager.getInstance();
        capture.init(activity);
        capture.requestPermission();
        idle();
        print("requestPermission", "service " + CaptureConsentStandIn.runStartedService(activity)
                .getClass().getSimpleName() + " started");
        CaptureConsentStandIn.answer(activity, true);
        print("consent", "granted");
        capture.startCapture(ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).getSurface(), 640, 480);
        print("isPermissionGranted", capture.isPermissionGranted());
        print("isActive", capture.isActive());
        capture.stopCapture();
        print("stopCapture", "isActive " + capture.isActive());
        capture.release();
        // Idling lets the callbacks posted by release run before the grant is read.
        idle();
        print("release", "isPermissionGranted " + capture.isPermissionGranted());
    }
}
