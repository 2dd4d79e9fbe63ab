package com.drarivio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// Shell: measuring all rows is not written yet.
public class ExpandingGridView extends GridView {

    public ExpandingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
