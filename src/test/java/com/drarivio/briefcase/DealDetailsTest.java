package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.MetricsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DealDetailsTest {

    static Activity open(Deal deal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, deal);
        Activity activity = Robolectric.buildActivity(DealDetails.class, intent).setup().get();
        Sdk.idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Scratches the cover away, back and forth. */
    static void scratch(Activity activity) {
        View scratcher = activity.findViewById(R.id.scratcher);
        scratcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 1; i <= 20; i++) {
            scratcher.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, i % 2 * 400, 20, 0));
        }
        Sdk.idle();
    }

    @After
    public void backend() {
        System.clearProperty("drarivio.backend");
    }

    @Test
    public void plainDealShowsItsCodeGoalAndWellnessDealsTheirProgress() throws Exception {
        Activity plain = open(Sdk.get(cb -> DealsService.getDeal(103, cb)));
        assertEquals("Free delivery", text(plain, android.R.id.title));
        assertEquals("On orders over $200.", text(plain, R.id.description));
        assertTrue(text(plain, R.id.expires_text).startsWith("Expires "));
        assertEquals("Local area only.", text(plain, R.id.legalese_text));
        assertNotNull(Sdk.find(plain.findViewById(android.R.id.custom), "SHIPFREE"));

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        ActivityController<DealDetails> goalScreen = Robolectric.buildActivity(DealDetails.class, new Intent(RuntimeEnvironment.getApplication(),
                DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, Sdk.<Deal>get(cb -> DealsService.getDeal(102, cb)))).setup();
        Activity goal = goalScreen.get();
        assertTrue(text(goal, R.id.expires_text).matches("Ends in \\d+ years?, .*\\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(Sdk.find(goal.findViewById(android.R.id.custom), "Goal: 12 of 20"));
        // leaving the countdown ends its timer thread
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !threads.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
        goalScreen.pause();
        timer.join(5000);
        assertFalse(timer.isAlive());
        Deal walk = Sdk.get(cb -> DealsService.getDeal(103, cb));
        walk.wellnessEnabled = true;
        walk.progress = 3;
        walk.target = 10;
        Activity wellness = open(walk);
        assertNotNull(Sdk.find(wellness.findViewById(android.R.id.custom), "Wellness: 3 of 10"));
    }

    @Test
    public void scratchingRedeemsTheDealAndTheCountdownClosesTheScreen() throws Exception {
        // a one-second redemption timeout
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend.json")), "UTF-8");
        File backend = File.createTempFile("backend", ".json");
        Files.write(backend.toPath(), json.replace("\"settings\": {", "\"settings\": {\"defaultRedemptionTimeout\": 1,").getBytes("UTF-8"));
        System.setProperty("drarivio.backend", backend.getPath());
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        Drarivio.setApiKey("briefcase-demo-key", app);
        app.loadSettings();

        Activity activity = open(Sdk.get(cb -> DealsService.getDeal(101, cb)));
        scratch(activity);
        assertEquals("[null:101]", DealsService.REDEEMED.toString());
        assertNotNull(Sdk.find(activity.findViewById(android.R.id.custom), "Redeemed. Show this code within 1 seconds."));

        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            Sdk.idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheDealMessageWithTheAppUrl() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.name = "com.example.chat.Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, target);

        Activity activity = open(Sdk.get(cb -> DealsService.getDeal(101, cb)));
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Share", share.getTitle());

        // the user picks the chat app from the share list
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        Method choose = model.getDeclaredMethod("chooseActivity", int.class);
        get.setAccessible(true);
        choose.setAccessible(true);
        Intent sent = (Intent) choose.invoke(get.invoke(null, activity, "share_history.xml"), 0);
        Sdk.idle();
        assertEquals("Save 10% on water heaters: https://apps.briefcase.example/android", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(MetricsService.SENT.contains("SHARE_DEAL 101"));

        Activity noMessage = open(Sdk.get(cb -> DealsService.getDeal(103, cb)));
        assertEquals(0, ((Toolbar) noMessage.findViewById(R.id.toolbar)).getMenu().size());
    }
}
