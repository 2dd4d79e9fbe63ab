package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.sdk.entities.Media;

import java.util.List;

// Shell: the tiles are not written yet; each item is an empty view.
public class MediaAdapter extends DrarivioArrayAdapter<Media> {

    public MediaAdapter(Context context, List<Media> objects) {
        super(context, 0, objects);
    }

    public MediaAdapter(Context context, int resource, List<Media> objects, AdapterClickListener<Media> listener) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(getContext());
    }
}
