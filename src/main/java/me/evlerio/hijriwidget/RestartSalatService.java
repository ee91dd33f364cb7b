package me.evlerio.hijriwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain started service for the prayer-time widget below Android O: UniversalReceiver starts
 * and stops it, and SalatTimeWidget stops it when its last instance is deleted. While it runs, the
 * process counts as active, so the widget's alarms keep reaching it. It binds to nothing.
 */
public class RestartSalatService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after the process is killed, with no intent to redeliver.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
