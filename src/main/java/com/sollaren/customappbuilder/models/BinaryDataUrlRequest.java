package com.sollaren.customappbuilder.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for download URLs of binaries. The item type differs for transfers and orders; the
 * items are written with their own fields.
 */
public class BinaryDataUrlRequest<T> extends BaseModel
{
    private List<T> Binaries = new ArrayList<>();

    public List<T> getBinaries()
    {
        return Binaries;
    }
}
