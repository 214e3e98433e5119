package com.sollaren.customappbuilder.models;

/**
 * Submission history details of an order job status or status form.
 */
public class OrderExtraInfo extends BaseModel
{
    private String JobNumber;
    private String CustomerName;
    private String Status;
    private boolean HasFormPreview;

    /**
     * Takes the job number, the client name and the job's current status label.
     */
    public static OrderExtraInfo fromOrderJob(OrderJob job, boolean hasFormPreview)
    {
        OrderExtraInfo info = new OrderExtraInfo();
        info.JobNumber = job.getNum();
        info.CustomerName = job.getClient() != null ? job.getClient().getName() : null;
        info.Status = job.getStatusLabel();
        info.HasFormPreview = hasFormPreview;
        return info;
    }

    public String getCustomerName()
    {
        return CustomerName;
    }

    public boolean getHasFormPreview()
    {
        return HasFormPreview;
    }

    public String getJobNumber()
    {
        return JobNumber;
    }

    public String getStatus()
    {
        return Status;
    }
}
