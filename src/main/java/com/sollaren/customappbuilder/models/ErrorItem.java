package com.sollaren.customappbuilder.models;

public class ErrorItem
{
    private String ErrorCode;
    private String ErrorMessage;

    public String getErrorCode()
    {
        return ErrorCode;
    }

    public String getErrorMessage()
    {
        return ErrorMessage;
    }
}
