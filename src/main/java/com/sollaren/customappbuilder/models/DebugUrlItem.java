package com.sollaren.customappbuilder.models;

/**
 * Upload URL for a debug log or database zip.
 */
public class DebugUrlItem extends BaseUrlItem
{
    private String UrlForUploading;

    public String getUrlForUploading()
    {
        return UrlForUploading;
    }
}
