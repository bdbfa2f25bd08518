/*
 * When the user removes the app's task, cancels the incoming-call and foreground-call
 * notifications so they do not remain; binding is unsupported, as onBind returns null.
 */
package net.galrono.client.android;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CleanupService extends Service {
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(GalronoNotificationManager.S_CALL_NOTIFICATION_ID);
        notificationManager.cancel(GalronoNotificationManager.S_FOREGROUND_CALL_NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
