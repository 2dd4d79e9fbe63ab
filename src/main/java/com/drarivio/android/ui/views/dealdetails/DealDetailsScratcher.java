package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivio.android.ui.views.Scratcher;
import com.drarivio.sdk.entities.Deal;

// Shell: the block is not written yet; it is an empty view.
public class DealDetailsScratcher {

    private final View mView;

    public DealDetailsScratcher(Context context, LayoutInflater inflater, Scratcher.ScratcherListener listener, Deal deal) {
        mView = new View(context);
    }

    public View getView() {
        return mView;
    }

    public void setTimeLeft(int seconds) {
    }
}
