package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * One NFC record read by an NFC field: type name format, type, id and payload.
 */
public class NfcScan implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int TNF;
    private String Type;
    private String Id;
    private String Payload;

    public NfcScan(int tnf, String type, String id, String payload)
    {
        TNF = tnf;
        Type = type;
        Id = id;
        Payload = payload;
    }

    public String getId()
    {
        return Id;
    }

    public String getPayload()
    {
        return Payload;
    }

    public int getTnf()
    {
        return TNF;
    }

    public String getType()
    {
        return Type;
    }
}
