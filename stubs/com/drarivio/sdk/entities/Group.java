// Stand-in for the maker's SDK: a user group, saying whether the current user belongs to it.
package com.drarivio.sdk.entities;

public class Group {
    public long id;
    public String name;
    public boolean belongs;

    public String getName() {
        return name;
    }

    public boolean doesBelong() {
        return belongs;
    }

    public void setBelongs(boolean belongs) {
        this.belongs = belongs;
    }
}
