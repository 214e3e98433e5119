/*
 * Describes one unit of outgoing data and follows its progress through sending. The numeric
 * dataType decides which predicate methods hold, while state, stateCount, stateTimestamp and
 * waitMask record where the item is in processing. Binary data types pair with URL data types, and
 * both map back to a base form type, so getBinaryUrlDataType, getFormDataType and the
 * is...DataType predicates must keep the same code sets in step. The timeout helpers turn
 * stateCount and an idle interval into elapsed time. getStatusCheckUrl rebuilds the status query
 * for crew timekeeping items from their per-entry processing ids.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.jobs.BaseJobWork;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TransportItem extends BaseModel {
    /**
     * Margin in milliseconds: isSendUrlExpired treats the send URL as expired 30 seconds before
     * sendUrlExpiration.
     */
    private static final int SEND_URL_EXPIRATION_OFFSET = 30000;
    /**
     * Three hours in milliseconds, compared against the summed elapsed time in
     * isSubmissionTimedOut.
     */
    private static final long SUBMISSION_TIMEOUT_MS = TimeUnit.HOURS.toMillis(3);
    /**
     * Three hours in milliseconds, compared against the linear elapsed time in
     * isStatusCheckTimedOut.
     */
    private static final long STATUS_CHECK_TIMEOUT_MS = TimeUnit.HOURS.toMillis(3);

    private long id;
    private long companyModuleId;
    private int dataType;
    private int binaryDataType;
    private String fileName;
    private String name;
    private Object data;
    private int state;
    private CustomDateTime stateTimestamp;
    private String sendUrl;
    private CustomDateTime sendUrlExpiration;
    private long entityId;
    private String filePath;
    /**
     * Bit set read by isWaitMaskClear.
     */
    private long waitMask;
    /**
     * Only incStateCount and setStateCount change it. Both timeout checks read it as a number of
     * idle intervals.
     */
    private int stateCount;
    private CrewSubmissionStatusCheck crewSubmissionStatusCheck;
    /**
     * Overwritten by getStatusCheckUrl for crew timekeeping items; otherwise it changes only
     * through setStatusCheckUrl.
     */
    private String statusCheckUrl;

    @Override
    public boolean equals(Object other) {
        // Compares every field. Two nulls count as equal, and non-null values use equals, except
        // crewSubmissionStatusCheck, which is compared by reference. Because getStatusCheckUrl can
        // overwrite statusCheckUrl, calling it may change the result.
        if (!(other instanceof TransportItem)) {
            return false;
        }

        TransportItem otherTransportItem = (TransportItem)other;

        if (id == otherTransportItem.id &&
            companyModuleId == otherTransportItem.companyModuleId &&
            entityId == otherTransportItem.entityId &&
            ((fileName != null && otherTransportItem.fileName != null && fileName.equals(otherTransportItem.fileName)) || (fileName == null && otherTransportItem.fileName == null)) &&
            ((name != null && otherTransportItem.name != null && name.equals(otherTransportItem.name)) || (name == null && otherTransportItem.name == null)) &&
            ((data != null && otherTransportItem.data != null && data.equals(otherTransportItem.data)) || (data == null && otherTransportItem.data == null)) &&
            state == otherTransportItem.state &&
            ((stateTimestamp != null && otherTransportItem.stateTimestamp != null && stateTimestamp.equals(otherTransportItem.stateTimestamp)) || (stateTimestamp == null && otherTransportItem.stateTimestamp == null)) &&
            dataType == otherTransportItem.dataType &&
            ((sendUrl != null && otherTransportItem.sendUrl != null && sendUrl.equals(otherTransportItem.sendUrl)) || (sendUrl == null && otherTransportItem.sendUrl == null)) &&
            ((sendUrlExpiration != null && otherTransportItem.sendUrlExpiration != null && sendUrlExpiration.equals(otherTransportItem.sendUrlExpiration)) || (sendUrlExpiration == null && otherTransportItem.sendUrlExpiration == null)) &&
            ((statusCheckUrl != null && otherTransportItem.statusCheckUrl != null && statusCheckUrl.equals(otherTransportItem.statusCheckUrl)) || (statusCheckUrl == null && otherTransportItem.statusCheckUrl == null)) &&
            ((filePath != null && otherTransportItem.filePath != null && filePath.equals(otherTransportItem.filePath)) || (filePath == null && otherTransportItem.filePath == null)) &&
            binaryDataType == otherTransportItem.binaryDataType &&
            waitMask == otherTransportItem.waitMask &&
            stateCount == otherTransportItem.stateCount &&
            crewSubmissionStatusCheck == otherTransportItem.crewSubmissionStatusCheck) {

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int. This agrees with equals, since equal items always share
        // an id.
        return (int)(id ^ (id >>> 32));
    }

    public int getBinaryDataType() {
        return binaryDataType;
    }

    // maps a binary data type to its matching binary url data type
    public int getBinaryUrlDataType() {
        // Each binary code accepted by isBinaryDataType maps to the code one higher, which is its
        // partner in isBinaryUrlDataType; for example, 13 gives 14. Any other dataType yields -1.
        int binaryUrlDataType = -1;

        if (dataType == 1) {
            binaryUrlDataType = 2;

        } else if (dataType == 13) {
            binaryUrlDataType = 14;

        } else if (dataType == 25) {
            binaryUrlDataType = 26;

        } else if (dataType == 15) {
            binaryUrlDataType = 16;

        } else if (dataType == 18) {
            binaryUrlDataType = 19;

        } else if (dataType == 21) {
            binaryUrlDataType = 22;

        } else if (dataType == 31) {
            binaryUrlDataType = 32;

        } else if (dataType == 28) {
            binaryUrlDataType = 29;
        }

        return binaryUrlDataType;
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public CrewSubmissionStatusCheck getCrewSubmissionStatusCheck() {
        return crewSubmissionStatusCheck;
    }

    public Object getData() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }

    public long getEntityId() {
        return entityId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    // maps a data type (and its binary variants) to the base form data type
    public int getFormDataType() {
        // The binary code and the URL code of a pair map to one base code; for example, 15 and 16
        // both give 3. The base codes themselves, and anything else unlisted, give -1. The eight
        // results are the codes needsSubmissionHistoryUpdate checks, apart from 23.
        int formDataType;

        if (dataType == 1 || dataType == 2) {
            formDataType = 0;

        } else if (dataType == 13 || dataType == 14) {
            formDataType = 12;

        } else if (dataType == 25 || dataType == 26) {
            formDataType = 24;

        } else if (dataType == 15 || dataType == 16) {
            formDataType = 3;

        } else if (dataType == 18 || dataType == 19) {
            formDataType = 17;

        } else if (dataType == 28 || dataType == 29) {
            formDataType = 27;

        } else if (dataType == 21 || dataType == 22) {
            formDataType = 20;

        } else if (dataType == 31 || dataType == 32) {
            formDataType = 30;

        } else {
            formDataType = -1;
        }

        return formDataType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    public CustomDateTime getSendUrlExpiration() {
        return sendUrlExpiration;
    }

    public String getStatusCheckUrl() {
        // Only crew timekeeping items that have a status check rebuild the URL. For other items,
        // or when no entry has a processing id, the previously stored statusCheckUrl is returned
        // unchanged.
        if (isCrewTimekeepingDataType() && crewSubmissionStatusCheck != null) {
            StringBuilder sb = new StringBuilder();
            boolean found = false;
            // cnt starts at the total entry count but drops only for entries that have an id, so a
            // '&' can follow the last id when some entries lack one; the trim below removes it.
            // For example, ids 5, none and 9 build "ids=5&ids=9&", which is trimmed to
            // "ids=5&ids=9".
            int cnt = crewSubmissionStatusCheck.getAll().size();

            for (Map.Entry<Long, CrewSubmissionDetail> entry : crewSubmissionStatusCheck.getAll().entrySet()) {
                CrewSubmissionDetail crewSubmissionDetail = entry.getValue();

                if (crewSubmissionDetail.getProcessingStatusId() != null) {
                    found = true;
                    sb.append("ids=").append(crewSubmissionDetail.getProcessingStatusId());
                    cnt--;

                    if (cnt > 0) {
                        sb.append("&");
                    }
                }
            }

            if (found) {
                if (sb.charAt(sb.length() - 1) == '&') {
                    sb.setLength(sb.length() - 1);
                }
                // The result is stored in the field, so the stored value, later calls and equals
                // all see it.
                statusCheckUrl = String.format("/api/v1/timekeeping/crew/submit/statuses?%s", sb.toString());
            }
        }

        return statusCheckUrl;
    }

    public int getState() {
        return state;
    }

    public int getStateCount() {
        return stateCount;
    }

    public CustomDateTime getStateTimestamp() {
        return stateTimestamp;
    }

    public long getWaitMask() {
        return waitMask;
    }

    public void incStateCount() {
        stateCount++;
    }

    public boolean isAudioBinaryDataType() {
        // Tests binaryDataType, a field separate from dataType; isImageBinaryDataType tests the
        // same field for 0.
        return (binaryDataType == 1);
    }

    public boolean isBinaryDataType() {
        // The eight binary codes. Each has a URL partner one higher in isBinaryUrlDataType.
        return (dataType == 1 ||
                dataType == 13 ||
                dataType == 25 ||
                dataType == 15 ||
                dataType == 18 ||
                dataType == 21 ||
                dataType == 28 ||
                dataType == 31);
    }

    public boolean isBinaryUrlDataType() {
        return (dataType == 2 ||
                dataType == 14 ||
                dataType == 26 ||
                dataType == 16 ||
                dataType == 19 ||
                dataType == 22 ||
                dataType == 29 ||
                dataType == 32);
    }

    public boolean isCrewTimekeepingBinaryUrlDataType() {
        // The crew timekeeping subset of the URL codes, which getFormDataType maps to 27 and 30.
        return (dataType == 29 ||
                dataType == 32);
    }

    public boolean isCrewTimekeepingDataType() {
        return (dataType == 27 ||
                dataType == 30);
    }

    public boolean isImageBinaryDataType() {
        return (binaryDataType == 0);
    }

    public boolean isMessageUpdateDataType() {
        return (dataType == 5 ||
                dataType == 6 ||
                dataType == 7);
    }

    public boolean isMultipartDataType() {
        // Every code used by the binary, URL and base-form groups, plus 8 and 9. Codes 5, 6, 7 and
        // 23 are not included.
        return (dataType == 9 ||
                dataType == 8 ||
                dataType == 2 ||
                dataType == 1 ||
                dataType == 0 ||
                dataType == 14 ||
                dataType == 13 ||
                dataType == 12 ||
                dataType == 24 ||
                dataType == 25 ||
                dataType == 26 ||
                dataType == 16 ||
                dataType == 15 ||
                dataType == 3 ||
                dataType == 19 ||
                dataType == 18 ||
                dataType == 17 ||
                dataType == 22 ||
                dataType == 21 ||
                dataType == 20 ||
                dataType == 27 ||
                dataType == 28 ||
                dataType == 29 ||
                dataType == 30 ||
                dataType == 31 ||
                dataType == 32);
    }

    public boolean isOrderStatusUpdateDataType() {
        return dataType == 23;
    }

    public boolean isSendUrlExpired() {
        // sendUrlExpiration must be set before calling, since its millis are read without a null
        // check. With an expiration at time T, the URL counts as expired from T minus 30000 ms
        // onward.
        return System.currentTimeMillis() >= sendUrlExpiration.getMillis() - SEND_URL_EXPIRATION_OFFSET;
    }

    public boolean isStatusCheckTimedOut(int idleIntervalMs) {
        // Linear elapsed time, for state 3 only. For example, 180 counts of 60000 ms reach exactly
        // 10,800,000 ms and time out.
        return state == 3 &&
               (idleIntervalMs * stateCount) >= STATUS_CHECK_TIMEOUT_MS;
    }

    public boolean isSubmissionTimedOut(BaseJobWork.StateEnum state, int idleIntervalMs) {
        boolean timedOut = false;

        if (state == BaseJobWork.StateEnum.ERROR) {
            // For the ERROR state, the elapsed time is summed as 1 + 2 + ... + (stateCount - 1)
            // intervals; any other state returns false. With a 60000 ms interval, stateCount 20
            // gives 19*20/2 = 190 minutes, which passes three hours. stateCount 19 gives 171
            // minutes and does not time out.
            int count = stateCount - 1;
            // count*(count+1) is always even, so dividing by 2 before multiplying loses nothing.
            int idleTimeoutMs = (count * (count + 1)) / 2 * idleIntervalMs;
            timedOut = (idleTimeoutMs >= SUBMISSION_TIMEOUT_MS);
        }

        return timedOut;
    }

    public boolean isTimekeepingBinaryDataType() {
        return (dataType == 15 ||
                dataType == 18 ||
                dataType == 21);
    }

    public boolean isTimekeepingBinaryUrlDataType() {
        return (dataType == 16 ||
                dataType == 19 ||
                dataType == 22);
    }

    public boolean isTimekeepingDataType() {
        return (dataType == 3 ||
                dataType == 17 ||
                dataType == 20);
    }

    public boolean isWaitMaskClear(long mask) {
        // True when every bit set in waitMask is also set in mask. For example, waitMask 0b101
        // with mask 0b100 leaves 0b001 and gives false, while mask 0b111 gives true. A zero
        // waitMask is always clear.
        return ((~mask & waitMask) == 0x00);
    }

    public boolean needsSubmissionHistoryUpdate() {
        // The eight base codes produced by getFormDataType, plus 23, which
        // isOrderStatusUpdateDataType also tests.
        return (dataType == 0 ||
                dataType == 12 ||
                dataType == 23 ||
                dataType == 24 ||
                dataType == 3 ||
                dataType == 17 ||
                dataType == 20 ||
                dataType == 27 ||
                dataType == 30);
    }

    public void setBinaryDataType(int binaryDataType) {
        this.binaryDataType = binaryDataType;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public void setCrewSubmissionStatusCheck(CrewSubmissionStatusCheck crewSubmissionStatusCheck) {
        this.crewSubmissionStatusCheck = crewSubmissionStatusCheck;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public void setSendUrlExpiration(CustomDateTime sendUrlExpiration) {
        this.sendUrlExpiration = sendUrlExpiration;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStateCount(int stateCount) {
        this.stateCount = stateCount;
    }

    public void setStateTimestamp(CustomDateTime stateTimestamp) {
        this.stateTimestamp = stateTimestamp;
    }

    public void setStatusCheckUrl(String statusCheckUrl) {
        this.statusCheckUrl = statusCheckUrl;
    }

    public void setWaitMask(long waitMask) {
        this.waitMask = waitMask;
    }
}
