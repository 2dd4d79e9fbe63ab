package com.drarivio.android.ui.activities;

// Shell: the quote wording is not written yet.
public class ScanToQuoteListActivity extends ScanToListActivity {
}
