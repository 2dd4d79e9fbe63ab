/*
 * Shows an Event handed in as a parcelable extra under EXTRA_EVENT, filling a title, a date range,
 * a location and a description from it; without the extra the screen closes before any layout is
 * set.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Event;

import java.text.DateFormat;

/**
 * Shows one Event passed as a parcelable extra: name, when, where and what.
 */
public class EventDetails extends DrarivioBaseActivity
{
  public static final String EXTRA_EVENT = "com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate, so the name is already in place while the base class's onCreate
    // runs.
    setPageName("Event Details");
    super.onCreate(savedInstanceState);
    Event event = getIntent().getParcelableExtra(EXTRA_EVENT);
    if (event == null)
    {
      finish();
      return;
    }
    setContentView(R.layout.activity_event_details);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Medium date with short time, used for both ends of the "start - end" line.
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    ((TextView) findViewById(android.R.id.title)).setText(event.getName());
    ((TextView) findViewById(android.R.id.text1)).setText(format.format(event.getStartDate()) + " - " + format.format(event.getEndDate()));
    ((TextView) findViewById(android.R.id.text2)).setText(event.getLocationName());
    ((TextView) findViewById(R.id.description)).setText(event.getDescription());
  }
}
