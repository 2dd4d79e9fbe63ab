package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the kiosk tests do as the user: run a tile's action, sign in, pick a client code, scan. */
public class KioskHelper {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action through the app's handler from the given screen; returns the activity it started. */
    public static Intent run(Context context, String name, String openAction) {
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        app.getKioskActionHandler().parseAction(new OpenAction(name, openAction), null, context);
        idle();
        return next();
    }

    /** The activity last started (null when none). */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        T screen = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return screen;
    }

    public static void assertOpens(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    public static void signIn() {
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        UsersService.getUser("alice", null);
        idle();
    }

    /** Loads the settings of that client code (ROC: the ROC server and media location targeting). */
    public static void useClientCode(String code) {
        Drarivio.setClientCode(code);
        ((DrarivioApplication) RuntimeEnvironment.getApplication()).loadSettings();
        idle();
    }

    /** Answers the scanner the activity started with the text (null: cancelled). */
    public static void scan(Activity activity, String text) {
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(scanner, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }
}
