package com.sollaren.customappbuilder.models;

/**
 * Tracks one crew member's submission: its history record and, once the server has answered, the
 * processing status id to poll.
 */
public class CrewSubmissionDetail
{
    private long UserId;
    private long SubmissionHistoryId;
    private String ProcessingStatusId;

    public CrewSubmissionDetail(long userId, long submissionHistoryId, String processingStatusId)
    {
        UserId = userId;
        SubmissionHistoryId = submissionHistoryId;
        ProcessingStatusId = processingStatusId;
    }

    public String getProcessingStatusId()
    {
        return ProcessingStatusId;
    }

    public long getSubmissionHistoryId()
    {
        return SubmissionHistoryId;
    }

    public long getUserId()
    {
        return UserId;
    }

    public void setProcessingStatusId(String processingStatusId)
    {
        ProcessingStatusId = processingStatusId;
    }
}
