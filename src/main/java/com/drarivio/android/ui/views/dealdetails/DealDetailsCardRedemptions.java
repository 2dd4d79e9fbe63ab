package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/**
 * How to redeem a reward with the loyalty card, for a reward redeemed more than once.
 */
public class DealDetailsCardRedemptions {

	private final View mView;

	public DealDetailsCardRedemptions(Context context, LayoutInflater inflater) {
		mView = inflater.inflate(R.layout.deal_details_block, null);
		((TextView) mView.findViewById(android.R.id.text1)).setText("Show your card at the counter each time you redeem this reward.");
	}

	public View getView() {
		return mView;
	}
}
