/*
 * Groups one order Definition with its list of OrderJob entries and a
 * ClientCustomFieldsDefinition. The getters and setters only pass references through. The
 * @SerializedName on the lower-case field makes its serialized key ClientCustomFieldsDefinition.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDataItem extends BaseModel
{
    private Order Definition;
    private List<OrderJob> Jobs;

    @SerializedName("ClientCustomFieldsDefinition")
    private ClientCustomFieldsDefinition clientCustomFieldsDefinition;

    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition()
    {
        return clientCustomFieldsDefinition;
    }

    public Order getDefinition()
    {
        return Definition;
    }

    public List<OrderJob> getJobs()
    {
        return Jobs;
    }

    public void setClientCustomFieldsDefinition(ClientCustomFieldsDefinition clientCustomFieldsDefinition)
    {
        this.clientCustomFieldsDefinition = clientCustomFieldsDefinition;
    }

    public void setDefinition(Order definition)
    {
        Definition = definition;
    }

    public void setJobs(List<OrderJob> jobs)
    {
        Jobs = jobs;
    }
}
