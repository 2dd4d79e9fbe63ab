package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

// Shell: item clicks are not wired yet.
public class DrarivioArrayAdapter<T> extends ArrayAdapter<T> {

    public interface AdapterClickListener<T> {
        void onItemClick(View view, T item);
    }

    public DrarivioArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
