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
import java.util.Observable;
import java.util.Observer;

/**
 * Media as tiles (R.layout.adapter_kiosk): the image, the name and, on an inbox tile, the number
 * of unread messages.
 */
public class MediaAdapter extends DrarivioArrayAdapter<Media> {

    /** The unread count InboxObserver last reported; its observers refresh the tiles. */
    private static int sUnreadCount;

    static {
        InboxObserver.addInboxObserver(new Observer() {
            @Override
            public void update(Observable observable, Object count) {
                if (count instanceof Integer) sUnreadCount = (Integer) count;
            }
        });
    }

    public MediaAdapter(Context context, List<Media> objects) {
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
        boolean inbox = new OpenAction(item.getName(), item.getAttribute("openAction")).getAction().equals("inbox");
        unread.setVisibility(inbox && sUnreadCount > 0 ? View.VISIBLE : View.GONE);
        unread.setText(String.valueOf(sUnreadCount));
    }
}
