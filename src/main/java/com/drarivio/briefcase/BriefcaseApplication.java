package com.drarivio.briefcase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.briefcase.views.KioskActionHandlerBriefcase;

/**
 * The app's Application: the UI library's application with this app's kiosk action handler.
 */
public class BriefcaseApplication extends DrarivioApplication {

    @Override
    public KioskActionHandler getKioskActionHandler() {
        return new KioskActionHandlerBriefcase();
    }

    /**
     * The main screen opens the kiosk's root tiles above it, unless the log-in carries an action
     * of its own (a login-required tile's).
     */
    @Override
    public Intent onLoggedIn(boolean isRegistration, Bundle extras, Context context) {
        Intent mainActivity = super.onLoggedIn(isRegistration, extras, context);
        if (!mainActivity.hasExtra(KioskActionHandler.EXTRA_KIOSK_ACTION)) {
            mainActivity.putExtra(KioskActionHandler.EXTRA_KIOSK_ACTION, new OpenAction(null, "action,parentTile;"));
        }
        return mainActivity;
    }
}
