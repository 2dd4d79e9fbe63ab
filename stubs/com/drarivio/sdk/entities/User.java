// Stand-in for the maker's SDK: a user account as the backend keeps it.
package com.drarivio.sdk.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class User implements Serializable {
    public enum GenderType { MALE, FEMALE, UNDECLARED }

    public String username;
    public String password;
    public String email;
    public String firstName;
    public String lastName;
    public String phone;
    public String companyName;
    public GenderType gender;
    public long points;
    public List<Long> groupIds;
    public HashMap<String, String> attributes = new HashMap<>();

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public GenderType getGender() {
        return gender;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Map<String, String> getAttributes() {
        return attributes == null ? new HashMap<String, String>() : attributes;
    }

    /** The profile fields that are set (username, firstName, ...) and the custom attributes. */
    public Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        String[][] fields = {{"username", username}, {"email", email}, {"firstName", firstName}, {"lastName", lastName},
                {"phone", phone}, {"companyName", companyName}, {"gender", gender == null ? null : gender.name()}};
        for (String[] field : fields) {
            if (field[1] != null) params.put(field[0], field[1]);
        }
        params.putAll(getAttributes());
        return params;
    }
}
