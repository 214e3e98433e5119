package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/**
 * Server time used to detect a wrong device clock.
 */
public class UtcTimeResponse extends BaseModel
{
    @SerializedName(value = "utcDateAndTime", alternate = {"UtcDateAndTime"})
    private CustomDateTime utcDateAndTime;

    public CustomDateTime getUtcDateAndTime()
    {
        return utcDateAndTime;
    }
}
