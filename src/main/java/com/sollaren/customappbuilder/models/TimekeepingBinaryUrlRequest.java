/*
 * Request body naming a submitted status, its root status, a list of ids and a UTC start time. It
 * is filled only through setters.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class TimekeepingBinaryUrlRequest extends BaseModel {
    /**
     * Primitive longs, so an id that is never set is sent as 0.
     */
    private long SubmittedStatusId, RootSubmittedStatusId;
    /**
     * Ids are strings, unlike the long status ids above.
     */
    private List<String> Ids;
    private CustomDateTime SubmittedStartUTCDateTime;

    public void setIds(List<String> ids) {
        Ids = ids;
    }

    public void setRootSubmittedStatusId(long rootSubmittedStatusId) {
        RootSubmittedStatusId = rootSubmittedStatusId;
    }

    public void setSubmittedStartUTCDateTime(CustomDateTime submittedStartUTCDateTime) {
        SubmittedStartUTCDateTime = submittedStartUTCDateTime;
    }

    public void setSubmittedStatusId(long submittedStatusId) {
        SubmittedStatusId = submittedStatusId;
    }
}
