// Stand-in for the maker's SDK: builds a User for registration.
package com.drarivio.sdk.entities;

public class UserBuilder {
    private final User mUser = new User();

    public UserBuilder() {
    }

    public UserBuilder(String username, String password) {
        mUser.username = username;
        mUser.password = password;
    }

    public UserBuilder setUsername(String username) {
        mUser.username = username;
        return this;
    }

    public UserBuilder setPassword(String password) {
        mUser.password = password;
        return this;
    }

    public UserBuilder setEmail(String email) {
        mUser.email = email;
        return this;
    }

    public UserBuilder setFirstName(String firstName) {
        mUser.firstName = firstName;
        return this;
    }

    public UserBuilder setLastName(String lastName) {
        mUser.lastName = lastName;
        return this;
    }

    public UserBuilder setGender(User.GenderType gender) {
        mUser.gender = gender;
        return this;
    }

    public User build() {
        return mUser;
    }
}
