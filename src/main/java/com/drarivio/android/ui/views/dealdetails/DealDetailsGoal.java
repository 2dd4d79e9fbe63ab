package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivio.sdk.entities.Deal;

// Shell: the block is not written yet; it is an empty view.
public class DealDetailsGoal {

    private final View mView;

    public DealDetailsGoal(Context context, LayoutInflater inflater, Deal deal) {
        mView = new View(context);
    }

    public View getView() {
        return mView;
    }
}
