/*
 * Stand-in for the system's screen-capture consent and its projection token. It runs the
 * foreground service that was started (Robolectric only records the start), and answers the
 * screen-capture request with RESULT_OK and a projection binder, or with RESULT_CANCELED. The
 * projection keeps the callback given to start() and calls its onStop() when stopped: by the app,
 * or by a test calling stop() as the system would.
 */
package com.branenor.workspace.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Service;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class CaptureConsentStandIn extends IMediaProjection.Stub {

    private IMediaProjectionCallback callback;
    private boolean stopped;

    /** Creates and starts the next service of the app's own that was started, as the system would. */
    @SuppressWarnings("unchecked")
    public static Service runStartedService(Activity activity) throws ClassNotFoundException {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedService();
        } while (!started.getComponent().getPackageName().equals(activity.getPackageName()));
        Class<? extends Service> type = (Class<? extends Service>)
                Class.forName(started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /** Answers the activity's pending capture request: a projection when granted, else null. */
    public static CaptureConsentStandIn answer(Activity activity, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (!granted) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return null;
        }
        CaptureConsentStandIn projection = new CaptureConsentStandIn();
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return projection;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        if (stopped) return;
        stopped = true;
        if (callback != null) callback.onStop();
    }

    @Override public boolean isValid() { return !stopped; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    /**
     * Returns the flags unchanged, where the system service adjusts them for the projection's
     * type.
     */
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) {}
    /**
     * Callbacks registered here are ignored, and only the one given to start() hears onStop(),
     * unlike the system projection, which also notifies registered callbacks.
     */
    @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int taskId) {}
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
