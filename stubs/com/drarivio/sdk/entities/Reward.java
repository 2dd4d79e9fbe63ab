// Stand-in for the maker's SDK: a reward, a deal unlocked with points.
package com.drarivio.sdk.entities;

public class Reward extends Deal {
    public static final Creator<Reward> CREATOR = creator(Reward.class);

    public long points;
    /** whether the current user has unlocked it (set by the server) */
    public boolean redeemable;
    public boolean cardRedemptionEnabled;

    public long getPoints() {
        return points;
    }

    public boolean isRedeemable() {
        return redeemable;
    }

    public boolean isCardRedemptionEnabled() {
        return cardRedemptionEnabled;
    }
}
