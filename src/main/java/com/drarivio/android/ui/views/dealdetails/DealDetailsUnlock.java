package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

// Shell: the block is not written yet; it is an empty view.
public class DealDetailsUnlock {

    public interface UnlockListener {
        void tryUnlock();
    }

    private final View mView;

    public DealDetailsUnlock(Context context, LayoutInflater inflater, UnlockListener listener) {
        mView = new View(context);
    }

    public View getView() {
        return mView;
    }
}
