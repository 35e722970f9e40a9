/*
 * Stand-in for the metrics tool on the headset, another app: its service at
 * com.lorletix.ovrmonitormetricsservice/.MetricsService. It keeps what each call sends it and
 * answers getLatestEventJson from that. install() registers the package, the service and its
 * binder with Robolectric's package manager and bindService.
 */
package com.branenor.workspace.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class MetricsToolStandIn extends OVRMonitorMetricsServiceInterface.Stub {

    public static final String PACKAGE = "com.lorletix.ovrmonitormetricsservice";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".MetricsService");
    private static final String NO_EVENT = "{}";

    /** Each call as it came: the method, the app's package, its activity and the text sent. */
    public final List<String[]> received = new ArrayList<>();

    /** Installs the metrics tool at the given version, with service as the binder it hands out. */
    public static void install(Application app, int versionCode, String versionName, IBinder service) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = PACKAGE;
        serviceInfo.name = SERVICE.getClassName();
        serviceInfo.exported = true;
        serviceInfo.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {serviceInfo};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
    }

    /** The last call of that method from that package, or null. */
    public synchronized String[] last(String method, String packageName) {
        for (int i = received.size() - 1; i >= 0; i--) {
            String[] call = received.get(i);
            if (call[0].equals(method) && call[1].equals(packageName)) return call;
        }
        return null;
    }

    private synchronized boolean keep(String method, String packageName, String activityName, String text) {
        received.add(new String[] {method, packageName, activityName, text});
        return true;
    }

    @Override
    public boolean onAppConnected(String packageName, String activityName) {
        return keep("onAppConnected", packageName, activityName, null);
    }

    @Override
    public boolean updateMetrics3(String packageName, String activityName, long timestamp,
            String metricsJson) throws RemoteException {
        return keep("updateMetrics3", packageName, activityName, metricsJson);
    }

    @Override
    public boolean defineAppMetrics(String packageName, String appMetricsDefJson) {
        return keep("defineAppMetrics", packageName, null, appMetricsDefJson);
    }

    @Override
    public boolean updateAppMetrics2(String packageName, String activityName, long timestamp,
            String eventJson) {
        return keep("updateAppMetrics2", packageName, activityName, eventJson);
    }

    @Override
    public boolean appendCsvDebugString2(String packageName, String activityName, long timestamp,
            String text) {
        return keep("appendCsvDebugString2", packageName, activityName, text);
    }

    @Override
    public boolean setOverlayDebugString2(String packageName, String activityName, long timestamp,
            String text) {
        return keep("setOverlayDebugString2", packageName, activityName, text);
    }

    /** The latest app-metric event that package sent, or an empty event. */
    @Override
    public String getLatestEventJson(String packageName) {
        String[] event = last("updateAppMetrics2", packageName);
        return event == null ? NO_EVENT : event[3];
    }
}
