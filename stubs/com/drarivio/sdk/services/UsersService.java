// Stand-in for the maker's SDK: user accounts kept by the in-process server.
package com.drarivio.sdk.services;

import android.content.Context;

import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsersService {
    /** The email addresses a password reset link was sent to. */
    public static final List<String> RESETS = new ArrayList<>();

    public static String getAnonymousUserId(Context context) {
        return Drarivio.anonymousUserId(context);
    }

    public static boolean isUserAnonymous(Context context) {
        return Drarivio.getUsername() == null || Drarivio.getUsername().equals(getAnonymousUserId(context));
    }

    public static void registerUser(User user, Callback<Void> callback) {
        Drarivio.call("registerUser", callback, backend -> {
            if (backend.findUser(user.username) != null) {
                throw Drarivio.fail(Status.StatusType.USER_ALREADY_EXISTS, "The username " + user.username + " is taken");
            }
            backend.users.add(Drarivio.copy(user));
            return null;
        });
    }

    /** Sends a password reset link to the email of the user with that username or email. */
    public static void resetPassword(String usernameOrEmail, Callback<Void> callback) {
        Drarivio.call("resetPassword", callback, backend -> {
            for (User user : backend.users) {
                if (usernameOrEmail.equals(user.username) || usernameOrEmail.equalsIgnoreCase(user.email)) {
                    if (user.email == null) break;
                    RESETS.add(user.email);
                    return null;
                }
            }
            throw Drarivio.fail(Status.StatusType.INVALID_USER, "No account with an email for " + usernameOrEmail);
        });
    }

    /** Checks the current credentials and makes that user (who must be the one named) the current one. */
    public static void getUser(String username, Callback<User> callback) {
        Drarivio.call("getUser", callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            if (username != null && !username.equals(user.username)) {
                throw Drarivio.fail(Status.StatusType.INVALID_USER, "Signed in as another user");
            }
            Drarivio.setCurrentUser(user);
            return user;
        });
    }

    /** Deletes the user, given a token that was issued to that user. */
    public static void deleteUser(String username, String token, Callback<Void> callback) {
        Drarivio.call("deleteUser", callback, backend -> {
            User user = backend.findUser(username);
            if (user == null || !username.equals(backend.tokens.get(token))) {
                throw Drarivio.fail(Status.StatusType.INVALID_USER, "Not allowed to delete " + username);
            }
            backend.users.remove(user);
            return null;
        });
    }

    public static void getUsersGroups(Callback<List<Group>> callback) {
        Drarivio.call("getUsersGroups", callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            List<Group> groups = new ArrayList<>();
            for (Group group : backend.groups) {
                Group copy = Drarivio.copy(group);
                copy.belongs = user.groupIds != null && user.groupIds.contains(group.id);
                groups.add(copy);
            }
            return groups;
        });
    }

    /** Updates the signed-in user's profile from field name -> value (fields not of User go to its attributes). */
    public static void updateUser(Map<String, String> params, Callback<User> callback) {
        Drarivio.call("updateUser", callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            for (Map.Entry<String, String> param : params.entrySet()) {
                String value = param.getValue();
                switch (param.getKey()) {
                    case "username": break;
                    case "email": user.email = value; break;
                    case "firstName": user.firstName = value; break;
                    case "lastName": user.lastName = value; break;
                    case "phone": user.phone = value; break;
                    case "companyName": user.companyName = value; break;
                    case "gender": user.gender = User.GenderType.valueOf(value); break;
                    default: user.attributes.put(param.getKey(), value);
                }
            }
            User copy = Drarivio.copy(user);
            Drarivio.setCurrentUser(copy);
            return copy;
        });
    }

    /** Makes the signed-in user a member of exactly the given groups that say they belong. */
    public static void updateUsersGroups(List<Group> groups, Callback<Void> callback) {
        Drarivio.call("updateUsersGroups", callback, backend -> {
            User user = Drarivio.signIn(backend, true);
            user.groupIds = new ArrayList<>();
            for (Group group : groups) {
                if (group.belongs) user.groupIds.add(group.id);
            }
            return null;
        });
    }
}
