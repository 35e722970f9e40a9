package com.lorletix.metrics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Sends metrics updates to the OVR Metrics Tool service.
 */
public class OVRMetricsToolClient {

    private static final String METRICS_SERVICE_PACKAGE_NAME = "com.lorletix.ovrmonitormetricsservice";
    private static final String METRICS_SERVICE_CLASS_NAME = METRICS_SERVICE_PACKAGE_NAME
            + ".MetricsService";
    private static final String METRICS_SERVICE_SIMPLE_CLASS_NAME = "MetricsService";
    /**
     * Compared against the installed package's versionCode in isServiceAvailable.
     */
    private static final int MINIMUM_METRICS_SERVICE_VERSION = 14;
    private static final int INVALID_PID = -1;
    private static final String EMPTY_METRICS_DEFINITION = "{\"Metrics\":[]}";
    private static final String ERROR_SERVICE_NOT_BOUND = "Service not bound";

    private static final String TAG = OVRMetricsToolClient.class.getSimpleName();
    /**
     * Guards all static state. Java monitors are reentrant, so nested calls such as
     * isServiceBound() or unbind() from inside a synchronized block cannot deadlock on it.
     */
    private static final Object sMutex = new Object();

    private static OVRMonitorMetricsServiceInterface sServiceInterface = null;
    /**
     * Version of the installed metrics service, -1 if not yet looked up.
     */
    private static int sServiceVersion = -1;
    /**
     * True to send metrics updates to the service. False after a call to the service has failed.
     */
    private static boolean sServiceEnabled = true;
    /**
     * Errors related to the binding service
     */
    private static String sServiceError = ERROR_SERVICE_NOT_BOUND;
    /**
     * The number users in this process still using the service.
     * Starts at zero, increments each time bind() is called, decrements each
     * time shutdown() is called. When it reaches zero again, unbind from the service.
     */
    private static int sServiceRefCount = 0;
    private static String sPackageName = null;
    private static String sActivityName = null;
    private static int sPid = INVALID_PID;

    /**
     * Defines a set of app-specific metrics, see {@link #defineAppMetrics(Context, String)}
     */
    private static boolean sHasAppMetrics = false;
    /**
     * Replaced by each defineAppMetrics call. The empty definition is sent on unbind to clear the
     * app's metrics.
     */
    private static String sAppMetricsDefJson = EMPTY_METRICS_DEFINITION;

    /**
     * Intent used for binding to the service
     */
    private static final Intent METRICS_SERVICE_BINDING_INTENT = getMetricsServiceBindingIntent(); 

    private static boolean isServiceBound() {
        synchronized (sMutex) {
            return sServiceInterface != null;
        }
    }

    /**
     * Binds to the metrics service if it is available. Calls are reference counted; only the
     * first call binds, and each call should be matched by a call to shutdown().
     */
    public static void bind(Context context) {
        synchronized (sMutex) {
            sServiceRefCount++;

            if (sServiceRefCount == 1) {
                if (!isServiceAvailable(context)) {
                    sServiceError = "Metrics service not available";
                    // Rolled back so that the next bind() tries again instead of counting a user
                    // that never bound.
                    sServiceRefCount--;
                    return;
                }
                // First time any user in this process has binded to the service.
                sPackageName = context.getPackageName();
                // Null when the context is not an Activity, so the service receives a null
                // activity name.
                sActivityName = getActivityName(context);
                Log.d(TAG, "Try binding to metrics service");
                // A true result only means a connection was requested. sServiceInterface stays
                // null until onServiceConnected runs, and calls made before then send nothing.
                shouldUnbindFromService  =
                        context.bindService(
                                METRICS_SERVICE_BINDING_INTENT, sServiceConnection,
                                Context.BIND_AUTO_CREATE);
                if (!shouldUnbindFromService) {
                    // Service is not available.  Roll back the reference count so we can try to
                    // re-bind next time bind is called.
                    sServiceRefCount--;
                    sServiceError = "Failed to bind to service";
                }
            }
        }
    }

    /* True while bindService has succeeded and unbindService has not yet been called. */
    private static boolean shouldUnbindFromService = false;

    /**
     * Disconnect from the metric service if bound; called from shutdown() and after failed calls.
     */
    private static void unbind(Context context) {
        synchronized (sMutex) {
            if (shouldUnbindFromService) {
                Log.d(TAG, "unbind from metrics service");
                // Clear the app metrics definition before unbinding.
                if (sHasAppMetrics) {
                    // This must run before unbindService and before sServiceInterface is cleared,
                    // because the private defineAppMetrics only sends while an interface is held.
                    // After a failed call sServiceEnabled is already false, so this only logs a
                    // warning and nothing is sent.
                    defineAppMetrics(context.getPackageName(), EMPTY_METRICS_DEFINITION);
                }
                context.unbindService(sServiceConnection);
                // Cleared so that a second unbind, for example after a failed call and then
                // shutdown(), does nothing.
                shouldUnbindFromService = false;
                sServiceInterface = null;
                sPackageName = null;
                sActivityName = null;
                // Keep an existing error; only set one if there is none.
                if (sServiceError.equals("")) {
                    sServiceError = ERROR_SERVICE_NOT_BOUND;
                }
            }
        }
    }

    private static final ServiceConnection sServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (sMutex) {
                // A second connection callback is ignored while an interface is still held.
                if (sServiceInterface != null) {
                    return;
                }

                Log.d(TAG,
                        "Connected to metrics service from " + sPackageName + "/" + sActivityName);
                // asInterface returns null for a null binder, handled below.
                sServiceInterface = OVRMonitorMetricsServiceInterface.Stub.asInterface(service);

                if (sServiceInterface == null) {
                    sServiceError = "Failed to connect to service";
                    Log.e(TAG, sServiceError);
                    return;
                }

                // Tell the metrics service that this app has connected.
                if (sPid == INVALID_PID) {
                    sPid = android.os.Process.myPid();
                    try {
                        sServiceInterface.onAppConnected(sPackageName, sActivityName);
                    } catch (Exception ex) {
                        // For server side error, no need to crash client side.
                    }
                }

                // An empty string marks "connected, no error". unbind() and
                // onServiceDisconnected() test for it before setting their own message.
                sServiceError = "";

                // Replays the stored definition on every connection. A definition made before the
                // service connected, or before a restart and reconnect, still reaches the service.
                if (sHasAppMetrics && sPackageName != null) {
                    defineAppMetrics(sPackageName, sAppMetricsDefJson);
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (sMutex) {
                Log.d(TAG, "Disconnected from metrics service for " +
                        (sPackageName != null ? sPackageName : ""));
                // Only the interface is cleared. shouldUnbindFromService and the reference count
                // stay as they are, so a later onServiceConnected from the same binding can
                // restore the interface.
                sServiceInterface = null;
                // Keep an existing error; only set one if there is none.
                if (sServiceError.equals("")) {
                    sServiceError = "Service disconnected";
                }
            }
        }
    };

    /**
     * Get activity name if context is instance of activity.
     */
    private static String getActivityName(Context context) {
        if (context instanceof Activity) {
            String activityName = context.getClass().getSimpleName();
            return activityName.isEmpty() ? null : activityName;
        }
        return null;
    }

    public static boolean updateMetrics(Context context, String metricsJson) {
        synchronized (sMutex) {
            // While enabled but not yet connected this returns true although nothing was sent.
            // Once disabled it returns false.
            boolean ret = sServiceEnabled;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    // The timestamp is milliseconds since the epoch.
                    ret = sServiceInterface.updateMetrics3(
                            sPackageName,
                            sActivityName,
                            new Date().getTime(),
                            metricsJson);
                } catch (RemoteException e) {
                    Log.d(TAG, "RemoteException, Can't send updated metrics to metrics service: ",
                            e);
                    // One failed call disables every sender until shutdown() releases the last
                    // reference, which re-enables it.
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    Log.d(TAG, "SecurityException, Can't send updated metrics to metrics service: ",
                            e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled) {
                    unbind(context);
                    ret = false;
                }
            }
            return ret;
        }
    }

    /**
     * Defines a set of app-specific metrics.
     *
     * The definition is stored and sent to the service now if bound, otherwise once it connects.
     * @param context Used to get the package name.
     * @param appMetricsDefJSON A JSON string with the metrics definition.
     * @return True if not bound yet, otherwise the result from the service.
     */
    public static boolean defineAppMetrics(Context context, String appMetricsDefJSON) {
        synchronized (sMutex) {
            // Stored even when not connected so that onServiceConnected can send it later.
            sHasAppMetrics = true;
            sAppMetricsDefJson = appMetricsDefJSON;
            // True only after onServiceConnected, not merely after bindService succeeded.
            if (isServiceBound()) {
                return defineAppMetrics(context.getPackageName(), appMetricsDefJSON);
            } else {
                return true;
            }
        }
    }

    /**
     * Unlike the other senders this does not unbind on failure. It is called from unbind() and
     * from onServiceConnected() while sMutex is held.
     */
    private static boolean defineAppMetrics(String packageName, String appMetricsDefJSON) {
        Log.d(TAG, "defineAppMetrics with json " + appMetricsDefJSON);
        synchronized (sMutex) {
            boolean ret = sServiceEnabled;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    ret = sServiceInterface.defineAppMetrics(packageName, appMetricsDefJSON);
                } catch (RemoteException e) {
                    sServiceError = "RemoteException, Can't call defineAppMetrics from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    sServiceError = "SecurityException, Can't call defineAppMetrics from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled && sPackageName != null) {
                    // Unbinding is left to the application.
                    Log.w(TAG, "Service disabled, unbind should be called by the application");
                }
            } else {
                Log.w(TAG, "defineAppMetrics() failed. sServiceEnabled is " + sServiceEnabled
                        + (sServiceInterface == null ? ", sServiceInterface is null" : ""));
            }
            return ret;
        }
    }

    public static boolean updateAppMetrics(Context context, String eventJSON) {
        synchronized (sMutex) {
            boolean ret = sServiceEnabled;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    ret = sServiceInterface.updateAppMetrics2(
                            sPackageName,
                            sActivityName,
                            new Date().getTime(),
                            eventJSON);
                } catch (RemoteException e) {
                    sServiceError = "RemoteException, Can't call updateAppMetrics from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    sServiceError = "SecurityException, Can't call updateAppMetrics from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled) {
                    unbind(context);
                    ret = false;
                }
            }
            return ret;
        }
    }

    public static boolean appendCsvDebugString(Context context, String newString) {
        synchronized (sMutex) {
            boolean ret = sServiceEnabled;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    ret = sServiceInterface.appendCsvDebugString2(
                            sPackageName,
                            sActivityName,
                            new Date().getTime(),
                            newString);
                } catch (RemoteException e) {
                    sServiceError = "RemoteException, Can't send debug string to metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    sServiceError = "SecurityException, Can't send debug string to metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled) {
                    unbind(context);
                    ret = false;
                }
            }
            return ret;
        }
    }

    public static boolean setOverlayDebugString(Context context, String newString) {
        synchronized (sMutex) {
            boolean ret = sServiceEnabled;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    ret = sServiceInterface.setOverlayDebugString2(
                            sPackageName,
                            sActivityName,
                            new Date().getTime(),
                            newString);
                } catch (RemoteException e) {
                    sServiceError = "RemoteException, Can't send debug string to metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    sServiceError = "SecurityException, Can't send debug string to metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled) {
                    unbind(context);
                    ret = false;
                }
            }
            return ret;
        }
    }

    /**
     * Returns null when not connected, when disabled, or on failure. A null reply from the service
     * also disables sending.
     */
    public static String getLatestEventJson(Context context) {
        synchronized (sMutex) {
            String eventString = null;
            if (sServiceEnabled && sServiceInterface != null) {
                try {
                    // Uses the context's package name rather than the package name stored at bind
                    // time.
                    eventString = sServiceInterface.getLatestEventJson(context.getPackageName());
                    if (eventString == null) {
                        sServiceError = "Unexpected null eventString from metrics service";
                        Log.e(TAG, sServiceError);
                        sServiceEnabled = false;
                    }
                } catch (RemoteException e) {
                    sServiceError = "RemoteException, Can't get latest event from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                } catch (SecurityException e) {
                    sServiceError = "SecurityException, Can't get latest event from metrics service";
                    Log.e(TAG, sServiceError, e);
                    sServiceEnabled = false;
                }
                if (!sServiceEnabled) {
                    unbind(context);
                }
            }
            return eventString;
        }
    }

    public static boolean isServiceAvailable(Context context) {
        return isServiceAvailable(context, MINIMUM_METRICS_SERVICE_VERSION);
    }

    public static boolean isServiceAvailable(Context context, int minimumVersionCode) {
        // The version is looked up once and cached until shutdown() drops the last reference. When
        // no service resolves or the package is not found the value stays -1, so the check is
        // repeated on the next call and returns false until then.
        if (sServiceVersion == -1) {
            try {
                List<ResolveInfo> services =
                        context
                                .getPackageManager()
                                .queryIntentServices(METRICS_SERVICE_BINDING_INTENT, 0);
                if (services == null || services.isEmpty()) {
                    // Metrics service is not available.
                    return false;
                }
                PackageInfo packageInfo =
                        context
                                .getPackageManager()
                                .getPackageInfo(METRICS_SERVICE_PACKAGE_NAME, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    sServiceVersion = packageInfo.versionCode;
                    Log.d(TAG, "Metrics service version: " + sServiceVersion);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed to get OVRMetricsTool package info: ", e);
            }
        }
        // A value of -1 fails any minimum of zero or more.
        return sServiceVersion >= minimumVersionCode;
    }

    /**
     * Read without sMutex. An empty string means connected with no error.
     */
    public static String getError() {
        return sServiceError;
    }

    /**
     * Releases one reference to the service and unbinds when the last one is released.
     */
    public static void shutdown(Context context) {
        synchronized (sMutex) {
            // Extra shutdown() calls are ignored, so the count never goes below zero.
            if (sServiceRefCount <= 0) {
                return;
            }
            sServiceRefCount--;
            if (sServiceRefCount == 0) {
                // Last user in this process to leave the service.
                Log.d(TAG, "shutdown");
                unbind(context);
                // Reset so the next first bind() reads the version again and starts with sending
                // enabled.
                sServiceVersion = -1;
                sServiceEnabled = true;
            }
        }
    }

    /**
     * Retrieves the metrics service version from the PackageManager.
     *
     * @param trueIfMajorElseMinor Whether to return the major version as a
     *     nonnegative int (returns -1 in error case), else the minor version.
     * @param omtContext Context used to get the PackageManager.
     */
    public static int getAppVersion(boolean trueIfMajorElseMinor, Context omtContext) {
        try {
            PackageInfo packageInfo =
                    omtContext
                            .getPackageManager()
                            .getPackageInfo(METRICS_SERVICE_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                int versionIndex = trueIfMajorElseMinor ? 0 : 1;
                // A versionName of "1.12.0" gives 1 as major and 12 as minor. A non-numeric part
                // or a null versionName throws, is caught below, and returns -1.
                String[] versionCodeParts = packageInfo.versionName.split("\\.");
                if (versionCodeParts.length > versionIndex) {
                    return Integer.parseInt(versionCodeParts[versionIndex]);
                }
                Log.e(
                        TAG,
                        "Failed to get OVRMetricsTool version -- unknown version format: "
                                + packageInfo.versionName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get OVRMetricsTool version: ", e);
        }
        return -1;
    }

    /**
     * An explicit component makes the binding and the queryIntentServices lookup resolve only that
     * package and class. It is built once, when the class is initialised.
     */
    private static Intent getMetricsServiceBindingIntent() {
        final ComponentName componentToLaunch = new ComponentName(METRICS_SERVICE_PACKAGE_NAME,
                METRICS_SERVICE_CLASS_NAME);
        final Intent intent = new Intent();
        intent.setComponent(componentToLaunch);
        return intent;
    }
}
