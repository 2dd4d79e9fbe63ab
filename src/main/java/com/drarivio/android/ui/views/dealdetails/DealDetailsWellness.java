package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivio.sdk.entities.Deal;

/**
 * The user's wellness progress towards the deal.
 */
public class DealDetailsWellness {

	private final View mView;

	public DealDetailsWellness(Context context, LayoutInflater inflater, Deal deal) {
		mView = DealDetailsGoal.showProgress(inflater, "Wellness", deal);
	}

	public View getView() {
		return mView;
	}
}
