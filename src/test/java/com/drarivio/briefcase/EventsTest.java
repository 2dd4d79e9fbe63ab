package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.EventsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static String details(Intent intent) {
        Activity details = Robolectric.buildActivity(EventDetails.class, intent).setup().get();
        return ((TextView) details.findViewById(android.R.id.title)).getText() + " | "
                + ((TextView) details.findViewById(android.R.id.text2)).getText() + " | "
                + ((TextView) details.findViewById(com.drarivio.android.ui.R.id.description)).getText();
    }

    @Test
    public void eventsOfTheTypeAreListedAndOpenInTheirDetails() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, EventsFragment.class.getName())
                .putExtra(EventsFragment.EXTRA_EVENT_TYPE, "Training");
        Activity events = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        Sdk.idle();
        View root = events.getWindow().getDecorView();
        assertNull(Sdk.find(root, "Spring trade show"));
        ((View) Sdk.find(root, "Install training").getParent()).performClick();

        assertEquals("Install training | North warehouse | A hands-on class.", details(shadowOf(events).getNextStartedActivity()));
    }

    @Test
    public void getEventsWithAnIdOpensThatEvent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, EventsFragment.class.getName());
        Activity events = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        Sdk.idle();
        assertNotNull(Sdk.find(events.getWindow().getDecorView(), "Spring trade show"));

        ((DrarivioApplication) events.getApplication()).getKioskActionHandler().parseAction(new OpenAction("Show", "serviceName,getEvents;id,1"), null, events);
        Sdk.idle();
        Intent started = shadowOf(events).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().endsWith("EventDetails"));
        assertEquals("Spring trade show | Downtown branch | See new products.", details(started));
    }
}
