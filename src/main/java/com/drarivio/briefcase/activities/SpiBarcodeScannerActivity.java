package com.drarivio.briefcase.activities;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;

// Shell: the scan is not written yet.
public class SpiBarcodeScannerActivity extends DrarivioFragmentActivity {
}
