package com.drarivio.briefcase;

import com.drarivio.android.ui.DrarivioApplication;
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
}
