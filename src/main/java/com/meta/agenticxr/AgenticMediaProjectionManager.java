/*
 * A process-wide singleton that holds the screen-capture permission and the virtual display. init
 * stores the activity; requestPermission then starts the foreground service and adds the consent
 * fragment; the fragment's result arrives in onActivityResult, which obtains the MediaProjection.
 * The virtual display is created when both a projection and a surface from startCapture exist, in
 * either order. Public methods and the projection's stop callback synchronize on the instance, and
 * release() drops the activity, so init must be called again afterwards.
 */
package com.meta.agenticxr;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

/**
 * Singleton that manages MediaProjection permission and VirtualDisplay creation.
 */
public class AgenticMediaProjectionManager {

    private static final String TAG = "AgenticXR";
    private static final int REQUEST_MEDIA_PROJECTION = 1001;

    private static final AgenticMediaProjectionManager sInstance =
            new AgenticMediaProjectionManager();

    /**
     * The surface and size are kept so a display can be created later, once permission arrives.
     */
    private Activity mActivity;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Surface mSurface;
    private int mWidth, mHeight;
    private boolean mPermissionGranted = false;
    /**
     * Prevents stacking consent dialogs. It is cleared by onActivityResult or when the UI-thread
     * setup throws.
     */
    private boolean mPermissionRequestPending = false;

    private AgenticMediaProjectionManager() {}

    public static AgenticMediaProjectionManager getInstance() {
        return sInstance;
    }

    /**
     * Initialize with the current Activity. Must be called before requestPermission().
     */
    public synchronized void init(Activity activity) {
        mActivity = activity;
        mProjectionManager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Request MediaProjection permission.
     */
    public synchronized void requestPermission() {
        if (mPermissionGranted) {
            return;
        }
        if (mPermissionRequestPending) {
            return;
        }
        if (mActivity == null || mProjectionManager == null) {
            return;
        }
        // Set before posting, so a second call made before the runnable runs returns early.
        mPermissionRequestPending = true;

        // Start the service and attach the fragment on the UI thread
        mActivity.runOnUiThread(() -> {
            try {
                // Start the foreground service first
                Intent serviceIntent = new Intent(mActivity, AgenticMediaProjectionService.class);
                // The service is started first so it is already running when the consent result
                // arrives and getMediaProjection is called.
                mActivity.startForegroundService(serviceIntent);

                // Attach invisible fragment to trigger the permission dialog
                FragmentManager fm = mActivity.getFragmentManager();
                AgenticMediaProjectionFragment fragment = new AgenticMediaProjectionFragment();
                fm.beginTransaction().add(fragment, AgenticMediaProjectionFragment.TAG)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // The runnable executes later on the UI thread without the lock, so it reacquires
                // the instance monitor before resetting the flag.
                synchronized (this) {
                    mPermissionRequestPending = false;
                }
            }
        });
    }

    /**
     * Called from AgenticMediaProjectionFragment.onActivityResult().
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }

        // Cleared whatever the outcome, so a denied or cancelled request can be retried.
        mPermissionRequestPending = false;

        if (resultCode == Activity.RESULT_OK && data != null && mProjectionManager != null) {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            if (mMediaProjection != null) {
                mPermissionGranted = true;

                // Register callback to handle projection stop
                mMediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        synchronized (AgenticMediaProjectionManager.this) {
                            mPermissionGranted = false;
                            mMediaProjection = null;
                            // Permission is dropped and the display released, but mSurface is
                            // kept, so a new grant rebuilds the display for it.
                            cleanupVirtualDisplay();
                        }
                    }
                }, null);

                // If surface was provided before permission was granted, create VirtualDisplay now
                if (mSurface != null) {
                    createVirtualDisplay();
                }
            }
        }

        // Wake any threads waiting on this instance
        notifyAll();
    }

    /**
     * Start screen capture with the given surface.
     */
    public synchronized void startCapture(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;

        // Without a projection, only the parameters are stored; onActivityResult creates the
        // display on a grant.
        if (mMediaProjection != null) {
            createVirtualDisplay();
        }
        // If mMediaProjection is null, createVirtualDisplay will be called when permission is granted.
    }

    /**
     * Stop screen capture but keep permission.
     */
    public synchronized void stopCapture() {
        // Keep the virtual display (a projection gives only one) and detach its surface
        if (mVirtualDisplay != null) {
            // Afterwards isActive reports false, and a later startCapture reattaches a surface to
            // the same display.
            mVirtualDisplay.setSurface(null);
        }
        mSurface = null;
    }

    /**
     * Full release — stop capture, revoke permission, release all resources.
     */
    public synchronized void release() {
        // The display goes first, then the projection is stopped and the service stopped. Clearing
        // mActivity and mProjectionManager makes requestPermission a no-op until init runs again.
        cleanupVirtualDisplay();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mActivity != null) {
            try {
                mActivity.stopService(
                        new Intent(mActivity, AgenticMediaProjectionService.class));
            } catch (Exception ignored) {}
        }
        mPermissionGranted = false;
        mSurface = null;
        mActivity = null;
        mProjectionManager = null;
    }

    public synchronized boolean isPermissionGranted() {
        return mPermissionGranted;
    }

    public synchronized boolean isActive() {
        // Capture counts as active only while a display exists and a surface is attached.
        return mVirtualDisplay != null && mSurface != null;
    }

    private void createVirtualDisplay() {
        if (mMediaProjection == null || mSurface == null) {
            return;
        }

        // Falls back to the default density when no activity is held, such as after release.
        int density = DisplayMetrics.DENSITY_DEFAULT;
        if (mActivity != null) {
            density = mActivity.getResources().getDisplayMetrics().densityDpi;
        }

        // Reuses the existing display. For example, startCapture(s1, 1280, 720), then stopCapture,
        // then startCapture(s2, 1920, 1080) resizes it to 1920x1080 and attaches s2.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.resize(mWidth, mHeight, density);
            mVirtualDisplay.setSurface(mSurface);
            return;
        }

        mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                "AgenticXR_ScreenCapture",
                mWidth, mHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface,
                null, null);
    }

    private void cleanupVirtualDisplay() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }
}
