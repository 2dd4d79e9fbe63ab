// Stand-in for the maker's SDK: a deal as the backend lists it.
package com.drarivio.sdk.entities;

import java.util.Date;

public class Deal extends Entity {
    public static final Creator<Deal> CREATOR = creator(Deal.class);

    public long id;
    public String name;
    public String description;
    public String legalese;
    public String code;
    public String shareText;
    public Media image;
    public Date endDate;
    public boolean appRedemptionEnabled;
    public boolean goalEnabled;
    public boolean wellnessEnabled;
    /** how far the user is towards the goal or wellness target */
    public int progress;
    public int target;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLegalese() {
        return legalese;
    }

    public String getCode() {
        return code;
    }

    public int getProgress() {
        return progress;
    }

    public int getTarget() {
        return target;
    }

    public Media getImage() {
        return image;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAppRedemptionEnabled() {
        return appRedemptionEnabled;
    }

    public boolean isGoalEnabled() {
        return goalEnabled;
    }

    public boolean isWellnessEnabled() {
        return wellnessEnabled;
    }
}
