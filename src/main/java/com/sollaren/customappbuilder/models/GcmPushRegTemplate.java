package com.sollaren.customappbuilder.models;

/**
 * FCM message template; field names are the FCM payload keys.
 */
public class GcmPushRegTemplate extends BaseModel
{
    private PushRegTemplate data;
    private String collapse_key;
    private String priority;

    public void setCollapse_key(String collapse_key)
    {
        this.collapse_key = collapse_key;
    }

    public void setData(PushRegTemplate data)
    {
        this.data = data;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }
}
