// Stand-in for the maker's SDK: a message in the user's inbox (a push the device received).
package com.drarivio.sdk.entities;

public class InboxMessage {
    public long id;
    public String title;
    public String body;
    /** the deal the message is about, if any */
    public Long dealId;
    public boolean read;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Long getDealId() {
        return dealId;
    }

    public boolean isRead() {
        return read;
    }
}
