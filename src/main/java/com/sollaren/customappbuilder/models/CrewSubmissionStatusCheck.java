package com.sollaren.customappbuilder.models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pending crew member submissions of one crew timekeeping transport item, keyed by user id.
 * Stored as JSON with the transport row.
 */
public class CrewSubmissionStatusCheck extends BaseModel
{
    private Map<Long, CrewSubmissionDetail> Details = new LinkedHashMap<>();

    public void add(CrewSubmissionDetail detail)
    {
        Details.put(detail.getUserId(), detail);
    }

    /**
     * Returns the detail with this processing status id, or null.
     */
    public CrewSubmissionDetail get(String processingStatusId)
    {
        if (processingStatusId != null) {
            for (CrewSubmissionDetail detail : Details.values()) {
                if (processingStatusId.equals(detail.getProcessingStatusId())) {
                    return detail;
                }
            }
        }
        return null;
    }

    public Map<Long, CrewSubmissionDetail> getAll()
    {
        return Details;
    }

    /**
     * Takes each member's processing status id from the server's answer. Statuses for users not
     * in this check are ignored.
     */
    public void process(CrewStatus[] crewStatuses)
    {
        for (CrewStatus crewStatus : crewStatuses) {
            CrewSubmissionDetail detail = Details.get(crewStatus.getUserId());
            if (detail != null) {
                detail.setProcessingStatusId(crewStatus.getProcessingStatusId());
            }
        }
    }

    /**
     * Drops the details whose processing status id is in the list.
     */
    public void remove(List<String> processingStatusIds)
    {
        Details.values().removeIf(detail -> processingStatusIds.contains(detail.getProcessingStatusId()));
    }
}
