/*
 * Shows a grid of media tiles fetched from MediaService with the "KIOSK" and "MEDIA" arguments,
 * with this activity as the click listener for each tile. A click reads the tile's "openAction"
 * attribute and pulls out a service action name from it.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MediaService;

import java.util.List;

public class TiledMenu extends DrarivioBaseActivity implements DrarivioArrayAdapter.AdapterClickListener<Media> {

    private GridView mGridView;
    /**
     * The prefix includes its trailing comma, so removing it leaves only the action text.
     */
    private static final String OPEN_ACTION_SERVICE_NAME = "serviceName,";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tiled_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Drarivio");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        initGridView();
    }

    private void initGridView() {
        mGridView = (GridView)findViewById(android.R.id.list);

        // The adapter is set only when the fetch succeeds; on failure the grid stays empty.
        MediaService.findAll(null, "KIOSK", "MEDIA", new Callback<List<Media>>() {
            @Override
            public void onSuccess(List<Media> mediaList) {
                MediaAdapter adapter = new MediaAdapter(TiledMenu.this, mediaList);
                adapter.setClickListener(TiledMenu.this);
                mGridView.setAdapter(adapter);
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    public void onItemClick(View view, Media item) {
        String openAction = item.getAttribute("openAction");
        Log.e("MenuDebug", "openAction: " + openAction);
        if(openAction.startsWith(OPEN_ACTION_SERVICE_NAME)) {
            // For "serviceName,getLocations;x=1", removing the prefix gives "getLocations;x=1",
            // and cutting at the first ';' leaves "getLocations".
            String action = openAction.substring(OPEN_ACTION_SERVICE_NAME.length());
            if(action.contains(";"))
                action = action.substring(0, action.indexOf(';'));
            Log.e("MenuDebug", "action: " + action);
            switch(action) {
                case "getLocations":
            }
        }

    }
}
