package com.sollaren.customappbuilder.models;

/**
 * One transfer binary in a BinaryDataUrlRequest. Field names are the JSON keys.
 */
public class TransferBinaryDataUrlRequestItem
{
    private long FormHeaderId;
    private CustomDateTime FormCreatedUtc;
    private String BinaryId;
    private int DataType;

    public void setBinaryId(String binaryId)
    {
        BinaryId = binaryId;
    }

    public void setDataType(int dataType)
    {
        DataType = dataType;
    }

    public void setFormCreatedUtc(CustomDateTime formCreatedUtc)
    {
        FormCreatedUtc = formCreatedUtc;
    }

    public void setFormHeaderId(long formHeaderId)
    {
        FormHeaderId = formHeaderId;
    }
}
