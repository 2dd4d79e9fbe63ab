package com.drarivio.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.fragments.EventsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Activity events = Sdk.list(EventsFragment.class, EventsFragment.EXTRA_EVENT_TYPE, "Training");
        assertNull(Sdk.find(events.getWindow().getDecorView(), "Spring trade show"));
        Sdk.tap(events, "Install training");
        assertEquals("Install training | North warehouse | A hands-on class.", details(shadowOf(events).getNextStartedActivity()));
    }
}
