package com.sollaren.customappbuilder.models;

import java.util.List;
import java.util.Map;

/**
 * Crew timekeeping state: the leader, the members, each member's state keyed by user id as text,
 * and the timekeeping modules the states refer to.
 */
public class CrewTimekeepingStateData extends BaseModel
{
    private CrewMember CrewLeader;
    private List<CrewMember> CrewMembers;
    private Map<String, TimekeepingState> CrewTimekeepingState;
    private List<TimekeepingModule> CrewTimeKeepingModule;

    public CrewTimekeepingStateData(CrewMember crewLeader, List<CrewMember> crewMembers,
                                    Map<String, TimekeepingState> crewTimekeepingState,
                                    List<TimekeepingModule> crewTimeKeepingModule)
    {
        CrewLeader = crewLeader;
        CrewMembers = crewMembers;
        CrewTimekeepingState = crewTimekeepingState;
        CrewTimeKeepingModule = crewTimeKeepingModule;
    }

    public CrewMember getCrewLeader()
    {
        return CrewLeader;
    }

    public List<CrewMember> getCrewMembers()
    {
        return CrewMembers;
    }

    public List<TimekeepingModule> getCrewTimeKeepingModule()
    {
        return CrewTimeKeepingModule;
    }

    public Map<String, TimekeepingState> getCrewTimekeepingState()
    {
        return CrewTimekeepingState;
    }
}
