/*
 * Inflates the shared detail block and shows the deal's code in its text view over the offer-code
 * background; the view is built once and returned by getView.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Deal;

/**
 * The deal's code, to show at the counter.
 */
public class DealDetailsCode {

	private final View mView;

	public DealDetailsCode(Context context, LayoutInflater inflater, Deal deal) {
		mView = inflater.inflate(R.layout.deal_details_block, null);
		TextView code = (TextView) mView.findViewById(android.R.id.text1);
		code.setBackgroundResource(R.drawable.offer_code_bg);
		// The code is read once, so a later change to the deal does not update the view.
		code.setText(deal.getCode());
	}

	public View getView() {
		return mView;
	}
}
