package com.sollaren.customappbuilder.models;

/**
 * Server status of one submitted message.
 */
public class MessageSubmitResponse extends BaseModel
{
    private long MessageId;
    private String Status;
    private String ErrorDetails;

    public String getErrorDetails()
    {
        return ErrorDetails;
    }

    public long getMessageId()
    {
        return MessageId;
    }

    public String getStatus()
    {
        return Status;
    }
}
