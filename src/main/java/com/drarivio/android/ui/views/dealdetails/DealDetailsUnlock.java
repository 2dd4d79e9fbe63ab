/*
 * Inflates the shared detail block with an unlock prompt, shows its button labelled Unlock and
 * forwards each tap to the listener.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/**
 * An Unlock button for a reward the user has not bought yet.
 */
public class DealDetailsUnlock {

	/**
	 * Callback for the Unlock tap; the block does nothing else, so what an unlock does is left to
	 * the implementation.
	 */
	public interface UnlockListener {
		void tryUnlock();
	}

	private final View mView;

	public DealDetailsUnlock(Context context, LayoutInflater inflater, final UnlockListener listener) {
		mView = inflater.inflate(R.layout.deal_details_block, null);
		((TextView) mView.findViewById(android.R.id.text1)).setText("Unlock this reward with your points.");
		Button unlock = (Button) mView.findViewById(android.R.id.button1);
		unlock.setText("Unlock");
		unlock.setVisibility(View.VISIBLE);
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.tryUnlock();
			}
		});
	}

	public View getView() {
		return mView;
	}
}
