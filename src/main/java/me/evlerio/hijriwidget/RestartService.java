package me.evlerio.hijriwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by UniversalReceiver below API 26 while the Hijri lock is on, and stopped when it is off.
 * It keeps the app's process alive so the lock's update alarms keep arriving; it does no work of
 * its own.
 */
public class RestartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after it is killed, until UniversalReceiver stops it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
