package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IDataAccess on top of the user database. Each multi-table write below runs in one
 * transaction, so a failure part way leaves the earlier rows unchanged.
 */
public class DataAccess implements IDataAccess {
    private final static Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private Database userDatabase;

    private ModulesTable modulesTable;
    private TimekeepingTable timekeepingTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private SettingsTable settingsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private UsersTable usersTable;

    private TimekeepingSession timekeepingSession;

    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(),
                module.getName());

        // A module without a timekeeping definition is still saved, with an empty definition,
        // after the user is shown a message. This keeps the getRoot() and buildCalculations()
        // calls below from running on null.
        if (module.getSettings().getDefinition() == null) {
            String msg = "Timekeeping definition null for module " + module.getName() + " " + module.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), msg);
            Log.error("DataAccess.saveTimekeepingModule(): {}", msg);
            module.getSettings().setDefinition(new TimekeepingModuleDefinition());
        }

        // The root flag and calculations are set up before the transaction opens, so the
        // definition written below already carries them.
        module.getSettings().getDefinition().getRoot().setRoot(true);
        module.getSettings().getDefinition().buildCalculations();

        // The module row, the crew flag and the stored definition commit or roll back together.
        userDatabase.get().beginTransaction();

        try {
            modulesTable.updateModule(module);
            setCrewTimekeepingEnabled(module.getSettings().getDefinition().isCrewEnabled());
            moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(),
                    module.getSettings().getDefinition());

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveTimekeepingStateData(Context context, TimekeepingStateData stateData, boolean forceUpdate) {
        TimekeepingState timekeepingState = (stateData != null) ? stateData.getTimekeepingState() : null;
        TimekeepingModule module = (stateData != null) ? stateData.getTimeKeepingModule() : null;

        Log.debug("Saving timekeeping state data - RootSubmittedStatusId: {} statuses: {} state ver: {} module ver: {} force update: {}",
                timekeepingState != null ? timekeepingState.getRootSubmittedStatusId() : "",
                timekeepingState != null && timekeepingState.getStatuses() != null? timekeepingState.getStatuses().size() : 0,
                timekeepingState != null ? timekeepingState.getModuleVersion() : "",
                module != null ? module.getVersion() : "",
                forceUpdate);

        // With no state data, the only work is to clear any session found by the lookup below, and
        // only when forceUpdate is set.
        if (stateData == null) {
            if (forceUpdate) {
                TimekeepingSession activeSession = getTimekeepingSession(-1L, false, false);
                if (!activeSession.isEmpty()) {
                    Log.debug("Timekeeping session exists and forcing update, will delete - sessionId: {}", activeSession.getSessionId());
                    userDatabase.get().beginTransaction();
                    try {
                        for (TimekeepingEvent timekeepingEvent : activeSession.getTimekeepingEvents()) {
                            // Each event's submission history row is keyed by its transport entity
                            // id, so both rows are removed together.
                            timekeepingTable.deleteRecord(timekeepingEvent.getId());
                            submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                        }
                        userDatabase.get().setTransactionSuccessful();
                    } finally {
                        userDatabase.get().endTransaction();
                    }
                }
            } else {
                Log.error("Timekeeping state data not present - aborting save");
            }

            return;
        } else if (timekeepingState == null || timekeepingState.getStatuses() == null || module == null) {
            Log.error("Timekeeping state, statuses or module definition are not present - aborting save");
            return;
        } else if (!timekeepingState.getModuleVersion().equals(module.getVersion())) {
            Log.error("Timekeeping state and module versions do not match - aborting save");
            return;
        }

        List<TimekeepingEvent> timekeepingEventsToSave = new ArrayList<>();

        TimekeepingSession activeSession = getTimekeepingSession(timekeepingState.getRootSubmittedStatusId(), false, false);

        if (forceUpdate && !activeSession.isEmpty()) {
            Log.debug("Active timekeeping session exists and forcing update, will delete");
        }

        // This is only looked up when no session matches the state's root. It is kept only if it
        // is still active, and it is then replaced by the incoming state.
        TimekeepingSession unrelatedActiveSession = null;

        if (activeSession.isEmpty()) {
            unrelatedActiveSession = getTimekeepingSession(-1, false, false);

            if (unrelatedActiveSession.isActive()) {
                Log.debug("Unrelated active timekeeping session exists, will delete - sessionId: {}", unrelatedActiveSession.getSessionId());
            } else {
                unrelatedActiveSession = null;
            }
        }

        TimekeepingStateStatus rootStatus = null;
        TimekeepingStatusDefinition rootStatusDef = null;

        // Statuses are sorted first so the events are created in that order. The root end event is
        // added after the loop, so it is always the last event saved.
        timekeepingState.sortStatuses();

        for (TimekeepingStateStatus status : timekeepingState.getStatuses()) {
            TimekeepingStatusDefinition statusDef = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());

            // Status id 1 is the root status
            if (status.getStatusId() == 1) {
                if (status.getStart() != null) {
                    // The true/false argument picks the start or end event. A status whose event
                    // is already stored is skipped, so resending the same state adds nothing.
                    if (!activeSession.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate) {
                        Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                        // Each event gets a fresh entity id. That id is also the key of its
                        // submission history row.
                        timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDef, true, getNewEntityId(), this));
                    }
                }
                // The root end event is deferred until every child status has been handled.
                rootStatus = status;
                rootStatusDef = statusDef;
            } else {
                if (status.getStart() != null) {
                    if (!activeSession.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate) {
                        Log.debug("Saving timekeeping start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                        timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDef, true, getNewEntityId(), this));
                    }
                }

                if (status.getEnd() != null) {
                    if (!activeSession.hasEvent(status.getSubmittedStatusId(), false) || forceUpdate) {
                        Log.debug("Saving timekeeping end event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                        timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDef, false, getNewEntityId(), this));
                    }
                }
            }
        }

        if (rootStatus != null && rootStatus.getEnd() != null) {
            if (!activeSession.hasEvent(rootStatus.getSubmittedStatusId(), false) || forceUpdate) {
                Log.debug("Saving timekeeping root end event - SubmittedStatusId: {}", rootStatus.getSubmittedStatusId());
                timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, rootStatus, rootStatusDef, false, getNewEntityId(), this));
            }
        }

        // The definition is only prepared here. It is written inside the transaction below, and
        // only when there are events to save.
        TimekeepingModuleDefinition savedModuleDef = getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());
        if (savedModuleDef == null) {
            Log.debug("Timekeeping module def does not exist - will save");
            module.getSettings().getDefinition().getRoot().setRoot(true);
            module.getSettings().getDefinition().buildCalculations();
        } else {
            Log.debug("Timekeeping module def already exist - won't save");
        }

        // When nothing new was found, no deletes run either. An unrelated or force-updated session
        // is only cleared when it is being replaced.
        if (timekeepingEventsToSave.size() > 0) {
            userDatabase.get().beginTransaction();

            try {
                if (unrelatedActiveSession != null) {
                    for (TimekeepingEvent timekeepingEvent : unrelatedActiveSession.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(timekeepingEvent.getId());
                        submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                    }
                }

                // Old rows are deleted before the new ones are inserted, in the same transaction.
                // A failed insert therefore leaves the previous session intact.
                if (forceUpdate && !activeSession.isEmpty()) {
                    for (TimekeepingEvent timekeepingEvent : activeSession.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(timekeepingEvent.getId());
                        submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                    }
                }

                for (TimekeepingEvent timekeepingEvent : timekeepingEventsToSave) {
                    // Every saved event is stamped with the current crew leader id.
                    timekeepingEvent.setCrewUserId(getCrewLeaderUserId());
                    timekeepingEvent.setId(addTimekeepingEvent(timekeepingEvent, true));

                    // We need to save a submission history record for each timekeeping event, too
                    TimekeepingStatusDefinition timekeepingStatusDefinition =
                            module.getSettings().getDefinition().findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());
                    String type = timekeepingEvent.isStart() ? timekeepingStatusDefinition.getStartLabel(context) : timekeepingStatusDefinition.getEndLabel(context);
                    submissionHistoryTable.saveData(timekeepingEvent.getTransportEntityId(), timekeepingEvent.getCompanyModuleId(), type, null, null,
                            "Completed", timekeepingEvent.getTimestamp().getMillis(), ModuleType.TimeKeeping,
                            TimekeepingExtraInfo.create(timekeepingEvent, 0L));
                }

                if (savedModuleDef == null) {
                    moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(),
                            module.getSettings().getDefinition());
                }

                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }

            // Image folders are removed only after the transaction has committed. If the database
            // work throws, the files stay with the rows they belong to.
            if (unrelatedActiveSession != null) {
                // Delete saved form images
                Log.debug("Deleting saved timekeeping form images - session Id: {}", unrelatedActiveSession.getSessionId());
                Utilities.deleteFolder(context, String.valueOf(unrelatedActiveSession.getSessionId()));
            }
        }
    }

    @Override
    public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse) {
        Log.debug("saveTransferFormData(): {}", activeTransfersResponse.getForms().size());

        List<TransferFormDefinition> transferDefinitions = activeTransfersResponse.getFormDefinitions();

        for (TransferFormDefinition transferFormDefinition : transferDefinitions) {
            Log.debug("New transfer form def: companyModuleId={}, version={}, name={}", transferFormDefinition.getCompanyModuleId(),
                    transferFormDefinition.getVersion(), transferFormDefinition.getName());

            // Calculations are built on every received definition before any form uses it.
            transferFormDefinition.getForm().buildCalculations();
        }

        List<TransferForm> existingTransferForms = getTransferFormsList(true, new ListSortOptions("_id", SortOrder.Ascending));
        List<TransferFormDefinition> existingTransferDefinitions = transferFormDefinitionsTable.getList();

        List<TransferForm> removedForms = new ArrayList<>();
        TransferFormInfo transferFormInfo = new TransferFormInfo();

        // Every stored form starts out as Removed. Only the forms that match an incoming
        // formHeaderId are set back to Read below.
        for (TransferForm existingTransferForm : existingTransferForms) {
            existingTransferForm.setSyncStatus(SyncStatusType.Removed);
        }

        List<TransferForm> newTransferForms = activeTransfersResponse.getForms();

        for (TransferForm newTransferForm : newTransferForms) {
            List<TransferSubmission> submissions = newTransferForm.getSubmissions();

            if (submissions.size() > 0) {
                // Only the last submission decides the last user, time, status and declined flag.
                // A declined submission reports the decliner, not the submitter. A form with no
                // submissions keeps these fields unset.
                TransferSubmission lastSubmission = submissions.get(submissions.size() - 1);

                TransferUser lastUser = lastSubmission.getDeclined() ?
                        lastSubmission.getDeclinedByUser() :
                        lastSubmission.getSubmittedByUser();

                newTransferForm.setLastUserName(lastUser.getName());
                newTransferForm.setLastUserId(lastUser.getId());
                newTransferForm.setLastSubmitted(lastSubmission.getSubmitted());
                newTransferForm.setLastFormStatusId(lastSubmission.getFormStatusId());
                newTransferForm.setDeclined(lastSubmission.getDeclined());
            }

            boolean isNewForm = true;

            for (TransferForm existingTransferForm : existingTransferForms) {
                if (existingTransferForm.getFormHeaderId() == newTransferForm.getFormHeaderId()) {
                    // Same header with the same last status and declined flag means nothing
                    // changed. Otherwise the stored form is still kept (Read), but isNewForm stays
                    // true, so the incoming copy is saved again as New.
                    if (existingTransferForm.getLastFormStatusId() == newTransferForm.getLastFormStatusId() &&
                            existingTransferForm.getDeclined() == newTransferForm.getDeclined()) {
                        Log.debug("Existing transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/name={}/{}, " +
                                        "lastFormStatusId={}, declined={}", existingTransferForm.getFormHeaderId(), existingTransferForm.getCompanyModuleId(),
                                existingTransferForm.getVersion(), existingTransferForm.getName(), existingTransferForm.getLastUserId(),
                                BuildConfigUtils.isCabInternal() ? existingTransferForm.getLastUserName() : "HIDDEN", existingTransferForm.getLastFormStatusId(),
                                existingTransferForm.getDeclined());

                        isNewForm = false;
                        newTransferForm.setSyncStatus(SyncStatusType.Read);
                        existingTransferForm.setSyncStatus(SyncStatusType.Read);
                    }
                    else {
                        existingTransferForm.setSyncStatus(SyncStatusType.Read);
                    }

                    break;
                }
            }

            if (isNewForm) {
                TransferFormDefinition transferFormDefinition = null;

                // A definition already stored locally is preferred. The definitions in the
                // response are only searched when no stored one matches both companyModuleId and
                // version.
                for (TransferFormDefinition existingFormDefinition : existingTransferDefinitions) {
                    if (existingFormDefinition.getCompanyModuleId() == newTransferForm.getCompanyModuleId() &&
                            existingFormDefinition.getVersion().equals(newTransferForm.getVersion())) {
                        transferFormDefinition = existingFormDefinition;
                        break;
                    }
                }

                if (transferFormDefinition == null) {
                    for (TransferFormDefinition newFormDefinition : transferDefinitions) {
                        if (newFormDefinition.getCompanyModuleId() == newTransferForm.getCompanyModuleId() &&
                                newFormDefinition.getVersion().equals(newTransferForm.getVersion())) {
                            transferFormDefinition = newFormDefinition;
                            break;
                        }
                    }
                }

                if (transferFormDefinition != null) {
                    newTransferForm.setName(transferFormDefinition.getName());
                    String description = transferFormDefinition.getDescription();

                    if (description == null) {
                        // An empty string is stored in place of a null description.
                        description = "";
                    }

                    newTransferForm.setDescription(description);
                    newTransferForm.setSyncStatus(SyncStatusType.New);
                    transferFormInfo.setNewCount(transferFormInfo.getNewCount() + 1);
                    // This holds only the header id of the last new form counted.
                    transferFormInfo.setFormHeaderId(newTransferForm.getFormHeaderId());

                    Form formDefinition = transferFormDefinition.getForm();

                    if (formDefinition == null) {
                        formDefinition = getTransferFormDefinition(transferFormDefinition.getCompanyModuleId(), transferFormDefinition.getVersion());
                    }

                    FormData formData = new FormData();
                    newTransferForm.addSubmissionsToFormData(formData);
                    convertBigIntToDuration(formDefinition, formData);

                    Log.debug("New transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
                            newTransferForm.getFormHeaderId(), newTransferForm.getCompanyModuleId(), newTransferForm.getVersion(), newTransferForm.getName(),
                            newTransferForm.getLastUserId(), BuildConfigUtils.isCabInternal() ? newTransferForm.getLastUserName() : "Hidden", newTransferForm.getLastFormStatusId(),
                            newTransferForm.getDeclined());
                }
                else {
                    Log.debug("Missing form def on new transfer form - won't save: formHeaderId={}, companyModuleId={}, version={}, lastUserId/Name={}/{}, " +
                            "lastFormStatusId={}, declined={}", newTransferForm.getFormHeaderId(), newTransferForm.getCompanyModuleId(), newTransferForm.getVersion(),
                            newTransferForm.getLastUserId(), BuildConfigUtils.isCabInternal() ? newTransferForm.getLastUserName() : "Hidden", newTransferForm.getLastFormStatusId(),
                            newTransferForm.getDeclined());
                    // A form with no matching definition is set to Read, so the save loop below
                    // skips it.
                    newTransferForm.setSyncStatus(SyncStatusType.Read);
                }
            }
        }

        for (TransferForm existingTransferForm : existingTransferForms) {
            // Forms already flagged as deleted are not counted or reported as removed.
            if (existingTransferForm.getSyncStatus() == SyncStatusType.Removed && !existingTransferForm.getDeleted()) {
                Log.debug("Transfer form removed: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
                        existingTransferForm.getFormHeaderId(), existingTransferForm.getCompanyModuleId(), existingTransferForm.getVersion(),
                        existingTransferForm.getName(), existingTransferForm.getLastUserId(), BuildConfigUtils.isCabInternal() ? existingTransferForm.getLastUserName() : "Hidden",
                        existingTransferForm.getLastFormStatusId(), existingTransferForm.getDeclined());

                removedForms.add(existingTransferForm);
                transferFormInfo.setRemovedCount(transferFormInfo.getRemovedCount() + 1);
            }
        }

        userDatabase.get().beginTransaction();
        try {
            // Definitions from the response are saved even when none of the forms is new.
            transferFormDefinitionsTable.save(transferDefinitions);

            for (TransferForm newTransferForm : newTransferForms) {
                if (newTransferForm.getSyncStatus() == SyncStatusType.New) {
                    transferFormsTable.save(newTransferForm);
                    // Section items and submissions for this header are cleared before they are
                    // rebuilt, so saving a changed form again replaces its rows instead of adding
                    // to them. Items from declined submissions are created with the flag set to
                    // false.
                    deleteSectionFormItems(newTransferForm.getFormHeaderId());

                    for (TransferSubmission submission : newTransferForm.getSubmissions()) {
                        createSectionFormItemsFromFieldValues(newTransferForm.getFormHeaderId(),
                                submission.getFieldValues(), !submission.getDeclined());
                    }

                    // Section fields are kept as section form items, so drop them from the submissions before saving those
                    newTransferForm.removeSectionFieldsFromSubmissions();

                    transferSubmissionsTable.deleteByFormHeaderId(newTransferForm.getFormHeaderId());
                    transferSubmissionsTable.save(newTransferForm.getFormHeaderId(), newTransferForm.getSubmissions());
                }
            }

            for (TransferForm removedForm : removedForms) {
                // Removed forms keep their rows. Only their sync status changes.
                transferFormsTable.updateSyncStatus(removedForm.getFormHeaderId(), SyncStatusType.Removed);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // The badge broadcast is sent after every merge, even when nothing changed.
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

        if (!transferFormInfo.allCountsZero()) {
            if (!AppVisibilityMonitor.getInstance().isAppVisible()) {
                Log.debug("App is not visible - generating push notification");
                Intent pushIntent = new Intent(MainApp.getAppContext(), TransferActivity.class);
                // The notification's intent needs a new task because it can be started from
                // outside any activity.
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationMgr.createNotification(context, 1007, context.getResources().getString(R.string.transfer_updates_available),
                        null, null, true, false, false, -1L,
                        true, "cab_high_importance_channel", pushIntent);
            }
            else {
                Log.debug("App is visible - sending broadcast");
                Intent localBroadcastIntent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
                // The receiver gets the handler class and method names, plus the info type and its
                // JSON, instead of a typed object.
                localBroadcastIntent.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.TransferActivity");
                localBroadcastIntent.putExtra("push_handler_method", "handlePushReceived");
                localBroadcastIntent.putExtra("push_info_class", TransferFormInfo.class.getName());
                localBroadcastIntent.putExtra("push_info", transferFormInfo.toJson());
                LocalBroadcastManager.getInstance(context).sendBroadcast(localBroadcastIntent);
            }
        }
        else {
            Log.debug("No transfer updates received - suppressing push notification");
        }
    }

    @Override
    public void saveUserData(String userDataJson, String modifiedSinceString) throws IOException {
        userDatabase.get().beginTransaction();

        try {
            settingsTable.set("users_last_modified", modifiedSinceString);

            Log.debug("Deleting all users");
            usersTable.deleteAllRecords("users");
            Log.debug("Done deleting all users");

            Log.debug("Saving users");
            usersTable.save(userDataJson);
            Log.debug("Done saving users");

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveUserName(String userName) {
        SharedPreferences sharedPrefs = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("userName", userName);
        // commit() writes synchronously, and its success result is ignored.
        editor.commit();
    }

}
