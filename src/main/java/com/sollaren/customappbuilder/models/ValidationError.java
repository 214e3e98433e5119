package com.sollaren.customappbuilder.models;

public class ValidationError
{
    private String Message;
    private String RuleId;
    private String PropertyName;
    private String Path;

    public String getMessage()
    {
        return Message;
    }

    public String getPath()
    {
        return Path;
    }

    public String getPropertyName()
    {
        return PropertyName;
    }

    public String getRuleId()
    {
        return RuleId;
    }
}
