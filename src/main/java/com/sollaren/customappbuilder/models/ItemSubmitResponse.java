package com.sollaren.customappbuilder.models;

/**
 * Answer to a submitted item; the status of its processing is polled at StatusCheckUrl.
 */
public class ItemSubmitResponse extends BaseModel
{
    private String StatusCheckUrl;

    public String getStatusCheckUrl()
    {
        return StatusCheckUrl;
    }
}
