package com.sollaren.customappbuilder.models;

/**
 * Push registration body: the FCM token and the notification template JSON.
 */
public class PushRegRequest extends BaseModel
{
    private String PnsHandle;
    private String Template;

    public void setPnsHandle(String pnsHandle)
    {
        PnsHandle = pnsHandle;
    }

    public void setTemplate(String template)
    {
        Template = template;
    }
}
