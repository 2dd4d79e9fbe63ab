package com.drarivio.android.ui.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// Shell: push messages are not written yet; messaging is off.
public class DrarivioMessagingService extends Service {

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static void setEnabled(Context context, boolean enabled) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
