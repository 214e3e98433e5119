package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {

    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private static final Object syncObj = new Object();
    private Database userDatabase;
    private UsersTable usersTable;
    private GroupsTable groupsTable;
    private ModuleFormsTable moduleFormsTable;
    private LanguagePacksTable languagePacksTable;
    private ModulesTable modulesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private TransportTable transportTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TimekeepingTable timekeepingTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private SettingsTable settingsTable;
    private UtilTable utilTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();

    private TriStateBoolEnum loggedIn;


    @Override
    public List<Group> getGroupList() {
        Log.debug("Getting group list");
        List<Group> groups = groupsTable.getList();

        List<Long> groupIdAllowList = new ArrayList<>();
        List<Group> filteredList = new ArrayList<>();

        // Walking backwards relies on a parent appearing before its children in the table's list.
        // A parent listed after a kept child is already passed when the child adds its id, so it
        // is dropped. Example: [A root, B child of A, C child of B with message routing]. C is
        // kept and adds B, B is kept and adds A, A is kept, giving [A, B, C].
        for (int i = groups.size() - 1; i >= 0; --i) {
            Group group = groups.get(i);

            boolean isAllowedToKeep = groupIdAllowList.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || isAllowedToKeep) {
                // Walking from the child groups up to the root groups, each parent id is
                // added to the allow list only once, even if several children need it.
                filteredList.add(0, group);
                // Inserting at index 0 keeps the result in the table's original order even though
                // the loop runs backwards.
                long parentGroupId = group.getParentGroupId();
                if (parentGroupId != -1 && !groupIdAllowList.contains(parentGroupId)) {
                    groupIdAllowList.add(parentGroupId);
                }
                // Once a group is kept, its id is no longer needed in the allow list, which keeps
                // the contains() checks short.
                groupIdAllowList.remove(Long.valueOf(group.getGroupId()));
            }
        }

        Log.debug("Done getting group list with {} entries", filteredList.size());
        return filteredList;
    }

    @Override
    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        String securityLevel = settingsTable.getString("handset_security_level");
        if (!TextUtils.isEmpty(securityLevel)) {
            // valueOf throws IllegalArgumentException if the stored text is not an exact enum
            // constant name. A null or empty setting falls back to Regular.
            return HandsetSecurityLevelType.valueOf(securityLevel);
        } else {
            return HandsetSecurityLevelType.Regular;
        }
    }

    @Override
    public Bitmap getImage(String path) {

        if (!TextUtils.isEmpty(path)) {

            // Only the last name component of the path is kept and joined to the user folder. For
            // example, "a/b/photo.jpg" becomes "<user folder>/photo.jpg".
            String fullPath = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + new File(path).getName();

            File file = new File(fullPath);
            // Returns null for an empty path, a missing file, or a directory.
            if (file.exists() && file.isFile()) {
                return Utilities.decodeFile(file);
            }
        }

        return null;
    }

    @Override
    public TransportError getLoginError() {
        // syncObj is static, so this read is serialized across all DataAccess instances.
        synchronized (syncObj) {
            SharedPreferences prefs = getSharedPreferences();
            String errorJson = prefs.getString("loginError", null);
            return errorJson != null ? TransportError.fromJson(errorJson) : null;
        }
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModule(long companyModuleId) {
        return modulesTable.getModule(companyModuleId);
    }

    @Override
    public Form getModuleForm(Context context, long companyModuleId, String version, String defaultLanguagePack) {
        // The database copy is preferred. The form file is read only when the database has no row
        // for this module and version.
        Form form = moduleFormsTable.getModuleForm(companyModuleId, version);
        if (form == null) {
            String formFileName = getFormFileName(context, companyModuleId, version);
            String formAsString = Utilities.readFileAsString(formFileName, true);
            Log.debug("getModuleForm(): Could not get form from DB, attempt load from: {}, size={}", formFileName, formAsString != null ? formAsString.length() : 0);
            if (!TextUtils.isEmpty(formAsString)) {
                form = BaseModel.fromJson(formAsString, Form.class);
            }
        }

        if (form != null && BuildConfigUtils.isEncoreBased()) {
            LanguagePack lp = null;
            String selectedCulture = settingsTable.getString("selected_culture");
            if (!TextUtils.isEmpty(selectedCulture)) {
                lp = languagePacksTable.getLanguagePack(companyModuleId, selectedCulture, version, true);
            }
            // The selected culture's pack is used only if it is downloaded. Otherwise the default
            // pack is tried. If neither is downloaded, the form is returned untranslated.
            if (lp == null || lp.isNotDownloaded()) {
                lp = languagePacksTable.getLanguagePack(companyModuleId, defaultLanguagePack, version, true);
            }

            if (lp != null && !lp.isNotDownloaded()) {
                lp.translateForm(form);
            }
        }

        return form;
    }

    @Override
    public ModuleList getModules(boolean translate) {
        ModuleList list = modulesTable.getModules();
        if (translate && BuildConfigUtils.isEncoreBased()) {
            String selectedCulture = settingsTable.getString("selected_culture");
            List<LanguagePack> lps = null;
            if (!TextUtils.isEmpty(selectedCulture)) {
                lps = languagePacksTable.getLanguagePacks(selectedCulture, false);
            }

            for (com.sollaren.customappbuilder.models.Module m : list.getModules()) {
                // Only Form modules get translated names and descriptions. Other types keep their
                // stored text.
                if (m.getType() != ModuleType.Form) {
                    continue;
                }
                LanguagePack lp = null;
                if (lps != null) {
                    for (LanguagePack candidate : lps) {
                        // A candidate must match both module id and version and be downloaded. If
                        // none matches, the module's default pack is looked up, and if that is
                        // missing or not downloaded the original name stays.
                        if (m.getCompanyModuleId() == candidate.getCompanyModuleId() &&
                                m.getVersion().equals(candidate.getVersion()) &&
                                !candidate.isNotDownloaded()) {
                            lp = candidate;
                            break;
                        }
                    }
                }

                if (lp == null) {
                    lp = languagePacksTable.getLanguagePack(m.getCompanyModuleId(), m.getDefaultLangPack(), m.getVersion(), false);
                }

                if (lp != null && !lp.isNotDownloaded()) {
                    m.setName(lp.getCaption());
                    m.setDescription(lp.getDescription());
                }
            }
        }
        return list;
    }

    @Override
    public long getNewEntityId() {
        long value = settingsTable.getNewEntityId();
        Log.debug("getNewEntityId(): id: {}", value);
        return value;
    }

    @Override
    public List<OrderStatus> getNextOrderStatusList(long orderDefinitionId, int currentOrderStatusId) {
        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderDefinitionId);

        OrderStatus currentStatus = null;
        for (OrderStatus status : statuses) {
            if (status.getIndex() == currentOrderStatusId) {
                currentStatus = status;
                break;
            }
        }

        List<OrderStatus> nextStatuses = new ArrayList<>();
        if (currentStatus != null) {
            for (OrderStatus status : statuses) {
                // Results follow the order of the full status list, not the order of
                // getNextStatuses(). An index listed twice adds that status twice. If the current
                // status is not found, the list is empty.
                for (int nextIndex : currentStatus.getNextStatuses()) {
                    if (status.getIndex() == nextIndex) {
                        nextStatuses.add(status);
                    }
                }
            }
        }

        return nextStatuses;
    }

    @Override
    public TransportItem getNextTransport(Context context, int[] excludeTypes, long ignoreId) {

        // The loop ends only when getNext returns null or an item's data loads. Each failing item
        // is marked failed and the next one is fetched.
        while (true) {
            TransportItem transportItem = transportTable.getNext(excludeTypes, ignoreId);
            if (transportItem == null) {
                return null;                               //If null, we're finished.
            }

            try {
                if (transportItem.isBinaryDataType()) {
                    String filename = transportItem.getFileName();
                    String path;
                    if (TextUtils.isEmpty(transportItem.getFilePath())) {
                        // With no stored file path, the entity id serves as the folder name for
                        // the binary file.
                        path = String.valueOf(transportItem.getEntityId());
                    } else {
                        path = transportItem.getFilePath();
                    }

                    String fullPath;
                    if (transportItem.isImageBinaryDataType()) {
                        fullPath = Utilities.getImagePath(context, path, filename, false, true);
                    } else if (transportItem.isAudioBinaryDataType()) {
                        fullPath = Utilities.getAudioPath(context, path, filename, false, true);
                    } else {
                        // This is thrown inside the try, so a binary item that is neither image
                        // nor audio goes through the same failed-item path as an unreadable file.
                        throw new IllegalArgumentException("Unknown binary data type");
                    }
                    Utilities.checkZeroSizeImage("DataAccess.getNextTransport", fullPath);
                    byte[] data = EncryptDecryptFactory.create().readEncryptedFileAsByteArray(fullPath);
                    // A null read is turned into FileNotFoundException, an IOException, so a
                    // missing file is handled by the catch below instead of returning an item with
                    // no data.
                    if (data == null) {
                        throw new FileNotFoundException(fullPath);
                    }

                    transportItem.setData(data);

                } else if (transportItem.getDataType() == 8) {
                    byte[] data = Utilities.readFileAsByteArray(transportItem.getFileName());
                    if (data == null) {
                        throw new FileNotFoundException(transportItem.getFileName());
                    }
                    transportItem.setData(data);
                }

                return transportItem;                       //Data is loaded, so exit.

            } catch (IllegalArgumentException | IOException | GeneralSecurityException | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so a file too large to load marks that one
                // item failed instead of ending the loop.
                Log.error("Error in getNextTransport(): ", e);
                //The data can't be read: mark the item as failed and move on to the next one.

                long submissionTimestamp = System.currentTimeMillis();

                // The history, timekeeping and transport updates commit together or not at all. If
                // one throws, the exception leaves this method before the broadcast and file
                // deletion below.
                userDatabase.get().beginTransaction();
                try {
                    if (transportItem.isBinaryDataType()) {
                        submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), submissionTimestamp, null);
                    }
                    // These checks are independent, so an item that is both binary and timekeeping
                    // binary updates both tables.
                    if (transportItem.isTimekeepingBinaryDataType()) {
                        timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), submissionTimestamp);
                    }

                    updateTransportState(context, transportItem, 5, null, false, submissionTimestamp, null);

                    userDatabase.get().setTransactionSuccessful();
                } finally {
                    userDatabase.get().endTransaction();
                }
                sendUpdateBroadcast(transportItem.getDataType());
                deleteBinaryFiles(context, transportItem);
            }
        }
    }

    @Override
    public Form getOrderStatusForm(long orderDefinitionId, int currentOrderStatusId) {
        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderDefinitionId);
        for (OrderStatus status : statuses) {
            if (status.getIndex() == currentOrderStatusId) {
                return status.getForm();
            }
        }
        return null;
    }

    @Override
    public List<Order> getOrders(List<OrderJob> orderJobs, boolean forFormEvaluation) {
        List<Long> uniqueIds = new ArrayList<>();
        for (OrderJob job : orderJobs) {
            // Duplicate definition ids are removed, keeping the order in which they were first
            // seen.
            if (!uniqueIds.contains(job.getOrderDefinitionId())) {
                uniqueIds.add(job.getOrderDefinitionId());
            }
        }
        return orderDefinitionsTable.getOrderDefinitions(uniqueIds, forFormEvaluation);
    }

    @Override
    public int getPasswordExpirationDays() {
        // Returns 0 when the user database is closed or no one is logged in, without reading
        // settings.
        if (isUserDatabaseOpen() && isLoggedIn()) {
            return settingsTable.getInt("password_expiration_days");
        } else {
            return 0;
        }
    }

    @Override
    public Set<String> getPermissionHistory() {

        String json = utilTable.getString("permissions_history");
        // No stored history gives an empty, modifiable set. Repeated permissions in the stored
        // array collapse into one entry.
        if (TextUtils.isEmpty(json)) {
            return new HashSet<>();
        }

        String[] permissions = BaseModel.getGson().fromJson(json, String[].class);
        List<String> permissionsList = Arrays.asList(permissions);
        return new HashSet<>(permissionsList);
    }

    @Override
    public String getRefreshToken() {
        SharedPreferences prefs = getSharedPreferences();
        // The default is an empty string, so callers get "" rather than null when no token is
        // stored.
        return prefs.getString("refreshTokenKey", "");
    }

    @Override
    public Object getSectionFormAggregateValue(long entityId, int sectionId, int databaseId, int columnId, int aggregateFunction) {

        int aggregate;
        // Only aggregate codes 0 to 4 are accepted. Any other value returns null without touching
        // the section tables.
        switch (aggregateFunction) {
            case 0:
                aggregate = 0;
                break;
            case 1:
                aggregate = 1;
                break;
            case 2:
                aggregate = 2;
                break;
            case 3:
                aggregate = 3;
                break;
            case 4:
                aggregate = 4;
                break;
            default:
                return null;
        }

        long dbId = sectionFormHeadersTable.getHeaderId(entityId, sectionId, databaseId);
        // A header id of -1 means no section header exists, so there is nothing to aggregate.
        if (dbId != -1) {
            return sectionFormValuesTable.getAggregateValue(dbId, columnId, aggregate);
        } else {
            return null;
        }
    }

    @Override
    public FormData getSectionFormItem(long entityId, int sectionId, int databaseId, int index) {
        long dbId = sectionFormHeadersTable.getHeaderId(entityId, sectionId, databaseId);
        return sectionFormValuesTable.getValues(dbId, index);
    }

    @Override
    public List<FormData> getSectionFormItems(long entityId, int sectionId, int databaseId, String dataFileName) {
        long dbId = sectionFormHeadersTable.getHeaderId(entityId, sectionId, databaseId);
        int rowCount = sectionFormHeadersTable.getItemsCount(dbId);
        return sectionFormValuesTable.getValuesList(dbId, dataFileName, rowCount);
    }

    @Override
    public int getSectionFormItemsCount(long entityId, int sectionId, int databaseId) {
        long dbId = sectionFormHeadersTable.getHeaderId(entityId, sectionId, databaseId);
        return sectionFormHeadersTable.getItemsCount(dbId);
    }

    @Override
    public String getSelectedCabApiDomain(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabApiDomain = context.getResources().getStringArray(R.array.cab_api_domains);
        // An index at or past the end of the array is reset to 0, saved, and the token info
        // deleted. Later calls then read index 0 directly.
        if (cabApiDomainIndex >= cabApiDomain.length) {
            Log.error("getSelectedCabApiDomain(): Selected ({}) >= Available ({})", cabApiDomainIndex, cabApiDomain.length);
            cabApiDomainIndex = 0;
            setSelectedCabApiDomainIndex(cabApiDomainIndex);
            deleteTokenInfo();
        }
        return cabApiDomain[cabApiDomainIndex];
    }

    @Override
    public int getSelectedCabApiDomainIndex() {
        return getSharedPreferences().getInt("cabApiDomainIndex", 0);
    }

    @Override
    public String getSelectedCabGcmAppId(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenders = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        if (cabApiDomainIndex >= cabGcmSenders.length) {
            Log.error("getSelectedCabGcmAppId(): Selected ({}) >= Available ({})", cabApiDomainIndex, cabGcmSenders.length);
            cabApiDomainIndex = 0;
            setSelectedCabApiDomainIndex(cabApiDomainIndex);
            deleteTokenInfo();
        }
        // Each entry is split on commas, with element 0 used as the project name and element 1 as
        // the app id, which is lowercased. An entry with no comma throws
        // ArrayIndexOutOfBoundsException here.
        String appId = cabGcmSenders[cabApiDomainIndex].split(",")[1].toLowerCase();
        if (appId.equals("default")) {
            appId = "YOUR_GCM_APP_ID";
        }

        return appId;
    }

    @Override
    public String getSelectedCabGcmProjectName(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenders = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        if (cabApiDomainIndex >= cabGcmSenders.length) {
            Log.error("getSelectedCabGcmProjectName(): Selected ({}) >= Available ({})", cabApiDomainIndex, cabGcmSenders.length);
            cabApiDomainIndex = 0;
            setSelectedCabApiDomainIndex(cabApiDomainIndex);
            deleteTokenInfo();
        }
        // Same entry format as getSelectedCabGcmAppId: element 0 before the first comma.
        String projectName = cabGcmSenders[cabApiDomainIndex].split(",")[0];
        return projectName;
    }

    @Override
    public String getSelectedCulture() {
        return isUserDatabaseOpen() && BuildConfigUtils.isEncoreBased() ? settingsTable.getString("selected_culture") : null;
    }

    @Override
    public long getSessionId() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong("sessionIdKey", 0);
    }

    @Override
    public SubmissionHistoryItem getSubmissionHistoryItemById(long id) {
        try {
            return submissionHistoryTable.getById(id);
        } catch (IllegalStateException e) {
            Log.error("getSubmissionHistoryItemById(): ", e);
            return null;
        }
    }

    @Override
    public int getTestMode(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabTestMode = context.getResources().getStringArray(R.array.cab_test_mode);
        // Unlike the domain getters, an out-of-range index here is not reset. It simply yields 0,
        // as does a value that is not a number.
        if (cabApiDomainIndex < cabTestMode.length) {
            try {
                return Integer.parseInt(cabTestMode[cabApiDomainIndex]);
            } catch (NumberFormatException e) {
                //Do nothing.
            }
        }
        return 0;
    }

    @Override
    public TimekeepingEvent getTimekeepingEvent(long timekeepingEventId) {
        // Crew mode reads from the crew table, and the single-user table is not consulted at all.
        return getCrewTimekeepingEnabled() ? crewTimekeepingTable.getEventById(timekeepingEventId) : timekeepingTable.getEventById(timekeepingEventId);
    }

    /**
     * @param timekeepingSessionId Id of timekeeping session to retrieve, or -1 for the last session.
     */
    @Override
    public TimekeepingSession getTimekeepingSession(long timekeepingSessionId, boolean getLocations, boolean getImages) {

        //------ Session ID ---------
        if (timekeepingSessionId == -1L) {
            // If there is no last session, this still returns -1 and the else branch below builds
            // an empty session.
            timekeepingSessionId = timekeepingTable.getLastSessionId();
        }

        TimekeepingSession timekeepingSession = new TimekeepingSession();
        timekeepingSession.setSessionId(timekeepingSessionId);

        if (timekeepingSessionId != -1L) {
            timekeepingSession.setTimekeepingEvents(timekeepingTable.getEventsBySessionId(timekeepingSessionId, getLocations, getImages));
        } else {
            timekeepingSession.setCompanyModuleId(-1L);
            timekeepingSession.setModuleVersion(null);
            timekeepingSession.setSessionStart(null);
            timekeepingSession.setCurrentStatusId(-1);
            timekeepingSession.setCurrentStatusIsStart(false);
            timekeepingSession.setCurrentStatusTime(null);

            List<TimekeepingEvent> emptyEvents = new ArrayList<>();
            timekeepingSession.setTimekeepingEvents(emptyEvents);
        }

        // The first event supplies the module, version and session start. The last event supplies
        // the current status and time, so event order decides both.
        if (timekeepingSession.getTimekeepingEvents().size() > 0) {
            TimekeepingEvent event = timekeepingSession.getTimekeepingEvents().get(0);
            timekeepingSession.setCompanyModuleId(event.getCompanyModuleId());
            timekeepingSession.setModuleVersion(event.getModuleVersion());
            timekeepingSession.setSessionStart(event.getTimestamp());

            int lastIndex = timekeepingSession.getTimekeepingEvents().size() - 1;
            event = timekeepingSession.getTimekeepingEvents().get(lastIndex);
            timekeepingSession.setCurrentStatusId(event.getStatusId());
            timekeepingSession.setCurrentStatusIsStart(event.isStart());
            timekeepingSession.setCurrentStatusTime(event.getTimestamp());
        }

        return timekeepingSession;
    }

    @Override
    public TransferForm getTransferForm(long transferId, boolean includeSubmissions) {
        TransferForm transferForm = transferFormsTable.get(transferId);
        // Submissions are loaded only on request and only when the form exists, so a missing id
        // returns null either way.
        if (includeSubmissions && transferForm != null) {
            transferForm.setSubmissions(transferSubmissionsTable.getList(transferId));
        }
        return transferForm;
    }

    @Override
    public ListSortOptions getTransferListSortOptions() {
        String json = settingsTable.getString("transfer_list_sort_options");
        if (!TextUtils.isEmpty(json)) {
            return BaseModel.fromJson(json, ListSortOptions.class);
        } else {
            // With no saved options, the list sorts by "last_submitted", newest first.
            return new ListSortOptions("last_submitted", SortOrder.Descending);
        }
    }

    @Override
    public List<User> getUserList(ModuleType moduleType, String searchString) {
        Log.debug("Getting user list");

        List<User> userList = usersTable.getList(moduleType, searchString);
        Log.debug("Done getting user list with {} entries", userList.size());
        return userList;
    }

    @Override
    public String getUserName() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("userName", "");
    }

    @Override
    public void handleModuleUpdateAction(Context context, ModuleUpdateAction action) {
        Log.debug("handleModuleUpdateAction(): {}", action.toString());

        // While logging out or logged out, the current action and every queued one are dropped,
        // not deferred.
        if (isLoggingOut() || !isLoggedIn()) {
            Log.warn("Logging out or logged out - won't process module update");
            synchronized (moduleUpdateActions) {
                // Discard the pending module update actions.
                moduleUpdateActions.clear();
            }
            return;
        }

        if (!AppVisibilityMonitor.getInstance().isAppVisible()) {
            // Not in foreground: skip this update and reset the last settings refresh time.
            Log.warn("App is not visible - delaying module update");
            settingsTable.set("last_settings_refresh_at", 0);
        } else if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
            Log.warn("Main menu screen not visible - delaying module update");
        } else if (TransportManager.getInstance().getCabApiClient().isLoginAndSetupInProgress()) {
            Log.warn("Refresh in progress - delaying module update");
        } else {
            // A Removed action is applied and broadcast right away, and the queue is then drained.
            // Each further Removed action re-enters this method through
            // handlePendingModuleUpdateAction, so the call depth grows by one per queued removal.
            // Other actions are only broadcast and do not drain the queue here.
            if (action.getAction() == ModuleUpdateActionType.Removed) {
                // Delete the module before sending the update action.
                startModuleUpdateAction();
                deleteModule(action.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, action);
                handlePendingModuleUpdateAction(context);
            } else {
                sendModuleUpdateActionBroadcast(context, action);
            }
        }
    }

    @Override
    public void handlePendingModuleUpdateAction(Context context) {
        // A null result means the queue is empty, and the chain of pending actions stops.
        ModuleUpdateAction pendingAction = startModuleUpdateAction();
        Log.debug("handlePendingModuleUpdateAction(): {}", (pendingAction != null ? pendingAction.toString() : "None left"));

        if (pendingAction != null) {
            handleModuleUpdateAction(context, pendingAction);
        }
    }

    @Override
    public boolean hasMultipleCabApiDomains(Context context) {
        String[] cabApiDomainArray = context.getResources().getStringArray(R.array.cab_api_domains);
        return cabApiDomainArray.length > 1;
    }

    @Override
    public boolean isLoggedIn() {

        // The preference is read only while the cached value is UNSET. After that, the field alone
        // decides the result.
        if (this.loggedIn == TriStateBoolEnum.UNSET) {
            SharedPreferences prefs = getSharedPreferences();
            boolean preferenceLoggedIn = prefs.getBoolean("loggedIn", false);

            this.loggedIn = preferenceLoggedIn ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }

        return this.loggedIn == TriStateBoolEnum.TRUE;
    }

    @Override
    public void markMessageRead(long submissionHistoryId, boolean isRead) {
        List<Long> ids = new ArrayList<>();
        ids.add(submissionHistoryId);
        markMessagesRead(ids, isRead);
    }
}
