/*
 * Holds one order job status record: its id, start and end times, status code, status form data
 * and a position. Only the id, start time and status have accessors here.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class OrderJobStatusUpdate extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private long OrderJobStatusId;
    private CustomDateTime EndTime, StartTime;
    /**
     * Boxed, so getStatus can return null when no status was set.
     */
    private Integer Status;
    private OrderFormData StatusFormData;
    /**
     * The field has the same name as its type. Where this class uses the plain name Position as an
     * expression, it refers to this field.
     */
    private Position Position;

    public long getOrderJobStatusId() {
        return OrderJobStatusId;
    }

    public CustomDateTime getStartTime() {
        return StartTime;
    }

    public Integer getStatus() {
        return Status;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public void setStartTime(CustomDateTime startTime) {
        StartTime = startTime;
    }

    public void setStatus(Integer status) {
        Status = status;
    }
}
