// Stand-in for the maker's SDK: a user's points balance.
package com.drarivio.sdk.entities;

public class Points extends Entity {
    public static final Creator<Points> CREATOR = creator(Points.class);

    public Long total;

    public Long getTotal() {
        return total;
    }
}
