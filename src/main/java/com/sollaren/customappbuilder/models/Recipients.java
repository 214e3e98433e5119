package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Users and groups a message is addressed to. Both lists start empty and are filled in place.
 */
public class Recipients extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<User> Users = new ArrayList<>();
    private List<Group> Groups = new ArrayList<>();

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Recipients)) {
            return false;
        }
        Recipients other = (Recipients) o;
        return Utilities.areListsEqual(Users, other.Users) && Utilities.areListsEqual(Groups, other.Groups);
    }

    public List<Group> getGroups()
    {
        return Groups;
    }

    /**
     * User names then group names, separated by ", ", e.g. "Ann, Bob, Drivers".
     */
    public String getNames()
    {
        StringBuilder sb = new StringBuilder();
        for (User user : Users) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(user.getName());
        }
        for (Group group : Groups) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(group.getName());
        }
        return sb.toString();
    }

    public List<User> getUsers()
    {
        return Users;
    }

    public boolean isEmpty()
    {
        return Users.isEmpty() && Groups.isEmpty();
    }

    /**
     * Lists the user and group ids, each followed by its name in parentheses when showNames is
     * set, e.g. "users=[3(Ann), 4(Bob)] groups=[7(Drivers)]".
     */
    public String toDebugString(boolean showNames)
    {
        StringBuilder sb = new StringBuilder("users=[");
        for (int i = 0; i < Users.size(); i++) {
            User user = Users.get(i);
            sb.append(i > 0 ? ", " : "").append(user.getId());
            if (showNames) {
                sb.append('(').append(user.getName()).append(')');
            }
        }
        sb.append("] groups=[");
        for (int i = 0; i < Groups.size(); i++) {
            Group group = Groups.get(i);
            sb.append(i > 0 ? ", " : "").append(group.getGroupId());
            if (showNames) {
                sb.append('(').append(group.getName()).append(')');
            }
        }
        return sb.append(']').toString();
    }
}
