/*
 * Reads EXTRA_FILTERS and EXTRA_PRODUCT_TYPES from the arguments and passes both, possibly null,
 * to ProductsService.findProducts in one request. The whole result is appended to the adapter, and
 * a tap sends the Product to ProductDetails under EXTRA_PRODUCT.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.activities.ProductDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.InfiniteScrollingListView;
import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.ProductsService;

import java.util.ArrayList;
import java.util.List;

/**
 * The products matching EXTRA_FILTERS and of the EXTRA_PRODUCT_TYPES types (comma separated, any
 * when absent); a tap opens ProductDetails.
 */
public class ProductsFragment extends DrarivioBaseFragment {

    /**
     * Argument key for the filter text, which is handed to the service unparsed.
     */
    public static final String EXTRA_FILTERS = "EXTRA_FILTERS";
    /**
     * Also passed through unparsed; this fragment never splits the comma-separated list itself.
     */
    public static final String EXTRA_PRODUCT_TYPES = "EXTRA_PRODUCT_TYPES";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfiniteScrollingListView list = new InfiniteScrollingListView(getActivity());
        // Each row shows the product title on top and the product type underneath.
        final DrarivioArrayAdapter<Product> adapter = new DrarivioArrayAdapter<Product>(getActivity(), android.R.layout.simple_list_item_2, new ArrayList<Product>()) {
            @Override
            protected void bindView(View view, Product product) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(product.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(product.getProductType());
            }
        };
        adapter.setClickListener(new DrarivioArrayAdapter.AdapterClickListener<Product>() {
            @Override
            public void onItemClick(View view, Product product) {
                Intent intent = new Intent(getActivity(), ProductDetails.class);
                intent.putExtra(ProductDetails.EXTRA_PRODUCT, product);
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);

        // An empty Bundle is used when there are no arguments, so both getString calls below
        // return null instead of throwing.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        ProductsService.findProducts(args.getString(EXTRA_FILTERS), args.getString(EXTRA_PRODUCT_TYPES), new Callback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> products) {
                // Each onCreateView builds a fresh adapter and makes a fresh request, so
                // recreating the view loads the products again.
                adapter.addAll(products);
            }

            @Override
            public void onFailure(Throwable e) {
                // The failure goes only to CallbackFailureChecker; nothing is added, so the list
                // stays empty.
                CallbackFailureChecker.checkCommonFailures(getActivity(), e);
            }
        });
        return list;
    }
}
