/*
 * Page 1 is requested when the view is made. The scrolling list then asks for later pages through
 * onLoadMore, and mLastPageFull, set by each response, decides whether another page is fetched.
 * Responses are appended to the adapter in the order they arrive.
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
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's deals, a page at a time as the list nears its end; a tap opens DealDetails.
 */
public class DealsFragment extends DrarivioBaseFragment {

    /**
     * Page size sent to the backend, and also the test for the last page: a response of exactly 10
     * deals means more may follow.
     */
    static final int PAGE_SIZE = 10;

    private DrarivioArrayAdapter<Deal> mAdapter;
    /**
     * False until the first page arrives, so onLoadMore declines to load anything until then.
     */
    private boolean mLastPageFull;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getContext());
        mAdapter = new DrarivioArrayAdapter<Deal>(getContext(), android.R.layout.simple_list_item_2, new ArrayList<Deal>()) {
            @Override
            protected void bindView(View view, Deal deal) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(deal.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(deal.getDescription());
            }
        };
        mAdapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<Deal>() {
            @Override
            public void onItemClick(View view, Deal deal) {
                Intent intent = new Intent(getContext(), DealDetails.class);
                intent.putExtra(DealDetails.EXTRA_DEAL, deal);
                startActivity(intent);
            }
        });
        list.setAdapter(mAdapter);
        list.setLoadMoreListener(new InfiniteScrollingListView.LoadMoreListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // A short page was the last one.
                if (!mLastPageFull) {
                    return false;
                }
                loadPage(page);
                return true;
            }
        });
        loadPage(1);
        return list;
    }

    private void loadPage(int page) {
        DealsService.findDeals(page, PAGE_SIZE, new Callback<List<Deal>>() {
            @Override
            public void onSuccess(List<Deal> deals) {
                // For example, 10 deals set this to true and the next scroll asks for the next
                // page, while 7 deals set it to false and paging stops. A final page of exactly 10
                // leads to one more request, and that request's empty result ends paging.
                mLastPageFull = deals.size() == PAGE_SIZE;
                mAdapter.addAll(deals);
            }

            @Override
            public void onFailure(Throwable error) {
                // The response can arrive after the fragment has left its activity; getActivity()
                // is then null and the failure is not reported.
                if (getActivity() != null) {
                    CallbackFailureChecker.checkCommonFailures(getActivity(), error);
                }
            }
        });
    }
}
