/*
 * Inflates the scratcher layout, sets the deal's code as the Scratcher's content and gives the
 * Scratcher the caller's listener; setTimeLeft shows a countdown line in the first text view.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.Scratcher;
import com.drarivio.sdk.entities.Deal;

/**
 * The deal's code under a scratch-off cover; the listener hears when enough is scratched away.
 */
public class DealDetailsScratcher {

	private final View mView;
	private final TextView mTimeLeft;

	public DealDetailsScratcher(Context context, LayoutInflater inflater, Scratcher.ScratcherListener listener, Deal deal) {
		mView = inflater.inflate(R.layout.deal_details_scratcher, null);
		Scratcher scratcher = (Scratcher) mView.findViewById(R.id.scratcher);
		scratcher.setContentText(deal.getCode());
		scratcher.setScratcherListener(listener);
		mTimeLeft = (TextView) mView.findViewById(android.R.id.text1);
	}

	public View getView() {
		return mView;
	}

	/**
	 * Each call replaces the text and makes the line visible; setTimeLeft(45) shows "Redeemed.
	 * Show this code within 45 seconds."
	 */
	public void setTimeLeft(int seconds) {
		mTimeLeft.setText("Redeemed. Show this code within " + seconds + " seconds.");
		mTimeLeft.setVisibility(View.VISIBLE);
	}
}
