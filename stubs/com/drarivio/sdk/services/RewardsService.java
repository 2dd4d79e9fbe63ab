// Stand-in for the maker's SDK: rewards bought with the user's points, then redeemed.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;

import java.util.ArrayList;
import java.util.List;

public class RewardsService {
    public static void getReward(long id, Callback<Reward> callback) {
        Drarivio.call("getReward " + id, callback, backend -> reward(backend, id));
    }

    /** Every reward, each saying whether the current user has unlocked it. */
    public static void findRewards(Callback<List<Reward>> callback) {
        Drarivio.call("findRewards", callback, backend -> {
            List<Reward> found = new ArrayList<>();
            for (Reward reward : backend.rewards) found.add(reward(backend, reward.id));
            return found;
        });
    }

    /** The current user's points balance. */
    public static void getPoints(Callback<Points> callback) {
        Drarivio.call("getPoints", callback, backend -> {
            Points points = new Points();
            points.total = Drarivio.signIn(backend, true).points;
            return points;
        });
    }

    /** Takes the reward's points from the user's balance and unlocks it; fails when too few. */
    public static void purchaseReward(Reward reward, Callback<Void> callback) {
        Drarivio.call("purchaseReward " + reward.id, callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            Reward current = reward(backend, reward.id);
            if (!current.redeemable) {
                if (user.points < current.points) {
                    throw Drarivio.fail(Status.StatusType.NOT_ENOUGH_POINTS, "This reward needs " + current.points + " points; you have " + user.points);
                }
                user.points -= current.points;
                backend.unlocked.add(user.username + ":" + reward.id);
            }
            return null;
        });
    }

    /** Redeems an unlocked reward (which it uses up). */
    public static void redeemReward(Reward reward, boolean byCard, Callback<Void> callback) {
        Drarivio.call("redeemReward " + reward.id, callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            if (!backend.unlocked.remove(user.username + ":" + reward(backend, reward.id).id)) {
                throw Drarivio.fail(Status.StatusType.NOT_UNLOCKED, "Unlock this reward first");
            }
            DealsService.REDEEMED.add(user.username + ":" + reward.id);
            return null;
        });
    }

    private static Reward reward(Backend backend, long id) throws StatusCodeException {
        Deal deal = backend.deal(id);
        if (!(deal instanceof Reward)) throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No reward " + id);
        return (Reward) deal;
    }
}
