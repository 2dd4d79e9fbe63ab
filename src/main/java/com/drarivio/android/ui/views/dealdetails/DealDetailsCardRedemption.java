/*
 * Inflates the shared detail block once, with a fixed instruction in its first text view; getView
 * returns that same view on each call.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/**
 * How to redeem an unlocked reward with the loyalty card.
 */
public class DealDetailsCardRedemption {

	private final View mView;

	public DealDetailsCardRedemption(Context context, LayoutInflater inflater) {
		// With a null root, the view comes back unattached and the layout root's parameters are
		// not applied.
		mView = inflater.inflate(R.layout.deal_details_block, null);
		((TextView) mView.findViewById(android.R.id.text1)).setText("Show your card at the counter to redeem this reward.");
	}

	public View getView() {
		return mView;
	}
}
