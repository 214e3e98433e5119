/*
 * Describes an order definition: its id, index, caption, version, engine version, list of status
 * definitions and attached Form. isEngineVersionSupported compares EngineVersion with the highest
 * engine this code accepts. getOrderStatus looks up a status by its index, and equals compares
 * every instance field.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class Order extends BaseModel
{
    /**
     * Highest engine version accepted; isEngineVersionSupported and getEngineVersionsStr both read
     * it.
     */
    private static final int SUPPORTED_ENGINE_VERSION = 3;

    private long OrderDefinitionId;
    private int Index;
    private String Caption;
    private String Version;
    private int EngineVersion;

    private List<OrderStatus> StatusDefinitions;
    private Form Form;

    /**
     * Compares every instance field. Object fields are equal when both are null, or both are
     * non-null and equal. StatusDefinitions uses List.equals, so the same statuses in another
     * order count as different.
     */
    @Override
    public boolean equals(Object obj)
    {
        Order order = (Order)obj;

        if ( (OrderDefinitionId != order.OrderDefinitionId) ||
                (Index != order.Index) )
        {
            return false;
        }

        if ( ( (Caption == null) || (order.Caption == null) || !Caption.equals(order.Caption) ) &&
                ( (Caption != null) || (order.Caption != null) ) )
        {
            return false;
        }

        if (EngineVersion != order.EngineVersion)
        {
            return false;
        }


        if ( ( (Version == null) || (order.Version == null) || !Version.equals(order.Version) ) &&
                ( (Version != null) || (order.Version != null) ) )
        {
            return false;
        }

        if ( ( (Form == null) || (order.Form == null) || !Form.equals(order.Form) ) &&
                ( (Form != null) || (order.Form != null) ) )
        {
            return false;
        }

        if ( (StatusDefinitions != null) && (order.StatusDefinitions != null) )
        {
            return StatusDefinitions.equals(order.StatusDefinitions);
        }

        return (StatusDefinitions == null) && (order.StatusDefinitions == null);
    }

    /**
     * Requires StatusDefinitions to be set. Returns the first status whose getIndex equals
     * statusIndex, or null when none does.
     */
    public OrderStatus getOrderStatus(int statusIndex)
    {
        for (OrderStatus status : StatusDefinitions)
        {
            if (status.getIndex() == statusIndex)
            {
                return status;
            }
        }

        return null;
    }

    public String getCaption()
    {
        return Caption;
    }

    public int getEngineVersion()
    {
        return EngineVersion;
    }

    /**
     * For example, EngineVersion 4 gives "Supported: 3 Actual: 4".
     */
    public String getEngineVersionsStr()
    {
        return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    public Form getForm()
    {
        return Form;
    }

    public int getIndex()
    {
        return Index;
    }

    public List<OrderStatus> getStatusDefinitions()
    {
        return StatusDefinitions;
    }

    public String getVersion()
    {
        return Version;
    }

    /**
     * For example, 3 passes and 4 fails. An EngineVersion that is never set stays 0 and passes.
     */
    public boolean isEngineVersionSupported()
    {
        return EngineVersion <= SUPPORTED_ENGINE_VERSION;
    }

    public void setCaption(String caption)
    {
        Caption = caption;
    }

    public void setEngineVersion(int engineVersion)
    {
        EngineVersion = engineVersion;
    }

    public void setForm(Form form)
    {
        Form = form;
    }

    public void setOrderDefinitionId(long orderDefinitionId)
    {
        OrderDefinitionId = orderDefinitionId;
    }

    public void setStatusDefinitions(List<OrderStatus> statusDefinitions)
    {
        StatusDefinitions = statusDefinitions;
    }

    public void setVersion(String version)
    {
        Version = version;
    }
}
