package com.drarivio.android.ui.activities;

// Shell: the scan is not written yet.
public class ScanToUrlActivity extends DrarivioFragmentActivity {
}
