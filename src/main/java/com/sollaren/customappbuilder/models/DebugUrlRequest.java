/*
 * Request body naming a debug file and the client's time stamp, serialized by Gson under the
 * capitalized field names.
 */
package com.sollaren.customappbuilder.models;

public class DebugUrlRequest extends BaseModel
{
    private CustomDateTime ClientTimeStamp;
    private String FileName;

    public void setClientTimeStamp(CustomDateTime clientTimeStamp)
    {
        ClientTimeStamp = clientTimeStamp;
    }

    public void setFileName(String fileName)
    {
        FileName = fileName;
    }
}
