/*
 * Represents a user parsed from JSON by fromJson. The capitalized field names serve as the JSON
 * keys Gson matches by default. Identity rests on Id plus UserId; Name is used for display and the
 * emptiness check.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.io.Serializable;

public class User extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1l;

    private int Id;
    private String Name;
    private int UserId;
    private ModuleType[] RoutingModuleTypes;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof User)) {
            return false;
        }

        User that = (User) o;

        // Name and RoutingModuleTypes are ignored, in line with hashCode, which combines the same
        // two ids.
        return (this.Id == that.Id && this.UserId == that.UserId);
    }

    @Override
    public int hashCode() {
        return 31 * Id + UserId;
    }

    public boolean hasRoutingModuleType(ModuleType moduleType) {
        boolean hasRoutingModuleType = false;

        // A missing routing list means no module type matches.
        if (RoutingModuleTypes != null) {
            for (ModuleType currModuleType : RoutingModuleTypes) {
                if (currModuleType == moduleType) {
                    hasRoutingModuleType = true;
                    break;
                }
            }
        }

        return hasRoutingModuleType;
    }

    public static User fromJson(String json) {
        User user = getGson().fromJson(json, User.class);
        return user;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public boolean isEmpty() {
        // Empty only when all three fields are unset; an empty Name alone is not enough.
        return TextUtils.isEmpty(Name) && Id == 0 && UserId == 0;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        // Returns null when Name is unset.
        return Name;
    }
}
