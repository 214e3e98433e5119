package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * Server-side state of one timekeeping session: its root submitted status id (the session id) and
 * the statuses recorded in it.
 */
public class TimekeepingState extends BaseModel
{
    private long CompanyModuleId;
    private String ModuleVersion;
    private long RootSubmittedStatusId;
    private List<TimekeepingStateStatus> Statuses;

    public long getCompanyModuleId()
    {
        return CompanyModuleId;
    }

    public String getModuleVersion()
    {
        return ModuleVersion;
    }

    public long getRootSubmittedStatusId()
    {
        return RootSubmittedStatusId;
    }

    public List<TimekeepingStateStatus> getStatuses()
    {
        return Statuses;
    }

    /**
     * Orders the statuses by start time, earliest first, so events are created in the order they
     * happened. Statuses without a start go last.
     */
    public void sortStatuses()
    {
        if (Statuses != null) {
            Statuses.sort((a, b) -> Long.compare(
                    a.getStart() != null ? a.getStart().getMillis() : Long.MAX_VALUE,
                    b.getStart() != null ? b.getStart().getMillis() : Long.MAX_VALUE));
        }
    }
}
