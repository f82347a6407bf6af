/*
 * Runs a foreground service that only keeps an ongoing notification posted and records in a static
 * flag whether it is running. Both onCreate and onStartCommand call doStartForeground, so the
 * service enters the foreground as soon as it is created and again on each start request.
 * START_NOT_STICKY tells the system not to restart it after killing it.
 */
package fi.brinotra.bbark.main;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.WakeUpActivity;

public class OreoBackgroundLocationService extends Service {
    private static boolean started;
    private static final Object lock = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStartForeground();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doStartForeground();
    }


    private void doStartForeground() {

        // Tapping the notification opens WakeUpActivity; recent Android versions require a
        // mutability flag such as FLAG_IMMUTABLE when creating a PendingIntent.
        Intent notificationIntent = new Intent(this, WakeUpActivity.class);

        @SuppressWarnings("deprecation")
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setColor(ContextCompat.getColor(OreoBackgroundLocationService.this, R.color.colorAccent))
                .setChannelId("bbark_positioning")
                .build();

        // The fixed id 1 makes repeated calls replace the same notification instead of adding new
        // ones.
        startForeground(1, notification);

        synchronized (lock) {
            started = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            started = false;
        }
    }

    /**
     * True from the first foreground start until onDestroy, and read under the same lock that the
     * writers use.
     */
    public static boolean hasStarted() {
        synchronized (lock) {
            return started;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We won't be binding to this service.
        return null;
    }
}
