package com.sollaren.customappbuilder.models;

/**
 * A user found by the crew member search; Id is the user id.
 */
public class CrewMemberSearchResult extends BaseModel
{
    private long Id;
    private String Name;

    public long getId()
    {
        return Id;
    }

    public String getName()
    {
        return Name;
    }
}
