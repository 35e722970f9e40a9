package com.lorletix.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.RemoteException;

import com.branenor.workspace.stubs.MetricsToolStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's state is static: each test ends with a shutdown for each bind. */
@RunWith(RobolectricTestRunner.class)
public class OVRMetricsToolClientTest {

    private Application app;
    private Activity activity;
    private String pkg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pkg = app.getPackageName();
    }

    /**
     * Installs the tool with version 14 and version name 1.12.0, binds, and idles so the
     * connection callback runs before any call.
     */
    private void connect(MetricsToolStandIn tool) {
        MetricsToolStandIn.install(app, 14, "1.12.0", tool);
        OVRMetricsToolClient.bind(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionAndAvailabilityComeFromTheInstalledPackage() {
        MetricsToolStandIn.install(app, 14, "1.12.0", new MetricsToolStandIn());

        // With version name 1.12.0, passing true gives 1 and false gives 12.
        assertEquals(1, OVRMetricsToolClient.getAppVersion(true, app));
        assertEquals(12, OVRMetricsToolClient.getAppVersion(false, app));
        assertTrue(OVRMetricsToolClient.isServiceAvailable(app));
        // Asking for a minimum of 15 against the installed 14 reports the service as unavailable.
        assertFalse(OVRMetricsToolClient.isServiceAvailable(app, 15));
        // The last shutdown drops the cached version.
        OVRMetricsToolClient.bind(app);
        OVRMetricsToolClient.shutdown(app);
    }

    @Test
    public void missingServiceIsNotBound() {
        // No tool is installed here, so bind fails at once, without idling, and records the error.
        OVRMetricsToolClient.bind(app);

        assertEquals("Metrics service not available", OVRMetricsToolClient.getError());
        assertFalse(OVRMetricsToolClient.isServiceAvailable(app));
        // -1 stands for no installed package.
        assertEquals(-1, OVRMetricsToolClient.getAppVersion(true, app));
    }

    @Test
    public void bindIsCountedAndTheLastShutdownUnbinds() {
        connect(new MetricsToolStandIn());
        // A second bind only raises the count: the error stays empty, and the later shutdowns must
        // balance both binds.
        OVRMetricsToolClient.bind(activity);
        assertEquals("", OVRMetricsToolClient.getError());

        OVRMetricsToolClient.shutdown(activity);
        assertEquals("", OVRMetricsToolClient.getError());
        OVRMetricsToolClient.shutdown(activity);
        // The second shutdown balances both binds and unbinds. The client then reports that it is
        // not bound, and exactly one connection was unbound.
        assertEquals("Service not bound", OVRMetricsToolClient.getError());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void sendersReachTheServiceWithPackageAndActivity() {
        MetricsToolStandIn tool = new MetricsToolStandIn();
        connect(tool);

        assertTrue(OVRMetricsToolClient.updateMetrics(activity, "{\"fps\":72}"));
        assertTrue(OVRMetricsToolClient.updateAppMetrics(activity, "{\"score\":3}"));
        assertTrue(OVRMetricsToolClient.appendCsvDebugString(activity, "frame,12"));
        assertTrue(OVRMetricsToolClient.setOverlayDebugString(activity, "hello"));
        assertArrayEquals(new String[] {"updateMetrics3", pkg, "Activity", "{\"fps\":72}"},
                tool.last("updateMetrics3", pkg));
        assertArrayEquals(new String[] {"updateAppMetrics2", pkg, "Activity", "{\"score\":3}"},
                tool.last("updateAppMetrics2", pkg));
        assertArrayEquals(new String[] {"appendCsvDebugString2", pkg, "Activity", "frame,12"},
                tool.last("appendCsvDebugString2", pkg));
        assertArrayEquals(new String[] {"setOverlayDebugString2", pkg, "Activity", "hello"},
                tool.last("setOverlayDebugString2", pkg));
        // The latest event JSON is the last app-metrics payload sent.
        assertEquals("{\"score\":3}", OVRMetricsToolClient.getLatestEventJson(activity));
        OVRMetricsToolClient.shutdown(activity);
    }

    @Test
    public void definitionReachesTheServiceOnConnectingAndIsClearedOnUnbind() {
        MetricsToolStandIn tool = new MetricsToolStandIn();
        // A definition given before binding is accepted and held, then sent to the service once
        // the connection comes up.
        assertTrue(OVRMetricsToolClient.defineAppMetrics(activity, "{\"Metrics\":[\"score\"]}"));
        connect(tool);
        assertEquals("{\"Metrics\":[\"score\"]}", tool.last("defineAppMetrics", pkg)[3]);

        OVRMetricsToolClient.shutdown(activity);
        // Unbinding sends an empty definition, so the tool drops this app's metrics.
        assertEquals("{\"Metrics\":[]}", tool.last("defineAppMetrics", pkg)[3]);
    }

    @Test
    public void failedCallStopsSendingAndUnbindsUntilTheLastShutdown() {
        // This tool throws on the first sender, as a dead service would.
        MetricsToolStandIn failing = new MetricsToolStandIn() {
            @Override
            public boolean updateMetrics3(String packageName, String activityName, long timestamp,
                    String metricsJson) throws RemoteException {
                throw new RemoteException("service died");
            }
        };
        connect(failing);

        assertFalse(OVRMetricsToolClient.updateMetrics(activity, "{\"fps\":72}"));
        assertFalse(OVRMetricsToolClient.updateAppMetrics(activity, "{\"score\":3}"));
        // After the failure the client sends nothing more: updateAppMetrics returns false without
        // reaching the tool, and the connection is unbound.
        assertNull(failing.last("updateAppMetrics2", pkg));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        OVRMetricsToolClient.shutdown(activity);
        // The shutdown that balances the bind resets the failed state, so updateMetrics reports
        // success again.
        assertTrue(OVRMetricsToolClient.updateMetrics(activity, "{\"fps\":72}"));
    }
}
