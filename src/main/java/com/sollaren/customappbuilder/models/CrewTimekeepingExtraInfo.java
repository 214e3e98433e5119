package com.sollaren.customappbuilder.models;

/**
 * Submission history details of one crew member's timekeeping event; the form preview is the
 * generated HTML file name.
 */
public class CrewTimekeepingExtraInfo extends TimekeepingExtraInfo
{
    private String CrewMemberName;
    private String FormHtmlFileName;

    public static CrewTimekeepingExtraInfo create(TimekeepingEvent event, long rootDuration, String crewMemberName)
    {
        CrewTimekeepingExtraInfo info = new CrewTimekeepingExtraInfo();
        info.fill(event, rootDuration);
        info.CrewMemberName = crewMemberName;
        info.FormHtmlFileName = event.getFormPreview();
        return info;
    }

    public String getCrewMemberName()
    {
        return CrewMemberName;
    }

    public String getFormHtmlFileName()
    {
        return FormHtmlFileName;
    }
}
