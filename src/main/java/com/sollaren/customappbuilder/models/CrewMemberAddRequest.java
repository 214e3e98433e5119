package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * The user ids to add to the crew.
 */
public class CrewMemberAddRequest extends BaseModel
{
    private List<Long> UserIds;

    public CrewMemberAddRequest(List<Long> userIds)
    {
        UserIds = userIds;
    }
}
