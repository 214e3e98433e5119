/*
 * Identifies a saved form by company module id, form id, name, version and timestamp. It neither
 * extends BaseModel nor implements Serializable.
 */
package com.sollaren.customappbuilder.models;

public class SavedFormDataItem {
    private long companyModuleId, formId;
    /**
     * name has only a setter, so it cannot be read back through this class.
     */
    private String name, version;
    private CustomDateTime timestamp;

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public long getFormId() {
        return formId;
    }

    public CustomDateTime getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(CustomDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
