/*
 * Holds a push registration record: its id, registration id, user id, request, state and
 * timestamp. Unlike most models here, it does not implement Serializable.
 */
package com.sollaren.customappbuilder.models;

public class PushRegItem extends BaseModel {
    private String regId, userId;
    private PushRegRequest request;
    private long id;
    /**
     * A plain int with no named values in this class, so 0 is both the default and whatever state
     * 0 means to its callers.
     */
    private int state;
    /**
     * Has a setter but no getter here.
     */
    private CustomDateTime timestamp;

    public long getId() {
        return id;
    }

    public String getRegId() {
        return regId;
    }

    public PushRegRequest getRequest() {
        return request;
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setRequest(PushRegRequest request) {
        this.request = request;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTimestamp(CustomDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
