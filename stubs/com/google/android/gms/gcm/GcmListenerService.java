/*
 * Stand-in for Google Play Services' GcmListenerService, which Maven Central does not serve. Play
 * Services starts it with a received message: the sender in the "from" extra, the data in the
 * others.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = (intent.getExtras() == null) ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        // Runs on the thread of onStartCommand here; Play Services calls it on a background
        // thread.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
