/*
 * A headless fragment that, as soon as it is attached, launches the system screen-capture consent
 * activity and passes the outcome to the manager singleton. When the platform service is missing
 * or the launch throws, it reports a cancelled result instead, so the manager always leaves its
 * pending state. After the result arrives, the fragment removes itself from its activity.
 */
package com.meta.agenticxr;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

/**
 * Invisible Fragment that triggers MediaProjection permission.
 */
public class AgenticMediaProjectionFragment extends Fragment {

    static final String TAG = "AgenticMediaProjectionFragment";
    /**
     * Must equal the manager's constant, because the manager ignores results carrying any other
     * code.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1001;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requesting on attach means adding the fragment is enough to show the consent dialog.
        requestMediaProjection();
    }

    private void requestMediaProjection() {
        Activity activity = getActivity();
        if (activity == null) return;

        MediaProjectionManager projectionManager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Reporting a cancellation clears the manager's pending flag, so a later request can
        // retry.
        if (projectionManager == null) {
            AgenticMediaProjectionManager.getInstance().onActivityResult(
                    REQUEST_MEDIA_PROJECTION, Activity.RESULT_CANCELED, null);
            return;
        }

        try {
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            // A failed launch takes the same cancellation path rather than leaving the request
            // pending.
            AgenticMediaProjectionManager.getInstance().onActivityResult(
                    REQUEST_MEDIA_PROJECTION, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            AgenticMediaProjectionManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        // Self-remove the fragment
        Activity activity = getActivity();
        // Removal happens even for other request codes. Allowing state loss lets the result arrive
        // after the activity has saved its state.
        if (activity != null) {
            activity.getFragmentManager().beginTransaction()
                    .remove(this).commitAllowingStateLoss();
        }
    }
}
