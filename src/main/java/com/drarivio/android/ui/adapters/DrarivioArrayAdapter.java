package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose rows are inflated from the given layout, filled by bindView and reported
 * to the click listener when tapped.
 */
public class DrarivioArrayAdapter<T> extends ArrayAdapter<T> {

    public interface AdapterClickListener<T> {
        void onItemClick(View view, T item);
    }

    private final int mResource;
    private AdapterClickListener<T> mClickListener;

    public DrarivioArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    public void setClickListener(AdapterClickListener<T> listener) {
        mClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        final T item = getItem(position);
        bindView(view, item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) mClickListener.onItemClick(v, item);
            }
        });
        return view;
    }

    /** Fills a row with its item; by default a TextView row shows the item's text. */
    protected void bindView(View view, T item) {
        if (view instanceof TextView) ((TextView) view).setText(String.valueOf(item));
    }
}
