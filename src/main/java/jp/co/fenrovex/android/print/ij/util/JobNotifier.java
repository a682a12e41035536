/*
 * Posts and removes one ongoing notification for a running job. start and stop work as a pair:
 * start keeps the NotificationManager that stop needs, and stop does nothing before start or when
 * called a second time. Every post uses the same id, so a second start replaces the first
 * notification instead of adding one.
 */
package jp.co.fenrovex.android.print.ij.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.co.fenrovex.android.print.R;
import jp.co.fenrovex.android.print.ij.network.protocol.RequestType;

/**
 * Shows an ongoing notification while a job runs.
 */
public class JobNotifier {
    private static final String CHANNEL_ID = "print_jobs";
    private static final int NOTIFICATION_ID = 1;

    private NotificationManager manager;

    /** Shows the notification for a job of the given type. */
    public void start(Context context, RequestType type) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must name a channel; creating a channel that already exists
        // again has no effect, so calling start repeatedly is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Print jobs show the upload icon; every other request type shows the download icon.
        builder.setSmallIcon(type == RequestType.PRINT
                        ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.job_notification_title))
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Removes the notification that start showed. */
    public void stop() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
            manager = null;
        }
    }
}
