package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single entry point for the user's tables. Every table field is rebuilt in openUserDatabase()
 * against the current Database, so none may be used before a user database has been opened.
 */
public class DataAccess implements IDataAccess {

    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    /**
     * Static, so opening and switching the user database is serialised across all DataAccess
     * instances, not just this one.
     */
    private static final Object syncObj = new Object();

    private boolean userDatabaseOpen = false;
    private SettingsTable settingsTable;
    private ModulesTable modulesTable;
    private ModuleFormsTable moduleFormsTable;
    private TransportTable transportTable;
    private SavedFormDataTable savedFormDataTable;
    private TimekeepingTable timekeepingTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private CrewMemberTable crewMemberTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private PushRegTable pushRegTable;
    private MessagesTable messagesTable;
    private UsersTable usersTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private LanguagePacksTable languagePacksTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransferFormsTable transferFormsTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private GroupsTable groupsTable;
    private CustomListsTable customListsTable;
    private LocationHistoryTable locationHistoryTable;

    private String accessToken = null;
    private CustomDateTime accessTokenExpires = null;

    private Database userDatabase;

    /**
     * Guarded by synchronizing on the list itself. equals() decides which actions count as
     * duplicates.
     */
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;

    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read) {
        // messageIds must be non-empty, because the first id is read below as the transport entity
        // id; an empty list throws.
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));
        // The read flags and the queued transport row commit or roll back together, so local state
        // and the outgoing request cannot disagree.
        userDatabase.get().beginTransaction();
        try {
            messagesTable.markRead(messageIds, read);
            // The data type code passed here depends only on the read flag; the whole id list
            // travels as JSON.
            transportTable.submitData("Message Read",
                                      0L,
                                      messageIds.get(0),
                                      BaseModel.getGson().toJson(messageIds),
                                      read ? 6 : 7,
                                      2,
                                      System.currentTimeMillis(),
                                      null,
                                      -1,
                                      0L);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        // Started only after the transaction has ended. If the transaction throws, the job is not
        // started.
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void markOrderJobDeleted(Context context, long formId) {
        // No transaction spans these three steps. If a later step fails, the earlier ones stay
        // applied.
        orderJobsTable.updateDeleted(formId, true);
        deleteSectionFormItems(formId);
        // The per-form folder is named by the form id alone.
        Utilities.deleteFolder(context, String.valueOf(formId));
    }

    @Override
    public void openUserDatabase(String databaseName) {
        Log.debug("Attempting to open user database: {}", databaseName);
        synchronized (syncObj) {
            SharedPreferences prefs = getSharedPreferences();
            // An open database with a different stored name is closed first, so at most one user
            // database is open at a time.
            if(userDatabaseOpen) {
                String openDatabaseName = prefs.getString("userDatabaseName", "");
                if (!databaseName.equals(openDatabaseName)) {
                    Log.debug("Closing user database: {}", openDatabaseName);
                    closeUserDatabase();
                }
            }

            if (!userDatabaseOpen) {
                // Set database name
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("userDatabaseName", databaseName);
                // commit() writes synchronously, so the stored name is in place before the
                // database is opened under it.
                editor.commit();

                // All tables are recreated on the new Database; none keeps a handle to the
                // previously closed one.
                userDatabase = new Database(databaseName, getDatabasePassword());
                settingsTable = new SettingsTable(userDatabase);
                modulesTable = new ModulesTable(userDatabase);
                moduleFormsTable = new ModuleFormsTable(userDatabase);
                transportTable = new TransportTable(userDatabase);
                savedFormDataTable = new SavedFormDataTable(userDatabase);
                timekeepingTable = new TimekeepingTable(userDatabase);
                crewTimekeepingTable = new CrewTimekeepingTable(userDatabase);
                crewMemberTable = new CrewMemberTable(userDatabase);
                moduleTimekeepingTable = new ModuleTimekeepingTable(userDatabase);
                messagesTable = new MessagesTable(userDatabase);
                usersTable = new UsersTable(userDatabase);
                orderDefinitionsTable = new OrderDefinitionsTable(userDatabase);
                orderJobsTable = new OrderJobsTable(userDatabase);
                submissionHistoryTable = new SubmissionHistoryTable(userDatabase);
                languagePacksTable = new LanguagePacksTable(userDatabase);
                sectionFormHeadersTable = new SectionFormHeadersTable(userDatabase);
                sectionFormValuesTable = new SectionFormValuesTable(userDatabase);
                transferFormDefinitionsTable = new TransferFormDefinitionsTable(userDatabase);
                transferFormsTable = new TransferFormsTable(userDatabase);
                transferSubmissionsTable = new TransferSubmissionsTable(userDatabase);
                groupsTable = new GroupsTable(userDatabase);
                customListsTable = new CustomListsTable(userDatabase);
                locationHistoryTable = new LocationHistoryTable(userDatabase);
                userDatabaseOpen = true;
                Log.debug("Database opened: {}", databaseName);
            } else {
                Log.debug("Database already opened: {}", databaseName);
            }
            // Runs on both paths; userDatabase is non-null here in either case.
            Log.debug("Database engine version={}, Cipher provider={}",
                      userDatabase.getDatabaseEngineVersion(),
                      userDatabase.getCipherProvider());
        }
    }

    @Override
    public void purgeHistoryData(Context context, long nowMS) {
        final long historyPurgeThresholdDays = 30;
        // historyPurgeThresholdDays is a long, so the product is computed in long: 30 days =
        // 2,592,000,000 ms, which is above the int range.
        long beforeTime = nowMS - (historyPurgeThresholdDays * 24 * 60 * 60 * 1000);
        String sBeforeDT = new CustomDateTime(beforeTime).toString();
        Log.debug("Purging submission history older than {} {}", beforeTime, sBeforeDT);
        // Rows are purged first, then their HTML files are removed. delete() results are ignored,
        // so a file that cannot be removed stays on disk.
        List<String> htmlFiles = submissionHistoryTable.purgeSubmisionHistory(beforeTime);
        if(htmlFiles != null) {
            File htmlPath = Utilities.getFormHtmlPath(context);
            for(String fileName : htmlFiles) {
                File htmlFile = new File(htmlPath, fileName);
                Log.debug("Deleting form HTML file: {}", htmlFile.getAbsoluteFile());
                htmlFile.delete();
            }
        }
        Log.debug("Purging submission history finished");
        Log.debug("Purging timekeeping history older than {} {}", beforeTime, sBeforeDT);
        timekeepingTable.purgeSubmissionHistory(beforeTime);
        Log.debug("Purging timekeeping history finished");

        Log.debug("Purging crew timekeeping history older than {} {}", beforeTime, sBeforeDT);
        crewTimekeepingTable.purgeSubmissionHistory(beforeTime);
        Log.debug("Purging crew timekeeping history finished");

        Log.debug("Purging sent message history older than {} {}", beforeTime, sBeforeDT);
        messagesTable.purgeMessageHistory(beforeTime);
        Log.debug("Purging sent message history finished");

        Log.debug("Purging orphaned saved form and order form section cache records");
        // Joins the two id lists with a comma only when both are non-empty. For example, "3,4" and
        // "7" give "3,4,7", and "" and "7" give "7".
        StringBuilder headerIds = new StringBuilder(savedFormDataTable.getFormHeaderIdsAsCsv());
        String orderHeaderIds = orderJobsTable.getOrderJobIdsAsCsv();
        if(!TextUtils.isEmpty(orderHeaderIds)) {
            if(headerIds.length() > 0) {
                headerIds.append(',');
            }
            headerIds.append(orderHeaderIds);
        }
        // With no saved form or order job ids at all, nothing is treated as orphaned and no
        // section records are deleted.
        if (headerIds.length() > 0) {
            String invalidHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(
                    headerIds.toString(), true);
            if(!TextUtils.isEmpty(invalidHeaderIds)) {
                // Values are deleted before the headers they belong to.
                sectionFormValuesTable.deleteHeaderValuesByCsv(invalidHeaderIds);
                sectionFormHeadersTable.deleteHeaderByCsv(invalidHeaderIds);
            }
        }
        Log.debug("Purging orphaned saved form and order form section cache records finished");

        Log.debug("Purging old deleted transfer forms");
        // This is int arithmetic: 3 days = 259,200,000 ms. More than 24 days would overflow int
        // before the subtraction.
        final long purgeDeletedAfterMS = nowMS - (3 * 24 * 60 * 60 * 1000);
        transferFormsTable.purgeMarkedDeleted(purgeDeletedAfterMS);
        String transferHeaderIds = transferFormsTable.getFormHeaderIdsAsCsv();
        // When no transfer form headers remain, deleteNotInCsv is skipped and existing transfer
        // submissions are kept.
        if(!TextUtils.isEmpty(transferHeaderIds)) {
            transferSubmissionsTable.deleteNotInCsv(transferHeaderIds);
        }
        Log.debug("Purging old deleted transfer forms finished");

        Log.debug("Purging old transfer form definitions");
        List<TransferForm> transferForms = transferFormsTable.getList(false,
                                                                      new ListSortOptions("_id",
                                                                                          SortOrder.Ascending));
        transferFormDefinitionsTable.purgeDefinitions(beforeTime, transferForms);
        Log.debug("Purging old transfer form definitions finished");

        Log.debug("Purging location history");
        locationHistoryTable.purgeLocations(System.currentTimeMillis());
        Log.debug("Purging location history finished");

        // Recorded only after every purge step has returned. An exception earlier leaves the
        // previous timestamp in place.
        settingsTable.set("history_data_purged_at", nowMS);

        // The broadcasts are sent after the purge, so listeners reload data that has already been
        // pruned.
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    @Override
    public void refreshPushReg(PushRegItem pushRegItem) {
        Log.debug("Refreshing push reg: id: {} userId: {} pushRegId: {}",
                  pushRegItem.getId(),
                  pushRegItem.getUserId(),
                  pushRegItem.getRegId());
        pushRegTable.updateRegState(pushRegItem.getId(),
                                    System.currentTimeMillis(),
                                    2);
    }

    @Override
    public void refreshTransportBinUrls(TransportItem item) {
        // All three state changes below commit together or not at all.
        userDatabase.get().beginTransaction();
        try {
            long nowMS = System.currentTimeMillis();
            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(),
                                                                              item.getDataType(),
                                                                              item.getBinaryDataType(),
                                                                              0,
                                                                              nowMS);
            int dataType = item.getFormDataType();
            int urlDataType = item.getBinaryUrlDataType();
            // A form item for this entity and form data type must exist. get(0) throws otherwise,
            // and the transaction is rolled back.
            TransportItem formItem = (TransportItem) transportTable
                    .getByEntityIdAndDataType(item.getEntityId(),
                                              dataType,
                                              false)
                    .get(0);
            long waitBit = binaryDataTypeToWaitMask(item.getBinaryDataType());

            // Reset the form item and make it wait for the refreshed binary data again
            transportTable.updateState(formItem.getId(), 0, nowMS);
            // The wait bit comes from the binary data type of the item being refreshed. Only that
            // bit is set on the form item.
            transportTable.updateWaitMaskBits(formItem.getId(), waitBit, true);

            // The URL item is set to a different state from the binary and form items. The order
            // within the transaction does not affect what commits.
            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(),
                                                                              urlDataType,
                                                                              item.getBinaryDataType(),
                                                                              2,
                                                                              nowMS);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void refreshTransportDebugUrl(TransportItem item) {
        // Both state updates for this entity commit together.
        userDatabase.get().beginTransaction();
        try {
            long nowMS = System.currentTimeMillis();
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(),
                                                             8,
                                                             0,
                                                             nowMS);
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(),
                                                             9,
                                                             2,
                                                             nowMS);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void registerPush() {
        String userId = getUserId();
        final int regType = 3;
        Log.debug("Register push: userId: {}", userId);
        // Only one registration per user for this registration type is created. Existing ones are
        // left as they are.
        PushRegItem pushRegItem = pushRegTable.getByUserId(userId, regType, true);
        if(pushRegItem == null) {
            pushRegTable.submitPushReg(userId, System.currentTimeMillis(), 1);
        } else {
            Log.debug("Skip push register, it already exists: id: {} pushRegId: {}",
                      pushRegItem.getId(),
                      pushRegItem.getRegId());
        }
    }

    @Override
    public void removeCrewMember(CrewMember crewMember) {
        Log.debug("Removing userId={} crew member from CrewMemberTable", crewMember.getId());
        userDatabase.get().beginTransaction();
        try {
            if (false) {
                throw (IOException) null;
            }
            crewMemberTable.delete(crewMember.getId());
            userDatabase.get().setTransactionSuccessful();
        } catch (IOException e) {
            Log.error("removeCrewMember()", e);
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void restoreSectionFormSnapshot(long formId) {
        // Combines the header ids from both flag values, using the same comma joining as the
        // purge. If both lists are empty, "" is passed to restoreSnapshot.
        StringBuilder headerIds = new StringBuilder(sectionFormHeadersTable.getHeaderIdsAsCsv(formId,
                                                                                              true));
        String orderHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(formId,
                                                                          false);
        if (!TextUtils.isEmpty(orderHeaderIds)) {
            if (headerIds.length() > 0) {
                headerIds.append(',');
            }
            headerIds.append(orderHeaderIds);
        }
        userDatabase.get().beginTransaction();
        try {
            // Values are restored before headers, and both happen inside one transaction.
            sectionFormValuesTable.restoreSnapshot(headerIds.toString());
            sectionFormHeadersTable.restoreSnapshot(formId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveAccessToken(String accessToken, long expiresSeconds) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("accessTokenKey", accessToken);
        // expiresSeconds is cast to int. Values above Integer.MAX_VALUE wrap, so it must fit in an
        // int.
        CustomDateTime expires = CustomDateTime.nowUtc().plusSeconds((int)expiresSeconds);
        editor.putLong("accessTokenExpiresKey", expires.getMillis());
        // Preferences are committed before the in-memory copy changes, so memory never holds a
        // token that was not saved.
        editor.commit();
        this.accessToken = accessToken;
        accessTokenExpires = expires;
    }

    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction action) {
        Log.debug("saveAndHandleModuleUpdateAction(): {}", action.toString());
        synchronized (moduleUpdateActions) {
            // A repeated action is dropped before it is queued. Otherwise it would be handled
            // twice.
            if (moduleUpdateActions.contains(action)) {
                Log.error("Duplicate module update - discarding");
                return;
            }
            moduleUpdateActions.add(action);
            // While an update runs, new actions are only queued. They are not started from this
            // call.
            if (moduleUpdateActionInProgress) {
                Log.warn("Module update in progress already");
                return;
            }
        }
        // Called outside the lock, so handling the action does not block other callers queuing
        // actions.
        startModuleUpdateAction();
        handleModuleUpdateAction(context, action);
    }

    @Override
    public void saveCompanyLogo(Bitmap bitmap) throws IOException {
        String fileName = "logo.png";
        String fileUri = saveImage(bitmap, fileName, Bitmap.CompressFormat.PNG);
        // The setting is updated only when the image was saved. An IOException from saveImage
        // propagates and leaves the setting unchanged.
        if (fileUri != null) {
            settingsTable.set("logo_uri", fileUri);
        }
    }

    @Override
    public boolean okToRefreshSettings(boolean forceRefresh) {
        boolean okToRefresh;
        // Logging out blocks refreshing even when forceRefresh is true.
        if(isLoggingOut()) {
            okToRefresh = false;
        } else {
            // 4 h = 14,400,000 ms. A stored value of 0 means settings were never refreshed, which
            // always allows a refresh.
            final long refreshActiveIntervalMS = 4 * 60 * 60 * 1000;
            long nowMS = System.currentTimeMillis();
            long lastRefreshedAtMS = settingsTable.getLong("last_settings_refresh_at");
            long refreshAgeMS = nowMS - lastRefreshedAtMS;
            boolean appWasUpdated = appWasUpdated();
            okToRefresh = forceRefresh ||
                          appWasUpdated ||
                          lastRefreshedAtMS == 0L ||
                          refreshAgeMS >= refreshActiveIntervalMS;
            Log.debug("Last settings refresh age: {} mS - min interval: {} mS - force: {} " +
                      "- appWasUpdated: {} - ok to refresh: {}",
                      refreshAgeMS,
                      refreshActiveIntervalMS,
                      forceRefresh,
                      appWasUpdated,
                      okToRefresh);
        }
        return okToRefresh;
    }
}
