/*
 * Checks the app's start-up path under Robolectric. The first two tests drive the manifest's
 * launcher through StartApp, which follows each activity and service started and records the lines
 * it prints; they then assert which screens, services and settings appear. The third test opens
 * the splash screen directly after the SDK is pointed at an unrecognised API key, and checks that
 * the splash stays put behind a connection-problem dialog. The remembered-user test sets the
 * start.user system property before calling start and clears it in a finally block, so the
 * property cannot leak into later tests.
 */
package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserGoesFromSplashToLogin() {
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        // The cast above succeeds only if the manifest names a DrarivioApplication; this also pins
        // the concrete subclass Robolectric built from it.
        assertTrue(app instanceof BriefcaseApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        StartApp device = new StartApp();
        // run loops until settle finds no further activity, so the activity returned is the last
        // one reached.
        assertTrue(device.run(launcher) instanceof LoginActivity);

        // Settings finished loading before the splash moved on; faqUrl is one key the loaded
        // settings must hold.
        assertTrue(app.hasLoadedSettings());
        assertTrue(Drarivio.getSettings().hasKey("faqUrl"));
        assertTrue(device.screens().get(0).startsWith("Screen: " + SplashScreen.class.getName()));
        // Exactly two recorded lines: the splash screen and the login screen, with no dialog,
        // service or permission lines between them.
        assertEquals(2, device.screens().size());
    }

    @Test
    public void aRememberedUserGoesFromSplashToTheMainScreenAndTheKioskRootAboveIt() {
        // start reads this property as name:password, split at the first colon, and logs that user
        // in before launching, as if remembered.
        System.setProperty("start.user", "alice:briefcase1");
        StartApp device = new StartApp();
        try {
            device.start();
        } finally {
            System.clearProperty("start.user");
        }
        List<String> screens = new ArrayList<>();
        // Keeps only screen lines and cuts each to its class name, which sits between the "Screen:
        // " prefix and the first " |".
        for (String line : device.screens()) {
            if (line.startsWith("Screen: ")) screens.add(line.substring("Screen: ".length(), line.indexOf(" |")));
        }
        assertEquals(Arrays.asList(SplashScreen.class.getName(), MainActivity.class.getName(), KioskActivity.class.getName()), screens);
        // The last line printed belongs to the kiosk root, and its visible texts must hold these
        // two labels side by side in view order.
        assertTrue(device.screens().get(device.screens().size() - 1).contains("\"Rewards\" \"Branches\""));
        // Each location service must be started exactly once over the whole run.
        assertEquals(1, Collections.frequency(device.screens(), "Service started: " + GeoFence.class.getName()));
        assertEquals(1, Collections.frequency(device.screens(), "Service started: " + LocationMonitor.class.getName()));
    }

    @Test
    public void unknownApiKeyKeepsTheSplashWithTheConnectionProblem() {
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        // Setting the key and reloading settings by hand replaces what the application did during
        // its own start.
        Drarivio.setApiKey("not-a-known-key", app);
        app.loadSettings();
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Thirty seconds of simulated time, the same wait StartApp allows, and the splash must
        // still not have moved on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));

        assertTrue(!app.hasLoadedSettings());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("We are having a problem connecting"));
        // No activity was started, so the splash remains in front.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
