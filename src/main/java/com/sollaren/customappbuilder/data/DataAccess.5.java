package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for the app, backed by a util database and a user database. Writes that touch more
 * than one row or table are wrapped in a transaction on the database that owns them, so a failure
 * leaves the earlier rows in place.
 */
public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private static final Object syncObj = new Object();

    private Database utilDatabase;
    private Database userDatabase;

    private ModulesTable modulesTable;
    private UtilTable utilTable;
    private ModuleFormsTable moduleFormsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private SavedFormDataTable savedFormDataTable;
    private CrewMemberTable crewMemberTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private PushRegTable pushRegTable;
    private GroupsTable groupsTable;
    private LanguagePacksTable languagePacksTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private SettingsTable settingsTable;
    private TransferFormsTable transferFormsTable;

    private final Object trackingScheduleSyncObj = new Object();

    private boolean trackingEnabled;
    private TrackingSchedule trackingSchedule;

    private IDataAccess.TriStateBoolEnum forcePingRate = loggedIn = IDataAccess.TriStateBoolEnum.UNSET;

    /**
     * Turns server crew timekeeping state into local timekeeping events, one crew member at a
     * time. With forceUpdate the stored session is replaced even when its events already exist;
     * without it only missing events are added. With updateCrew the crew list is refreshed first.
     */
    @Override
    public void saveCrewTimekeepingStateData(Context context, CrewTimekeepingStateData data, boolean forceUpdate, boolean updateCrew) {

        Map<String, TimekeepingState> crewTimekeepingState = data != null ? data.getCrewTimekeepingState() : null;
        List<TimekeepingModule> timekeepingModuleList = data != null ? data.getCrewTimeKeepingModule() : null;

        Log.debug("Starting to save crew timekeeping state data");
        if (data != null) {

            if (updateCrew)
                updateCrew(data.getCrewLeader(), data.getCrewMembers());

            if (crewTimekeepingTable.crewLeaderNeedsUpdate())
                updateCrewLeaderTimekeeping(data.getCrewLeader().getId());

            if (crewTimekeepingState != null) {

                for (CrewMember crewMember : data.getCrewMembers()) {

                    long userId = crewMember.getId();
                    // State is keyed by the user id as a string, e.g. user 42 is looked up under
                    // "42".
                    TimekeepingState timekeepingState = crewTimekeepingState.get(String.valueOf(userId));

                    Log.debug("Saving crew timekeeping state data - UserId: {} RootSubmittedStatusId: {} statuses: {} module ver: {} force update: {}",
                            userId,
                            timekeepingState != null ? timekeepingState.getRootSubmittedStatusId() : "",
                            timekeepingState != null ? timekeepingState.getStatuses() : "",
                            timekeepingState != null ? timekeepingState.getModuleVersion() : "",
                            forceUpdate);

                    if (timekeepingState != null && timekeepingState.getStatuses() != null && timekeepingModuleList != null) {

                        TimekeepingModule module = null;
                        // The module is matched to the state by exact version string.
                        for (TimekeepingModule module2 : timekeepingModuleList) {
                            if (module2.getVersion().equals(timekeepingState.getModuleVersion())) {
                                module = module2;
                                break;
                            }
                        }

                        if (module == null) {
                            Log.error("Crew Timekeeping module is null - aborting save");
                            // This returns from the whole method, not just this member. Crew
                            // members after this one are not processed, and sessions already
                            // committed for earlier members stay saved.
                            return;
                        }

                        // build the list of records to save
                        List<TimekeepingEvent> timekeepingEvents = new ArrayList<>();

                        TimekeepingSession session = getCrewTimekeepingSession(userId, timekeepingState.getRootSubmittedStatusId(), false, false);

                        if (forceUpdate && !session.isEmpty())
                            Log.debug("Active crew timekeeping for userId: {} session exists and forcing update, will delete", userId);

                        // if no active session exists, check for 'unrelated' active session and queue it to delete
                        TimekeepingSession unrelatedSession = null;
                        if (session.isEmpty()) {
                            // If no session matches the root, -1 looks up any session for the
                            // user. If that one is active, it is deleted below before the new
                            // events are stored.
                            unrelatedSession = getCrewTimekeepingSession(userId, -1, false, false);
                            if (unrelatedSession.isActive())
                                Log.debug("Unrelated active crew timekeeping session exists, will delete - userId:{} sessionId: {}", userId, unrelatedSession.getSessionId());
                            else
                                unrelatedSession = null;
                        }

                        TimekeepingStateStatus root = null;
                        TimekeepingStatusDefinition rootDefinition = null;

                        // Statuses are sorted before the loop, so events are added in that order.
                        timekeepingState.sortStatuses();

                        for (TimekeepingStateStatus status : timekeepingState.getStatuses()) {
                            TimekeepingStatusDefinition definition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());
                            // Status id 1 is the root. Its start event is added here, but its end
                            // event is added after the loop, so the root end always comes after
                            // every child event.
                            if (status.getStatusId() == 1) {
                                if (status.getStart() != null) {
                                    // Events already in the session are skipped unless forceUpdate
                                    // is set.
                                    if (!session.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate) {
                                        Log.debug("Saving crew timekeeping root start event - userId:{} SubmittedStatusId: {}", userId, status.getSubmittedStatusId());
                                        timekeepingEvents.add(TimekeepingEvent.fromCrewTimekeepingState(userId, context, timekeepingState, status, definition, true, getNewEntityId(), this));
                                    }
                                }
                                root = status;
                                rootDefinition = definition;
                            } else {
                                if (status.getStart() != null) {
                                    if (!session.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate) {
                                        Log.debug("Saving crew timekeeping start event - userId:{} SubmittedStatusId: {}", userId, status.getSubmittedStatusId());
                                        timekeepingEvents.add(TimekeepingEvent.fromCrewTimekeepingState(userId, context, timekeepingState, status, definition, true, getNewEntityId(), this));
                                    }
                                }
                                if (status.getEnd() != null) {
                                    if (!session.hasEvent(status.getSubmittedStatusId(), false) || forceUpdate) {
                                        Log.debug("Saving crew timekeeping end event - userId:{} SubmittedStatusId: {}", userId, status.getSubmittedStatusId());
                                        timekeepingEvents.add(TimekeepingEvent.fromCrewTimekeepingState(userId, context, timekeepingState, status, definition, false, getNewEntityId(), this));
                                    }
                                }
                            }
                        }

                        if (root != null && root.getEnd() != null) {
                            if (!session.hasEvent(root.getSubmittedStatusId(), false) || forceUpdate) {
                                Log.debug("Saving crew timekeeping root end event - userId:{} SubmittedStatusId: {}", userId, root.getSubmittedStatusId());
                                timekeepingEvents.add(TimekeepingEvent.fromCrewTimekeepingState(userId, context, timekeepingState, root, rootDefinition, false, getNewEntityId(), this));
                            }
                        }

                        // save the module def, if needed
                        TimekeepingModuleDefinition moduleDefinition = getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());

                        if (moduleDefinition == null) {
                            Log.debug("Crew Timekeeping module def does not exist - will save");

                            // Root flag and calculations are set before the definition is saved
                            // below, so the stored definition includes them.
                            module.getSettings().getDefinition().getRoot().setRoot(true);
                            module.getSettings().getDefinition().buildCalculations();
                        } else
                            Log.debug("Crew Timekeeping module def already exist - won't save");

                        // When no new events were built, nothing is deleted either. The unrelated
                        // session and the forced-update session both stay until a later save
                        // produces events.
                        if (timekeepingEvents.size() > 0) {
                            // Deleting old events, inserting new ones, writing history and saving
                            // the module definition share one transaction. A failure rolls all of
                            // it back, so an old session is never removed without its replacement.
                            userDatabase.get().beginTransaction();
                            try {
                                // delete any 'unrelated' active session events
                                if (unrelatedSession != null)
                                    for (TimekeepingEvent event : unrelatedSession.getTimekeepingEvents())
                                        removeTimekeepingRecord(event);

                                // if forcing sync, need to delete the active session first
                                if (forceUpdate && !session.isEmpty())
                                    for (TimekeepingEvent event : session.getTimekeepingEvents())
                                        removeTimekeepingRecord(event);

                                // save the events
                                for (TimekeepingEvent event : timekeepingEvents) {
                                    // The id returned by the insert is written back onto the
                                    // event.
                                    event.setId(addTimekeepingEvent(event, false));

                                    TimekeepingStatusDefinition def = module.getSettings().getDefinition().findStatusDefinitionByStatusId(event.getStatusId());
                                    CrewMember crewMember = crewMemberTable.getCrewMember(event.getCrewUserId());

                                    // With submittedStatusId 512 and statusId 3 the key is
                                    // "512-3". Checking it stops a second history row when the
                                    // same event is saved again under forceUpdate.
                                    String searchKey = event.getSubmittedStatusId() + "-" + event.getStatusId();
                                    if (submissionHistoryTable.getBySearchKey(searchKey).size() == 0) {
                                        Log.debug("saveCrewTimekeepingStateData(): Creating submissionHistoryRecord, searchKey={}", searchKey);
                                        submissionHistoryTable.saveData(event.getTransportEntityId(), event.getCompanyModuleId(),
                                                event.isStart() ? def.getStartLabel(context) : def.getEndLabel(context),
                                                null, null, "Completed",
                                                event.getTimestamp().getMillis(),
                                                ModuleType.CrewTimekeeping,
                                                CrewTimekeepingExtraInfo.create(event, 0, crewMember.getName()),
                                                searchKey);
                                    } else {
                                        Log.debug("saveCrewTimekeepingStateData(): SubmissionHistoryRecord already exists, searchKey={}", searchKey);
                                    }
                                }

                                if (moduleDefinition == null)
                                    moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());

                                userDatabase.get().setTransactionSuccessful();
                            } finally {
                                userDatabase.get().endTransaction();
                            }

                            // The image folder is deleted only after the commit, because file
                            // deletion cannot be rolled back with the database.
                            if (unrelatedSession != null) {
                                Log.debug("Deleting saved crew timekeeping form images - userId: {} session Id: {}", userId, unrelatedSession.getSessionId());
                                Utilities.deleteFolder(context, String.valueOf(unrelatedSession.getSessionId()));
                            }
                        }
                    } else if (forceUpdate) {
                        Log.error("Crew Timekeeping state not present for user {} - forcing state update and deleting local session", userId);

                        TimekeepingSession session = getCrewTimekeepingSession(userId, -1, false, false);
                        if (!session.isEmpty()) {
                            Log.debug("Crew Timekeeping session exists for userId {} and forcing update, will delete - sessionId: {}", userId, session.getSessionId());
                            userDatabase.get().beginTransaction();
                            try {
                                for (TimekeepingEvent event : session.getTimekeepingEvents())
                                    removeTimekeepingRecord(event);

                                userDatabase.get().setTransactionSuccessful();
                            } finally {
                                userDatabase.get().endTransaction();
                            }
                        }
                    } else
                        Log.error("Crew Timekeeping state, statuses or module definition are not present - aborting save");

                }

            } else if (forceUpdate) {
                // Every member's session is removed in one transaction, so either all local
                // sessions go or none do.
                Log.error("Crew Timekeeping state not present for all users - forcing state update and deleting local sessions");
                userDatabase.get().beginTransaction();
                try {
                    for (CrewMember crewMember : data.getCrewMembers()) {
                        TimekeepingSession session = getCrewTimekeepingSession(crewMember.getId(), -1, false, false);
                        if (!session.isEmpty()) {
                            Log.debug("Timekeeping session exists, will delete - userId: {} sessionId: {}", crewMember.getId(), session.getSessionId());

                            for (TimekeepingEvent event : session.getTimekeepingEvents())
                                removeTimekeepingRecord(event);
                        }
                    }
                    userDatabase.get().setTransactionSuccessful();
                } finally {
                    userDatabase.get().endTransaction();
                }
            }

        } else
            Log.error("Crew Timekeeping state data not present - aborting save");
    }

    /**
     * The id is stored under "gcm_reg_id". A first id is only stored. A changed id also drops the
     * existing push registration and registers again. regId must not be null.
     */
    @Override
    public void saveFcmRegId(String regId) {
        Log.debug("saveFcmRegId(): ID={}", regId);
        String oldRegId = getFcmRegId();
        if (TextUtils.isEmpty(oldRegId) || !regId.equals(oldRegId)) {
            utilDatabase.get().beginTransaction();
            try {
                utilTable.set("gcm_reg_id", regId);

                if (!TextUtils.isEmpty(oldRegId) && !regId.equals(oldRegId)) {
                    Log.debug("saveFcmRegId(): ID change detected - old ID={}", oldRegId);

                    PushRegItem item = pushRegTable.getByUserId(getUserId(), 4, false);
                    if (item != null) {
                        deletePushReg(item);
                        registerPush();
                    }
                }
                utilDatabase.get().setTransactionSuccessful();
            } finally {
                utilDatabase.get().endTransaction();
            }
        } else
            Log.debug("saveFcmRegId(): ID did not change");
    }

    /**
     * commit() writes synchronously. The cached value is set afterwards, so it reflects what was
     * stored.
     */
    @Override
    public void saveForcePingRate(boolean force) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("forcePingRate", force);
        editor.commit();

        forcePingRate = force ? IDataAccess.TriStateBoolEnum.TRUE : IDataAccess.TriStateBoolEnum.FALSE;
    }

    /**
     * Form data and the transfer draft flag are saved in one transaction, so the flag never says
     * saved without the data.
     */
    @Override
    public void saveFormData(String fieldData, FormData formData, boolean transfer) {
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), fieldData, transfer);
        userDatabase.get().beginTransaction();
        try {
            savedFormDataTable.save(fieldData, formData, transfer);
            // update the draft saved flag if the form was saved as a transfer form
            if (transfer)
                transferFormsTable.updateDraftSaved(formData.getFormHeaderId(), true);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveFormModule(Context context, FormModule module) {
        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
        // A missing form is replaced by an empty Form, so building calculations and saving below
        // still work. The user is shown the message.
        if (module.getSettings().getForm() == null) {
            String msg = "Form null for module " + module.getName() + " " + module.getCompanyModuleId();

            Utilities.showMessage(MainApp.getAppContext(), msg);
            Log.error("DataAccess.saveFormModule(): {}", msg);

            module.getSettings().setForm(new Form());
        }

        boolean deleteOldFile = false;
        // This is read before the module row is updated, so it still holds the version being
        // replaced.
        String existingVersion = modulesTable.getModuleVersion(module.getCompanyModuleId());
        module.getSettings().getForm().buildCalculations();

        int formSize;
        userDatabase.get().beginTransaction();
        try {
            modulesTable.updateModule(module);

            formSize = moduleFormsTable.saveModuleForm(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getForm());

            // if new version, delete old saved module form (and file)
            // only delete old version form if no saved forms exist for old version
            if (!module.getVersion().equals(existingVersion)) {
                long formCount = savedFormDataTable.getCountByModuleAndVersion(module.getCompanyModuleId(), existingVersion, false);
                if(formCount == 0) {
                    deleteModuleForm(module.getCompanyModuleId(), existingVersion);
                    deleteOldFile = true;
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // if module form size > 2MB, also save it to a file
        if (formSize > 2097152) {
            String formFileName = getFormFileName(context, module.getCompanyModuleId(), module.getVersion());
            Log.debug("saveFormModule(): Form size too large for DB (size={}), instead saving to: {}", formSize, formFileName);

            Utilities.writeFileAsString(formFileName,module.getSettings().getForm().toJson(), true);
        }

        // if new version, delete old saved module form file
        if (deleteOldFile)
            deleteModuleFormFile(context, module.getCompanyModuleId(), existingVersion);
    }

    @Override
    public void saveGpsSettings(GpsSettings gpsSettings) {
        settingsTable.saveGpsSettings(gpsSettings);

        // The enabled flag and schedule are updated together under the lock, so readers holding
        // the same lock see a matching pair. The schedule check runs after the lock is released.
        synchronized (trackingScheduleSyncObj) {
            trackingEnabled = gpsSettings.isEnabled();
            trackingSchedule = gpsSettings.getTrackingSchedule();
        }

        checkTrackingSchedule();
    }

    @Override
    public void saveGroupData(GroupData groupData) {
        // Groups are fully replaced. Delete and insert share a transaction, so a failed save keeps
        // the previous groups.
        userDatabase.get().beginTransaction();
        try {
            Log.debug("Deleting all groups");
            groupsTable.deleteAllRecords("groups");
            Log.debug("Done deleting all groups");

            Log.debug("Saving groups");
            groupsTable.save(groupData.getGroups(), -1, 0, "");
            Log.debug("Done saving groups");

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public String saveImage(Bitmap bitmap, String imageName, Bitmap.CompressFormat format) throws IOException {
        // A file with the same name in the user folder is overwritten.
        File file = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), imageName);

        FileOutputStream out = new FileOutputStream(file);

        // Quality 100 is the maximum. Lossless formats such as PNG ignore the quality value.
        bitmap.compress(format, 100, out);

        out.flush();
        out.close();

        return file.getAbsolutePath();
    }

    @Override
    public void saveLanguagePackData(long companyLanguageId, String name, String tag, LanguagePackData languagePackData) {
        LanguagePack data = languagePackData.getLanguagePack();

        boolean availableForPortal = false;
        // The current time is the version, so each save is newer than the previous one. Packs
        // saved here are never marked as available for the portal.
        long version = System.currentTimeMillis();
        languagePacksTable.saveLanguagePack(companyLanguageId, name, tag, data, availableForPortal, version);
    }

    @Override
    public void saveLoginError(TransportError loginError) {
        if (loginError != null)
            Log.warn("Save login error: {}", loginError.toString());

        // syncObj is static, so writes of the login error are serialized across all instances. A
        // null error removes the stored one and sends no broadcast.
        synchronized (syncObj) {
            SharedPreferences.Editor editor = DataAccess.getSharedPreferences().edit();

            if (loginError != null) {
                editor.putString("loginError", loginError.toJson());

                Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
            } else
                editor.remove("loginError");

            editor.commit();
        }
    }
}
