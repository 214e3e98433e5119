package com.sollaren.customappbuilder.models;

/**
 * A crew member, or the crew leader when CrewLeader is set. Id is the member's user id.
 */
public class CrewMember extends BaseModel
{
    private long Id;
    private String Name;
    private boolean CrewLeader;

    public long getId()
    {
        return Id;
    }

    public String getName()
    {
        return Name;
    }

    public boolean isCrewLeader()
    {
        return CrewLeader;
    }

    public void setCrewLeader(boolean crewLeader)
    {
        CrewLeader = crewLeader;
    }
}
