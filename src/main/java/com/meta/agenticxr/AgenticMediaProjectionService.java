/*
 * Runs as a started, never-bound foreground service of the media-projection type. Each start
 * command makes sure its low-importance notification channel exists, builds a notification with
 * the app's own icon, and moves the service to the foreground with it, which must happen before
 * the system hands out a projection.
 */
package com.meta.agenticxr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Foreground service of type media projection, which the system requires to be running before
 * it hands out a MediaProjection. Started by AgenticMediaProjectionManager; not bound.
 */
public class AgenticMediaProjectionService extends Service {

    private static final String CHANNEL_ID = "agentic_media_projection";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Screen capture")
                .build();
        // The media-projection type passed here must be among the types declared for this service
        // in the manifest, or the promotion is refused.
        startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // it runs again only on a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
