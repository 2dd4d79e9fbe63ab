package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.KioskGrid;

/**
 * The kiosk: a KioskGrid of the root tiles under the image area, or, with EXTRA_MEDIA_ID, of that
 * tile's children.
 */
public class KioskActivity extends DrarivioBaseActivity {

    public static final String EXTRA_MEDIA_ID = "com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        long mediaId = getIntent().getLongExtra(EXTRA_MEDIA_ID, 0l);
        ((KioskGrid) findViewById(R.id.kiosk_grid)).setParentId(mediaId);
        // The image area heads the root screen only; hidden before it is attached, it loads nothing.
        if (mediaId != 0l) {
            findViewById(R.id.image_area).setVisibility(View.GONE);
        }
    }
}
