package com.drarivio.android.ui.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.drarivio.android.ui.R;

import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Handles the failures every service call can meet in the same way.
 */
public class CallbackFailureChecker {

    /**
     * Shows the no-internet dialog for a connection failure.
     *
     * @return true when the failure was handled here; false leaves it to the caller (login,
     * client code and every other server answer).
     */
    public static boolean checkCommonFailures(Context context, Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error_no_internet_title)
                    .setMessage(R.string.error_no_internet_body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        return false;
    }
}
