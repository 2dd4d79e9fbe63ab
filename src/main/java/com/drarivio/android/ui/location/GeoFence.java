package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// Shell: geofencing is not written yet.
public class GeoFence extends Service {

    public static void clearData(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
