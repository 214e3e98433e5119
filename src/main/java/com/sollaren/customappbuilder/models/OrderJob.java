/*
 * Holds one job of an order: identifiers, dates, scheduling, client, status fields, form values
 * and local sync state. Most members just read or write a field. The derived ones are getEndTime,
 * which adds DurationInMinutes to StartTime, and needsUpdate, which compares a supplied timestamp
 * with ModifiedDate. equals compares nearly every field but leaves out StartTime,
 * DurationInMinutes and ExternalId.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

public class OrderJob extends BaseModel implements Serializable
{
    /**
     * Fixed id for Java serialization of jobs. Writing a job succeeds only if each non-null field
     * value is itself serializable.
     */
    private static final long serialVersionUID = 1L;

    private long OrderId;
    private long OrderJobId;
    private CustomDateTime CreatedDate;
    private CustomDateTime ModifiedDate;
    private CustomDateTime OrderDate;
    private CustomDateTime StartTime;
    /**
     * Length of the job in minutes from StartTime. getEndTime adds it, and getDurationInMinutes
     * widens it to long.
     */
    private int DurationInMinutes;
    private String Distance;
    private String Num;
    private String ExternalId;
    private Client Client;
    private String StatusLabel;
    /**
     * Status, OrderJobStatusId, StatusLabel and StatusIsFinal are separate fields, and nothing
     * here keeps them consistent with one another; equals checks each one.
     */
    private int Status;
    private long OrderJobStatusId;
    private boolean StatusIsFinal;
    private String Type;
    private List<FormFieldData> FieldValues;
    private boolean HasFormData;
    private String ModifiedByUserId;
    private FormData FormData;
    private int FormDataStatusIndex;
    private boolean Deleted;
    private OrderJobStatusUpdate LastStatusUpdate = null;

    private List<FormFieldData> StatusFieldValues;
    /**
     * A new job starts as Read until setSyncStatus changes it, and this value takes part in
     * equals.
     */
    private SyncStatusType SyncStatus = SyncStatusType.Read;
    private long OrderDefinitionId;

    public OrderJob()
    {
    }

    /**
     * Stops at the first difference, checking ids and OrderJobStatusId first, then dates, number,
     * client, status, value lists, flags and form data. Object fields count as the same when both
     * are null, or both are non-null and equal. The lists rely on List.equals, so the order of
     * FieldValues and StatusFieldValues matters. ModifiedByUserId is compared last and its result
     * is returned directly.
     */
    @Override
    public boolean equals(Object obj)
    {
        OrderJob orderJob = (OrderJob)obj;

        if ( (OrderId != orderJob.OrderId) ||
             (OrderJobId != orderJob.OrderJobId) ||
             (OrderJobStatusId != orderJob.OrderJobStatusId) )
        {
            return false;
        }

        if ( ( (OrderDate == null) || (orderJob.OrderDate == null) || !OrderDate.equals(orderJob.OrderDate) ) &&
             ( (OrderDate != null) || (orderJob.OrderDate != null) ) )
        {
            return false;
        }

        if ( ( (CreatedDate == null) || (orderJob.CreatedDate == null) || !CreatedDate.equals(orderJob.CreatedDate) ) &&
             ( (CreatedDate != null) || (orderJob.CreatedDate != null) ) )
        {
            return false;
        }

        if ( ( (Num == null) || (orderJob.Num == null) || !Num.equals(orderJob.Num) ) &&
             ( (Num != null) || (orderJob.Num != null) ) )
        {
            return false;
        }

        if ( ( (Client == null) || (orderJob.Client == null) || !Client.equals(orderJob.Client) ) &&
             ( (Client != null) || (orderJob.Client != null) ) )
        {
            return false;
        }

        if (Status != orderJob.Status)
        {
            return false;
        }

        if ( ( (StatusFieldValues == null) || (orderJob.StatusFieldValues == null) || !StatusFieldValues.equals(orderJob.StatusFieldValues) ) &&
             ( (StatusFieldValues != null) || (orderJob.StatusFieldValues != null) ) )
        {
            return false;
        }

        if ( ( (FieldValues == null) || (orderJob.FieldValues == null) || !FieldValues.equals(orderJob.FieldValues) ) &&
             ( (FieldValues != null) || (orderJob.FieldValues != null) ) )
        {
            return false;
        }

        if ( ( (ModifiedDate == null) || (orderJob.ModifiedDate == null) || !ModifiedDate.equals(orderJob.ModifiedDate) ) &&
             ( (ModifiedDate != null) || (orderJob.ModifiedDate != null) ) )
        {
            return false;
        }

        if ( ( (Distance == null) || (orderJob.Distance == null) || !Distance.equals(orderJob.Distance) ) &&
             ( (Distance != null) || (orderJob.Distance != null) ) )
        {
            return false;
        }

        if (OrderDefinitionId != orderJob.OrderDefinitionId)
        {
            return false;
        }

        if ( ( (Type == null) || (orderJob.Type == null) || !Type.equals(orderJob.Type) ) &&
             ( (Type != null) || (orderJob.Type != null) ) )
        {
            return false;
        }

        if ( ( (StatusLabel == null) || (orderJob.StatusLabel == null) || !StatusLabel.equals(orderJob.StatusLabel) ) &&
                ( (StatusLabel != null) || (orderJob.StatusLabel != null) ) )
        {
            return false;
        }

        if (StatusIsFinal != orderJob.StatusIsFinal)
        {
            return false;
        }

        if ( ( (LastStatusUpdate == null) || (orderJob.LastStatusUpdate == null) || !LastStatusUpdate.equals(orderJob.LastStatusUpdate) ) &&
                ( (LastStatusUpdate != null) || (orderJob.LastStatusUpdate != null) ) )
        {
            return false;
        }

        if ( ( (SyncStatus == null) || (orderJob.SyncStatus == null) || !SyncStatus.equals(orderJob.SyncStatus) ) &&
             ( (SyncStatus != null) || (orderJob.SyncStatus != null) ) )
        {
            return false;
        }

        if (Deleted != orderJob.Deleted)
        {
            return false;
        }

        if ( ( (FormData == null) || (orderJob.FormData == null) || !FormData.equals(orderJob.FormData) ) &&
             ( (FormData != null) || (orderJob.FormData != null) ) )
        {
            return false;
        }

        if (HasFormData != orderJob.HasFormData)
        {
            return false;
        }

        if (FormDataStatusIndex != orderJob.FormDataStatusIndex)
        {
            return false;
        }

        // When both are set, the string comparison decides the result; otherwise the jobs are
        // equal only when both are null.
        if ( (ModifiedByUserId != null) && (orderJob.ModifiedByUserId != null) )
        {
            return ModifiedByUserId.equals(orderJob.ModifiedByUserId);
        }

        return (ModifiedByUserId == null) && (orderJob.ModifiedByUserId == null);
    }

    /**
     * Null when StartTime is unset; otherwise the result of StartTime.plusMinutes. For example, a
     * 09:00 start with DurationInMinutes 90 ends at 10:30.
     */
    public CustomDateTime getEndTime()
    {
        return (StartTime != null) ? StartTime.plusMinutes(DurationInMinutes) : null;
    }

    public Client getClient()
    {
        return Client;
    }

    public CustomDateTime getCreatedDate()
    {
        return CreatedDate;
    }

    public String getDistance()
    {
        return Distance;
    }

    /**
     * Returns the int field widened to long.
     */
    public long getDurationInMinutes()
    {
        return DurationInMinutes;
    }

    public String getExternalId() { return ExternalId; }

    public List<FormFieldData> getFieldValues()
    {
        return FieldValues;
    }

    public FormData getFormData()
    {
        return FormData;
    }

    public int getFormDataStatusIndex()
    {
        return FormDataStatusIndex;
    }

    public OrderJobStatusUpdate getLastStatusUpdate()
    {
        return LastStatusUpdate;
    }

    public String getModifiedByUserId()
    {
        return ModifiedByUserId;
    }

    public CustomDateTime getModifiedDate()
    {
        return ModifiedDate;
    }

    public String getNum()
    {
        return Num;
    }

    public CustomDateTime getOrderDate()
    {
        return OrderDate;
    }

    public long getOrderDefinitionId()
    {
        return OrderDefinitionId;
    }

    public long getOrderId()
    {
        return OrderId;
    }

    public long getOrderJobId()
    {
        return OrderJobId;
    }

    public long getOrderJobStatusId()
    {
        return OrderJobStatusId;
    }

    public CustomDateTime getStartTime()
    {
        return StartTime;
    }

    public int getStatus()
    {
        return Status;
    }

    public String getStatusLabel()
    {
        return StatusLabel;
    }

    public SyncStatusType getSyncStatus()
    {
        return SyncStatus;
    }

    public String getType()
    {
        return Type;
    }

    /**
     * Flag only; nothing here ties it to whether FormData is set.
     */
    public boolean hasFormData()
    {
        return HasFormData;
    }

    public boolean isDeleted()
    {
        return Deleted;
    }

    /**
     * Precondition: utcModifiedDate must not be null, since isAfter is called on it. Returns what
     * CustomDateTime.isAfter reports against the stored ModifiedDate. For example, a 10:05 server
     * time against a stored 10:00 gives true.
     */
    public boolean needsUpdate(CustomDateTime utcModifiedDate)
    {
        return utcModifiedDate.isAfter(ModifiedDate);
    }

    public void setClient(Client client)
    {
        Client = client;
    }

    public void setDeleted(boolean deleted)
    {
        Deleted = deleted;
    }

    public void setDistance(String distance)
    {
        Distance = distance;
    }

    public void setFormData(FormData formData)
    {
        FormData = formData;
    }

    public void setFormDataStatusIndex(int formDataStatusIndex)
    {
        FormDataStatusIndex = formDataStatusIndex;
    }

    public void setHasFormData(boolean hasFormData)
    {
        HasFormData = hasFormData;
    }

    public void setLastStatusUpdate(OrderJobStatusUpdate lastStatusUpdate)
    {
        LastStatusUpdate = lastStatusUpdate;
    }

    /**
     * Changing ModifiedDate moves the threshold that needsUpdate compares against, and it also
     * affects equals.
     */
    public void setModifiedDate(CustomDateTime modifiedDate)
    {
        ModifiedDate = modifiedDate;
    }

    public void setOrderDate(CustomDateTime orderDate)
    {
        OrderDate = orderDate;
    }

    public void setOrderDefinitionId(long orderDefinitionId)
    {
        OrderDefinitionId = orderDefinitionId;
    }

    public void setOrderJobId(long orderJobId)
    {
        OrderJobId = orderJobId;
    }

    public void setStatus(int status)
    {
        Status = status;
    }

    /**
     * Read back through statusIsFinal(), not through an accessor with a get or is prefix.
     */
    public void setStatusIsFinal(boolean statusIsFinal)
    {
        StatusIsFinal = statusIsFinal;
    }

    public void setStatusLabel(String statusLabel)
    {
        StatusLabel = statusLabel;
    }

    public void setSyncStatus(SyncStatusType syncStatus)
    {
        SyncStatus = syncStatus;
    }

    /**
     * Type here is a free-form String, not a ModuleType.
     */
    public void setType(String type)
    {
        Type = type;
    }

    public boolean statusIsFinal()
    {
        return StatusIsFinal;
    }
}
