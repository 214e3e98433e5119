/*
 * Describes one order status: its index, label, type, linked form and the indexes of the statuses
 * it may lead to. isFinalStatus treats Complete and Cancelled types as final. equals compares
 * every field.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

public class OrderStatus extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Form Form;
    /**
     * Holds status indexes, matched against getIndex values, rather than OrderStatus objects.
     */
    private List<Integer> NextStatuses;
    private OrderStatusType StatusType;
    private int Index;
    private String Label;

    public Form getForm() {
        return Form;
    }

    public int getIndex() {
        return Index;
    }

    public String getLabel() {
        return Label;
    }

    public List<Integer> getNextStatuses() {
        return NextStatuses;
    }

    public OrderStatusType getStatusType() {
        return StatusType;
    }

    /**
     * A null StatusType is not final.
     */
    public boolean isFinalStatus() {
        return StatusType == OrderStatusType.Complete || StatusType == OrderStatusType.Cancelled;
    }


    public void setIndex(int index) {
        Index = index;
    }

    public void setLabel(String label) {
        Label = label;
    }

    @Override
    public String toString() {
        // Returns the label as is, so it can be null.
        return Label;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses getClass, so an instance of a subclass never equals a plain OrderStatus, even with
        // identical fields.
        if (obj == null || getClass() != obj.getClass()) return false;
        OrderStatus other = (OrderStatus) obj;
        // Each object field counts as equal when both sides are null or both are non-null and
        // equal. A null label never matches a non-null one.
        return StatusType == other.StatusType
                && Index == other.Index
                && ((Label != null && other.Label != null && Label.equals(other.Label)) || (Label == null && other.Label == null))
                && ((NextStatuses != null && other.NextStatuses != null && NextStatuses.equals(other.NextStatuses)) || (NextStatuses == null && other.NextStatuses == null))
                && ((Form != null && other.Form != null && Form.equals(other.Form)) || (Form == null && other.Form == null));
    }
}
