// Stand-in for the maker's server: the backend document (read with Gson) plus what the session changed.
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.entities.Promos;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Backend {
    List<String> apiKeys = new ArrayList<>();
    Map<String, String> settings = new HashMap<>();
    /** client code -> its settings overrides */
    Map<String, Map<String, String>> clientCodes = new HashMap<>();
    List<User> users = new ArrayList<>();
    List<Deal> deals = new ArrayList<>();
    List<Reward> rewards = new ArrayList<>();
    List<Location> locations = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Media> media = new ArrayList<>();
    List<Promos> promos = new ArrayList<>();
    List<Ad> ads = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    /** the device's inbox */
    List<InboxMessage> messages = new ArrayList<>();

    /** issued token -> username ("" for an app-only token) */
    transient Map<String, String> tokens = new HashMap<>();
    /** "username:rewardId" of the rewards bought and not yet redeemed */
    transient Set<String> unlocked = new HashSet<>();
    transient int adTurn;

    User findUser(String username) {
        for (User user : users) {
            if (user.username != null && user.username.equals(username)) return user;
        }
        return null;
    }

    /** A copy of that deal or reward (saying whether the current user unlocked it). */
    Deal deal(long id) throws StatusCodeException {
        for (Deal deal : deals) {
            if (deal.id == id) return Drarivio.copy(deal);
        }
        for (Reward reward : rewards) {
            if (reward.id == id) {
                Reward copy = Drarivio.copy(reward);
                copy.redeemable = unlocked.contains(Drarivio.getUsername() + ":" + id);
                return copy;
            }
        }
        throw Drarivio.fail(Status.StatusType.NOT_FOUND, "No deal " + id);
    }
}
