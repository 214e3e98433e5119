/*
 * Bundles the order, order job and status ids with a status code, start time and position for a
 * status change. It is filled through setters, and only the status id can be read back.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class OrderJobStatusUpdateData extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private long OrderId, OrderJobId, OrderJobStatusId;
    private CustomDateTime StartTime;
    private Integer Status;
    /**
     * The field name matches the type Position. In setPosition the unqualified name refers to this
     * field, not the type.
     */
    private Position Position;

    public long getOrderJobStatusId() {
        return OrderJobStatusId;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    public void setOrderJobStatusId(long orderJobStatusId) {
        OrderJobStatusId = orderJobStatusId;
    }

    public void setPosition(Position position) {
        Position = position;
    }

    public void setStartTime(CustomDateTime startTime) {
        StartTime = startTime;
    }

    public void setStatus(Integer status) {
        Status = status;
    }
}
