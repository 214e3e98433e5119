/*
 * Models one timekeeping event, the start or the end of a root status or a break, and builds it
 * from a state status plus its status definition. fromTimekeepingState copies ids from the state
 * and the status and picks the start or end timestamp and field values by the isStart flag. When
 * field values exist, it wraps them in a FormData and renders an HTML preview through IDataAccess
 * and HTMLGenerator. fromCrewTimekeepingState runs the same build and then tags the event with a
 * crew user. The remaining members are plain accessors that TimekeepingEventData and
 * TimekeepingSession read.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimekeepingEvent extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean legacyEvent;
    /**
     * Stays -1 until setId assigns an id; neither factory sets it.
     */
    private long Id = -1;
    private long CompanyModuleId;
    private String ModuleVersion;
    private long SessionId;
    private long SubmittedStatusId;
    private String StatusError;
    private long TransportEntityId;
    private String Status;
    private int StatusId;
    private boolean IsRoot;
    private boolean IsPaid;
    private boolean IsStart;
    private CustomDateTime StatusTimestamp;
    private CustomDateTime Timestamp;
    private Position Location;
    private FormData FormData;
    private long Duration;
    private boolean HasFormData;
    private String FormPreview;
    private boolean HasFormPreview;
    private boolean SessionClosed;
    /**
     * Stays 0 unless setCrewUserId is called, as fromCrewTimekeepingState does.
     */
    private long crewUserId;

    public TimekeepingEvent() {
    }

    public static TimekeepingEvent fromCrewTimekeepingState(
        long crewUserId, Context context, TimekeepingState timekeepingState,
        TimekeepingStateStatus stateStatus, TimekeepingStatusDefinition statusDefinition,
        boolean isStart, long moduleTransportEntityId, IDataAccess dataAccess) {
            // Builds the event exactly as fromTimekeepingState does, so all of its preconditions
            // apply here too; only the crew user id is added afterwards.
            TimekeepingEvent event = fromTimekeepingState(
                context, timekeepingState, stateStatus, statusDefinition, isStart,
                moduleTransportEntityId, dataAccess);
            event.setCrewUserId(crewUserId);
            return event;

    }

    public static TimekeepingEvent fromTimekeepingState(
        Context context, TimekeepingState timekeepingState, TimekeepingStateStatus stateStatus,
        TimekeepingStatusDefinition statusDefinition, boolean isStart, long moduleTransportEntityId,
        IDataAccess dataAccess) {
        TimekeepingEvent timekeepingEvent = new TimekeepingEvent();

        // Every event built here starts as Completed, and within this class only setStatus can
        // change that; TimekeepingSession.hasFailedEvents looks for a Status of Failed.
        timekeepingEvent.Status = "Completed";
        timekeepingEvent.CompanyModuleId = timekeepingState.getCompanyModuleId();
        timekeepingEvent.ModuleVersion = timekeepingState.getModuleVersion();
        timekeepingEvent.StatusId = stateStatus.getStatusId();
        timekeepingEvent.SubmittedStatusId = stateStatus.getSubmittedStatusId();

        // The session id is the root submitted status id of the state, so every event built from
        // the same state shares it.
        timekeepingEvent.SessionId = timekeepingState.getRootSubmittedStatusId();
        timekeepingEvent.TransportEntityId = moduleTransportEntityId;

        // IsRoot comes from comparing the status id with the root status id, not from the
        // definition's isRoot flag, while IsPaid does come from the definition.
        timekeepingEvent.IsRoot = stateStatus.getStatusId() == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID;
        timekeepingEvent.IsPaid = statusDefinition.isPaid();

        timekeepingEvent.IsStart = isStart;
        // Start and end take the same path, but one reads Start, StartFieldValues and the start
        // form, and the other reads End, EndFieldValues and the end form.
        if (isStart) {
            timekeepingEvent.Timestamp = stateStatus.getStart();
            // With no start field values FormData stays null, no preview is built and
            // HasFormPreview keeps false.
            if (stateStatus.getStartFieldValues() != null) {
                timekeepingEvent.FormData = new FormData();
                // The form header id is the module transport entity id, the same key used for the
                // section form items below.
                timekeepingEvent.FormData.setFormHeaderId(moduleTransportEntityId);
                timekeepingEvent.FormData.setFieldValues(stateStatus.getStartFieldValues());
                // Runs on the new FormData before the preview is rendered, so the preview sees the
                // values after this call.
                dataAccess.convertBigIntToDuration(statusDefinition.getStartForm(), timekeepingEvent.FormData);

                // Section form items for this entity are created just before the preview and
                // deleted right after it, so generateHTML must stay between the two calls; the
                // delete also runs when no preview is made.
                dataAccess.createSectionFormItemsFromFieldValues(moduleTransportEntityId, stateStatus.getStartFieldValues(), false);
                Form form = statusDefinition.getStartForm();
                // A missing start form, or one whose engine version is not supported, leaves
                // FormPreview null.
                if (form != null && form.isEngineVersionSupported()) {
                    // Needs a non-null Start timestamp whenever start field values are present.
                    timekeepingEvent.FormPreview = HTMLGenerator.generateHTML(context,
                        statusDefinition.getStartLabel(context), timekeepingEvent.Timestamp.getMillis(),
                        form, timekeepingEvent.FormData, null, moduleTransportEntityId);
                }
                dataAccess.deleteSectionFormItems(moduleTransportEntityId);

                // True only when a non-empty HTML string came back.
                timekeepingEvent.HasFormPreview = !TextUtils.isEmpty(timekeepingEvent.FormPreview);
            }
        } else {
            // End events take their time from End rather than from Start.
            timekeepingEvent.Timestamp = stateStatus.getEnd();
            if (stateStatus.getEndFieldValues() != null) {
                timekeepingEvent.FormData = new FormData();
                timekeepingEvent.FormData.setFormHeaderId(moduleTransportEntityId);
                timekeepingEvent.FormData.setFieldValues(stateStatus.getEndFieldValues());
                dataAccess.convertBigIntToDuration(statusDefinition.getEndForm(), timekeepingEvent.FormData);

                dataAccess.createSectionFormItemsFromFieldValues(moduleTransportEntityId, stateStatus.getEndFieldValues(), false);
                Form form = statusDefinition.getEndForm();
                if (form != null && form.isEngineVersionSupported()) {
                    timekeepingEvent.FormPreview = HTMLGenerator.generateHTML(context,
                        statusDefinition.getEndLabel(context), timekeepingEvent.Timestamp.getMillis(),
                        form, timekeepingEvent.FormData, null, moduleTransportEntityId);
                }
                dataAccess.deleteSectionFormItems(moduleTransportEntityId);

                timekeepingEvent.HasFormPreview = !TextUtils.isEmpty(timekeepingEvent.FormPreview);
            }
        }

        return timekeepingEvent;
    }

    /**
     * Delegates to FormData; with no form data it returns a new empty list, so callers never get
     * null.
     */
    public List<String> getBinaryIds(int binaryDataType) {
        if (FormData != null) {
            return FormData.getBinaryIds(binaryDataType);
        } else {
            return new ArrayList<>();
        }
    }

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public long getCrewUserId() {
        return crewUserId;
    }

    public long getDuration() {
        return Duration;
    }

    public FormData getFormData() {
        return FormData;
    }

    public String getFormPreview() {
        return FormPreview;
    }

    public boolean getHasFormPreview() {
        return HasFormPreview;
    }

    public long getId() { return Id; }

    public Position getLocation() {
        return Location;
    }

    public String getModuleVersion() {
        return ModuleVersion;
    }

    public long getSessionId() {
        return SessionId;
    }

    public String getStatus() {
        return Status;
    }

    public String getStatusError() {
        return StatusError;
    }

    public int getStatusId() {
        return StatusId;
    }

    public long getSubmittedStatusId() {
        return SubmittedStatusId;
    }

    public CustomDateTime getTimestamp() {
        return Timestamp;
    }

    public long getTransportEntityId() {
        return TransportEntityId;
    }

    /**
     * Reports the stored flag, which only setHasFormData changes; it is not derived from whether
     * FormData is set.
     */
    public boolean hasFormData() {
        return HasFormData;
    }

    public boolean isLegacyEvent() {
        return legacyEvent;
    }

    public boolean isPaid() {
        return IsPaid;
    }

    public boolean isRoot() {
        return IsRoot;
    }

    public boolean isSessionClosed() {
        return SessionClosed;
    }

    public boolean isStart() {
        return IsStart;
    }

    public void setCompanyModuleId(long companyModuleId) {
        CompanyModuleId = companyModuleId;
    }

    public void setCrewUserId(long crewUserId) {
        this.crewUserId = crewUserId;
    }

    public void setDuration(long duration) {
        Duration = duration;
    }

    public void setFormData(FormData formData) {
        FormData = formData;
    }

    public void setFormPreview(String formPreview) {
        FormPreview = formPreview;
    }

    public void setHasFormData(boolean hasFormData) {
        HasFormData = hasFormData;
    }

    public void setHasFormPreview(boolean hasFormPreview) {
        HasFormPreview = hasFormPreview;
    }

    public void setId(long id) {
        Id = id;
    }

    /**
     * Can only mark the event as legacy; nothing in the class clears the flag again, and
     * TimekeepingSession.hasLegacyEvents reads it.
     */
    public void setLegacyEvent() {
        this.legacyEvent = true;
    }

    public void setLocation(Position location) {
        Location = location;
    }

    public void setModuleVersion(String moduleVersion) {
        ModuleVersion = moduleVersion;
    }

    public void setPaid(boolean paid) {
        IsPaid = paid;
    }

    public void setRoot(boolean root) {
        IsRoot = root;
    }

    public void setSessionClosed(boolean sessionClosed) {
        SessionClosed = sessionClosed;
    }

    public void setSessionId(long sessionId) {
        SessionId = sessionId;
    }

    public void setStart(boolean start) {
        IsStart = start;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setStatusError(String statusError) {
        StatusError = statusError;
    }

    public void setStatusId(int statusId) {
        StatusId = statusId;
    }

    public void setStatusTimestamp(CustomDateTime statusTimestamp) {
        StatusTimestamp = statusTimestamp;
    }

    public void setSubmittedStatusId(long submittedStatusId) {
        SubmittedStatusId = submittedStatusId;
    }

    public void setTimestamp(CustomDateTime timestamp) {
        Timestamp = timestamp;
    }

    public void setTransportEntityId(long transportEntityId) {
        TransportEntityId = transportEntityId;
    }
}
