/*
 * Records one submission in the history: ids, module type, name, data, preview, status details
 * with timestamps, status check URL, entry number and extra info. equals compares every field.
 * hashCode uses only the two ids, which keeps it consistent with equals. isFailed reads the status
 * text.
 */
package com.sollaren.customappbuilder.models;

public class SubmissionHistoryItem extends BaseModel {
    private long id, companyModuleId;
    private CustomDateTime statusTimestamp, createdTimestamp;
    private ModuleType moduleType;
    /**
     * status is free text. isFailed only recognizes the exact value "Failed".
     */
    private String name, data, status, previewData, statusCheckUrl, statusError, entryNumber;
    /**
     * Typed as BaseModel, so equals relies on whatever equals the actual subclass provides.
     */
    private BaseModel extraInfo;

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal to a plain
        // SubmissionHistoryItem with the same fields.
        if (!(obj instanceof SubmissionHistoryItem)) {
            return false;
        }
        SubmissionHistoryItem other = (SubmissionHistoryItem) obj;

        // Each object field counts as equal when both sides are null or both are non-null and
        // equal. Two items with the same ids but different status are therefore unequal.
        return this.id == other.id
                && this.companyModuleId == other.companyModuleId
                && ((this.name != null && other.name != null && this.name.equals(other.name)) || (this.name == null && other.name == null))
                && ((this.data != null && other.data != null && this.data.equals(other.data)) || (this.data == null && other.data == null))
                && ((this.previewData != null && other.previewData != null && this.previewData.equals(other.previewData)) || (this.previewData == null && other.previewData == null))
                && ((this.status != null && other.status != null && this.status.equals(other.status)) || (this.status == null && other.status == null))
                && ((this.statusError != null && other.statusError != null && this.statusError.equals(other.statusError)) || (this.statusError == null && other.statusError == null))
                && ((this.statusTimestamp != null && other.statusTimestamp != null && this.statusTimestamp.equals(other.statusTimestamp)) || (this.statusTimestamp == null && other.statusTimestamp == null))
                && ((this.statusCheckUrl != null && other.statusCheckUrl != null && this.statusCheckUrl.equals(other.statusCheckUrl)) || (this.statusCheckUrl == null && other.statusCheckUrl == null))
                && ((this.createdTimestamp != null && other.createdTimestamp != null && this.createdTimestamp.equals(other.createdTimestamp)) || (this.createdTimestamp == null && other.createdTimestamp == null))
                && this.moduleType == other.moduleType
                && ((this.extraInfo!= null && other.extraInfo != null && this.extraInfo.equals(other.extraInfo)) || (this.extraInfo== null && other.extraInfo == null))
                && ((this.entryNumber != null && other.entryNumber != null && this.entryNumber.equals(other.entryNumber)) || (this.entryNumber == null && other.entryNumber == null));
    }

    /**
     * Only id and companyModuleId feed the hash. Equal items always share it, but items that
     * differ only in status also collide. For example, id 1 and companyModuleId 2 give 31 × 1 + 2
     * = 33.
     */
    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + (int) (companyModuleId ^ (companyModuleId >>> 32));
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public CustomDateTime getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getData() {
        return data;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public BaseModel getExtraInfo() {
        return extraInfo;
    }

    public long getId() {
        return id;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public String getName() {
        return name;
    }

    public String getPreviewData() {
        return previewData;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusCheckUrl() {
        return statusCheckUrl;
    }

    public String getStatusError() {
        return statusError;
    }

    public CustomDateTime getStatusTimestamp() {
        return statusTimestamp;
    }

    public boolean isFailed() {
        // Case-sensitive, so "failed" or "FAILED" returns false. A null status also returns false.
        return status != null && status.equals("Failed");
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public void setCreatedTimestamp(CustomDateTime createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public void setExtraInfo(BaseModel extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreviewData(String previewData) {
        this.previewData = previewData;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusCheckUrl(String statusCheckUrl) {
        this.statusCheckUrl = statusCheckUrl;
    }

    public void setStatusError(String statusError) {
        this.statusError = statusError;
    }

    public void setStatusTimestamp(CustomDateTime statusTimestamp) {
        this.statusTimestamp = statusTimestamp;
    }
}
