package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Deal;

/**
 * How far the user is towards the deal's goal.
 */
public class DealDetailsGoal {

	private final View mView;

	public DealDetailsGoal(Context context, LayoutInflater inflater, Deal deal) {
		mView = showProgress(inflater, "Goal", deal);
	}

	/** The block with "label: progress of target" above a bar; the wellness block uses it too. */
	static View showProgress(LayoutInflater inflater, String label, Deal deal) {
		View view = inflater.inflate(R.layout.deal_details_block, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(label + ": " + deal.getProgress() + " of " + deal.getTarget());
		ProgressBar bar = (ProgressBar) view.findViewById(android.R.id.progress);
		bar.setMax(deal.getTarget());
		bar.setProgress(deal.getProgress());
		bar.setVisibility(View.VISIBLE);
		return view;
	}

	public View getView() {
		return mView;
	}
}
