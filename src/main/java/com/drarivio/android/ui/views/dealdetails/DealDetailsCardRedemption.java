package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

// Shell: the block is not written yet; it is an empty view.
public class DealDetailsCardRedemption {

    private final View mView;

    public DealDetailsCardRedemption(Context context, LayoutInflater inflater) {
        mView = new View(context);
    }

    public View getView() {
        return mView;
    }
}
