/*
 * Builds the rewards list in code: a header row holds the points balance, and each row shows a
 * reward's name and status. Every onResume sends two separate service calls, one filling the
 * header and mPoints and the other replacing the rows. Neither waits for the other, so they can
 * finish in either order. A tapped reward opens DealDetails with the reward and whatever Points
 * object was loaded last.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.InfiniteScrollingListView;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.RewardsService;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewards, under the user's points balance; a tap opens the reward in DealDetails with the points.
 */
public class RewardsFragment extends DrarivioBaseFragment {

    private DrarivioArrayAdapter<Reward> mAdapter;
    private TextView mPointsView;
    /**
     * Set only by a successful points call, so it stays null until then, and a tap before the
     * first answer sends a null points extra.
     */
    private Points mPoints;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getActivity());
        mPointsView = new TextView(getActivity());
        // Padding is in raw pixels, so the header's spacing varies with screen density.
        mPointsView.setPadding(32, 32, 32, 32);
        // The false flag makes the header an unselectable row, and it is added before setAdapter,
        // which older list views require.
        list.addHeaderView(mPointsView, null, false);
        mAdapter = new DrarivioArrayAdapter<Reward>(getActivity(), android.R.layout.simple_list_item_2, new ArrayList<Reward>()) {
            // The status reads "Unlocked" for a redeemable reward, otherwise the cost: 0 gives
            // "FREE", 1 gives "1 Point", 5 gives "5 Points".
            @Override
            protected void bindView(View view, Reward reward) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(reward.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(reward.isRedeemable() ? "Unlocked"
                        : reward.getPoints() == 0 ? "FREE" : reward.getPoints() + (reward.getPoints() == 1 ? " Point" : " Points"));
            }
        };
        mAdapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<Reward>() {
            @Override
            public void onItemClick(View view, Reward reward) {
                Intent intent = new Intent(getActivity(), DealDetails.class);
                intent.putExtra(DealDetails.EXTRA_DEAL, reward);
                intent.putExtra(DealDetails.EXTRA_POINTS, mPoints);
                startActivity(intent);
            }
        });
        list.setAdapter(mAdapter);
        return list;
    }

    /** Reloads on each return, since unlocking a reward changes the points and the list. */
    @Override
    public void onResume() {
        super.onResume();
        RewardsService.getPoints(new Callback<Points>() {
            @Override
            public void onSuccess(Points points) {
                mPoints = points;
                mPointsView.setText("You have " + points.getTotal() + " points");
            }

            @Override
            public void onFailure(Throwable e) {
                // Only connection failures show a dialog; any other failure leaves the header text
                // as it was.
                CallbackFailureChecker.checkCommonFailures(getActivity(), e);
            }
        });
        RewardsService.findRewards(new Callback<List<Reward>>() {
            @Override
            public void onSuccess(List<Reward> rewards) {
                // Clearing first makes each resume replace the rows rather than append a second
                // copy.
                mAdapter.clear();
                mAdapter.addAll(rewards);
            }

            @Override
            public void onFailure(Throwable e) {
                CallbackFailureChecker.checkCommonFailures(getActivity(), e);
            }
        });
    }
}
