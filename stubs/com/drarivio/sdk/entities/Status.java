// Stand-in for the maker's SDK: why the server refused a call.
package com.drarivio.sdk.entities;

public class Status {
    public enum StatusType {
        INVALID_API_KEY, INVALID_USER, USER_ALREADY_EXISTS, NOT_FOUND, NOT_ENOUGH_POINTS, NOT_UNLOCKED
    }

    private final StatusType mType;
    private final String mMessage;

    public Status(StatusType type, String message) {
        mType = type;
        mMessage = message;
    }

    public StatusType getStatusType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }
}
