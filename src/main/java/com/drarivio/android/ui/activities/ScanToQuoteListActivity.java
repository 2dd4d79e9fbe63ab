package com.drarivio.android.ui.activities;

/**
 * The scan-to-list screen for quotes: its own order type (and so its own history), submit text
 * and wording.
 */
public class ScanToQuoteListActivity extends ScanToListActivity {

    @Override
    protected String getOrderType() {
        return "quote";
    }

    @Override
    protected String getSubmitText() {
        return "Request Quote";
    }

    @Override
    protected String filterText(String msg) {
        return msg.replace("order", "quote").replace("Order", "Quote");
    }
}
