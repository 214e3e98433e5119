package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.Utilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton. The util database opens in the constructor; the user database opens
 * later, from getInstance, only once a user database name is stored in shared preferences.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private static final String LOGIN_ERROR_KEY = "loginError";
    private static final String LOGGED_IN_KEY = "loggedIn";
    private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
    private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
    private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
    private static final String USER_NAME_KEY = "userName";
    private static final String SESSION_ID_KEY = "sessionIdKey";
    public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";
    private static final String FORCE_PING_RATE_KEY = "forcePingRate";
    private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";

    public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";
    private static final String UTIL_DATABASE_NAME = "utilDatabase";
    private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
    private static final String DATABASE_ENCRYPTION_PW_KEY = "token";

    public static final String FORMS_FOLDER_NAME = "forms";

    /**
     * Guards creation of the instance and the opening and closing of the user database, so
     * getInstance cannot reopen it while closeUserDatabase is clearing the tables.
     */
    private static final Object syncObj = new Object();
    private static IDataAccess instance;

    private Database utilDatabase;
    private UtilTable utilTable;
    private PushRegTable pushRegTable;


    private Database userDatabase;
    private SettingsTable settingsTable;
    private ModulesTable modulesTable;
    private ModuleFormsTable moduleFormsTable;
    private TransportTable transportTable;
    private SavedFormDataTable savedFormDataTable;
    private UsersTable usersTable;
    private MessagesTable messagesTable;
    private TimekeepingTable timekeepingTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private CrewMemberTable crewMemberTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private LanguagePacksTable languagePacksTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private GroupsTable groupsTable;
    private CustomListsTable customListsTable;
    private LocationHistoryTable locationHistoryTable;
    private TimekeepingSession timekeepingSession;
    private TrackingSchedule trackingSchedule;
    private final Object trackingScheduleSyncObj = new Object();
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;
    private boolean fcmRegistered;
    private boolean trackingEnabled;

    private boolean userDatabaseOpen = false;
    private IDataAccess.TriStateBoolEnum loggedIn = IDataAccess.TriStateBoolEnum.UNSET;
    private IDataAccess.TriStateBoolEnum forcePingRate = IDataAccess.TriStateBoolEnum.UNSET;
    private String accessToken = null;
    private CustomDateTime accessTokenExpires = null;
    private PaymentIntentInfo paymentIntentInfo = null;

    private DataAccess()
    {
        openUtilDatabase();
    }


    @Override
    public void addCrewMember(CrewMember crewMember)
    {
        Log.debug("Adding userId={} crew member to CrewMemberTable", crewMember.getId());
        // If the add throws IOException, the error is only logged; the transaction is never marked
        // successful and rolls back, and the caller is not told.
        userDatabase.get().beginTransaction();
        try
        {
            crewMemberTable.add(crewMember);
            userDatabase.get().setTransactionSuccessful();
        }
        catch (IOException io)
        {
            Log.error("addCrewMember()", io);
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void addCrewMembers(List<CrewMember> crewMembers)
    {
        Log.debug("Adding {} crew leader/members to CrewMemberTable", crewMembers.size());
        // Same handling as addCrewMember: a failure rolls back the whole list and is only logged.
        userDatabase.get().beginTransaction();
        try
        {
            crewMemberTable.add(crewMembers);
            userDatabase.get().setTransactionSuccessful();
        }
        catch (IOException io)
        {
            Log.error("addCrewMembers() : ", io);
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Always writes the crew timekeeping row. The regular timekeeping table also gets the event
     * when saving as crew leader, when the crew user id is -1, or when that crew member is a
     * leader, and then only if the event is not already there.
     */
    private long addTimekeepingEvent(TimekeepingEvent timekeepingEvent, boolean saveAsCrewLeader)
    {
        long teId = crewTimekeepingTable.addEvent(timekeepingEvent);
        if (saveAsCrewLeader || timekeepingEvent.getCrewUserId() == -1L || (getCrewMember(timekeepingEvent.getCrewUserId()) != null && getCrewMember(timekeepingEvent.getCrewUserId()).isCrewLeader()))
        {
            // Make sure Regular TK entry does not already exist.
            if (!timekeepingTable.eventExists(timekeepingEvent))
            {
                long tkId = timekeepingTable.addEvent(timekeepingEvent);
                if (saveAsCrewLeader)
                {
                    // The caller gets the regular table id only when saving as leader and the row
                    // was inserted; in every other case it gets the crew table id.
                    teId = tkId; // return the TimeKeeping table id instead
                }
                if (!saveAsCrewLeader)
                {
                    // The session is read only after the insert above. Its root duration is then
                    // stamped on both the root start and the root end rows, and the end is updated
                    // only when it exists.
                    TimekeepingSession session = getTimekeepingSession(timekeepingEvent.getSessionId(), false, false);
                    long sessionDuration = session.getRootDuration();
                    boolean isSubmitted = !session.isActive();
                    TimekeepingEvent rootStart = session.getRootEvent(true);
                    timekeepingTable.updateDuration(rootStart.getId(), sessionDuration, isSubmitted);
                    TimekeepingEvent rootEnd = session.getRootEvent(false);
                    if (rootEnd != null)
                    {
                        timekeepingTable.updateDuration(rootEnd.getId(), sessionDuration, isSubmitted);
                    }
                }
            }
            else
            {
                Log.debug("addTimekeepingEvent(): Regular TK rec already exists, sessionId={}, submittedStatsId={}, start={}", timekeepingEvent.getSessionId(), timekeepingEvent.getSubmittedStatusId(), timekeepingEvent.isStart());
            }
        }
        return teId;
    }

    private void checkForSvgIcon(Module module)
    {
        if (!TextUtils.isEmpty(module.getSvgIcon()))
        {
            // Html.fromHtml unescapes the stored markup. Any "&quot;" still left afterwards is
            // turned into a plain quote.
            module.setSvgIcon(Html.fromHtml(module.getSvgIcon()).toString().replace("&quot;", "\""));
            // An inline SVG is present, so the icon does not need updating.
            module.setNeedsIconUpdate(false);
        }
    }

    private void checkSwitchToSvgIcon(Module oldModule, Module newModule)
    {
        // The old image icon is no longer needed once the module has an SVG icon
        if (oldModule != null && !TextUtils.isEmpty(oldModule.getIconUri()) && !TextUtils.isEmpty(newModule.getSvgIcon()))
        {
            Log.debug("Deleting module icon image - name: {} iconUri: {}", newModule.getName(), oldModule.getIconUri());
            deleteImage(oldModule.getIconUri());
        }
    }

    private void closeUtilDatabase()
    {
        // The tables are dropped together with the database, so nothing keeps using a closed
        // handle.
        if (utilDatabase != null) utilDatabase.close();
        utilTable = null;
        pushRegTable = null;
    }

    @Override
    public boolean appWasUpdated()
    {
        int currentAppVersion = getAppVersionCode();
        int lastAppVersion = settingsTable.getInt("app_version_code");
        Log.debug("App version code - last: {} current: {}", lastAppVersion, currentAppVersion);

        return currentAppVersion != lastAppVersion;
    }

    /**
     * A timekeeping definition is deleted only when the session is inactive, the event's module
     * version differs from the module's current version, and no active crew timekeeping record
     * still uses that version.
     */
    public void checkForOldTimekeepingModule(Module module, TimekeepingSession session, TimekeepingEvent timekeepingEvent)
    {
        if (!session.isActive() && !timekeepingEvent.getModuleVersion().equals(module.getVersion()))
        {
            List<String> versions = crewTimekeepingTable.getActiveModuleVersions();
            if (!versions.contains(timekeepingEvent.getModuleVersion()))
            {
                moduleTimekeepingTable.deleteTimekeepingDefinition(timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion(), true);
            }
        }
    }

    @Override
    public void checkSelectedDomainIndexIfAppWasUpdated()
    {
        int previousVersion = settingsTable.getInt("app_version_code");
        int domainIndex = getSelectedCabApiDomainIndex();

        // previousVersion is read before appWasUpdated compares versions. A stored value of 0 or
        // below is skipped, so only stored versions from 1 to 807 qualify.
        if (appWasUpdated() && previousVersion > 0 && previousVersion < 808)
        {
            Log.debug("checkSelectedDomainIndexIfAppWasUpdated(): App was updated past Encore QA URL addition");

            String flavor = "exampleFlavor".toLowerCase();
            // && binds tighter than ||, so each flavor is tested only against its own domain index
            // range.
            if (flavor.equals("internalbase") && (domainIndex >= 0 && domainIndex <= 9) ||
                    flavor.equals("encorebase") && domainIndex == 1 ||
                    flavor.equals("encoretw") && domainIndex == 1 ||
                    flavor.equals("encoretwsecure") && domainIndex == 2 ||
                    flavor.equals("encoreseccomm") && domainIndex == 2)
            {
                Log.debug("checkSelectedDomainIndexIfAppWasUpdated(): CAB domain change detected - deleting tokens, flavor={}, domainIndex={}", flavor, domainIndex);
                deleteTokenInfo();
            }
            else
            {
                Log.debug("checkSelectedDomainIndexIfAppWasUpdated(): No CAB domain change detected");
            }
        }
    }

    @Override
    public void checkTrackingSchedule()
    {
        CustomDateTime currentDateTime = CustomDateTime.now();
        // States 0 and 2 start tracking; every other value stops it.
        int trackingState = shouldBeTracking(currentDateTime);
        LocationService locationService = MainApp.getInstance().getLocationService();
        if (locationService != null)
        {
            if (trackingState == 0 || trackingState == 2)
            {
                locationService.startTracking();
            }
            else
            {
                locationService.stopTracking();
            }
        }
        else
        {
            // When the location service does not exist yet, this call only starts it (outside test
            // mode) and does not apply the tracking state.
            if (!MainApp.getInstance().getTestMode())
            {
                MainApp.getInstance().startLocationService();
            }
        }
    }

    public void clearLoggedInFlag()
    {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGGED_IN_KEY, false);

        // commit() is synchronous, so the flag is stored before the cached value changes.
        editor.commit();

        loggedIn = IDataAccess.TriStateBoolEnum.FALSE;
    }

    @Override
    public void closeUserDatabase()
    {
        // The open flag is cleared first, and every user table is nulled. Until getInstance
        // reopens the database, calls that use these tables will fail instead of reaching a closed
        // database.
        synchronized (syncObj)
        {
            userDatabaseOpen = false;
            if (userDatabase != null) userDatabase.close();
            userDatabase = null;
            settingsTable = null;
            modulesTable = null;
            moduleFormsTable = null;
            transportTable = null;
            savedFormDataTable = null;
            timekeepingTable = null;
            crewTimekeepingTable = null;
            crewMemberTable = null;
            moduleTimekeepingTable = null;
            messagesTable = null;
            usersTable = null;
            orderDefinitionsTable = null;
            orderJobsTable = null;
            submissionHistoryTable = null;
            languagePacksTable = null;
            sectionFormHeadersTable = null;
            sectionFormValuesTable = null;
            transferFormDefinitionsTable = null;
            transferFormsTable = null;
            transferSubmissionsTable = null;
            groupsTable = null;
            customListsTable = null;
            locationHistoryTable = null;
        }
    }

    /**
     * Appends the values of every repetition of each visible section field to formData. Calling it
     * twice on the same formData appends the same values again.
     */
    private void copySectionFormItems(Form form, FormData formData)
    {
        if (form == null || formData == null) return;
        Log.debug("Copying section form items for form Id: {}", formData.getFormHeaderId());
        for (FieldsContainer page : form.getPages())
        {
            for (FormField formField : page.getFields())
            {
                if (formField.isSectionField())
                {
                    long id = formData.getFormHeaderId();
                    int page1Index = page.getIndex();
                    int fieldIndex = formField.getIndex();
                    FormFieldData fieldData = formData.findFieldValue(page1Index, fieldIndex);
                    if (fieldData != null)
                    {
                        if (!fieldData.isHidden())
                        {
                            int sectionFormItemsCount = getSectionFormItemsCount(id, page.getIndex(), formField.getIndex());
                            if (sectionFormItemsCount > 0)
                            {
                                Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", sectionFormItemsCount, formField.getCaption(), page1Index, fieldIndex);
                                // Repetitions are numbered from 1 up to the count, not from 0.
                                for (int i = 1; i <= sectionFormItemsCount; ++i)
                                {
                                    FormData sectionFormItemData = getSectionFormItem(id, page.getIndex(), formField.getIndex(), i);
                                    for (FormFieldData sectionFormFieldData : sectionFormItemData.getFieldValues())
                                    {
                                        int page2Index = page1Index;
                                        int page3Index = fieldIndex;
                                        int repetitionIndex = i;
                                        int page4Index = sectionFormFieldData.getFieldIndex();
                                        int page5Index = sectionFormFieldData.getInstanceNum();
                                        // Each value's path is rebuilt relative to the parent
                                        // form. For example, page 2, section field 5, repetition
                                        // 3, inner field 1 and instance 0 give buildPath(2, 5, 3,
                                        // 1, 0).
                                        sectionFormFieldData.setPath(FieldPathUtils.buildPath(page2Index, page3Index, repetitionIndex, page4Index, page5Index));
                                        // Parsed again so the indexes read from the path match the
                                        // new path.
                                        sectionFormFieldData.parsePath();
                                    }
                                    formData.getFieldValues().addAll(sectionFormItemData.getFieldValues());
                                }
                            }
                            else
                            {
                                Log.debug("No section form items found for field {} - [P:{};F:{}]", formField.getCaption(), page1Index, fieldIndex);
                            }
                        }
                        else
                        {
                            Log.debug("Section field is hidden {} - [P:{};F:{}]", formField.getCaption(), page1Index, fieldIndex);
                        }
                    }
                    else
                    {
                        Log.debug("Section form field data not found {} - [P:{};F:{}]", formField.getCaption(), page1Index, fieldIndex);
                    }
                }
            }
        }
    }

    private void deleteBinaryFiles(Context context, TransportItem transportItem)
    {
        // This data type is stored as a single file; every other type is a folder named by the
        // file path, or by the entity id when there is no path.
        if (transportItem.getDataType() == 8)
        {
            Utilities.deleteFile(context, transportItem.getFileName());
            return;
        }
        String folder = !TextUtils.isEmpty(transportItem.getFilePath()) ? transportItem.getFilePath() : String.valueOf(transportItem.getEntityId());
        Utilities.deleteFolder(context, folder);
        Log.debug("deleteBinaryFiles(): Deleting folder {}", folder);
    }

    /**
     * The database deletes run in one transaction, and the files are removed only after it ends.
     * An exception inside the transaction rolls it back, skips the file deletions and propagates,
     * because nothing here catches it.
     */
    private void deleteModule(long companyModuleId)
    {
        Log.debug("deleteModule(): companyModuleId={}", companyModuleId);
        ArrayList<SavedFormDataItem> savedForms = new ArrayList<>();

        Module module = getModule(companyModuleId);
        if (module == null)
        {
            Log.error("Module does not exist");
            return;
        }

        long sessionId;
        userDatabase.get().beginTransaction();
        try
        {
            sessionId = deleteModuleAndData(module, savedForms);
            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        deleteModuleIcon(module);
        deleteSavedFormDataImages(savedForms);
        deleteTimekeepingFormImages(sessionId);
    }

    /**
     * Must run inside the caller's transaction. Saved forms are collected before their rows are
     * deleted, because their image folders are later removed by form id. Returns the last
     * timekeeping session id, or -1 when there is none to clean up.
     */
    private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedForms)
    {
        modulesTable.deleteModule(module.getCompanyModuleId());

        if (module.getType() == ModuleType.Form)
        {
            moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
            savedForms.addAll(savedFormDataTable.getList(module.getCompanyModuleId(), false));
            savedFormDataTable.deleteSavedFormDataByModule(module.getCompanyModuleId(), false);

            // Language Packs
            languagePacksTable.deleteLanguagePacks(module.getCompanyModuleId());
        }
        else if (module.getType() == ModuleType.TimeKeeping)
        {
            moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), null, false);
            // Read before the tables are cleared, because the images of that session are deleted
            // afterwards.
            long sessionId = timekeepingTable.getLastSessionId();
            // Clears every timekeeping and crew timekeeping row, not only the rows of this module.
            timekeepingTable.deleteAllRecords("timekeeping");
            crewTimekeepingTable.deleteAllRecords("crew_timekeeping");
            return sessionId;
        }
        else if (module.getType() == ModuleType.Messaging)
        {
            usersTable.deleteAllRecords("users");
            messagesTable.deleteAllRecords("messages");
        }
        return -1;
    }

    private void deleteModuleFormFile(Context context, long companyModuleId, String moduleVersion)
    {
        String fileName = getFormFileName(context, companyModuleId, moduleVersion);
        Utilities.deleteFile(context, fileName);
    }

    private void deleteModuleIcon(Module module)
    {
        Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), module.getIconUri());
        deleteImage(module.getIconUri());
    }

    private void deleteSavedFormDataImages(List<SavedFormDataItem> savedForms)
    {
        for (SavedFormDataItem savedForm : savedForms)
        {
            Log.debug("Deleting saved module form images - formId: {}", savedForm.getFormId());
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(savedForm.getFormId()));
        }
    }

    private void deleteTimekeepingFormImages(long sessionId)
    {
        // -1 is the value used when no timekeeping session applies.
        if (sessionId == -1) return;
        Log.debug("Deleting saved timekeeping form images - session Id: {}", sessionId);
        Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(sessionId));
    }

    /**
     * Creates the database password on first use and reuses the stored one after that. If the
     * preference is cleared, a different random password is made and handed to later database
     * opens.
     */
    public static String getDatabasePassword()
    {
        SharedPreferences prefs = getSharedPreferences();
        String password = prefs.getString(DATABASE_ENCRYPTION_PW_KEY, null);
        if (TextUtils.isEmpty(password))
        {
            // 256 bits gives 32 random bytes, which NO_WRAP Base64 turns into a 44-character
            // string with no trailing newline.
            byte[] novePassword = EncryptDecryptFactory.create().generateRandomKey(DATABASE_ENCRYPTION_PW_SIZE_BITS);
            SharedPreferences.Editor editor = prefs.edit();
            password = Base64.encodeToString(novePassword, Base64.NO_WRAP);
            editor.putString(DATABASE_ENCRYPTION_PW_KEY, password);
            // commit() writes synchronously, so the password is persisted before any database is
            // opened with it.
            editor.commit();
        }
        return password;
    }

    /**
     * The instance is created once, but every call re-checks the user database and reopens it if
     * it was closed and a non-empty name is still stored.
     */
    public static IDataAccess getInstance()
    {
        synchronized (syncObj)
        {
            if (instance == null)
            {
                instance = new DataAccess();
            }

            if (!instance.isUserDatabaseOpen())
            {
                String userDatabaseName = getSharedPreferences().getString(DataAccess.USER_DATABASE_NAME_KEY, "");
                if (!Utilities.isNullOrEmpty(userDatabaseName))
                {
                    instance.openUserDatabase(userDatabaseName);
                }
            }

            return instance;
        }
    }

    private void openUtilDatabase()
    {
        Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
        utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());

        utilTable = new UtilTable(utilDatabase);
        pushRegTable = new PushRegTable(utilDatabase);

        Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
        Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
    }

    private void removeTimekeepingRecord(TimekeepingEvent timekeepingEvent)
    {
        // The regular timekeeping row, which has the same id, is removed only when the crew user
        // is a crew leader.
        crewTimekeepingTable.deleteRecord(timekeepingEvent.getId());

        CrewMember crewLeader = getCrewMember(timekeepingEvent.getCrewUserId());
        if (crewLeader != null && crewLeader.isCrewLeader())
        {
            timekeepingTable.deleteRecord(timekeepingEvent.getId());
        }
    }

    private void sendModuleUpdateActionBroadcast(Context context, ModuleUpdateAction moduleUpdateAction)
    {
        Intent updateModuleIntent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
        updateModuleIntent.putExtra("update_module_action", moduleUpdateAction);
        Broadcast.send(context, updateModuleIntent);
    }

    private void sendSubmissionHistoryUpdateBroadcast()
    {
        Intent submitHistoryIntent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY");
        Broadcast.send(submitHistoryIntent);
    }

    private void sendUpdateBroadcast(int broadcastDataType)
    {
        Intent intentToSend;
        switch (broadcastDataType)
        {
            case 0:
                intentToSend = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS");
                break;
            case 3:
            case 17:
            case 20:
                intentToSend = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING");
                break;
            case 27:
            case 30:
                intentToSend = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING");
                break;
            default:
                Log.debug("sendUpdateBroadcast(): Unknown Broadcast Data Type {}", broadcastDataType);
                intentToSend = null;
                break;
        }
        if (intentToSend != null)
        {
            Broadcast.send(intentToSend);
        }
        // The submission history broadcast is always sent, even when the data type is unknown and
        // no other broadcast goes out.
        sendSubmissionHistoryUpdateBroadcast();
    }

    private void updateCrewLeaderTimekeeping(Long crewLeaderId)
    {
        Log.debug("Updating userId={} crew leader records in CrewTimeKeepingTable", crewLeaderId);
        userDatabase.get().beginTransaction();
        try
        {
            crewTimekeepingTable.updateCrewLeaderTimekeeping(crewLeaderId);
            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    private void updateLocationHistory(List<LocationData> locations)
    {
        List<LocationHistoryItem> historyItems = new ArrayList<>();
        // Only user time (in milliseconds), latitude and longitude are kept for each location.
        locations.forEach(locationData -> historyItems.add(new LocationHistoryItem(locationData.getUserTime().getMillis(), locationData.getLatitude(), locationData.getLongitude())));
        locationHistoryTable.save(historyItems);
    }
}
