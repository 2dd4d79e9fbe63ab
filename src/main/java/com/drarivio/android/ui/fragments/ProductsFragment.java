package com.drarivio.android.ui.fragments;

// Shell: the screen is not written yet.
public class ProductsFragment extends DrarivioBaseFragment {
}
