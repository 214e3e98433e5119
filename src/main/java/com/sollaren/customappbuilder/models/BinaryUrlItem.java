package com.sollaren.customappbuilder.models;

/**
 * Upload URL of one binary; Id is the binary id, which is also its transport file name.
 */
public class BinaryUrlItem extends BaseUrlItem
{
    private String Id;
    private String Url;

    public String getId()
    {
        return Id;
    }

    public String getUrl()
    {
        return Url;
    }
}
