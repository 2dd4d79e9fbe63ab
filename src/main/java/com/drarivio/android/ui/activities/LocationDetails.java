package com.drarivio.android.ui.activities;

// Shell: the screen is not written yet.
public class LocationDetails extends DrarivioBaseActivity {
}
