package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewSubmissionDetail;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-table writes are wrapped in userDatabase transactions. Broadcasts, notifications and job
 * starts happen after endTransaction.
 */
public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private SettingsTable settingsTable;
    private UtilTable utilTable;
    private Database userDatabase;
    private ModulesTable modulesTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private MessagesTable messagesTable;
    private CrewMemberTable crewMemberTable;
    private TransportTable transportTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private PushRegTable pushRegTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private TimekeepingSession timekeepingSession;
    private final Object trackingScheduleSyncObj = new Object();

    @Override
    public void submitTimekeepingEvent(Context context, TimekeepingEvent event, Form form, FormData formData) {
        FormData submitFormData = formData;
        Log.debug("Submit timekeeping event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}",
                event.getSessionId(), event.getTimestamp().toString(), event.isRoot(),
                event.isPaid(), event.isStart(), event.isLegacyEvent());
        this.copySectionFormItems(form, formData);
        com.sollaren.customappbuilder.models.Module module = this.modulesTable.getModule(event.getCompanyModuleId());
        TimekeepingStatusDefinition statusDefinition = this.getModuleTimekeeingDefinition(event.getCompanyModuleId(),
                event.getModuleVersion()).findStatusDefinitionByStatusId(event.getStatusId());
        String label = event.isStart() ? statusDefinition.getStartLabel(context) : statusDefinition.getEndLabel(context);
        String formPreview = null;
        if (formData != null) {
            formPreview = HTMLGenerator.generateHTML(context, label, event.getTimestamp().getMillis(), form, formData,
                    null, formData.getFormHeaderId());
        }
        event.setFormData(formData);
        event.setHasFormData(formData != null);
        event.setFormPreview(formPreview);
        event.setHasFormPreview(!TextUtils.isEmpty(formPreview));
        // An event without a location falls back to the last known position.
        if (event.getLocation() == null) {
            event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
        }
        TimekeepingSession session = this.getTimekeepingSession(event.getSessionId(), false, false);
        // lastEvent is read before this event is stored, so it is the earlier event for the same
        // status. A non-root end event reuses its submitted status id below and its timestamp for
        // URL requests, so such an event needs a prior event or this method throws.
        TimekeepingEvent lastEvent = session.getLastEvent(event.getStatusId(), event.getId());
        event.setStatus("Pending");
        if (event.isLegacyEvent() && event.getFormData() != null) {
            submitFormData = event.getFormData();
        }

        // Everything from id assignment through the history row and form cleanup is written in one
        // transaction, so a failure queues no partial event. The transport job and the session
        // swap run only after endTransaction.
        this.userDatabase.get().beginTransaction();

        TimekeepingSession updatedSession;
        try {
            long entityId;
            // With form data, the entity id is the form header id, so the transport rows, the
            // history row and the section form cleanup all share one key. Without form data a
            // fresh id is allocated.
            if (submitFormData != null) {
                entityId = submitFormData.getFormHeaderId();
            } else {
                entityId = this.getNewEntityId();
            }
            event.setTransportEntityId(entityId);
            // Submitted status ids pair starts with ends. A root event takes the session id, a
            // start gets a new id, and an end copies the id of the start it closes.
            if (event.isRoot()) {
                event.setSubmittedStatusId(session.getSessionId());
            } else if (event.isStart()) {
                event.setSubmittedStatusId(this.getNewEntityId());
            } else {
                event.setSubmittedStatusId(lastEvent.getSubmittedStatusId());
            }
            // New events are inserted with crew user id -1. Legacy events already exist, so only
            // their ids are updated.
            if (!event.isLegacyEvent()) {
                event.setCrewUserId(-1L);
                event.setId(this.addTimekeepingEvent(event, true));
            } else {
                this.timekeepingTable.updateIds(event);
            }

            // The session is reloaded after the insert, so the root duration and active flag
            // include this event.
            updatedSession = this.getTimekeepingSession(event.getSessionId(), false, false);
            long rootDuration = updatedSession.getRootDuration();
            boolean active = updatedSession.isActive();
            TimekeepingEvent rootEvent = updatedSession.getRootEvent(true);
            // Both root events get the same duration. They are flagged finished once the session
            // is no longer active.
            this.timekeepingTable.updateDuration(rootEvent.getId(), rootDuration, !active);
            TimekeepingEvent otherRootEvent = updatedSession.getRootEvent(false);
            if (otherRootEvent != null) {
                this.timekeepingTable.updateDuration(otherRootEvent.getId(), rootDuration, !active);
            }

            // One timestamp is shared by every row queued for this event.
            long timestamp = System.currentTimeMillis();
            List<String> audioIds = event.getBinaryIds(1);
            List<String> imageIds = event.getBinaryIds(0);
            long waitMask = 0L;
            if (audioIds.size() > 0) {
                for (String binaryId : audioIds) {
                    // Start and end events use separate data types for each row kind: 17, 18 and
                    // 19 for a start; 20, 21 and 22 for an end.
                    this.transportTable.submitFile("Timekeeping Form Audio", 0L, entityId, binaryId,
                            event.isStart() ? 18 : 21, 0, timestamp, null, 1);
                }
                TimekeepingBinaryUrlRequest urlRequest = new TimekeepingBinaryUrlRequest();
                urlRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
                urlRequest.setSubmittedStatusId(event.getSubmittedStatusId());
                if (event.isStart()) {
                    urlRequest.setSubmittedStartUTCDateTime(event.getTimestamp().toUtc());
                } else {
                    urlRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().toUtc());
                }
                urlRequest.setIds(audioIds);
                this.transportTable.submitData("Timekeeping Audio URL Req", 0L, entityId, urlRequest.toJson(),
                        event.isStart() ? 19 : 22, 2, timestamp, null, 1, 0L);
                // waitMask collects one bit per binary kind present: the audio bit here, the image
                // bit OR-ed in below. With both kinds, the event row waits on both URL requests.
                waitMask = this.binaryDataTypeToWaitMask(1) | 0L;
            }
            if (imageIds.size() > 0) {
                for (String binaryId : imageIds) {
                    this.transportTable.submitFile("Timekeeping Form Image", 0L, entityId, binaryId,
                            event.isStart() ? 18 : 21, 0, timestamp, null, 0);
                }
                TimekeepingBinaryUrlRequest urlRequest = new TimekeepingBinaryUrlRequest();
                urlRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
                urlRequest.setSubmittedStatusId(event.getSubmittedStatusId());
                if (event.isStart()) {
                    urlRequest.setSubmittedStartUTCDateTime(event.getTimestamp().toUtc());
                } else {
                    urlRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().toUtc());
                }
                urlRequest.setIds(imageIds);
                this.transportTable.submitData("Timekeeping Image URL Req", 0L, entityId, urlRequest.toJson(),
                        event.isStart() ? 19 : 22, 2, timestamp, null, 0, 0L);
                waitMask |= this.binaryDataTypeToWaitMask(0);
            }

            // The event itself waits for binary URL requests, if there are any
            String eventJson = TimekeepingEventData.fromTimekeepingEvent(event, lastEvent).toJson();
            // Only an event with no attachments is queued at state 2 directly. With audio or
            // images it starts at 0 with waitMask set, and updateTransportBinUrls moves it to 2
            // later.
            this.transportTable.submitData("Timekeeping", updatedSession.getCompanyModuleId(), entityId, eventJson,
                    event.isStart() ? 17 : 20, audioIds.size() <= 0 && imageIds.size() <= 0 ? 2 : 0,
                    timestamp, null, -1, waitMask);
            this.submissionHistoryTable.saveData(entityId, updatedSession.getCompanyModuleId(), label, eventJson,
                    formPreview, "Pending", timestamp, ModuleType.TimeKeeping,
                    TimekeepingExtraInfo.create(event, rootDuration));
            // When the session ends, this module's timekeeping definition is deleted, but only
            // while more than one definition is stored.
            if (!updatedSession.isActive() && this.moduleTimekeepingTable.getCount() > 1) {
                this.moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(),
                        module.getVersion(), false);
            }
            if (submitFormData != null) {
                // Section form items are deleted inside the transaction, so they survive if the
                // submit rolls back.
                this.deleteSectionFormItems(submitFormData.getFormHeaderId());
            }
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
        // The session is replaced under trackingScheduleSyncObj, so code holding that lock sees
        // the post-submit session.
        synchronized (this.trackingScheduleSyncObj) {
            this.timekeepingSession = updatedSession;
        }
        this.checkTrackingSchedule();
    }

    @Override
    public void toggleUseSimulatedCardReader() {
        int useSimulatedReader = this.settingsTable.getInt("use_simulated_reader");
        // 1 - value flips 0 and 1. This assumes the stored value is 0 or 1; a stored 2 would
        // become -1.
        this.settingsTable.set("use_simulated_reader", 1 - useSimulatedReader);
    }

    @Override
    public void unregisterPush() {
        String userId = this.getUserId();
        Log.debug("Unregister push: userId: {}", userId);
        // Only the stored registration state is changed here; PushRegJob does the remaining work.
        this.pushRegTable.updateRegState(userId, System.currentTimeMillis(), 3);
        PushRegJob.startJob();
    }

    @Override
    public void updateCrew(CrewMember crewLeader, List<CrewMember> crewMembers) {
        // The delete and the re-add share one transaction. It commits only if neither step set
        // failed, so the table is never left empty by a half-finished update.
        this.userDatabase.get().beginTransaction();
        try {
            boolean failed;
            try {
                if (false) {
                    throw (IOException) null;
                }
                Log.debug("Deleting all crew members");
                this.crewMemberTable.deleteAll();
                Log.debug("Finished deleting all crew members");
                failed = false;
            } catch (IOException e) {
                Log.error("updateCrewMembers() Delete all failed", e);
                failed = true;
            }
            // Any list entry with the leader's id is removed before the leader is appended with
            // the leader flag, so the leader is stored once. crewMembers must be non-null and
            // mutable.
            if (crewLeader != null) {
                Log.debug("Updating CrewMemberTable crewLeaderId:{}", crewLeader.getId());
                crewLeader.setCrewLeader(true);
                int size = crewMembers.size();
                for (int i = 0; i < size; i++) {
                    if (crewMembers.get(i).getId() == crewLeader.getId()) {
                        crewMembers.remove(i);
                        break;
                    }
                }
                crewMembers.add(crewLeader);
            }
            Log.debug("Updating CrewMemberTable crewleader + crewMembers count: {}", crewMembers.size());
            try {
                if (false) {
                    throw (IOException) null;
                }
                this.crewMemberTable.add(crewMembers);
            } catch (IOException e) {
                Log.error("updateCrewMembers() CrewMembersList", e);
                failed = true;
            }
            if (!failed) {
                this.userDatabase.get().setTransactionSuccessful();
            }
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateCrewTimekeepingEventIds(TimekeepingEvent event) {
        this.userDatabase.get().beginTransaction();
        try {
            if (false) {
                throw (IOException) null;
            }
            this.crewTimekeepingTable.updateIds(event);
            this.userDatabase.get().setTransactionSuccessful();
        } catch (IOException e) {
            Log.error("updateCrewTimekeepingEventIds() ", e);
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateLastSettingsRefreshAt() {
        long timestamp = System.currentTimeMillis();
        Log.debug("Setting last setttings refresh at: {}", timestamp);
        this.settingsTable.set("last_settings_refresh_at", timestamp);
    }

    @Override
    public void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] responses) {
        // The transport row and all message statuses commit together.
        this.userDatabase.get().beginTransaction();
        try {
            this.updateTransportState(context, item, 5, null, false, null);
            for (MessageSubmitResponse response : responses) {
                this.messagesTable.updateStatus(response.getMessageId(), response.getStatus(),
                        response.getErrorDetails());
            }
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updatePushRegId(PushRegItem item, String pushRegId) {
        Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}", item.getId(), item.getUserId(), pushRegId);
        PushRegTemplate template = new PushRegTemplate();
        // The placeholders are stored as literal text. For example, the collapse key becomes
        // "$(Type)+$(DeviceSN)+$(ModuleAction)+$(CompanyModuleId)"; the module type is not part of
        // it.
        template.setPushType("$(Type)");
        template.setDeviceSN("$(DeviceSN)");
        template.setModuleAction("$(ModuleAction)");
        template.setModuleType("$(ModuleType)");
        template.setCompanyModuleId("$(CompanyModuleId)");
        GcmPushRegTemplate gcmTemplate = new GcmPushRegTemplate();
        gcmTemplate.setData(template);
        gcmTemplate.setCollapse_key(template.getPushType() + "+" + template.getDeviceSN() + "+"
                + template.getModuleAction() + "+" + template.getCompanyModuleId());
        gcmTemplate.setPriority("high");
        PushRegRequest request = new PushRegRequest();
        // The PNS handle comes from the stored gcm_reg_id, not from pushRegId. pushRegId is saved
        // alongside it with state 2.
        request.setPnsHandle(this.utilTable.getString("gcm_reg_id"));
        request.setTemplate(gcmTemplate.toJson());
        this.pushRegTable.updateRegId(item.getId(), pushRegId, System.currentTimeMillis(), 2, request);
    }

    @Override
    public void updatePushRegIfAppWasUpdated() {
        int versionCode = this.getAppVersionCode();
        // Builds with a version code below 552 skip this. An existing registration is expired;
        // without one, a fresh registration starts.
        if (this.appWasUpdated() && versionCode >= 552) {
            PushRegItem regItem = this.pushRegTable.getByUserId(this.getUserId(), 4, false);
            if (regItem != null) {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), push reg exists - updating", versionCode);
                this.expirePushRegId(regItem);
            } else {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), no push reg exists - registering", versionCode);
                this.registerPush();
            }
        }
    }

    @Override
    public void updateTransportBinUrls(TransportItem item, BinaryUrlItem[] urlItems) {
        this.userDatabase.get().beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            for (BinaryUrlItem urlItem : urlItems) {
                // An expired URL is only logged; it is still saved.
                if (urlItem.checkExpirationDate()) {
                    Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(),
                            urlItem.getUrl());
                }
            }
            this.transportTable.updatBinaryUrls(urlItems, 2, timestamp);
            int formDataType = item.getFormDataType();
            // This assumes at least one form row exists for this entity and form data type. An
            // empty result throws.
            TransportItem formItem = (TransportItem) this.transportTable.getByEntityIdAndDataType(item.getEntityId(),
                    formDataType, false).get(0);
            long waitMask = this.binaryDataTypeToWaitMask(item.getBinaryDataType());
            if (formItem.isWaitMaskClear(waitMask)) {
                this.transportTable.updateState(formItem.getId(), 2, timestamp);
            }
            this.transportTable.updateWaitMaskBits(formItem.getId(), waitMask, false);
            // The URL request row is moved to state 4 only after its wait bits are handled on the
            // form row.
            this.transportTable.updateState(item.getId(), 4, timestamp);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateTransportDebugUrl(TransportItem item, DebugUrlItem urlItem) {
        this.userDatabase.get().beginTransaction();
        try {
            // An expired URL is only logged; it is still saved.
            if (urlItem.checkExpirationDate()) {
                Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(),
                        urlItem.getUrlForUploading());
            }
            this.transportTable.updatDebugUrl(item.getEntityId(), 8, urlItem, 2, System.currentTimeMillis());
            this.transportTable.updateState(item.getId(), 4, System.currentTimeMillis());
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateTransportState(Context context, TransportItem item, int newState, String statusNote, boolean binaryMaskUpdate, CrewStatus[] crewStatuses) {
        this.updateTransportState(context, item, newState, statusNote, binaryMaskUpdate, System.currentTimeMillis(), crewStatuses);
    }

    @Override
    public void updateTransportStatus(Context context, TransportItem item, String status, String errorDetails, String sessionId) {
        boolean timekeepingFailure = false;
        boolean transferFormFailure = false;
        boolean orderStatusDeleted = false;
        long deletedFormHeaderId = -1L;
        // Failures are classified before the transaction. A transfer form failure needs
        // InvalidStatusSubmissionTimeTag in the details; an order status loss needs
        // OrderAssignedToAnotherUser.
        if (item.getDataType() == 0) {
            if (status.equals("Failed") && errorDetails != null && errorDetails.contains("InvalidStatusSubmissionTimeTag")) {
                transferFormFailure = true;
                if (item.getData() != null) {
                    FormData formData = BaseModel.fromJson(item.getData().toString(), FormData.class);
                    if (formData != null) {
                        deletedFormHeaderId = formData.getFormHeaderId();
                    }
                }
            }
        } else if (item.isOrderStatusUpdateDataType() && status.equals("Failed") && errorDetails != null && errorDetails.contains("OrderAssignedToAnotherUser")) {
            orderStatusDeleted = true;
        }

        this.userDatabase.get().beginTransaction();

        int newState;
        try {
            long timestamp = System.currentTimeMillis();
            if (item.needsSubmissionHistoryUpdate()) {
                this.submissionHistoryTable.updateStatus(item.getEntityId(), status, errorDetails, timestamp, sessionId);
                if (item.isTimekeepingDataType()) {
                    this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetails, timestamp);
                    if (status.equals("Failed")) {
                        timekeepingFailure = true;
                    }
                } else if (transferFormFailure && deletedFormHeaderId != -1L) {
                    this.markTransferFormDeleted(deletedFormHeaderId, false);
                }
            }

            // A null status, or any status other than Completed or Failed, leaves the item at
            // state 3.
            if (status != null && (status.equals("Completed") || status.equals("Failed"))) {
                newState = 5;
            } else {
                newState = 3;
            }

            this.updateTransportState(context, item, newState, (String)null, false, timestamp, (CrewStatus[])null);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        this.sendUpdateBroadcast(item.getDataType());
        if (newState == 4 || newState == 5) {
            this.deleteBinaryFiles(context, item);
        }

        Intent i;
        // Only one notification is raised, in this order of precedence: timekeeping, then
        // transfer, then order.
        if (timekeepingFailure) {
            TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        } else if (transferFormFailure) {
            // While the transfer list is visible, it is told to refresh through a broadcast
            // carrying submission_failure instead of a notification.
            if (!AppVisibilityMonitor.getInstance().isFragmentVisible(TransferListFragment.class)) {
                TransferActivity.createTransferSubmissionFailedNotification(context, item.getCompanyModuleId());
            } else {
                i = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
                i.putExtra("submission_failure", true);
                Broadcast.send(i);
            }
        } else if (orderStatusDeleted) {
            OrderActivity.createOrderStatusSubmissionFailedNotification(context);
        }

    }

    @Override
    public void updateTransportStatuses(Context context, TransportItem item, StatusCheckResponse[] responses, String errorCode, String errorDetails) {
        long timestamp = System.currentTimeMillis();
        boolean isCrewTimeKeepingFailure = false;
        this.userDatabase.get().beginTransaction();

        int newState;
        try {
            List<String> processingStatusIds = new ArrayList<>();
            int length;
            int i;
            // There are three outcomes. With responses, finished ids are removed and the item
            // reaches 5 once none remain. With no responses and no error details, it stays at 3 to
            // be checked again. With no responses but error details, every pending crew detail is
            // passed to the handler and the item goes to 5.
            if (responses != null) {
                length = responses.length;

                for(i = 0; i < length; ++i) {
                    StatusCheckResponse response = responses[i];
                    String status = response.getStatus();
                    String errorDetailsResponse = response.getErrorDetails();
                    // Details are looked up by processing status id. Unknown ids, or details
                    // without an id, are logged and skipped.
                    CrewSubmissionDetail crewSubmissionDetail = item.getCrewSubmissionStatusCheck().get(response.getProcessingStatusId());
                    if (crewSubmissionDetail != null && crewSubmissionDetail.getProcessingStatusId() != null) {
                        // Statuses other than Completed or Failed leave the detail pending for the
                        // next check.
                        if (status != null && (status.equals("Completed") || status.equals("Failed"))) {
                            if (item.needsSubmissionHistoryUpdate()) {
                                this.submissionHistoryTable.updateStatus(crewSubmissionDetail.getSubmissionHistoryId(), status, errorDetailsResponse, timestamp, (String)null);
                                if (item.isCrewTimekeepingDataType()) {
                                    // The leader's own timekeeping row is updated only for the
                                    // detail belonging to the current crew leader.
                                    if (this.crewMemberTable.getCrewLeader() != null && this.crewMemberTable.getCrewLeader().getId() == crewSubmissionDetail.getUserId()) {
                                        this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetailsResponse, timestamp);
                                    }

                                    // Any failed member raises one crew notification after commit.
                                    if (status.equals("Failed")) {
                                        isCrewTimeKeepingFailure = true;
                                    }
                                }
                            }

                            processingStatusIds.add(crewSubmissionDetail.getProcessingStatusId());
                        }
                    } else {
                        Log.debug("updateTransportStatus() : CrewSubmissionDetail or CrewSubmissionDetail.ProcessingStatusId is null");
                    }
                }

                if (item.getCrewSubmissionStatusCheck() != null && processingStatusIds.size() > 0) {
                    item.getCrewSubmissionStatusCheck().remove(processingStatusIds);
                    if (item.getCrewSubmissionStatusCheck().getAll().size() == 0) {
                        newState = 5;
                    } else {
                        newState = 3;
                    }
                } else {
                    newState = 3;
                }
            } else if (TextUtils.isEmpty(errorDetails)) {
                newState = 3;
            } else {
                item.getCrewSubmissionStatusCheck().getAll().values().forEach((detail) -> {
                    this._lambda$updateTransportStatuses$0(errorCode, errorDetails, timestamp, item, detail);
                });
                newState = 5;
            }

            this.updateTransportState(context, item, newState, (String)null, false, timestamp, (CrewStatus[])null);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        this.sendUpdateBroadcast(item.getDataType());
        if (newState == 4 || newState == 5) {
            this.deleteBinaryFiles(context, item);
        }

        if (isCrewTimeKeepingFailure) {
            CrewTimekeepingActivity.createCrewTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        }

    }
}
