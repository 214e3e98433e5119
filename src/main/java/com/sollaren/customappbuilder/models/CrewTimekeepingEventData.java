package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * Data sent for one crew timekeeping action: the shared status, time, position and form values,
 * and one CrewStatus per crew member.
 */
public class CrewTimekeepingEventData extends BaseModel
{
    private long CompanyModuleId;
    private String ModuleVersion;
    private List<CrewStatus> CrewStatuses;
    private int StatusId;
    private Position Position;
    private CustomDateTime Time;
    private List<FormFieldData> FieldValues;

    public CrewTimekeepingEventData(long companyModuleId, String moduleVersion, List<CrewStatus> crewStatuses,
                                    int statusId, Position position, CustomDateTime time,
                                    List<FormFieldData> fieldValues)
    {
        CompanyModuleId = companyModuleId;
        ModuleVersion = moduleVersion;
        CrewStatuses = crewStatuses;
        StatusId = statusId;
        Position = position;
        Time = time;
        FieldValues = fieldValues;
    }
}
