/*
 * Request body listing binary ids for one form header with a creation time. Gson writes the
 * capitalized field names as the JSON keys.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class BinaryUrlRequest extends BaseModel
{
    private CustomDateTime Created;
    private long FormHeaderId;
    private List<String> Ids;

    public void setCreated(CustomDateTime created)
    {
        Created = created;
    }

    public void setFormHeaderId(long formHeaderId)
    {
        FormHeaderId = formHeaderId;
    }

    public void setIds(List<String> ids)
    {
        Ids = ids;
    }
}
