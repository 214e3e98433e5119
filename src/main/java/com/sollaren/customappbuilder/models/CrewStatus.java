package com.sollaren.customappbuilder.models;

/**
 * One crew member's part of a crew timekeeping submission. The server answers a submission with
 * these, each carrying the ProcessingStatusId used to check that member's status later.
 */
public class CrewStatus extends BaseModel
{
    private long UserId;
    private long RootSubmittedStatusId;
    private long SubmittedStatusId;
    private CustomDateTime SubmittedStartUTCDateTime;
    private String ProcessingStatusId;

    public CrewStatus(long userId, long rootSubmittedStatusId, long submittedStatusId,
                      CustomDateTime submittedStartUTCDateTime, String processingStatusId)
    {
        UserId = userId;
        RootSubmittedStatusId = rootSubmittedStatusId;
        SubmittedStatusId = submittedStatusId;
        SubmittedStartUTCDateTime = submittedStartUTCDateTime;
        ProcessingStatusId = processingStatusId;
    }

    public String getProcessingStatusId()
    {
        return ProcessingStatusId;
    }

    public long getUserId()
    {
        return UserId;
    }
}
