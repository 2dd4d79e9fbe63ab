// Stand-in for the maker's SDK: a refusal from the server, with the Status that says why.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Status;

public class StatusCodeException extends Exception {
    private final Status mStatus;

    public StatusCodeException(Status status) {
        super(status.getMessage());
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
