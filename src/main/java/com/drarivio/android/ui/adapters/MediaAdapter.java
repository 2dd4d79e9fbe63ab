/*
 * Binds Media items to tile rows: the image is loaded from the item's URL into the icon view, the
 * name goes in text1, and text2 shows the unread inbox count only on tiles whose openAction
 * resolves to "inbox".
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.messaging.InboxObserver;
import com.drarivio.sdk.entities.Media;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Media as tiles (R.layout.adapter_kiosk): the image, the name and, on an inbox tile, the number
 * of unread messages.
 */
public class MediaAdapter extends DrarivioArrayAdapter<Media> {

    public MediaAdapter(Context context, List<Media> objects) {
        // Tiles from this constructor have no click listener.
        this(context, R.layout.adapter_kiosk, objects, null);
    }

    public MediaAdapter(Context context, int resource, List<Media> objects, AdapterClickListener<Media> listener) {
        super(context, resource, objects);
        setClickListener(listener);
    }

    @Override
    protected void bindView(View view, Media item) {
        ImageLoader.getInstance().displayImage(item.getUrl(), (ImageView) view.findViewById(android.R.id.icon));
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
        TextView unread = view.findViewById(android.R.id.text2);
        // The tile's name and its "openAction" attribute are handed to OpenAction, whose action
        // decides whether this is the inbox tile.
        boolean inbox = new OpenAction(item.getName(), item.getAttribute("openAction")).getAction().equals("inbox");
        // Read at bind time, so a changed count shows only after the tiles are bound again.
        int count = InboxObserver.getUnreadCount();
        unread.setVisibility(inbox && count > 0 ? View.VISIBLE : View.GONE);
        unread.setText(String.valueOf(count));
    }
}
