package com.drarivio.android.ui.views;

import android.content.Context;
import android.net.Uri;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.services.MetricsService;

import java.net.URI;

public class AdClickHandler {
    static void handleClick( long adId, String clickToUrl, String clickToCall, Context context ) {
        // Send metrics
        MetricsService.send( MetricsService.Type.AD_CLICK, Long.toString( adId ) , context, null );

        // Need to check which link goes to Call vs url
        URI uri = null;

        // A call number takes precedence over a URL when both are set. A null, empty or
        // whitespace-only value counts as absent. The number is encoded, as it may hold spaces.
        if( clickToCall != null && !clickToCall.trim().isEmpty() ) { // Call
            uri = URI.create( "tel:" + Uri.encode( clickToCall ) );
        } else if( clickToUrl != null && !clickToUrl.trim().isEmpty() ) { // URL
            uri = URI.create( clickToUrl );
        }

        // With neither link set the click does nothing further, though the metric has already been
        // sent.
        if( uri != null ) {
            OpenAction action = OpenAction.fromUri( uri );
            ((DrarivioApplication)context.getApplicationContext()).getKioskActionHandler().parseAction( action, null, context);
        }
    }
}
