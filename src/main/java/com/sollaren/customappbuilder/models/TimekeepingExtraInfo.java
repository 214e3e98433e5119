package com.sollaren.customappbuilder.models;

/**
 * Submission history details of a timekeeping event.
 */
public class TimekeepingExtraInfo extends BaseModel
{
    private long TimekeepingEventId;
    private boolean IsRoot;
    private boolean IsStart;
    private long RootDuration;
    private boolean HasFormPreview;

    public static TimekeepingExtraInfo create(TimekeepingEvent event, long rootDuration)
    {
        TimekeepingExtraInfo info = new TimekeepingExtraInfo();
        info.fill(event, rootDuration);
        return info;
    }

    protected void fill(TimekeepingEvent event, long rootDuration)
    {
        TimekeepingEventId = event.getId();
        IsRoot = event.isRoot();
        IsStart = event.isStart();
        RootDuration = rootDuration;
        HasFormPreview = event.getHasFormPreview();
    }

    public boolean getHasFormPreview()
    {
        return HasFormPreview;
    }

    public long getRootDuration()
    {
        return RootDuration;
    }

    public long getTimekeepingEventId()
    {
        return TimekeepingEventId;
    }

    public boolean isRoot()
    {
        return IsRoot;
    }

    public boolean isStart()
    {
        return IsStart;
    }
}
