package com.drarivio.android.ui.adapters;

import android.app.Activity;

// Shell: the inbox list and its message handling are not written yet.
public class InboxMessageAdapter {

    /**
     * Shows a pushed or inbox message in a dialog; either part may be null.
     */
    public static void handleNotificationMessage(String title, String message, Activity activity) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Loads the deal and opens it in DealDetails.
     */
    public static void handleDeal(long dealId, final Activity activity) {
        com.drarivio.sdk.services.DealsService.getDeal(dealId, new com.drarivio.sdk.services.Callback<com.drarivio.sdk.entities.Deal>() {
            @Override
            public void onSuccess(com.drarivio.sdk.entities.Deal deal) {
                android.content.Intent intent = new android.content.Intent(activity, com.drarivio.android.ui.activities.DealDetails.class);
                intent.putExtra(com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL, deal);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure(Throwable error) {
                com.drarivio.android.ui.utils.CallbackFailureChecker.checkCommonFailures(activity, error);
            }
        });
    }
}
