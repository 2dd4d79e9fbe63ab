package com.drarivio.briefcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Drarivio.SocialType;
import com.drarivio.sdk.services.UsersService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the device for the app: Robolectric creates the Application from the manifest, this
 * launches the manifest's launcher activity and, each time the screen in front has started another
 * activity or a service, creates and starts that one as Android would. It prints each screen it
 * reaches and stops when no new screen comes. Surefire does not take it as a test; run it by name:
 * mvn -q test -Dtest=StartApp [-Ddrarivio.backend=stubs/backend.json] [-Dstart.user=alice:briefcase1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Duration WAIT = Duration.ofSeconds(30);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Dialog> printed = new HashSet<>();
    private final List<String> screens = new ArrayList<>();
    private ActivityController<? extends Activity> front;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        // -Dstart.user=name:password: a user who logged in and was remembered on an earlier run
        String user = System.getProperty("start.user");
        if (user != null) {
            Drarivio.setUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1), SocialType.NONE, true);
            UsersService.getUser(Drarivio.getUsername(), null);
            idle();
        }
        run(launcher);
    }

    /** Starts the given intent and follows the screens it leads to; returns the one in front. */
    public Activity run(Intent intent) {
        while (intent != null) {
            open(intent);
            intent = settle();
        }
        return front == null ? null : front.get();
    }

    /** The screens reached so far, one line each. */
    public List<String> screens() {
        return screens;
    }

    private void open(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            print("Outside the app: " + intent);
            return;
        }
        if (front != null) {
            front.pause().stop();
            if (front.get().isFinishing()) front.destroy();
        }
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            front = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        print("Screen: " + front.get().getClass().getName() + " | title: " + front.get().getTitle()
                + " | " + texts(front.get().getWindow().getDecorView()));
    }

    /** Lets time pass on the screen in front until it starts something; returns the next activity. */
    private Intent settle() {
        for (int waited = 0; waited < 3; waited++) {
            Intent next = started();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(WAIT.getSeconds() / 3));
        }
        return started();
    }

    private Intent started() {
        idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                print("Service started: " + cls.getName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (front != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(front.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                print("Permission granted: " + String.join(", ", request.requestedPermissions));
                Sdk.grantRequested(front.get());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printed.add(dialog)) {
                print("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // the permission dialog: answered above
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String line) {
        screens.add(line);
        System.out.println(line);
    }

    /** The texts a view shows, with an empty field's hint in brackets. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append('"').append(text.getText()).append("\" ");
            else if (text.getHint() != null) out.append('[').append(text.getHint()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
