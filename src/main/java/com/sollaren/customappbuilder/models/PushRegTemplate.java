package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * Data part of the push template. The JSON keys are the keys PushHandler reads from a received
 * push, and the values are the server's placeholders.
 */
public class PushRegTemplate extends BaseModel
{
    @SerializedName("pushType")
    private String pushType;
    @SerializedName("deviceSN")
    private String deviceSN;
    @SerializedName("moduleAction")
    private String moduleAction;
    @SerializedName("moduleType")
    private String moduleType;
    @SerializedName("companyModuleId")
    private String companyModuleId;

    public String getCompanyModuleId()
    {
        return companyModuleId;
    }

    public String getDeviceSN()
    {
        return deviceSN;
    }

    public String getModuleAction()
    {
        return moduleAction;
    }

    public String getPushType()
    {
        return pushType;
    }

    public void setCompanyModuleId(String companyModuleId)
    {
        this.companyModuleId = companyModuleId;
    }

    public void setDeviceSN(String deviceSN)
    {
        this.deviceSN = deviceSN;
    }

    public void setModuleAction(String moduleAction)
    {
        this.moduleAction = moduleAction;
    }

    public void setModuleType(String moduleType)
    {
        this.moduleType = moduleType;
    }

    public void setPushType(String pushType)
    {
        this.pushType = pushType;
    }
}
