package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Shell: location updates are not written yet.
public class LocationMonitor extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
