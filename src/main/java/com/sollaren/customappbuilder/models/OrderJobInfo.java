/*
 * Holds counts of new, updated, silently updated and removed order jobs, plus one order job id.
 * allCountsZero and onlySilentUpdatesPresent test the mix of counts, and getOrderJobId gives the
 * id only when the counts point to a single job.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class OrderJobInfo extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private int newCount, updatedCount, updatedSilentCount, removedCount;
    /**
     * Starts at -1, the same value getOrderJobId returns when it withholds the id, so an unset id
     * and a withheld id look the same to callers.
     */
    private long orderJobId = -1;

    public long getOrderJobId() {
        // Only new and updated counts decide this; silent updates and removals are ignored. For
        // example, new 1 and updated 0 returns the stored id, while new 1 and updated 1 returns
        // -1.
        return newCount + updatedCount == 1 ? orderJobId : -1;
    }

    @Override
    public String toString() {
        return String.format("newCount=%d, updatedCount=%d, updatedSilentCount=%d, removedCount=%d", newCount, updatedCount, updatedSilentCount, removedCount);
    }

    public boolean allCountsZero() {
        return newCount == 0 && updatedCount == 0 && updatedSilentCount == 0 && removedCount == 0;
    }

    public int getNewCount() {
        return newCount;
    }

    public int getRemovedCount() {
        return removedCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public int getUpdatedSilentCount() {
        return updatedSilentCount;
    }

    /**
     * True only when there is at least one silent update and every other count is zero. For
     * example, silent 3 and removed 1 gives false.
     */
    public boolean onlySilentUpdatesPresent() {
        return newCount == 0 && updatedCount == 0 && updatedSilentCount > 0 && removedCount == 0;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public void setOrderJobId(long orderJobId) {
        this.orderJobId = orderJobId;
    }

    public void setRemovedCount(int removedCount) {
        this.removedCount = removedCount;
    }

    public void setUpdatedCount(int updatedCount) {
        this.updatedCount = updatedCount;
    }

    public void setUpdatedSilentCount(int updatedSilentCount) {
        this.updatedSilentCount = updatedSilentCount;
    }
}
