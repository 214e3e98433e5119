/*
 * Persistence layer for the app: a lazily created singleton that owns two encrypted databases and
 * wraps every table behind IDataAccess. The util database is opened in the constructor and holds
 * device-wide values. The per-user database is opened by name, and its name is kept in encrypted
 * preferences so getInstance can reopen it. Most write paths open a user-database transaction,
 * change several tables together and commit; broadcasts, file deletes and the transport job start
 * come after the commit. Submissions become rows in the transport table, and a form row waits in
 * WAIT with a bit mask until its attachment upload URLs arrive. Login flags and tokens live in
 * encrypted preferences, some of them cached in fields.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewSubmissionDetail;
import com.sollaren.customappbuilder.models.CrewSubmissionStatusCheck;
import com.sollaren.customappbuilder.models.CrewTimekeepingEventData;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.sqlcipher.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IDataAccess over the two encrypted databases and encrypted preferences. The
 * constructor is private, so getInstance is the only way in, and it also reopens the user database
 * named in preferences. Code that keeps an instance across a logout should call getInstance again
 * rather than rely on tables that closeUserDatabase has set to null.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    /**
     * Preference keys for login and token state. Several methods write the same strings as
     * literals (for example "loggedIn" and "accessTokenKey") instead of these constants, so
     * renaming a key means changing both places.
     */
    private static final String LOGIN_ERROR_KEY = "loginError";
    private static final String LOGGED_IN_KEY = "loggedIn";
    private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
    private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
    private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
    private static final String USER_NAME_KEY = "userName";
    private static final String SESSION_ID_KEY = "sessionIdKey";
    /**
     * Public so other classes can read the stored user database name. getInstance and
     * openUserDatabase read and write the same key, and sendDebugData reads it to find the
     * database file.
     */
    public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";
    private static final String FORCE_PING_RATE_KEY = "forcePingRate";
    private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";

    /**
     * Name of the encrypted preferences file. getSharedPreferences passes the same literal rather
     * than this constant, so the two must stay equal.
     */
    public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";
    /**
     * Fixed name of the database shared by all users, opened in the constructor. It holds
     * device-wide values such as the device id, FCM token, permission history, debug flag and push
     * registrations.
     */
    private static final String UTIL_DATABASE_NAME = "utilDatabase";
    /**
     * Size of the random key behind the database password. 256 bits is 32 bytes, which Base64
     * without wrapping turns into a 44-character string.
     */
    private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
    /**
     * Preference key under which getDatabasePassword keeps the generated password; both databases
     * are opened with the value stored here.
     */
    private static final String DATABASE_ENCRYPTION_PW_KEY = "token";

    /**
     * getFormFileName builds its path with the literal "forms" rather than this constant.
     */
    public static final String FORMS_FOLDER_NAME = "forms";

    /**
     * Static lock shared by getInstance, openUserDatabase, closeUserDatabase and the login error
     * accessors. Opening, closing and switching the user database therefore cannot interleave with
     * instance creation or with each other.
     */
    private static final Object syncObj = new Object();
    /**
     * The single instance, created lazily under syncObj and set back to null by dispose.
     */
    private static IDataAccess instance;

    /**
     * The util database and its two tables are opened once in the constructor and stay open until
     * dispose; unlike the user tables they do not depend on who is logged in.
     */
    private Database utilDatabase;
    private UtilTable utilTable;
    private PushRegTable pushRegTable;


    /**
     * Per-user database and every table wrapped on it. All of these are null until
     * openUserDatabase succeeds and become null again in closeUserDatabase. Any method that
     * touches them while no user database is open throws NullPointerException.
     */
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
    /**
     * Last known regular timekeeping session, read by shouldBeTracking for the WhenClockedIn
     * schedule mode. The submit paths replace it under trackingScheduleSyncObj after they write
     * events, and shouldBeTracking loads it from the table on first use.
     */
    private TimekeepingSession timekeepingSession;
    /**
     * Cached GPS schedule. shouldBeTracking loads it and trackingEnabled from settings while it is
     * null, and saveGpsSettings replaces both; access is guarded by trackingScheduleSyncObj.
     */
    private TrackingSchedule trackingSchedule;
    private final Object trackingScheduleSyncObj = new Object();
    /**
     * FIFO queue of module update actions. The head is the action being handled and is removed
     * only by finishModuleUpdateAction. The list object itself is the lock for the queue and for
     * moduleUpdateActionInProgress.
     */
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    /**
     * Set by startModuleUpdateAction when it hands out the head and cleared by
     * finishModuleUpdateAction. While it is set, saveAndHandleModuleUpdateAction only enqueues new
     * actions.
     */
    private boolean moduleUpdateActionInProgress = false;
    /**
     * Held only in memory, so it reads false again after a process restart until
     * setFcmRegistered(true) is called.
     */
    private boolean fcmRegistered;
    private boolean trackingEnabled;

    /**
     * Set true only at the end of openUserDatabase, after every table is built, and set false
     * first thing in closeUserDatabase.
     */
    private boolean userDatabaseOpen = false;
    /**
     * Cache of the "loggedIn" preference. UNSET means the preference has not been read yet.
     * isLoggedIn reads it once, and setLoggedInFlag and clearLoggedInFlag update preference and
     * cache together.
     */
    private IDataAccess.TriStateBoolEnum loggedIn = IDataAccess.TriStateBoolEnum.UNSET;
    /**
     * Same three-state cache scheme as loggedIn, for the "forcePingRate" preference.
     */
    private IDataAccess.TriStateBoolEnum forcePingRate = IDataAccess.TriStateBoolEnum.UNSET;
    /**
     * Cached access token and its expiry. null means not yet read from preferences.
     * deleteTokenInfo resets both to null and saveAccessToken sets both.
     */
    private String accessToken = null;
    private CustomDateTime accessTokenExpires = null;
    /**
     * Kept only in memory by savePaymentIntentInfo; it is not written to any database or
     * preference.
     */
    private PaymentIntentInfo paymentIntentInfo = null;

    /**
     * Opening the util database here also creates the database password on first run, because
     * openUtilDatabase calls getDatabasePassword.
     */
    private DataAccess()
    {
        openUtilDatabase();
    }


    /**
     * Inserts one crew member in its own transaction. An IOException from the table is logged and
     * swallowed. The transaction is then not marked successful, so endTransaction rolls the insert
     * back and the caller sees no error.
     */
    @Override
    public void addCrewMember(CrewMember crewMember)
    {
        Log.debug("Adding userId={} crew member to CrewMemberTable", crewMember.getId());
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

    /**
     * Batch form of addCrewMember. Every member is inserted in one transaction, so an IOException
     * rolls back the whole batch, and it is only logged.
     */
    @Override
    public void addCrewMembers(List<CrewMember> crewMembers)
    {
        Log.debug("Adding {} crew leader/members to CrewMemberTable", crewMembers.size());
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
     * Writes a timekeeping event to the crew table and, for the user's own events, also to the
     * regular table. An event counts as the user's own when saveAsCrewLeader is set, when its crew
     * user id is -1, or when that crew member is the leader. The crew row id is returned, except
     * that the regular row id is returned when saveAsCrewLeader is set and a regular row is
     * inserted. Every caller in this class runs it inside an open user-database transaction, so
     * both inserts commit or roll back together.
     */
    private long addTimekeepingEvent(TimekeepingEvent timekeepingEvent, boolean saveAsCrewLeader)
    {
        long teId = crewTimekeepingTable.addEvent(timekeepingEvent);
        if (saveAsCrewLeader || timekeepingEvent.getCrewUserId() == -1L || (getCrewMember(timekeepingEvent.getCrewUserId()) != null && getCrewMember(timekeepingEvent.getCrewUserId()).isCrewLeader()))
        {
            // Make sure Regular TK entry does not already exist.
            if (!timekeepingTable.eventExists(timekeepingEvent))
            {
                // Reached only when the regular table has no matching event, so an event already
                // mirrored there is not inserted twice. In that case the crew row id is returned
                // whatever saveAsCrewLeader is.
                long tkId = timekeepingTable.addEvent(timekeepingEvent);
                if (saveAsCrewLeader)
                {
                    teId = tkId; // return the TimeKeeping table id instead
                }
                // On the crew path, the regular root start and end rows carry the session's total
                // duration and a submitted flag, so both are refreshed after each insert.
                // isSubmitted is true once the session is no longer active, and
                // getRootEvent(false) can return null, hence the check.
                if (!saveAsCrewLeader)
                {
                    // getTimekeepingSession reads the regular table, so the duration includes the
                    // row inserted just above.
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
            // An SVG icon is drawn from the stored markup, so the module is flagged as not needing
            // an icon update; modules without an SVG icon keep whatever flag they had.
            module.setNeedsIconUpdate(false);
        }
    }

    /**
     * oldModule is null for a module that was not stored before, and then nothing is deleted. Both
     * callers run this after the new module is saved, so the stored row already carries the SVG
     * icon when the old image file is removed.
     */
    private void checkSwitchToSvgIcon(Module oldModule, Module newModule)
    {
        // The old image icon is no longer needed once the module has an SVG icon
        if (oldModule != null && !TextUtils.isEmpty(oldModule.getIconUri()) && !TextUtils.isEmpty(newModule.getSvgIcon()))
        {
            Log.debug("Deleting module icon image - name: {} iconUri: {}", newModule.getName(), oldModule.getIconUri());
            deleteImage(oldModule.getIconUri());
        }
    }

    /**
     * Closes the util database and drops its table wrappers; the utilDatabase field itself still
     * points at the closed object. In this class only dispose calls it, and the instance field is
     * cleared right after.
     */
    private void closeUtilDatabase()
    {
        if (utilDatabase != null) utilDatabase.close();
        utilTable = null;
        pushRegTable = null;
    }

    /**
     * Compares the installed version code with the one stored by setAppVersionCode, which
     * setupFinished calls. The result therefore stays true from an upgrade until setup completes
     * once. It needs the user database open, since the stored code lives in that database's
     * settings table.
     */
    @Override
    public boolean appWasUpdated()
    {
        int currentAppVersion = getAppVersionCode();
        int lastAppVersion = settingsTable.getInt("app_version_code");
        Log.debug("App version code - last: {} current: {}", lastAppVersion, currentAppVersion);

        return currentAppVersion != lastAppVersion;
    }

    /**
     * Deletes the stored timekeeping definition of an older module version once a session built on
     * it has ended. The definition is kept while getActiveModuleVersions still lists that version.
     * Example: module now at version 3, event from version 2, session ended, active versions [3]:
     * the definition for version 2 is deleted.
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

    /**
     * Runs after an upgrade from a stored version code between 1 and 807. When the build flavor
     * and the saved domain index match one of the listed pairs, deleteTokenInfo removes the stored
     * refresh token, access token and session id. previousVersion is read before anything in this
     * method stores a new code.
     */
    @Override
    public void checkSelectedDomainIndexIfAppWasUpdated()
    {
        int previousVersion = settingsTable.getInt("app_version_code");
        int domainIndex = getSelectedCabApiDomainIndex();

        if (appWasUpdated() && previousVersion > 0 && previousVersion < 808)
        {
            Log.debug("checkSelectedDomainIndexIfAppWasUpdated(): App was updated past Encore QA URL addition");

            String flavor = "exampleFlavor".toLowerCase();
            // && binds tighter than ||, so each line is one flavor with its own index test. The
            // first line needs the flavor "internalbase" together with an index from 0 through 9;
            // each of the other lines needs its flavor together with one exact index.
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

    /**
     * Starts or stops location tracking to match shouldBeTracking. YES and SCHED_NO both call
     * startTracking; NOT_LOGGED_IN, DISABLED and TK_NO call stopTracking. When the location
     * service is not running yet, it is started instead (outside test mode), and no start or stop
     * is sent in this call.
     */
    @Override
    public void checkTrackingSchedule()
    {
        CustomDateTime currentDateTime = CustomDateTime.now();
        int trackingState = shouldBeTracking(currentDateTime);
        LocationService locationService = MainApp.getInstance().getLocationService();
        if (locationService != null)
        {
            if (trackingState == SHOULD_BE_TRACKING_YES || trackingState == SHOULD_BE_TRACKING_SCHED_NO)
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
            if (!MainApp.getInstance().getTestMode())
            {
                MainApp.getInstance().startLocationService();
            }
        }
    }

    /**
     * commit writes synchronously, so the flag is on disk before the cache is set to FALSE;
     * isLoggedIn then answers from the cache without reading preferences.
     */
    public void clearLoggedInFlag()
    {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGGED_IN_KEY, false);

        editor.commit();

        loggedIn = IDataAccess.TriStateBoolEnum.FALSE;
    }

    /**
     * Closes the user database and sets every table reference to null under syncObj, clearing the
     * open flag first. Any method that uses a user table after this and before the next
     * openUserDatabase throws NullPointerException.
     */
    @Override
    public void closeUserDatabase()
    {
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
     * Reads each visible section field's stored items back from the section tables and appends
     * their values to formData with full paths, so the submitted form carries its section rows
     * inline. Fields whose value is absent or hidden are skipped, and a null form or formData does
     * nothing. Instances are read as 1 through the stored item count: for page 2, field 5 with 3
     * items, items 1, 2 and 3 are fetched, and each value's path is rebuilt from (2, 5, item,
     * sectionFieldIndex, instanceNum).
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
                    int pageIndex = page.getIndex();
                    int fieldIndex = formField.getIndex();
                    FormFieldData fieldData = formData.findFieldValue(pageIndex, fieldIndex);
                    if (fieldData != null)
                    {
                        if (!fieldData.isHidden())
                        {
                            int sectionFormItemsCount = getSectionFormItemsCount(id, page.getIndex(), formField.getIndex());
                            if (sectionFormItemsCount > 0)
                            {
                                Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", sectionFormItemsCount, formField.getCaption(), pageIndex, fieldIndex);
                                for (int i = 1; i <= sectionFormItemsCount; ++i)
                                {
                                    FormData sectionFormItemData = getSectionFormItem(id, page.getIndex(), formField.getIndex(), i);
                                    for (FormFieldData sectionFormFieldData : sectionFormItemData.getFieldValues())
                                    {
                                        int sectionFieldIndex = sectionFormFieldData.getFieldIndex();
                                        int sectionFieldInstanceNum = sectionFormFieldData.getInstanceNum();
                                        // The value was stored with section-local indexes. Setting
                                        // the combined path and then parsing it refreshes the
                                        // page, field and section indexes on the object to match.
                                        sectionFormFieldData.setPath(FieldPathUtils.buildPath(pageIndex, fieldIndex, i, sectionFieldIndex, sectionFieldInstanceNum));
                                        sectionFormFieldData.parsePath();
                                    }
                                    // Values are appended, not merged, so calling this twice on
                                    // the same formData adds the section values twice.
                                    formData.getFieldValues().addAll(sectionFormItemData.getFieldValues());
                                }
                            }
                            else
                            {
                                Log.debug("No section form items found for field {} - [P:{};F:{}]", formField.getCaption(), pageIndex, fieldIndex);
                            }
                        }
                        else
                        {
                            Log.debug("Section field is hidden {} - [P:{};F:{}]", formField.getCaption(), pageIndex, fieldIndex);
                        }
                    }
                    else
                    {
                        Log.debug("Section form field data not found {} - [P:{};F:{}]", formField.getCaption(), pageIndex, fieldIndex);
                    }
                }
            }
        }
    }

    /**
     * Removes the files left by a transport item. A debug item owns one file named by its file
     * name. Every other type uses a folder named by its file path or, when that is empty, by its
     * entity id, so all binaries submitted under one entity are removed together.
     */
    private void deleteBinaryFiles(Context context, TransportItem transportItem)
    {
        if (transportItem.getDataType() == TRANSPORT_DATA_TYPE_DEBUG)
        {
            Utilities.deleteFile(context, transportItem.getFileName());
            return;
        }
        String folder = !TextUtils.isEmpty(transportItem.getFilePath()) ? transportItem.getFilePath() : String.valueOf(transportItem.getEntityId());
        Utilities.deleteFolder(context, folder);
        Log.debug("deleteBinaryFiles(): Deleting folder {}", folder);
    }

    /**
     * Removes one module and its stored data. Rows are deleted in one transaction. The icon,
     * saved-form attachment folders and timekeeping image folder are deleted only after
     * endTransaction, so a failed transaction leaves the files in place and the exception reaches
     * the caller.
     */
    private void deleteModule(long companyModuleId)
    {
        Log.debug("deleteModule(): companyModuleId={}", companyModuleId);
        // Filled by deleteModuleAndData with the saved forms read before their rows are deleted,
        // so their attachment folders can still be found afterwards.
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
     * Deletes a module row and the data of its type, adding a Form module's saved forms to
     * savedForms. For a TimeKeeping module it returns the last session id, read before the
     * timekeeping rows are cleared; every other type returns -1. Both callers run it inside a
     * user-database transaction.
     */
    private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedForms)
    {
        modulesTable.deleteModule(module.getCompanyModuleId());

        if (module.getType() == ModuleType.Form)
        {
            moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
            // The list is read before the delete on the next line, while the rows still exist.
            savedForms.addAll(savedFormDataTable.getList(module.getCompanyModuleId(), false));
            savedFormDataTable.deleteSavedFormDataByModule(module.getCompanyModuleId(), false);

            // Language Packs
            languagePacksTable.deleteLanguagePacks(module.getCompanyModuleId());
        }
        else if (module.getType() == ModuleType.TimeKeeping)
        {
            // The definition delete is by module id, but the timekeeping and crew timekeeping rows
            // below are cleared table-wide with deleteAllRecords, as are the users and messages of
            // a Messaging module.
            moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), null, false);
            // Read before the rows are cleared; the caller uses it after commit to delete that
            // session's image folder.
            long sessionId = timekeepingTable.getLastSessionId();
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

    /**
     * Deletes the encrypted JSON file that saveFormModule writes for large forms. The path comes
     * from getFormFileName, so the id and version must match the ones used when the file was
     * written.
     */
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

    /**
     * Each saved form keeps its attachments in a folder named by its form id.
     */
    private void deleteSavedFormDataImages(List<SavedFormDataItem> savedForms)
    {
        for (SavedFormDataItem savedForm : savedForms)
        {
            Log.debug("Deleting saved module form images - formId: {}", savedForm.getFormId());
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(savedForm.getFormId()));
        }
    }

    /**
     * -1 is what deleteModuleAndData returns for modules that are not timekeeping, so nothing is
     * deleted then.
     */
    private void deleteTimekeepingFormImages(long sessionId)
    {
        if (sessionId == -1) return;
        Log.debug("Deleting saved timekeeping form images - session Id: {}", sessionId);
        Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(sessionId));
    }

    /**
     * Returns the password for both databases, creating it on first use: 32 random bytes from
     * EncryptDecryptFactory, Base64-encoded without line breaks and committed to the encrypted
     * preferences. Later calls return the stored string. If that preference were cleared, a new
     * password would be generated that differs from the one the existing database files were
     * created with.
     */
    public static String getDatabasePassword()
    {
        SharedPreferences prefs = getSharedPreferences();
        String password = prefs.getString(DATABASE_ENCRYPTION_PW_KEY, null);
        if (TextUtils.isEmpty(password))
        {
            byte[] novePassword = EncryptDecryptFactory.create().generateRandomKey(DATABASE_ENCRYPTION_PW_SIZE_BITS);
            SharedPreferences.Editor editor = prefs.edit();
            password = Base64.encodeToString(novePassword, Base64.NO_WRAP);
            editor.putString(DATABASE_ENCRYPTION_PW_KEY, password);
            editor.commit();
        }
        return password;
    }

    /**
     * Creates the singleton on the first call. Then, if no user database is open, it reopens the
     * one whose name is stored in preferences. With no stored name the instance is returned with
     * its user tables still null. All of this runs under syncObj, so concurrent callers see one
     * instance.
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

    /**
     * Builds the util tables on the opened database. getDatabasePassword may create and store the
     * password here on first run.
     */
    private void openUtilDatabase()
    {
        Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
        utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());

        utilTable = new UtilTable(utilDatabase);
        pushRegTable = new PushRegTable(utilDatabase);

        Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
        Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
    }

    /**
     * Removes an event's crew row. The regular row with the same id is removed only when the
     * event's crew user is the leader. Every caller runs this inside a transaction.
     */
    private void removeTimekeepingRecord(TimekeepingEvent timekeepingEvent)
    {
        crewTimekeepingTable.deleteRecord(timekeepingEvent.getId());

        CrewMember crewLeader = getCrewMember(timekeepingEvent.getCrewUserId());
        if (crewLeader != null && crewLeader.isCrewLeader())
        {
            timekeepingTable.deleteRecord(timekeepingEvent.getId());
        }
    }

    /**
     * The action travels as an intent extra, which compiles only because ModuleUpdateAction is
     * Parcelable or Serializable.
     */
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

    /**
     * Maps a transport data type code to the list broadcast that should refresh. The codes are
     * matched here as plain numbers, and any other code logs without a specific broadcast. The
     * submission history broadcast goes out in every case, unknown codes included.
     */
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
        sendSubmissionHistoryUpdateBroadcast();
    }

    /**
     * Runs the crew table's leader update in its own transaction. No exception is caught, so a
     * failure rolls back and propagates to saveCrewTimekeepingStateData.
     */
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

    /**
     * Stores each location's user time in milliseconds with its latitude and longitude;
     * purgeHistoryData trims this table later.
     */
    private void updateLocationHistory(List<LocationData> locations)
    {
        List<LocationHistoryItem> historyItems = new ArrayList<>();
        locations.forEach(locationData -> historyItems.add(new LocationHistoryItem(locationData.getUserTime().getMillis(), locationData.getLatitude(), locationData.getLongitude())));
        locationHistoryTable.save(historyItems);
    }

    /**
     * Turns stored duration values into FormFieldDuration objects. Only values whose runtime type
     * is BigInteger are changed, so values already converted, or stored as other types, are left
     * alone and a second call changes nothing. Section duration fields are converted for every
     * item instance, and plain fields for their single value. The FormFieldData objects are
     * changed in place.
     */
    @Override
    public void convertBigIntToDuration(Form form, FormData formData) {
        if (form != null && formData != null) {
            List<FieldPathUtils.PathValues> durationFieldPaths = form.findFieldPathsByControlType(FieldControlType.Duration);
            if (durationFieldPaths.size() > 0) {
                for (FieldPathUtils.PathValues pathValues : durationFieldPaths) {
                    if (pathValues.isSectionFieldPath()) {
                        List<FormFieldData> formFieldDataList = formData.findSectionFieldValues(pathValues.getPageIndex(),
                                pathValues.getFieldIndex(), pathValues.getSectionFieldIndex());
                        if (formFieldDataList.size() > 0) {
                            for (FormFieldData formFieldData : formFieldDataList) {
                                if (formFieldData.getValue() instanceof BigInteger) {
                                    BigInteger durationValue = (BigInteger) formFieldData.getValue();
                                    // longValue keeps the low 64 bits, so a value beyond the long
                                    // range would wrap. A stored 5400 becomes
                                    // FormFieldDuration.fromSeconds(5400).
                                    formFieldData.setValue(FormFieldDuration.fromSeconds(durationValue.longValue()));
                                }
                            }
                        }
                    } else {
                        FormFieldData formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        if (formFieldData != null) {
                            if (formFieldData.getValue() instanceof BigInteger) {
                                BigInteger durationValue = (BigInteger) formFieldData.getValue();
                                formFieldData.setValue(FormFieldDuration.fromSeconds(durationValue.longValue()));
                            }
                        }
                    }
                }
            } else {
                Log.debug("convertBigIntToDuration(): No duration fields found in form");
            }
        } else {
            if (form == null) {
                Log.error("convertBigIntToDuration(): form is null");
            }
            if (formData == null) {
                Log.error("convertBigIntToDuration(): formData is null");
            }
        }
    }

    /**
     * Splits flat field values into section items and appends them to the section tables. Values
     * are grouped by page, field and instance in a LinkedHashMap, so items are saved in the order
     * their first value appears. Each grouped value is rewritten to section-local indexes (page 1,
     * field = section field index, instance = section instance number) and marked read-only if
     * asked. Each group is saved as a new item through saveSectionFormItem with instanceNum -1.
     * The objects in fieldValues are shared with the saved items.
     */
    @Override
    public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean forceReadOnly) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            List<FormFieldData> sectionFieldValues = new ArrayList<>();
            for (FormFieldData formFieldData: fieldValues) {
                formFieldData.parsePath();  // Parse the field path
                if (formFieldData.isSectionField()) {
                    sectionFieldValues.add(formFieldData);
                }
            }
            if (sectionFieldValues.isEmpty()) {
                return;
            }
            LinkedHashMap<String, FormData> sectionItems = new LinkedHashMap<>();
            for (FormFieldData formFieldData : sectionFieldValues) {
                // The key drops the section parts (-1, -1), so all values of one item share a key.
                // Values at page 2, field 5, instance 1, section fields 3 and 4 form one group,
                // and instance 2 of the same field forms another.
                String path = FieldPathUtils.buildPath(formFieldData.getPageIndex(),
                        formFieldData.getFieldIndex(),
                        formFieldData.getInstanceNum(),
                        -1, -1);

                FormData formData = sectionItems.get(path);

                if (formData == null) {
                    formData = new FormData();
                    sectionItems.put(path, formData);
                }

                // These setters change the object in fieldValues itself, while its path string is
                // left as it was.
                formFieldData.setPageIndex(1);
                formFieldData.setFieldIndex(formFieldData.getSectionFieldIndex());
                formFieldData.setInstanceNum(formFieldData.getSectionFieldInstanceNum());
                formFieldData.setReadOnly(forceReadOnly);
                formData.getFieldValues().add(formFieldData);
            }
            if (!sectionItems.isEmpty()) {
                for (Map.Entry<String, FormData> entry : sectionItems.entrySet()) {
                    String path = entry.getKey();
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
                    FormData formData = entry.getValue();
                    // -1 appends after any existing items, so callers that want a clean set delete
                    // the entity's section items first, as saveOrderData and saveTransferFormData
                    // do.
                    saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(),
                            -1, formData);
                }
            }
            // Parsing the path string, which was never changed, puts back the page, field and
            // instance indexes overwritten above.
            for (FormFieldData formFieldData: sectionFieldValues) {
                formFieldData.parsePath();  // Re-parse the path after the indexes were changed
            }
        }
    }

    /**
     * Copies the current section rows of a form into snapshot rows, values first and then headers,
     * after deleting any earlier snapshot, all in one transaction. Nothing happens when the lookup
     * with flag false finds no header ids. deleteSectionFormSnapshot and
     * restoreSectionFormSnapshot work on the copy later.
     */
    @Override
    public void createSectionFormSnapshot(long formHeaderId) {
        String idCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);
        if (TextUtils.isEmpty(idCsv)) {
            return;
        }
        userDatabase.get().beginTransaction();
        try {
            sectionFormValuesTable.deleteSnapshot(idCsv);
            sectionFormValuesTable.createSnapshot(idCsv);
            sectionFormHeadersTable.deleteSnapshot(formHeaderId);
            sectionFormHeadersTable.createSnapshot(formHeaderId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Deletes an image file by its stored path. When that path does not exist, the part after the
     * user id is taken as relative to the current user folder and tried there. For user id 42,
     * "/old/root/42/icons/7.png" becomes the user folder plus "/icons/7.png"; a path without the
     * user id is appended whole. Nothing is reported if neither file exists.
     */
    @Override
    public void deleteImage(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        } else {
            String userId = getUserId();
            String strUserId = userId;
            int i = filePath.indexOf(strUserId);
            String strFilePath = (i != -1 ? filePath.substring(i + strUserId.length()) : filePath);    // Path relative to the user folder
            String path = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + strFilePath;
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes local messages and queues one transport row that lists all deleted ids, in one
     * transaction. The first id doubles as the row's entity id, so an empty list throws
     * IndexOutOfBoundsException and rolls back. The transport job is started after commit.
     */
    @Override
    public void deleteMessages(List<Long> messageIds) {
        Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
        userDatabase.get().beginTransaction();
        try {
            messagesTable.delete(messageIds);
            transportTable.submitData("Message Delete", 0, messageIds.get(0), BaseModel.getGson().toJson(messageIds),
                    TRANSPORT_DATA_TYPE_MESSAGE_DELETE, TRANSPORT_STATE_SEND,
                    System.currentTimeMillis(), null, -1, 0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    /**
     * Removes a push registration row from the util database; no user-database transaction is
     * involved.
     */
    @Override
    public void deletePushReg(PushRegItem regItem) {
        Log.debug("Delete push reg: id: {} userId: {}", regItem.getId(), regItem.getUserId());
        pushRegTable.deleteReg(regItem.getId());
    }

    /**
     * Deletes a saved form, its section items and, when possible, the stored module form of its
     * version. The shared form is removed only when the saved form's version differs from the
     * module's current version and no other saved form uses it. Example: module at 2.0 with saved
     * forms A and B on 1.0: deleting A keeps the 1.0 form, and deleting B later removes it,
     * because B is then the only 1.0 form. forceDeleteVersion also removes the attachment folder
     * named by formId.
     */
    @Override
    public void deleteSavedFormData(Context context, long formId, boolean forceDeleteVersion) {
        Log.debug("deleteSavedFormData(): formId: {}", formId);
        SavedFormDataItem item = savedFormDataTable.getById(formId);
        if (item == null) {
            return;
        }
        boolean deleteSharedForm = false;
        String version = modulesTable.getModuleVersion(item.getCompanyModuleId());
        if (!item.getVersion().equals(version)) {
            // Delete the old form only if no other record uses the same version
            deleteSharedForm = true;
            List<SavedFormDataItem> list = getSavedFormDataList(item.getCompanyModuleId(), false);
            for (int i = 0; i < list.size(); i++) {
                SavedFormDataItem item1 = list.get(i);
                if (item1.getFormId() != item.getFormId() && item1.getVersion().equals(item.getVersion())) {
                    deleteSharedForm = false;
                    break;
                }
            }
        }
        try {
            userDatabase.get().beginTransaction();
            savedFormDataTable.deleteSavedFormData(formId);
            deleteSectionFormItems(formId);
            if (deleteSharedForm) {
                deleteModuleForm(item.getCompanyModuleId(), item.getVersion());
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        // The form file is removed only after the row deletes have committed.
        if (deleteSharedForm) {
            deleteModuleFormFile(context, item.getCompanyModuleId(), item.getVersion());
        }

        if (forceDeleteVersion) {
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
        }
    }

    /**
     * Removes one instance of a section field. When it was the last instance the header goes too;
     * otherwise the count is decreased and resequenceInstanceValues is given the removed number.
     * copySectionFormItems and saveSectionFormItem address instances 1 through the stored count,
     * so the numbering must stay in step with the count.
     */
    @Override
    public void deleteSectionFormItem(long headerId, int pageIndex, int fieldIndex, int instanceNum) {
        userDatabase.get().beginTransaction();
        try {
            long formItemHeaderId = sectionFormHeadersTable.getHeaderId(headerId, pageIndex, fieldIndex);
            int itemsCount = sectionFormHeadersTable.getItemsCount(formItemHeaderId);
            sectionFormValuesTable.deleteInstanceValues(formItemHeaderId, instanceNum);
            if (itemsCount <= 1) {
                sectionFormHeadersTable.deleteHeader(formItemHeaderId);
            } else {
                sectionFormHeadersTable.updateItemsCount(formItemHeaderId, SectionFormHeadersTable.DECREMENT);
                sectionFormValuesTable.resequenceInstanceValues(formItemHeaderId, instanceNum);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Removes every item of one section field, its values and then its header, in one transaction.
     */
    @Override
    public void deleteSectionFormItems(long formHeaderId, int pageIndex, int fieldIndex) {
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(formHeaderId, pageIndex, fieldIndex);
            sectionFormValuesTable.deleteHeaderValues(headerId);
            sectionFormHeadersTable.deleteHeader(headerId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Deletes the snapshot rows that createSectionFormSnapshot made. The header ids are looked up
     * with the flag set to true, whereas createSectionFormSnapshot passes false; an empty result
     * does nothing.
     */
    @Override
    public void deleteSectionFormSnapshot(long formHeaderId) {
        String idCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, true);
        if (TextUtils.isEmpty(idCsv)) {
            return;
        }
        userDatabase.get().beginTransaction();
        try {
            sectionFormValuesTable.deleteSnapshot(idCsv);
            sectionFormHeadersTable.deleteSnapshot(formHeaderId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Removes the refresh token, access token and session id from preferences and clears the
     * cached token and expiry. The expiry key stays in preferences, so the next
     * getAccessTokenExpires reads that stored time again.
     */
    @Override
    public void deleteTokenInfo() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("refreshTokenKey");
        editor.remove("accessTokenKey");
        editor.remove("sessionIdKey");
        editor.commit();
        accessToken = null;
        accessTokenExpires = null;
    }

    /**
     * Clears the whole transfer form definitions table.
     */
    @Override
    public void deleteTransferFormDefinitions() {
        Log.debug("deleteTransferFormDefinitions(): Enter");
        transferFormDefinitionsTable.deleteAll();
    }

    /**
     * Closes both databases and drops the singleton; the next getInstance builds a new instance
     * and reopens the stored user database.
     */
    @Override
    public void dispose() {
        closeUserDatabase();
        closeUtilDatabase();
        instance = null;
    }

    /**
     * Moves the registration row back to PUSH_REG_STATE_REG_ID with the current time, the same
     * state registerPush gives new rows.
     */
    @Override
    public void expirePushRegId(PushRegItem regItem) {
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", regItem.getId(), regItem.getUserId(), regItem.getRegId());
        pushRegTable.updateRegState(regItem.getId(), System.currentTimeMillis(), PUSH_REG_STATE_REG_ID);
    }

    /**
     * Marks a binary URL request's submission as failed, and its timekeeping row too for
     * timekeeping URL types, then deletes the transport rows. saveNextRetry is true here, so the
     * delete branch of updateTransportState also sends the update broadcast and deletes the item's
     * files, both before this transaction commits.
     */
    @Override
    public void failTransportBinUrls(Context context, TransportItem item, String statusError) {
        userDatabase.get().beginTransaction();
        try {
            long msNow = System.currentTimeMillis();
            submissionHistoryTable.updateStatus(item.getEntityId(), "Failed",
                    statusError, msNow, null);
            if (item.isTimekeepingBinaryUrlDataType()) {
                timekeepingTable.updateStatus(item.getEntityId(), "Failed",
                        statusError, msNow);
            }
            updateTransportState(context, item, TRANSPORT_STATE_DELETE, null, true, null);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Completes a login: clears the stored login error, sets the logged-in flag, then starts jobs,
     * applies the tracking schedule, registers with Firebase and cleans files. The error is
     * cleared and the flag set first, because shouldBeTracking reports NOT_LOGGED_IN while a login
     * error is stored or the flag is false.
     */
    @Override
    public void finishLogin(Context context) {
        Log.debug("finishLogin(): Enter");
        saveLoginError(null);   // Clear the past login error
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context, this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    /**
     * Undoes login state: clears logging out, logged in and FCM registration (which also clears
     * the Firebase token), then tokens and the login error, then stops location updates and
     * cancels every job. The user database stays open.
     */
    @Override
    public void finishLogout() {
        Log.debug("finishLogout(): Enter");
        setLoggingOut(false);
        clearLoggedInFlag();
        setFcmRegistered(false);
        deleteTokenInfo();
        saveLoginError(null);
        LocationMgr.INSTANCE.disableLocationUpdates(true);
        JobMgr.getInstance().cancelAllJobs();
    }

    /**
     * Removes the head of the queue, if any, and clears the in-progress flag. The next queued
     * action waits until handlePendingModuleUpdateAction or a new saveAndHandleModuleUpdateAction
     * starts it.
     */
    @Override
    public void finishModuleUpdateAction() {
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActions.remove(0);
            }
            moduleUpdateActionInProgress = false;
        }
    }

    /**
     * For each section field stored for the form, collects the indexes of its Duration sub-fields
     * from the form definition and has the values table rewrite those values for that field's
     * items. A null form, or a form with no stored section items, only logs.
     */
    @Override
    public void fixSectionFormDurationFields(long formHeaderId, Form appForm) {
        boolean updated = false;
        if (appForm != null) {
            // Iterate through section form items and fix the values of any duration fields
            Log.debug("fixSectionFormDurations(): formHeaderId={}", formHeaderId);
            List<SectionFormItemsCount> formCounts = getSectionFormItemsCounts(formHeaderId);
            if (!formCounts.isEmpty()) {
                Log.debug("fixSectionFormDurations(): Found section field data, field count={}", formCounts.size());
                // Iterate through section fields in form header
                for (SectionFormItemsCount itemsCount : formCounts) {
                    FormField formField = appForm.findFormField(itemsCount.getPageIndex(), itemsCount.getFieldIndex());
                    if (formField != null) {
                        List<Integer> durationFieldIndexes = new ArrayList<>();

                        // Obtain the definition of the section field
                        // and build a list of duration field indexes
                        for (FormField sectionFormField : formField.getSection().getFields()) {
                            if (sectionFormField.getControlType() == FieldControlType.Duration) {
                                durationFieldIndexes.add(sectionFormField.getIndex());
                            }
                        }

                        // Check if there were detected duration fields
                        if (!durationFieldIndexes.isEmpty()) {
                            // Locate the form items row with the path
                            long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(formHeaderId, itemsCount.getPageIndex(), itemsCount.getFieldIndex());
                            // Use the duration field indexes to update values in the form items
                            String durationIdxs = sectionFormValuesTable.fixDurationFields(sectionFormHeaderId, durationFieldIndexes);
                            updated = true;
                            Log.debug("fixSectionFormDurations(): Duration fields fixed, caption={}, path=[P:{};F:{}], duration idxs={}", formField.getCaption(), itemsCount.getPageIndex(), itemsCount.getFieldIndex(), durationIdxs);
                        } else {
                            Log.debug("fixSectionFormDurations(): No duration fields found, caption={}, path=[P:{};F:{}]", formField.getCaption(), itemsCount.getPageIndex(), itemsCount.getFieldIndex());
                        }
                    } else {
                        Log.debug("fixSectionFormDurations(): Section form field not found, path=[P:{};F:{}]", itemsCount.getPageIndex(), itemsCount.getFieldIndex());
                    }
                }
            } else {
                Log.debug("fixSectionFormDurations(): No section items exist in form data");
            }
        }
        Log.debug("fixSectionFormDurations(): Finished, section items updated={}", updated);
    }

    /**
     * Rewrites stored time-only values. Each non-empty value is parsed with the formatter whose
     * date part is optional and printed again with the full local date-time formatter, so values
     * with or without a date end up in one format. Section fields are handled per item, and a null
     * form or formData only logs.
     */
    public void fixTimeFormDataValues(Form form, FormData formData) {
        if (form != null && formData != null) {
            List<FieldPathUtils.PathValues> timeFieldPaths = form.findFieldPathsByDataType(FieldDataType.DateTime, DateTimeParts.Time);
            if (timeFieldPaths.size() > 0) {
                CustomDateTimeFormatter oldFormatter = CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter();
                CustomDateTimeFormatter newFormatter = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
                for (FieldPathUtils.PathValues pathValues : timeFieldPaths) {
                    if (pathValues.isSectionFieldPath()) {
                        List<FormFieldData> formFieldDataList = formData.findSectionFieldValues(pathValues.getPageIndex(),
                                pathValues.getFieldIndex(), pathValues.getSectionFieldIndex());
                        if (formFieldDataList.size() > 0) {
                            for (FormFieldData formFieldData : formFieldDataList) {
                                if (!formFieldData.isEmpty()) {
                                    CustomDateTime cdt = CustomDateTime.parse(formFieldData.getValue().toString(), oldFormatter);
                                    formFieldData.setValue(newFormatter.print(cdt));
                                }
                            }
                        }
                    } else {
                        FormFieldData formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        if (formFieldData != null) {
                            if (!formFieldData.isEmpty()) {
                                CustomDateTime cdt = CustomDateTime.parse(formFieldData.getValue().toString(), oldFormatter);
                                formFieldData.setValue(newFormatter.print(cdt));
                            }
                        }
                    }
                }
            } else {
                Log.debug("fixTimeFormDataValues(): No time fields found in form");
            }
        } else {
            if (form == null) {
                Log.error("fixTimeFormDataValues(): form is null");
            }
            if (formData == null) {
                Log.error("fixTimeFormDataValues(): formData is null");
            }
        }
    }

    /**
     * Reads the token from preferences once and caches it. An absent token caches "", so later
     * calls return "" without reading again until saveAccessToken or deleteTokenInfo changes the
     * cache.
     */
    @Override
    public String getAccessToken() {
        if (accessToken == null) {
            SharedPreferences prefs = getSharedPreferences();
            accessToken = prefs.getString("accessTokenKey", "");
        }
        return accessToken;
    }

    /**
     * Cached like the token. An absent stored value gives millisecond 0, the epoch, which is
     * earlier than any current time.
     */
    @Override
    public CustomDateTime getAccessTokenExpires() {
        if (accessTokenExpires == null) {
            SharedPreferences prefs = getSharedPreferences();
            long msSEpoch = prefs.getLong("accessTokenExpiresKey", 0);
            accessTokenExpires = new CustomDateTime(msSEpoch).toUtc();
        }
        return accessTokenExpires;
    }

    /**
     * Version code of the installed package, or -1 when the package manager cannot find it.
     */
    @Override
    public int getAppVersionCode() {
        try {
            Context context = MainApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.error("getAppVersionCode(): ", ex);
        }
        return -1;
    }

    @Override
    public String getCarrierInfoForSend() {
        return NetworkMonitor.getInstance().getCarrierInfo().toJson();
    }

    @Override
    public HashMap<Long, CrewMember> getCrewMembers(String text, SortOrder sortOrder) {
        // Null arguments fall back to an empty text and ascending order.
        if (text == null) {
            text = "";
        }
        if (sortOrder == null) {
            sortOrder = SortOrder.Ascending;
        }
        return crewMemberTable.getCrewMembers(text, sortOrder);
    }

    /**
     * Returns null when nothing was saved, unlike getTransferListSortOptions, which falls back to
     * a default.
     */
    @Override
    public ListSortOptions getCrewTimekeepingLandingListSortOptions() {
        String sortOptionsJson = settingsTable.getString("crew_timekeeping_landing_list_sort_options");
        return !TextUtils.isEmpty(sortOptionsJson) ? BaseModel.fromJson(sortOptionsJson, ListSortOptions.class) : null;
    }

    /**
     * Builds a crew member's session summary from the crew table. -1 asks for that member's last
     * session; when there is none, the result has id -1, no events and reset fields. Module id,
     * version and start time come from the first returned event; the current status id, start flag
     * and time come from the last.
     */
    @Override
    public TimekeepingSession getCrewTimekeepingSession(long crewId, long requestedSessionId,
                                                        boolean allowAllEventTypes, boolean includeSessionEvents) {
        long lastSessionId = -1L;
        TimekeepingSession session = new TimekeepingSession();
        if (requestedSessionId == -1) {
            lastSessionId = crewTimekeepingTable.getLastSessionId(crewId);
        }
        long currentSessionId = (requestedSessionId != -1 ? requestedSessionId : lastSessionId);
        session.setSessionId(currentSessionId);
        if (currentSessionId != -1) {
            ArrayList<TimekeepingEvent> timekeepingEvents =
                    crewTimekeepingTable.getEventsBySessionId(
                            crewId, currentSessionId, allowAllEventTypes, includeSessionEvents);
            session.setTimekeepingEvents(timekeepingEvents);
        } else {
            session.setCompanyModuleId(-1L);
            session.setModuleVersion(null);
            session.setSessionStart(null);
            session.setCurrentStatusId(-1);
            session.setCurrentStatusIsStart(false);
            session.setCurrentStatusTime(null);
            session.setTimekeepingEvents(new ArrayList<>());
        }
        if (session.getTimekeepingEvents().size() > 0) {
            TimekeepingEvent firstEvent = session.getTimekeepingEvents().get(0);
            session.setCompanyModuleId(firstEvent.getCompanyModuleId());
            session.setModuleVersion(firstEvent.getModuleVersion());
            session.setSessionStart(firstEvent.getTimestamp());
            int lastIdx = session.getTimekeepingEvents().size() - 1;
            TimekeepingEvent lastEvent = session.getTimekeepingEvents().get(lastIdx);
            session.setCurrentStatusId(lastEvent.getStatusId());
            session.setCurrentStatusIsStart(lastEvent.isStart());
            session.setCurrentStatusTime(lastEvent.getTimestamp());
        }
        return session;
    }

    /**
     * Device id kept in the util database, so it survives logout and user database switches. On
     * first use it is "a" followed by the unique id with its dashes removed. clearDeviceId sets it
     * back to null so the next call generates a new one.
     */
    @Override
    public String getDeviceId(Context context) {
        // Use a pseudo id
        String id = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(id)) {
            id = "a" + Utilities.getUniqueId(context).toString().replace("-", "");
            utilTable.set("device_id", id);
        }
        return id;
    }

    /**
     * Same lazy cache as isLoggedIn; an absent preference reads as false.
     */
    @Override
    public boolean getForcePingRate() {
        if (forcePingRate == TriStateBoolEnum.UNSET) {
            SharedPreferences prefs = getSharedPreferences();
            boolean val = prefs.getBoolean("forcePingRate", false);
            forcePingRate = val ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return forcePingRate == TriStateBoolEnum.TRUE;
    }

    /**
     * Path of the encrypted JSON copy of a large module form. For files dir F, id 12 and version
     * "1.2.3" it gives F/forms/encrypted_12_1_2_3.json, with dots turned into underscores. A null
     * version throws NullPointerException.
     */
    public String getFormFileName(Context context, long formId, String version) {
        String versionStr = version.replace('.', '_');
        String fileName = String.format(Locale.US, "%s/%s/%s%d_%s.json", context.getFilesDir(), "forms", "encrypted_", formId, versionStr);
        return fileName;
    }

    /**
     * An IllegalStateException from the table is logged and turned into null.
     */
    @Override
    public SubmissionHistoryItem getFormSubmissionHistoryItemById(long entityId) {
        try {
            return submissionHistoryTable.getById(entityId);
        } catch (IllegalStateException ex) {
            Log.error("getFormSubmissionHistoryItemById(): ", ex);
            return null;
        }

    }


    /**
     * Returns the groups that have a message routing module type plus every ancestor of such a
     * group, in stored order. It walks the list from the end and keeps a group when it qualifies
     * or when a kept child put its id on the allow list; a kept group adds its parent id and
     * removes its own. For [A, B (parent A), C (parent B, routing)] it keeps C, then B, then A. A
     * parent listed after its child would not be found, so the stored order must put parents
     * first.
     */
    @Override
    public List<Group> getGroupList() {
        Log.debug("Getting group list");
        List<Group> groups = groupsTable.getList();

        List<Long> groupIdAllowList = new ArrayList<>();
        List<Group> filteredList = new ArrayList<>();

        for (int i = groups.size() - 1; i >= 0; --i) {
            Group group = groups.get(i);

            boolean isAllowedToKeep = groupIdAllowList.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || isAllowedToKeep) {
                // Walking from the child groups up to the root groups, each parent id is
                // added to the allow list only once, even if several children need it.
                filteredList.add(0, group);
                long parentGroupId = group.getParentGroupId();
                if (parentGroupId != -1 && !groupIdAllowList.contains(parentGroupId)) {
                    groupIdAllowList.add(parentGroupId);
                }
                groupIdAllowList.remove(Long.valueOf(group.getGroupId()));
            }
        }

        Log.debug("Done getting group list with {} entries", filteredList.size());
        return filteredList;
    }

    /**
     * An absent value means Regular. A stored name that is not a HandsetSecurityLevelType constant
     * makes valueOf throw IllegalArgumentException.
     */
    @Override
    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        String securityLevel = settingsTable.getString("handset_security_level");
        if (!TextUtils.isEmpty(securityLevel)) {
            return HandsetSecurityLevelType.valueOf(securityLevel);
        } else {
            return HandsetSecurityLevelType.Regular;
        }
    }

    /**
     * Only the file name of path is used, and the image is looked up directly in the current user
     * folder, so "/any/dir/logo.png" reads userFolder/logo.png. Returns null for an empty path or
     * when no regular file exists there.
     */
    @Override
    public Bitmap getImage(String path) {

        if (!TextUtils.isEmpty(path)) {

            String fullPath = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + new File(path).getName();

            File file = new File(fullPath);
            if (file.exists() && file.isFile()) {
                return Utilities.decodeFile(file);
            }
        }

        return null;
    }

    /**
     * Locked on syncObj like saveLoginError, so a read cannot fall between that method's put and
     * its commit.
     */
    @Override
    public TransportError getLoginError() {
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

    /**
     * Loads a module form from its table row, or from the encrypted file when the row has none;
     * saveFormModule also writes large forms to that file. When BuildConfigUtils.isEncoreBased()
     * is true, the form is then translated in place with the pack of the selected culture. It
     * falls back to defaultLanguagePack when that pack is absent or not downloaded, and a pack
     * that is still not downloaded is not applied.
     */
    @Override
    public Form getModuleForm(Context context, long companyModuleId, String version, String defaultLanguagePack) {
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
            if (lp == null || lp.isNotDownloaded()) {
                lp = languagePacksTable.getLanguagePack(companyModuleId, defaultLanguagePack, version, true);
            }

            if (lp != null && !lp.isNotDownloaded()) {
                lp.translateForm(form);
            }
        }

        return form;
    }

    /**
     * Returns the stored modules, optionally renaming Form modules from language packs. For each
     * Form module it first looks for a downloaded pack of the selected culture with the same
     * module id and version, then asks for the module's default pack. A downloaded pack supplies
     * the name and description; other module types are left as stored.
     */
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
                if (m.getType() != ModuleType.Form) {
                    continue;
                }
                LanguagePack lp = null;
                if (lps != null) {
                    for (LanguagePack candidate : lps) {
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

    /**
     * Entity ids come from a counter in the settings table of the user database that is open.
     */
    @Override
    public long getNewEntityId() {
        long value = settingsTable.getNewEntityId();
        Log.debug("getNewEntityId(): id: {}", value);
        return value;
    }

    /**
     * Returns the statuses reachable from the current one, in the order of the definition list
     * rather than of nextStatuses. With statuses 1 to 4 and current 1 listing next [4, 2], the
     * result is [2, 4]. An unknown current index gives an empty list, and an index listed twice
     * adds its status twice.
     */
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
                for (int nextIndex : currentStatus.getNextStatuses()) {
                    if (status.getIndex() == nextIndex) {
                        nextStatuses.add(status);
                    }
                }
            }
        }

        return nextStatuses;
    }

    /**
     * Returns the next transport row in the given states and past the backoff, with any file data
     * loaded, or null when none is left. Binary rows read and decrypt their image or audio file,
     * and debug rows read their zip. When loading fails, OutOfMemoryError included, the row is
     * marked failed and deleted, its files are removed, and the loop tries the next row, so one
     * unreadable file does not stop the queue.
     */
    @Override
    public TransportItem getNextTransport(Context context, int[] states, long backoff) {

        while (true) {
            TransportItem transportItem = transportTable.getNext(states, backoff);
            if (transportItem == null) {
                return null;                               //If null, we're finished.
            }

            try {
                if (transportItem.isBinaryDataType()) {
                    String filename = transportItem.getFileName();
                    String path;
                    // Binary files live in a folder named by the file path, or by the entity id
                    // when that is empty, the same rule deleteBinaryFiles uses.
                    if (TextUtils.isEmpty(transportItem.getFilePath())) {
                        path = String.valueOf(transportItem.getEntityId());
                    } else {
                        path = transportItem.getFilePath();
                    }

                    String fullPath;
                    if (transportItem.isImageBinaryDataType()) {
                        // Image and audio paths come from different helpers; any other binary type
                        // throws and is handled like an unreadable file.
                        fullPath = Utilities.getImagePath(context, path, filename, false, true);
                    } else if (transportItem.isAudioBinaryDataType()) {
                        fullPath = Utilities.getAudioPath(context, path, filename, false, true);
                    } else {
                        throw new IllegalArgumentException("Unknown binary data type");
                    }
                    Utilities.checkZeroSizeImage("DataAccess.getNextTransport", fullPath);
                    byte[] data = EncryptDecryptFactory.create().readEncryptedFileAsByteArray(fullPath);
                    // A null read is turned into FileNotFoundException so it takes the failure
                    // path below.
                    if (data == null) {
                        throw new FileNotFoundException(fullPath);
                    }

                    transportItem.setData(data);

                } else if (transportItem.getDataType() == TRANSPORT_DATA_TYPE_DEBUG) {
                    // Debug rows store the full zip path as their file name, and the zip is read
                    // without decryption.
                    byte[] data = Utilities.readFileAsByteArray(transportItem.getFileName());
                    if (data == null) {
                        throw new FileNotFoundException(transportItem.getFileName());
                    }
                    transportItem.setData(data);
                }

                return transportItem;                       //Data is loaded, so exit.

            } catch (IllegalArgumentException | IOException | GeneralSecurityException | OutOfMemoryError e) {
                Log.error("Error in getNextTransport(): ", e);
                //The data can't be read: mark the item as failed and move on to the next one.

                long submissionTimestamp = System.currentTimeMillis();

                userDatabase.get().beginTransaction();
                try {
                    // History is marked failed only for binary rows, and the timekeeping row as
                    // well for timekeeping binaries.
                    if (transportItem.isBinaryDataType()) {
                        submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), submissionTimestamp, null);
                    }
                    if (transportItem.isTimekeepingBinaryDataType()) {
                        timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), submissionTimestamp);
                    }

                    // saveNextRetry is false, so the delete branch neither broadcasts nor deletes
                    // files inside the transaction; both happen below, after commit.
                    updateTransportState(context, transportItem, TRANSPORT_STATE_DELETE, null, false, submissionTimestamp, null);

                    userDatabase.get().setTransactionSuccessful();
                } finally {
                    userDatabase.get().endTransaction();
                }
                // Broadcast and file cleanup run after endTransaction; the loop then fetches the
                // next row.
                sendUpdateBroadcast(transportItem.getDataType());
                deleteBinaryFiles(context, transportItem);
            }
        }
    }

    /**
     * A status's index acts as its id; null is returned when no status matches.
     */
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

    /**
     * Collects each order definition id once, in first-seen order, then loads those definitions.
     */
    @Override
    public List<Order> getOrders(List<OrderJob> orderJobs, boolean forFormEvaluation) {
        List<Long> uniqueIds = new ArrayList<>();
        for (OrderJob job : orderJobs) {
            if (!uniqueIds.contains(job.getOrderDefinitionId())) {
                uniqueIds.add(job.getOrderDefinitionId());
            }
        }
        return orderDefinitionsTable.getOrderDefinitions(uniqueIds, forFormEvaluation);
    }

    /**
     * 0 unless the user database is open and the user is logged in.
     */
    @Override
    public int getPasswordExpirationDays() {
        if (isUserDatabaseOpen() && isLoggedIn()) {
            return settingsTable.getInt("password_expiration_days");
        } else {
            return 0;
        }
    }

    /**
     * Stored in the util database as a JSON string array; an absent value gives an empty set, and
     * each call returns a new set.
     */
    @Override
    public Set<String> getPermissionHistory() {

        String json = utilTable.getString("permissions_history");
        if (TextUtils.isEmpty(json)) {
            return new HashSet<>();
        }

        String[] permissions = BaseModel.getGson().fromJson(json, String[].class);
        List<String> permissionsList = Arrays.asList(permissions);
        return new HashSet<>(permissionsList);
    }

    /**
     * Read from preferences on every call; "" when none is stored.
     */
    @Override
    public String getRefreshToken() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("refreshTokenKey", "");
    }

    /**
     * Maps the interface's aggregate constant to the values table's own constant, then computes it
     * over one section sub-field across all items of a section field. An unknown aggregate type,
     * or a section field without a header, returns null.
     */
    @Override
    public Object getSectionFormAggregateValue(long entityId, int pageIndex, int fieldIndex, int sectionFieldIndex, int aggregateType) {

        int aggregate;
        switch (aggregateType) {
            case SECTION_FORM_AGGREGATE_TYPE_SUM:
                aggregate = SectionFormValuesTable.AGGREGATE_TYPE_SUM;
                break;
            case SECTION_FORM_AGGREGATE_TYPE_MAX:
                aggregate = SectionFormValuesTable.AGGREGATE_TYPE_MAX;
                break;
            case SECTION_FORM_AGGREGATE_TYPE_MIN:
                aggregate = SectionFormValuesTable.AGGREGATE_TYPE_MIN;
                break;
            case SECTION_FORM_AGGREGATE_TYPE_AVG:
                aggregate = SectionFormValuesTable.AGGREGATE_TYPE_AVG;
                break;
            case SECTION_FORM_AGGREGATE_TYPE_COUNT:
                aggregate = SectionFormValuesTable.AGGREGATE_TYPE_COUNT;
                break;
            default:
                return null;
        }

        long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
        if (headerId != -1) {
            return sectionFormValuesTable.getAggregateValue(headerId, sectionFieldIndex, aggregate);
        } else {
            return null;
        }
    }

    /**
     * The header id is not checked, so a section field without a header passes -1 on to the values
     * table.
     */
    @Override
    public FormData getSectionFormItem(long entityId, int pageIndex, int fieldIndex, int instanceNum) {
        long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
        return sectionFormValuesTable.getValues(headerId, instanceNum);
    }

    /**
     * The row count from the header is passed along with the CSV of wanted field indexes.
     */
    @Override
    public List<FormData> getSectionFormItems(long entityId, int pageIndex, int fieldIndex, String fieldIndexesCsv) {
        long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
        int rowCount = sectionFormHeadersTable.getItemsCount(headerId);
        return sectionFormValuesTable.getValuesList(headerId, fieldIndexesCsv, rowCount);
    }

    @Override
    public int getSectionFormItemsCount(long entityId, int pageIndex, int fieldIndex) {
        long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
        return sectionFormHeadersTable.getItemsCount(headerId);
    }

    /**
     * Returns the API domain at the stored index. An index at or past the end of the array is
     * reset to 0, saved, and the tokens are deleted; with 3 domains and a stored 5, the first
     * domain is returned. Only indexes at or above the array length are reset.
     */
    @Override
    public String getSelectedCabApiDomain(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabApiDomain = context.getResources().getStringArray(R.array.cab_api_domains);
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

    /**
     * Each sender entry is a comma-separated pair; the second part is lowercased and returned,
     * with "default" replaced by the fixed id string written here. An out-of-range index resets to
     * 0 as in getSelectedCabApiDomain, and an entry without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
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
        String appId = cabGcmSenders[cabApiDomainIndex].split(",")[1].toLowerCase();
        if (appId.equals("default")) {
            appId = "YOUR_GCM_APP_ID";
        }

        return appId;
    }

    /**
     * First comma-separated part of the same sender entry, not lowercased.
     */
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
        String projectName = cabGcmSenders[cabApiDomainIndex].split(",")[0];
        return projectName;
    }

    /**
     * null while the user database is closed or when BuildConfigUtils.isEncoreBased() is false.
     */
    @Override
    public String getSelectedCulture() {
        return isUserDatabaseOpen() && BuildConfigUtils.isEncoreBased() ? settingsTable.getString("selected_culture") : null;
    }

    /**
     * Returns the long that saveRefreshToken stores under this key, which it receives as
     * sessionExpirationMillis; 0 when absent.
     */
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

    /**
     * Test mode number for the selected domain from the cab_test_mode array; 0 when the index is
     * past the array's end or the entry is not an integer.
     */
    @Override
    public int getTestMode(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabTestMode = context.getResources().getStringArray(R.array.cab_test_mode);
        if (cabApiDomainIndex < cabTestMode.length) {
            try {
                return Integer.parseInt(cabTestMode[cabApiDomainIndex]);
            } catch (NumberFormatException e) {
                //Do nothing.
            }
        }
        return 0;
    }

    /**
     * Reads from the crew table while crew timekeeping is enabled, otherwise from the regular
     * table.
     */
    @Override
    public TimekeepingEvent getTimekeepingEvent(long timekeepingEventId) {
        return getCrewTimekeepingEnabled() ? crewTimekeepingTable.getEventById(timekeepingEventId) : timekeepingTable.getEventById(timekeepingEventId);
    }

    /**
     * @param timekeepingSessionId Id of timekeeping session to retrieve, or -1 for the last session.
     */
    @Override
    public TimekeepingSession getTimekeepingSession(long timekeepingSessionId, boolean getLocations, boolean getImages) {

        //------ Session ID ---------
        if (timekeepingSessionId == -1L) {
            // -1 asks for the last session. When the table has none, the id stays -1 and the empty
            // summary below is built.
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

            ArrayList<TimekeepingEvent> emptyEvents = new ArrayList<>();
            timekeepingSession.setTimekeepingEvents(emptyEvents);
        }

        // Module id, version and start time come from the first event and the current status from
        // the last, as in getCrewTimekeepingSession.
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

    /**
     * Submissions are attached only when asked for and when the form exists; null when no form has
     * that id.
     */
    @Override
    public TransferForm getTransferForm(long transferId, boolean includeSubmissions) {
        TransferForm transferForm = transferFormsTable.get(transferId);
        if (includeSubmissions && transferForm != null) {
            transferForm.setSubmissions(transferSubmissionsTable.getList(transferId));
        }
        return transferForm;
    }

    /**
     * Default sort is by last_submitted, newest first.
     */
    @Override
    public ListSortOptions getTransferListSortOptions() {
        String json = settingsTable.getString("transfer_list_sort_options");
        if (!TextUtils.isEmpty(json)) {
            return BaseModel.fromJson(json, ListSortOptions.class);
        } else {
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

    /**
     * "" when no user name is stored.
     */
    @Override
    public String getUserName() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("userName", "");
    }

    /**
     * Processes one module update action when the UI can take it. If the user is logging out or
     * logged out, the whole queue is cleared. If the app is hidden, the main screen is not
     * visible, or a login and setup is running, the action stays at the queue head with the
     * in-progress flag still set, so later actions only queue up until
     * handlePendingModuleUpdateAction runs. A Removed action is applied here; other actions are
     * only broadcast.
     */
    @Override
    public void handleModuleUpdateAction(Context context, ModuleUpdateAction action) {
        Log.debug("handleModuleUpdateAction(): {}", action.toString());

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
            // With the stored refresh time at 0, okToRefreshSettings allows the next refresh
            // whatever the interval.
            settingsTable.set("last_settings_refresh_at", 0);
        } else if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
            Log.warn("Main menu screen not visible - delaying module update");
        } else if (TransportManager.getInstance().getCabApiClient().isLoginAndSetupInProgress()) {
            Log.warn("Refresh in progress - delaying module update");
        } else {
            // The module is deleted before the broadcast, so receivers already see it gone.
            // Finishing drops the action from the queue, and the next queued action is then
            // handled.
            if (action.getAction() == ModuleUpdateActionType.Removed) {
                // Delete the module before sending the update action.
                startModuleUpdateAction();
                deleteModule(action.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, action);
                handlePendingModuleUpdateAction(context);
            } else {
                // The action stays at the queue head and in progress; it is removed only when
                // finishModuleUpdateAction is called.
                sendModuleUpdateActionBroadcast(context, action);
            }
        }
    }

    /**
     * Handles the queue head, if any. For a run of Removed actions this recurses through
     * handleModuleUpdateAction once per action.
     */
    @Override
    public void handlePendingModuleUpdateAction(Context context) {
        ModuleUpdateAction pendingAction = startModuleUpdateAction();
        Log.debug("handlePendingModuleUpdateAction(): {}", (pendingAction != null ? pendingAction.toString() : "None left"));

        if (pendingAction != null) {
            handleModuleUpdateAction(context, pendingAction);
        }
    }

    /**
     * True when more than one API domain is configured.
     */
    @Override
    public boolean hasMultipleCabApiDomains(Context context) {
        String[] cabApiDomainArray = context.getResources().getStringArray(R.array.cab_api_domains);
        return cabApiDomainArray.length > 1;
    }

    /**
     * Reads the "loggedIn" preference once and answers from the cache after that.
     */
    @Override
    public boolean isLoggedIn() {

        if (this.loggedIn == TriStateBoolEnum.UNSET) {
            SharedPreferences prefs = getSharedPreferences();
            boolean preferenceLoggedIn = prefs.getBoolean("loggedIn", false);

            this.loggedIn = preferenceLoggedIn ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }

        return this.loggedIn == TriStateBoolEnum.TRUE;
    }

    /**
     * Wraps the id in a list so single and batch marking share one transport path.
     */
    @Override
    public void markMessageRead(long messageId, boolean isRead) {
        List<Long> ids = new ArrayList<>();
        ids.add(messageId);
        markMessagesRead(ids, isRead);
    }

    /**
     * Marks messages and queues one read or unread transport row for all ids, in one transaction.
     * The first id is the entity id, so an empty list throws and rolls back.
     */
    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read) {
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));
        userDatabase.get().beginTransaction();
        try {
            messagesTable.markRead(messageIds, read);
            transportTable.submitData("Message Read",
                                      0L,
                                      messageIds.get(0),
                                      BaseModel.getGson().toJson(messageIds),
                                      read ? TRANSPORT_DATA_TYPE_MESSAGE_READ : TRANSPORT_DATA_TYPE_MESSAGE_UNREAD,
                                      TRANSPORT_STATE_SEND,
                                      System.currentTimeMillis(),
                                      null,
                                      -1,
                                      0L);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    /**
     * Flags the job deleted, then removes its section items and its attachment folder. The flag
     * update and the section delete do not share one transaction.
     */
    @Override
    public void markOrderJobDeleted(Context context, long formId) {
        orderJobsTable.updateDeleted(formId, true);
        deleteSectionFormItems(formId);
        Utilities.deleteFolder(context, String.valueOf(formId));
    }

    /**
     * Opens the named user database and builds every table on it. If a different database is open
     * it is closed first; if the same one is open nothing is rebuilt. The name is committed to
     * preferences before opening, so getInstance can reopen it after a restart. Both databases use
     * getDatabasePassword, and the whole switch runs under syncObj.
     */
    @Override
    public void openUserDatabase(String databaseName) {
        Log.debug("Attempting to open user database: {}", databaseName);
        synchronized (syncObj) {
            SharedPreferences prefs = getSharedPreferences();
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
                editor.commit();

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
            Log.debug("Database engine version={}, Cipher provider={}",
                      userDatabase.getDatabaseEngineVersion(),
                      userDatabase.getCipherProvider());
        }
    }

    /**
     * Purges old data in steps: submission history and its HTML files, timekeeping and crew
     * timekeeping history and sent messages older than HISTORY_DATA_PURGE_AGE_MS; section rows not
     * tied to a saved form or order job; transfer forms deleted long enough ago, with their
     * submissions; old transfer definitions; location history. The steps do not share a
     * transaction. It ends by storing the purge time and sending list broadcasts.
     */
    @Override
    public void purgeHistoryData(Context context, long nowMS) {
        long beforeTime = nowMS - HISTORY_DATA_PURGE_AGE_MS;
        String sBeforeDT = new CustomDateTime(beforeTime).toString();
        Log.debug("Purging submission history older than {} {}", beforeTime, sBeforeDT);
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
        // The CSV holds saved form header ids followed by order job ids, with a comma added only
        // when both parts are non-empty. When both are empty this step is skipped and no section
        // rows are checked.
        StringBuilder headerIds = new StringBuilder(savedFormDataTable.getFormHeaderIdsAsCsv());
        String orderHeaderIds = orderJobsTable.getOrderJobIdsAsCsv();
        if(!TextUtils.isEmpty(orderHeaderIds)) {
            if(headerIds.length() > 0) {
                headerIds.append(',');
            }
            headerIds.append(orderHeaderIds);
        }
        if (headerIds.length() > 0) {
            // Ids returned for the true flag against the kept ids are treated as invalid; their
            // values are deleted before their headers.
            String invalidHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(
                    headerIds.toString(), true);
            if(!TextUtils.isEmpty(invalidHeaderIds)) {
                sectionFormValuesTable.deleteHeaderValuesByCsv(invalidHeaderIds);
                sectionFormHeadersTable.deleteHeaderByCsv(invalidHeaderIds);
            }
        }
        Log.debug("Purging orphaned saved form and order form section cache records finished");

        Log.debug("Purging old deleted transfer forms");
        final long purgeDeletedAfterMS = nowMS - DELETED_TRANSFER_FORMS_PURGE_AGE_MS;
        transferFormsTable.purgeMarkedDeleted(purgeDeletedAfterMS);
        // Submissions not belonging to a remaining transfer form are deleted. With no transfer
        // forms left the CSV is empty and this delete is skipped.
        String transferHeaderIds = transferFormsTable.getFormHeaderIdsAsCsv();
        if(!TextUtils.isEmpty(transferHeaderIds)) {
            transferSubmissionsTable.deleteNotInCsv(transferHeaderIds);
        }
        Log.debug("Purging old deleted transfer forms finished");

        Log.debug("Purging old transfer form definitions");
        List<TransferForm> transferForms = transferFormsTable.getList(false,
                                                                      new ListSortOptions("_id",
                                                                                          SortOrder.Ascending));
        // Definitions are purged by the same age cutoff and are given the transfer forms that are
        // not deleted.
        transferFormDefinitionsTable.purgeDefinitions(beforeTime, transferForms);
        Log.debug("Purging old transfer form definitions finished");

        Log.debug("Purging location history");
        // Uses the current clock rather than nowMS.
        locationHistoryTable.purgeLocations(System.currentTimeMillis());
        Log.debug("Purging location history finished");

        settingsTable.set("history_data_purged_at", nowMS);

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    /**
     * Moves the row to PUSH_REG_STATE_REG_UPDATE with the current time.
     */
    @Override
    public void refreshPushReg(PushRegItem pushRegItem) {
        Log.debug("Refreshing push reg: id: {} userId: {} pushRegId: {}",
                  pushRegItem.getId(),
                  pushRegItem.getUserId(),
                  pushRegItem.getRegId());
        pushRegTable.updateRegState(pushRegItem.getId(),
                                    System.currentTimeMillis(),
                                    PUSH_REG_STATE_REG_UPDATE);
    }

    /**
     * Used when binary upload URLs must be requested again. In one transaction the item's binary
     * rows go back to WAIT, the parent form row goes to WAIT with this binary type's wait bit set
     * again, and the URL request row for the same binary type goes to SEND. For an image item the
     * bit set is 1. get(0) throws when no form row exists for the entity.
     */
    @Override
    public void refreshTransportBinUrls(TransportItem item) {
        userDatabase.get().beginTransaction();
        try {
            long nowMS = System.currentTimeMillis();
            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(),
                                                                              item.getDataType(),
                                                                              item.getBinaryDataType(),
                                                                              TRANSPORT_STATE_WAIT,
                                                                              nowMS);
            int dataType = item.getFormDataType();
            int urlDataType = item.getBinaryUrlDataType();
            TransportItem formItem = (TransportItem) transportTable
                    .getByEntityIdAndDataType(item.getEntityId(),
                                              dataType,
                                              false)
                    .get(0);
            // The same bit that updateTransportBinUrls clears when URLs arrive.
            long waitBit = binaryDataTypeToWaitMask(item.getBinaryDataType());

            // Reset the form item and make it wait for the refreshed binary data again
            transportTable.updateState(formItem.getId(), TRANSPORT_STATE_WAIT, nowMS);
            transportTable.updateWaitMaskBits(formItem.getId(), waitBit, true);

            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(),
                                                                              urlDataType,
                                                                              item.getBinaryDataType(),
                                                                              TRANSPORT_STATE_SEND,
                                                                              nowMS);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Debug form of refreshTransportBinUrls: the zip row waits again and its URL request row is
     * sent again.
     */
    @Override
    public void refreshTransportDebugUrl(TransportItem item) {
        userDatabase.get().beginTransaction();
        try {
            long nowMS = System.currentTimeMillis();
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(),
                                                             TRANSPORT_DATA_TYPE_DEBUG,
                                                             TRANSPORT_STATE_WAIT,
                                                             nowMS);
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(),
                                                             TRANSPORT_DATA_TYPE_DEBUG_URL,
                                                             TRANSPORT_STATE_SEND,
                                                             nowMS);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Adds a push registration row in state PUSH_REG_STATE_REG_ID for the current user, unless
     * getByUserId already finds one with these arguments.
     */
    @Override
    public void registerPush() {
        String userId = getUserId();
        final int regType = 3;
        Log.debug("Register push: userId: {}", userId);
        PushRegItem pushRegItem = pushRegTable.getByUserId(userId, regType, true);
        if(pushRegItem == null) {
            pushRegTable.submitPushReg(userId, System.currentTimeMillis(), PUSH_REG_STATE_REG_ID);
        } else {
            Log.debug("Skip push register, it already exists: id: {} pushRegId: {}",
                      pushRegItem.getId(),
                      pushRegItem.getRegId());
        }
    }

    /**
     * Deletes one crew member by id in its own transaction.
     */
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

    /**
     * Restores the snapshot values for the header ids found with both flag values, joined into one
     * CSV, then restores the headers for the form. An empty CSV is still passed to
     * restoreSnapshot.
     */
    @Override
    public void restoreSectionFormSnapshot(long formId) {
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
            sectionFormValuesTable.restoreSnapshot(headerIds.toString());
            sectionFormHeadersTable.restoreSnapshot(formId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Stores the token and an expiry of now (UTC) plus expiresSeconds, committing both before
     * updating the cache; for 3600 the expiry is one hour from now. The cast to int wraps values
     * above Integer.MAX_VALUE.
     */
    @Override
    public void saveAccessToken(String accessToken, long expiresSeconds) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("accessTokenKey", accessToken);
        CustomDateTime expires = CustomDateTime.nowUtc().plusSeconds((int)expiresSeconds);
        editor.putLong("accessTokenExpiresKey", expires.getMillis());
        editor.commit();
        this.accessToken = accessToken;
        accessTokenExpires = expires;
    }

    /**
     * Queues an action and starts handling it unless one is already in progress. Duplicates, by
     * equals, are dropped with an error log. When another action is in progress the new one just
     * waits in the queue.
     */
    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction action) {
        Log.debug("saveAndHandleModuleUpdateAction(): {}", action.toString());
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.contains(action)) {
                Log.error("Duplicate module update - discarding");
                return;
            }
            moduleUpdateActions.add(action);
            if (moduleUpdateActionInProgress) {
                Log.warn("Module update in progress already");
                return;
            }
        }
        // Marks the queue in progress before handling, so a concurrent call only enqueues.
        startModuleUpdateAction();
        handleModuleUpdateAction(context, action);
    }

    /**
     * Saves the logo as a PNG in the user folder and records its path for getCompanyLogo.
     */
    @Override
    public void saveCompanyLogo(Bitmap bitmap) throws IOException {
        String fileName = "logo.png";
        String fileUri = saveImage(bitmap, fileName, Bitmap.CompressFormat.PNG);
        if (fileUri != null) {
            settingsTable.set("logo_uri", fileUri);
        }
    }

    /**
     * Refresh is refused while logging out. Otherwise it is allowed when forced, after an app
     * update, when the stored refresh time is 0, or when at least MIN_SETTINGS_REFRESH_INTERVAL_MS
     * has passed; handleModuleUpdateAction writes 0 to force the next one.
     */
    @Override
    public boolean okToRefreshSettings(boolean forceRefresh) {
        boolean okToRefresh;
        if(isLoggingOut()) {
            okToRefresh = false;
        } else {
            // A stored value of 0 means settings were never refreshed, which always allows a
            // refresh.
            long nowMS = System.currentTimeMillis();
            long lastRefreshedAtMS = settingsTable.getLong("last_settings_refresh_at");
            long refreshAgeMS = nowMS - lastRefreshedAtMS;
            boolean appWasUpdated = appWasUpdated();
            okToRefresh = forceRefresh ||
                          appWasUpdated ||
                          lastRefreshedAtMS == 0L ||
                          refreshAgeMS >= MIN_SETTINGS_REFRESH_INTERVAL_MS;
            Log.debug("Last settings refresh age: {} mS - min interval: {} mS - force: {} " +
                      "- appWasUpdated: {} - ok to refresh: {}",
                      refreshAgeMS,
                      MIN_SETTINGS_REFRESH_INTERVAL_MS,
                      forceRefresh,
                      appWasUpdated,
                      okToRefresh);
        }
        return okToRefresh;
    }

    /**
     * Merges server crew timekeeping state into the local tables. For each crew member with state,
     * it finds the module of the state's version and builds the start and end events the local
     * session lacks, or all of them when forceUpdate. It deletes an unrelated active session or,
     * when forcing, the current one, then saves the events, history rows and the module definition
     * if it was absent, in one transaction. Members without state lose their local session only
     * when forceUpdate is set.
     */
    @Override
    public void saveCrewTimekeepingStateData(Context context, CrewTimekeepingStateData data, boolean forceUpdate, boolean updateCrew) {

        Map<String, TimekeepingState> crewTimekeepingState = data != null ? data.getCrewTimekeepingState() : null;
        List<TimekeepingModule> timekeepingModuleList = data != null ? data.getCrewTimeKeepingModule() : null;

        Log.debug("Starting to save crew timekeeping state data");
        if (data != null) {

            // updateCrew replaces the whole crew table with the leader and members.
            if (updateCrew)
                updateCrew(data.getCrewLeader(), data.getCrewMembers());

            if (crewTimekeepingTable.crewLeaderNeedsUpdate())
                updateCrewLeaderTimekeeping(data.getCrewLeader().getId());

            if (crewTimekeepingState != null) {

                for (CrewMember crewMember : data.getCrewMembers()) {

                    long userId = crewMember.getId();
                    // State map keys are user ids written as strings.
                    TimekeepingState timekeepingState = crewTimekeepingState.get(String.valueOf(userId));

                    Log.debug("Saving crew timekeeping state data - UserId: {} RootSubmittedStatusId: {} statuses: {} module ver: {} force update: {}",
                            userId,
                            timekeepingState != null ? timekeepingState.getRootSubmittedStatusId() : "",
                            timekeepingState != null ? timekeepingState.getStatuses() : "",
                            timekeepingState != null ? timekeepingState.getModuleVersion() : "",
                            forceUpdate);

                    if (timekeepingState != null && timekeepingState.getStatuses() != null && timekeepingModuleList != null) {

                        TimekeepingModule module = null;
                        for (TimekeepingModule module2 : timekeepingModuleList) {
                            if (module2.getVersion().equals(timekeepingState.getModuleVersion())) {
                                module = module2;
                                break;
                            }
                        }

                        // Returns from the whole method, so later crew members are not processed
                        // either.
                        if (module == null) {
                            Log.error("Crew Timekeeping module is null - aborting save");
                            return;
                        }

                        // build the list of records to save
                        List<TimekeepingEvent> timekeepingEvents = new ArrayList<>();

                        TimekeepingSession session = getCrewTimekeepingSession(userId, timekeepingState.getRootSubmittedStatusId(), false, false);

                        if (forceUpdate && !session.isEmpty())
                            Log.debug("Active crew timekeeping for userId: {} session exists and forcing update, will delete", userId);

                        // if no active session exists, check for 'unrelated' active session and queue it to delete
                        TimekeepingSession unrelatedSession = null;
                        // With no local session for the server's root id, any other active session
                        // of this member is treated as unrelated and queued for deletion.
                        if (session.isEmpty()) {
                            unrelatedSession = getCrewTimekeepingSession(userId, -1, false, false);
                            if (unrelatedSession.isActive())
                                Log.debug("Unrelated active crew timekeeping session exists, will delete - userId:{} sessionId: {}", userId, unrelatedSession.getSessionId());
                            else
                                unrelatedSession = null;
                        }

                        TimekeepingStateStatus root = null;
                        TimekeepingStatusDefinition rootDefinition = null;

                        // Sorted so events are built in status order; the root end is added after
                        // the loop, so it follows every other event of the member.
                        timekeepingState.sortStatuses();

                        for (TimekeepingStateStatus status : timekeepingState.getStatuses()) {
                            TimekeepingStatusDefinition definition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());
                            if (status.getStatusId() == TIMEKEEPING_ROOT_STATUS_ID) {
                                if (status.getStart() != null) {
                                    // An event is built only when the local session lacks it, or
                                    // always when forcing; each built event takes a new entity id.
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

                        // The definition gets its root flag and calculations now, but it is saved
                        // only inside the transaction below, and only when there are events to
                        // save.
                        if (moduleDefinition == null) {
                            Log.debug("Crew Timekeeping module def does not exist - will save");

                            module.getSettings().getDefinition().getRoot().setRoot(true);
                            module.getSettings().getDefinition().buildCalculations();
                        } else
                            Log.debug("Crew Timekeeping module def already exist - won't save");

                        if (timekeepingEvents.size() > 0) {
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
                                    // With false, addTimekeepingEvent stores the row in the crew
                                    // table, and also in the regular table when the member is the
                                    // leader.
                                    event.setId(addTimekeepingEvent(event, false));

                                    TimekeepingStatusDefinition def = module.getSettings().getDefinition().findStatusDefinitionByStatusId(event.getStatusId());
                                    CrewMember eventCrewMember = crewMemberTable.getCrewMember(event.getCrewUserId());

                                    // History rows are keyed "submittedStatusId-statusId", for
                                    // example "9001-3"; a row already stored with that key is not
                                    // created again.
                                    String searchKey = event.getSubmittedStatusId() + "-" + event.getStatusId();
                                    if (submissionHistoryTable.getBySearchKey(searchKey).size() == 0) {
                                        Log.debug("saveCrewTimekeepingStateData(): Creating submissionHistoryRecord, searchKey={}", searchKey);
                                        submissionHistoryTable.saveData(event.getTransportEntityId(), event.getCompanyModuleId(),
                                                event.isStart() ? def.getStartLabel(context) : def.getEndLabel(context),
                                                null, null, "Completed",
                                                event.getTimestamp().getMillis(),
                                                ModuleType.CrewTimekeeping,
                                                CrewTimekeepingExtraInfo.create(event, 0, eventCrewMember.getName()),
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

                            // The image folder of a deleted unrelated session is removed after
                            // commit.
                            if (unrelatedSession != null) {
                                Log.debug("Deleting saved crew timekeeping form images - userId: {} session Id: {}", userId, unrelatedSession.getSessionId());
                                Utilities.deleteFolder(context, String.valueOf(unrelatedSession.getSessionId()));
                            }
                        }
                    } else if (forceUpdate) {
                        // With forceUpdate, a member without server state loses their last local
                        // session.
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
                // With no state map at all and forceUpdate set, every member's last session is
                // deleted in one transaction.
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
     * Stores an FCM token in the util database. An equal token only logs, and a first token is
     * just stored. A changed token is stored and the user's completed push registration, if any,
     * is replaced by a new one, all in one util transaction.
     */
    @Override
    public void saveFcmRegId(String regId) {
        Log.debug("saveFcmRegId(): ID={}", regId);
        String oldRegId = getFcmRegId();
        if (TextUtils.isEmpty(oldRegId) || !regId.equals(oldRegId)) {
            utilDatabase.get().beginTransaction();
            try {
                // Written before re-registering; updatePushRegId later reads this value as the
                // request handle.
                utilTable.set("gcm_reg_id", regId);

                if (!TextUtils.isEmpty(oldRegId) && !regId.equals(oldRegId)) {
                    Log.debug("saveFcmRegId(): ID change detected - old ID={}", oldRegId);

                    PushRegItem item = pushRegTable.getByUserId(getUserId(), PUSH_REG_STATE_DONE, false);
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
     * Commits the preference and updates the cache, so getForcePingRate needs no further read.
     */
    @Override
    public void saveForcePingRate(boolean force) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("forcePingRate", force);
        editor.commit();

        forcePingRate = force ? IDataAccess.TriStateBoolEnum.TRUE : IDataAccess.TriStateBoolEnum.FALSE;
    }

    /**
     * Saves a draft form; for transfer forms the transfer row's draft flag is set in the same
     * transaction.
     */
    @Override
    public void saveFormData(String formName, FormData formData, boolean transfer) {
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), formName, transfer);
        userDatabase.get().beginTransaction();
        try {
            savedFormDataTable.save(formName, formData, transfer);
            // update the draft saved flag if the form was saved as a transfer form
            if (transfer)
                transferFormsTable.updateDraftSaved(formData.getFormHeaderId(), true);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Stores a form module's row and form, building its calculations first, and handles a version
     * change. A null form is replaced by an empty Form after a message is shown. On a new version,
     * the old version's stored form and file are removed only when no saved forms use it. Forms
     * over 2 MB are also written to an encrypted file, and the database row is written as well.
     */
    @Override
    public void saveFormModule(Context context, FormModule module) {
        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
        if (module.getSettings().getForm() == null) {
            String msg = "Form null for module " + module.getName() + " " + module.getCompanyModuleId();

            Utilities.showMessage(MainApp.getAppContext(), msg);
            Log.error("DataAccess.saveFormModule(): {}", msg);

            module.getSettings().setForm(new Form());
        }

        boolean deleteOldFile = false;
        // Read before updateModule overwrites the stored version.
        String existingVersion = modulesTable.getModuleVersion(module.getCompanyModuleId());
        module.getSettings().getForm().buildCalculations();

        int formSize;
        userDatabase.get().beginTransaction();
        try {
            modulesTable.updateModule(module);

            // The form is saved under the new version even when it also goes to a file below.
            formSize = moduleFormsTable.saveModuleForm(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getForm());

            // if new version, delete old saved module form (and file)
            // only delete old version form if no saved forms exist for old version
            if (!module.getVersion().equals(existingVersion)) {
                // Counts saved forms still on the previous version; while any remain, the old form
                // stays so getModuleForm can still load it for them.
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
            // 2097152 is 2 * 1024 * 1024, compared with the formSize that saveModuleForm returned;
            // a size of 3000000, for example, also writes the file.
            String formFileName = getFormFileName(context, module.getCompanyModuleId(), module.getVersion());
            Log.debug("saveFormModule(): Form size too large for DB (size={}), instead saving to: {}", formSize, formFileName);

            Utilities.writeFileAsString(formFileName,module.getSettings().getForm().toJson(), true);
        }

        // if new version, delete old saved module form file
        if (deleteOldFile)
            deleteModuleFormFile(context, module.getCompanyModuleId(), existingVersion);
    }

    /**
     * Saves the settings, updates the cached flag and schedule together under the lock, then
     * applies them at once.
     */
    @Override
    public void saveGpsSettings(GpsSettings gpsSettings) {
        settingsTable.saveGpsSettings(gpsSettings);

        synchronized (trackingScheduleSyncObj) {
            trackingEnabled = gpsSettings.isEnabled();
            trackingSchedule = gpsSettings.getTrackingSchedule();
        }

        checkTrackingSchedule();
    }

    /**
     * Replaces all groups; the delete and the insert commit together.
     */
    @Override
    public void saveGroupData(GroupData groupData) {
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

    /**
     * Writes the bitmap into the user folder under imageName, truncating any file of that name,
     * and returns its absolute path. The stream is closed even if compress throws. Quality 100 is
     * passed, which PNG compression ignores.
     */
    @Override
    public String saveImage(Bitmap bitmap, String imageName, Bitmap.CompressFormat format) throws IOException {
        File file = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), imageName);

        FileOutputStream out = new FileOutputStream(file);

        try {
            bitmap.compress(format, 100, out);

            out.flush();
        } finally {
            out.close();
        }

        return file.getAbsolutePath();
    }

    /**
     * The pack's version is the current time in milliseconds, and it is stored as not available
     * for the portal.
     */
    @Override
    public void saveLanguagePackData(long companyLanguageId, String name, String tag, LanguagePackData languagePackData) {
        LanguagePack data = languagePackData.getLanguagePack();

        boolean availableForPortal = false;
        long version = System.currentTimeMillis();
        languagePacksTable.saveLanguagePack(companyLanguageId, name, tag, data, availableForPortal, version);
    }

    /**
     * Stores or clears the login error under syncObj. A stored error is announced with a
     * LOGIN_ERROR broadcast before commit; getLoginError takes the same lock, so a reader on
     * another thread waits for the commit.
     */
    @Override
    public void saveLoginError(TransportError loginError) {
        if (loginError != null)
            Log.warn("Save login error: {}", loginError.toString());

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

    /**
     * Applies a message sync in one transaction: the last-modified marker, new messages, deletions
     * and read flags. Afterwards it starts the user and group downloads when messages refer to ids
     * not stored locally. It always sends the badge broadcast, and when any message is Incoming it
     * sends the messages broadcast and a notification with the unread count.
     */
    @Override
    public void saveMessageData(Context ctx, MessageData messageData, String modifiedDate)
    {
        boolean hasNewMessages = false;

        userDatabase.get().beginTransaction();
        try
        {
            settingsTable.set("messages_last_modified", modifiedDate);

            if(messageData.getMessages() != null && messageData.getMessages().size() > 0)
            {
                messagesTable.save(messageData.getMessages());

                // Only Incoming messages set the flag that triggers the notification below.
                for(Message message : messageData.getMessages())
                    if(message.getMessageType() == MessageType.Incoming)
                        hasNewMessages = true;
            }

            if(messageData.getDeletedMessages() != null && messageData.getDeletedMessages().size() > 0)
                messagesTable.delete(messageData.getDeletedMessages());

            if(messageData.getReadMessages() != null && messageData.getReadMessages().size() > 0)
                messagesTable.markRead(messageData.getReadMessages(),true);

            if(messageData.getUnreadMessages() != null && messageData.getUnreadMessages().size() > 0)
                messagesTable.markRead(messageData.getUnreadMessages(),false);


            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        //Don't query for users or groups if there are no messages incoming
        if(messageData.getMessages() != null && messageData.getMessages().size() > 0)
        {
            //Check if received user Ids for messages exists locally
            MessageData.UniqueUserIdsInfo uniqueUserIdInfo = messageData.getUniqueUserIdsCsv();
            if (uniqueUserIdInfo.getCount() > 0)
            {
                // Counts how many of the received user ids exist locally; any difference from the
                // unique count starts the user download job.
                int localUserCount = usersTable.usersExistCount(uniqueUserIdInfo.getUserIdsCsv());
                if (localUserCount != uniqueUserIdInfo.getCount()) {
                    Log.warn("Detected messages from users that are not cached locally");
                    UserDownloadJob.startJob();
                }
            }

            //Now check if groups exist
            MessageData.UniqueGroupIdsInfo uniqueGroupIdInfo = messageData.getUniqueGroupsIdsCsv();
            if (uniqueGroupIdInfo.getCount() > 0)
            {
                // Same check for group ids, starting the group download job.
                int localGroupCount = groupsTable.groupsExistCount(uniqueGroupIdInfo.getGroupIdsCsv());
                if (localGroupCount != uniqueGroupIdInfo.getCount()) {
                    Log.warn("Detected messages groups that are not cached locally");
                    GroupDownloadJob.startJob();
                }
            }
        }

        //Notify anyone who cares that the unread count may have changed
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        if (hasNewMessages)
        {
            // Let the Activity know the messages have updated.
            Log.debug("Received new messages - creating notification");
            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));


            // Also send notification to the notification drawer to notify the user about a pending message.
            Intent intentPendingMessage = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            intentPendingMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The notification text is the unread count in parentheses, for example "(3)", and the
            // same id 1001 is passed each time.
            NotificationMgr.createNotification(ctx, 1001, ctx.getResources().getString(R.string.new_messages), String.format(Locale.US,"(%d)", getUnreadMessageCount()), null,
                    true, false, false, -1L, true,
                    "cab_high_importance_channel", intentPendingMessage);
        }
        else
        {
            Log.debug("No new messages received");
        }
    }

    /**
     * Saves a single module row and ignores invalid types. The SVG check runs before saving, so
     * the unescaped icon is what gets stored; the old image icon is deleted only for a module that
     * existed before.
     */
    @Override
    public void saveModule(Module newModule)
    {
        Log.debug("saveModule(): companyModuleId={}", newModule.getCompanyModuleId());

        //Reject certain types of modules
        if(!newModule.isTypeValid())
        {
            Log.debug("Null module type or is GPS tracking module - ignoring");
            return;
        }

        //Retrieve current version of this module in local database, if it exists
        Module oldModule = getModule(newModule.getCompanyModuleId());

        if(oldModule == null)
        {
            Log.debug("New module: companyModuleId={} version={} name={} ", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
        }
        else
        {
            Log.debug("Module changed: companyModuleId={} version={} name={}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
        }

        //Check if this new module has a SVG icon
        checkForSvgIcon(newModule);

        //Add newly downloaded module to database
        modulesTable.saveModule(newModule);

        //Handle switching between icon types
        if(oldModule != null) //TODO: Should this be done for new module too?
            checkSwitchToSvgIcon(oldModule, newModule);
    }

    /**
     * Saves the icon as "<companyModuleId>.png" and stores its path; a null bitmap stores an empty
     * icon path.
     */
    @Override
    public void saveModuleIcon(Bitmap iconBitmap, long companyModuleId) throws IOException
    {
        if (iconBitmap != null)
        {
            String fileName = String.valueOf(companyModuleId) + ".png";

            String localIconUrl = saveImage(iconBitmap, fileName, Bitmap.CompressFormat.PNG);

            if (localIconUrl != null)
                modulesTable.saveIcon(localIconUrl, companyModuleId);
        }
        else
        {
            modulesTable.saveIcon("", companyModuleId);
        }
    }

    /**
     * Syncs the stored modules with a server list. Invalid types are dropped from the list first.
     * Stored modules absent from it are deleted, and those whose modified date is unchanged (with
     * no app update) are removed from the new list, so only new and changed modules are saved.
     * Rows change in one transaction, and icons and attachment folders are deleted after it. It
     * ends by starting or cancelling the download jobs when the messaging module appears or goes.
     */
    @Override
    public void saveModules(Context context, ModuleList newModuleList)
    {
        boolean anyChanges = false;

        Log.debug("saveModules(): {}", newModuleList.getModules().size());

        //Reject certain types of modules
        for(int i = newModuleList.getModules().size() - 1; i >= 0; i--)
            if(!newModuleList.getModules().get(i).isTypeValid())
            {
                Log.debug("Null module type or is GPS tracking module - ignoring");
                // Walking backwards keeps indexes still to be visited valid after a removal; the
                // caller's list is changed in place.
                newModuleList.getModules().remove(i);
            }

        //Get current list of locally cached modules
        ModuleList oldModuleList = modulesTable.getModules();

        //Modules that are no longer present in the new list
        List<Module> deletedModulesList = new ArrayList<>();

        //If app has been updated since last launch, update all modules
        boolean appWasUpdated = appWasUpdated();
        // After an upgrade every stored module counts as changed and is saved again.
        if(appWasUpdated)
            Log.debug("App was updated - forcing update on all modules");

        //Take a first pass at figuring out what modules have been deleted and which ones have changed
        for(Module oldModule : oldModuleList.getModules())
        {
            Module newModule = newModuleList.findModule(oldModule.getCompanyModuleId());

            if(newModule == null)//Oops, module has been deleted
            {
                Log.debug("Module deleted: companyModuleId: {} version: {} name: {} ", oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());

                deletedModulesList.add(oldModule);
                anyChanges = true;
            }
            else if(oldModule.getModifiedDate().equals(newModule.getModifiedDate()) && !appWasUpdated)//Timestamp is identical - no change
            {
                Log.debug("Module not changed: companyModuleId: {} version: {} name: {} ",  oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());

                // Removes it from newModuleList, which this method mutates, so the caller's list
                // no longer holds unchanged modules.
                newModuleList.getModules().remove(newModule);
            }
            else
            {
                Log.debug("Module changed: companyModuleId: {} version: {} name: {}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());

                anyChanges = true;
            }
        }

        //Check if any new modules have been added
        for(Module newModule : newModuleList.getModules())
        {
            //Check if this new module has a SVG icon
            checkForSvgIcon(newModule);

            //Is this a completely new module?
            Module oldModule = oldModuleList.findModule(newModule.getCompanyModuleId());
            // The SVG check above ran for every module left in the list; only modules not stored
            // before count here as a change.
            if(oldModule == null)
            {
                Log.debug("New module: companyModuleId: {} version: {} name: {} ", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());

                anyChanges = true;
            }
        }

        //Add newly downloaded modules to database, and delete removed ones
        long timekeepingSessionId = -1;
        // Nothing is written when no module was added, changed or deleted.
        if(anyChanges)
        {
            //Save all deleted module's form data to this List so we can remove their image attachments in the next step
            List<SavedFormDataItem> deletedSavedFormDataItemsList = new ArrayList<>();

            userDatabase.get().beginTransaction();
            try
            {
                // Only new and changed modules remain in the list at this point.
                if(newModuleList.getModules().size() > 0)
                    modulesTable.saveModules(newModuleList);

                if(deletedModulesList.size() > 0)
                {
                    // timekeepingSessionId keeps the last timekeeping session id returned; a -1 result does
                    // not overwrite it. It stays -1 when nothing was deleted, and that value still goes to
                    // deleteTimekeepingFormImages.
                    for (Module deletedModule : deletedModulesList)
                    {
                        long sessionId = deleteModuleAndData(deletedModule, deletedSavedFormDataItemsList);
                        if (sessionId != -1)
                            timekeepingSessionId = sessionId;
                    }
                }
                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }

            // The stored module looked up is null for a new module, in which case
            // checkSwitchToSvgIcon deletes nothing.
            for(Module newModule : newModuleList.getModules())
                checkSwitchToSvgIcon(oldModuleList.findModule(newModule.getCompanyModuleId()), newModule);
            //Clean up icons and locally saved image attachments of the deleted modules
            for(Module deletedModule : deletedModulesList)
                deleteModuleIcon(deletedModule);
            deleteSavedFormDataImages(deletedSavedFormDataItemsList);
            deleteTimekeepingFormImages(timekeepingSessionId);
        }

        //If user is logged in, check if we need to start/stop the download jobs
        if(isLoggedIn())
        {
            // getModules(false) reads the stored list after the save, untranslated.
            ModuleList newLocalModuleList = getModules(false);

            // Download jobs follow the messaging module: they start when it first appears and are
            // cancelled when it goes.
            if (!oldModuleList.isMessagingModulePresent() && newLocalModuleList.isMessagingModulePresent())
                JobMgr.getInstance().startDownloadJobs();
            else if (oldModuleList.isMessagingModulePresent() && !newLocalModuleList.isMessagingModulePresent())
                JobMgr.getInstance().cancelDownloadJobs();
        }
    }

    /**
     * Syncs order jobs with the server. Every stored job, deleted ones included, starts as
     * Removed, and each server job is matched by id. Unchanged ones (same modified date, no app
     * update) become Read and are skipped. Changed ones keep the locally saved form data and last
     * status and become Updated, or UpdatedSilent when last changed by this user. Unmatched ones
     * are New. Stored jobs still Removed and not deleted are flagged Removed. Changes commit in
     * one transaction, then a badge broadcast and either a notification or an in-app broadcast
     * follow.
     */
    @Override
    public void saveOrderData(Context ctx, OrderData orderData)
    {
        Log.debug("saveOrderData(): {}", orderData.getOrders().size());

        //Retrieve list of all jobs from database, including deleted jobs
        List<OrderJob> oldLocalJobsList = getOrderJobsList(null, true, true, SortOrder.Ascending);
        List<OrderJob> removedJobsList = new ArrayList<>();
        OrderJobInfo orderJobInfo = new OrderJobInfo();
        // Compared with each job's modifiedByUserId to choose silent updates.
        String userId = getUserId();

        //We will look through after parsing server response and see what has been added/removed/modified
        for(OrderJob oldLocalJob : oldLocalJobsList)
            oldLocalJob.setSyncStatus(SyncStatusType.Removed);

        //Go through fresh list of orders from server
        for(OrderDataItem jobTypeOrders : orderData.getOrders())
        {
            Log.debug("Order updated: type: {} version: {} ", jobTypeOrders.getDefinition().getCaption(), jobTypeOrders.getDefinition().getVersion());

            //Trigger calculation
            if(jobTypeOrders.getDefinition().getStatusDefinitions() != null)
                for(OrderStatus orderStatus : jobTypeOrders.getDefinition().getStatusDefinitions())
                    if(orderStatus.getForm() != null)
                        orderStatus.getForm().buildCalculations();

            //Go through each job type's list
            //TODO: Optimize this nested search
            for(OrderJob newRemoteJob : jobTypeOrders.getJobs())
            {
                boolean orderIsNew = true;

                //Is this an existing order job, that has changed in some way?
                for (Iterator<OrderJob> iterator = oldLocalJobsList.iterator(); iterator.hasNext(); )
                {
                    OrderJob oldLocalJob = iterator.next();
                    if (oldLocalJob.getOrderJobId() == newRemoteJob.getOrderJobId())
                    {
                        orderIsNew = false;
                        // After an app update every matched job counts as changed.
                        if (oldLocalJob.getModifiedDate().isEqual(newRemoteJob.getModifiedDate()) && !appWasUpdated())
                        {
                            // Both sides become Read: the server job is skipped in the save loop,
                            // and the stored one is not counted as removed.
                            if(BuildConfigUtils.isCabInternal())
                                Log.debug("Order job not changed: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                            else
                                Log.debug("Order job not changed: orderJobId: {} ", newRemoteJob.getOrderJobId());

                            //Set this order job to read, so it won't be processed in the next step
                            newRemoteJob.setSyncStatus(SyncStatusType.Read);
                            oldLocalJob.setSyncStatus(SyncStatusType.Read);
                        }
                        else
                        {
                            if(BuildConfigUtils.isCabInternal())
                                Log.debug("Order job updated: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                            else
                                Log.debug("Order job updated: orderJobId: {}", newRemoteJob.getOrderJobId());

                            /*The user may have saved changes locally, so we will put the previously saved "FormData",
                            "LastStatusUpdate" and "FormDataStatusIndex" objects back into the server response.
                            */

                            if (oldLocalJob.getFormData() != null)
                            {
                                Log.debug("Order has saved form: FormDataStatusIndex: {}", oldLocalJob.getFormDataStatusIndex());

                                // Local form data and its status index take the place of the
                                // server copy.
                                newRemoteJob.setFormData(oldLocalJob.getFormData());
                                newRemoteJob.setFormDataStatusIndex(oldLocalJob.getFormDataStatusIndex());
                            }

                            if (oldLocalJob.getLastStatusUpdate() != null)
                            {
                                Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}", oldLocalJob.getLastStatusUpdate().getOrderJobStatusId(), oldLocalJob.getLastStatusUpdate().getStartTime());

                                newRemoteJob.setLastStatusUpdate(oldLocalJob.getLastStatusUpdate());

                                //Log if the job status has changed on the server
                                if(oldLocalJob.getLastStatusUpdate().getOrderJobStatusId() != newRemoteJob.getOrderJobStatusId())
                                    Log.debug("New OrderJobStatusId is different: {}", newRemoteJob.getOrderJobStatusId());
                            }

                            //If order user Id is same as currently logged in user, just silently update the order rather than showing it as "changed" until user views it
                            if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(newRemoteJob.getModifiedByUserId()) && newRemoteJob.getModifiedByUserId().equals(userId))
                            {
                                // Jobs last changed by this user count as UpdatedSilent, which
                                // onlySilentUpdatesPresent uses below to suppress the
                                // notification.
                                Log.debug("Order user Id is same as logged in user - will silently update order: {}", newRemoteJob.getModifiedByUserId());
                                newRemoteJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                oldLocalJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                orderJobInfo.setUpdatedSilentCount(orderJobInfo.getUpdatedSilentCount() + 1);
                            }
                            else
                            {
                                newRemoteJob.setSyncStatus(SyncStatusType.Updated);
                                oldLocalJob.setSyncStatus(SyncStatusType.Updated);
                                orderJobInfo.setUpdatedCount(orderJobInfo.getUpdatedCount() + 1);
                                // orderJobId ends up as the last updated or new job seen, for the
                                // info sent with the broadcast.
                                orderJobInfo.setOrderJobId(oldLocalJob.getOrderJobId());
                            }
                        }
                        break;
                    }
                }

                if(orderIsNew)
                {
                    if(BuildConfigUtils.isCabInternal())
                        Log.debug("New Order job: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                    else
                        Log.debug("New Order job: orderJobId: {} ", newRemoteJob.getOrderJobId());

                    newRemoteJob.setSyncStatus(SyncStatusType.New);
                    orderJobInfo.setNewCount(orderJobInfo.getNewCount() + 1);
                    orderJobInfo.setOrderJobId(newRemoteJob.getOrderJobId());
                }
            }
        }

        //Check if any jobs flagged "Removed" are actually deleted
        for(OrderJob oldLocalJob : oldLocalJobsList)
        {
            // Jobs already deleted are not counted again as removed.
            if (oldLocalJob.getSyncStatus() == SyncStatusType.Removed && !oldLocalJob.isDeleted())
            {
                getOrderJob(oldLocalJob.getOrderJobId());

                if(BuildConfigUtils.isCabInternal())
                    Log.debug("Order job removed: orderJobId: {} client name: {} ", oldLocalJob.getOrderJobId(), oldLocalJob.getClient().getName());
                else
                    Log.debug("Order job removed: orderJobId: {} ", oldLocalJob.getOrderJobId());

                removedJobsList.add(oldLocalJob);
                orderJobInfo.setRemovedCount(orderJobInfo.getRemovedCount() + 1);
            }
        }

        //Set a NOW timestamp minus 3 days (in milliseconds), used to check if orders are older than 3 days and can be deleted permanently
        long cutoffDate = System.currentTimeMillis() - 259200000L;

        // save the order definitions and jobs off
        userDatabase.get().beginTransaction();
        try
        {
            //Save new, updated and removed jobs
            for (OrderDataItem newRemoteDefinitionData : orderData.getOrders())
            {
                Order newRemoteJobTypeInfo = newRemoteDefinitionData.getDefinition();
                ClientCustomFieldsDefinition customFieldsDefinition = newRemoteDefinitionData.getClientCustomFieldsDefinition();
                // The definition is saved for every server job type, even when all its jobs are
                // unchanged, and its row id is given to each job saved below.
                long defId = orderDefinitionsTable.saveOrderDefinition(newRemoteJobTypeInfo, customFieldsDefinition);

                for (OrderJob newRemoteJob : newRemoteDefinitionData.getJobs())
                {
                    // Read jobs are unchanged and skipped entirely, keeping their stored section
                    // items.
                    if(newRemoteJob.getSyncStatus() != SyncStatusType.Read)
                    {
                        newRemoteJob.setOrderDefinitionId(defId);
                        newRemoteJob.setType(newRemoteJobTypeInfo.getCaption());
                        newRemoteJob.setStatusLabel(newRemoteJobTypeInfo.getOrderStatus(newRemoteJob.getStatus()).getLabel());

                        //Do BigInt to Duration conversion here, before saving to database
                        FormData jobFormData = new FormData();
                        // jobFormData holds the same FormFieldData objects as the job, so the
                        // conversion below changes the job's field values in place before it is
                        // saved.
                        jobFormData.getFieldValues().addAll(newRemoteJob.getFieldValues());
                        convertBigIntToDuration(newRemoteJobTypeInfo.getForm(), jobFormData);

                        orderJobsTable.saveOrderJob(newRemoteJob.getOrderJobId(), newRemoteJob);


                        // Section items are rebuilt from the server values and forced read-only.
                        deleteSectionFormItems(newRemoteJob.getOrderJobId());
                        createSectionFormItemsFromFieldValues(newRemoteJob.getOrderJobId(), newRemoteJob.getFieldValues(), true);
                    }
                }
            }

            //Deleted jobs
            for(OrderJob removedJob : removedJobsList)
                orderJobsTable.updateSyncStatus(removedJob.getOrderJobId(), SyncStatusType.Removed);

            //Remove jobs that have been flagged deleted for too long
            orderJobsTable.purgeDeletedOrders(cutoffDate);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        // let any listeners on the ui thread know we are refreshed
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");

        // When all counts are zero nothing is announced. A notification is shown only when there
        // are non-silent changes and the app is hidden; in every other case, silent-only changes
        // with the app hidden included, a local broadcast goes out.
        if (!orderJobInfo.allCountsZero())
        {
            //Only show push notification if there are any non-silent updates
            if (!orderJobInfo.onlySilentUpdatesPresent() && !AppVisibilityMonitor.getInstance().isAppVisible()) //Also check if app is currently visible
            {
                Log.debug("App is not visible - generating push notification");

                // The notification opens the order activity
                Intent intentBroadcastOrderActivity = new Intent(MainApp.getAppContext(), OrderActivity.class);
                intentBroadcastOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationMgr.createNotification(ctx, 1002, ctx.getResources().getString(R.string.order_updates_available), null, null,
                        true, false, false, -1L, true,
                        "cab_high_importance_channel", intentBroadcastOrderActivity);
            }
            else
            {
                //App is visible, send broadcast to app
                Log.debug("App is visible - sending broadcast");

                //Let the order activity know the orders have updated; give it a push message it can process
                Intent intentBroadcast = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
                // The extras name a handler class and method, plus the JSON of orderJobInfo, for
                // the receiver to use.
                intentBroadcast.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.OrderActivity");
                intentBroadcast.putExtra("push_handler_method", "handlePushReceived");
                intentBroadcast.putExtra("push_info_class", OrderJobInfo.class.getName());
                intentBroadcast.putExtra("push_info", orderJobInfo.toJson());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intentBroadcast);
            }
        }
        else
        {
            Log.debug("No order updates received - suppressing push notification");
        }
    }

    /**
     * Stores in-progress status form data on the job row; saveOrderData keeps it when the server
     * sends an update for the job.
     */
    @Override
    public void saveOrderJobStatusFormData(long orderJobId, int statusIndex, FormData formData)
    {
        Log.debug("saveOrderJobStatusFormData(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        orderJobsTable.updateFormData(orderJobId, statusIndex, formData);
    }

    /**
     * Stored as a JSON string array in the util database, which getPermissionHistory reads back.
     */
    @Override
    public void savePermissionHistory(Set<String> set)
    {
        String[] permissionHistory = set.toArray(new String[set.size()]);
        String jsonHistory = BaseModel.getGson().toJson(permissionHistory);
        utilTable.set("permissions_history", jsonHistory);
    }

    /**
     * sessionExpirationMillis is stored under "sessionIdKey", which getSessionId reads.
     */
    @Override
    public void saveRefreshToken(String refreshToken, long sessionExpirationMillis)
    {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("refreshTokenKey", refreshToken);
        editor.putLong("sessionIdKey", sessionExpirationMillis);
        editor.commit();
    }

    /**
     * Saves, updates or removes one item of a section field. instanceNum -1 appends a new item;
     * any other number replaces that item, and an empty formData removes it. A new empty item is
     * ignored. The header is created on first use and deleted when its count reaches 0, and all
     * steps share one transaction.
     */
    @Override
    public void saveSectionFormItem(long entityId, int pageIndex, int fieldIndex, int instanceNum, FormData formData)
    {
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, pageIndex, fieldIndex, instanceNum);

        boolean isEmpty = formData.isEmpty();

        //A new item without any values has nothing to save
        if(instanceNum == -1 && isEmpty)
            return;

        //Group a few queries into a transaction
        userDatabase.get().beginTransaction();
        try
        {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
            // -1 means no header exists yet for this entity, page and field.
            if (headerId == -1) //Header doesn't exist yet - create new entry
                headerId = sectionFormHeadersTable.saveHeader(entityId, pageIndex, fieldIndex);

            // An instanceNum of -1 marks a new entry. Its instance number is the item count
            // read back after the update.
            if(instanceNum == -1) //New entry - add to end of list
            {
                sectionFormHeadersTable.updateItemsCount(headerId, SectionFormHeadersTable.INCREMENT);
                // With 2 items already stored, the count becomes 3 and the new values are saved as
                // instance 3.
                instanceNum = sectionFormHeadersTable.getItemsCount(headerId);
            }
            else //User is changing values of an existing entry - must delete old values first
            {
                // Values are replaced rather than updated: the old ones go first, and the new set
                // is saved below under the same number.
                sectionFormValuesTable.deleteInstanceValues(headerId, instanceNum);

                if(isEmpty)//User has deleted the entry
                {
                    // Removing instance 2 of 3 leaves a count of 2, and resequenceInstanceValues
                    // is told that 2 was removed.
                    sectionFormHeadersTable.updateItemsCount(headerId, SectionFormHeadersTable.DECREMENT);
                    int itemsCount = sectionFormHeadersTable.getItemsCount(headerId);

                    if(itemsCount == 0)
                        sectionFormHeadersTable.deleteHeader(headerId);
                    else
                        sectionFormValuesTable.resequenceInstanceValues(headerId, instanceNum);
                }
            }

            // Skipped for a removed item, whose header may already be gone.
            if(!isEmpty)
                sectionFormValuesTable.saveValues(headerId, instanceNum, formData);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Opens, or switches to, the database named by the setup's user id before saving, so the setup
     * lands in that user's settings.
     */
    @Override
    public void saveSetup(Setup setup)
    {
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    /**
     * Adapts one user's state to the crew format: a one-member list, a state map keyed by the id
     * as a string and a one-module list. It then calls saveCrewTimekeepingStateData with
     * updateCrew false, so the crew table is left as it is.
     */
    @Override
    public void saveSingleCrewTimekeepingStateData(Context ctx, TimekeepingStateData stateData, long companyUserId, boolean forceUpdate)
    {
        Log.debug("saveSingleCrewTimekeepingStateData() starting for userId: {} forceUpdate:{}", companyUserId, forceUpdate);
        CrewMember crewLeader = getCrewLeader();
        CrewMember companyUser = getCrewMember(companyUserId);
        ArrayList<CrewMember> companyUserList = new ArrayList<>();
        companyUserList.add(companyUser);
        // Untyped map with a single entry keyed by the user id string.
        HashMap timekeepingState = new HashMap<>();
        timekeepingState.put(String.valueOf(companyUserId), stateData.getTimekeepingState());
        ArrayList timekeepingModuleList = new ArrayList<>();
        timekeepingModuleList.add(stateData.getTimeKeepingModule());
        CrewTimekeepingStateData crewTimekeepingState = new CrewTimekeepingStateData(crewLeader, companyUserList, timekeepingState, timekeepingModuleList);
        saveCrewTimekeepingStateData(ctx, crewTimekeepingState, forceUpdate, false);
        Log.debug("saveSingleCrewTimekeepingStateData() finished for userId: {} forceUpdate:{}", companyUserId, forceUpdate);
    }

    /**
     * Saves a timekeeping module and its definition, marking the root status and building
     * calculations first. A null definition is replaced by an empty one after a message is shown.
     * The crew flag is updated in the same transaction, and turning it off deletes crew data
     * through setCrewTimekeepingEnabled.
     */
    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(),
                module.getName());

        if (module.getSettings().getDefinition() == null) {
            String msg = "Timekeeping definition null for module " + module.getName() + " " + module.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), msg);
            Log.error("DataAccess.saveTimekeepingModule(): {}", msg);
            module.getSettings().setDefinition(new TimekeepingModuleDefinition());
        }

        module.getSettings().getDefinition().getRoot().setRoot(true);
        module.getSettings().getDefinition().buildCalculations();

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

    /**
     * Merges server state into the regular timekeeping table. With no data and forceUpdate, the
     * last local session and its history rows are deleted. It aborts when state, statuses or
     * module are absent, or when their versions differ. Otherwise it builds the events the local
     * session lacks (all of them when forcing), deletes an unrelated active session or the forced
     * one, and saves events, history rows and, if absent, the definition in one transaction.
     */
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

        if (stateData == null) {
            if (forceUpdate) {
                // -1 loads the last local session.
                TimekeepingSession activeSession = getTimekeepingSession(-1L, false, false);
                if (!activeSession.isEmpty()) {
                    Log.debug("Timekeeping session exists and forcing update, will delete - sessionId: {}", activeSession.getSessionId());
                    userDatabase.get().beginTransaction();
                    try {
                        for (TimekeepingEvent timekeepingEvent : activeSession.getTimekeepingEvents()) {
                            timekeepingTable.deleteRecord(timekeepingEvent.getId());
                            // History rows are keyed by the event's transport entity id.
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

        // The local session whose id is the server's root submitted status id.
        TimekeepingSession activeSession = getTimekeepingSession(timekeepingState.getRootSubmittedStatusId(), false, false);

        if (forceUpdate && !activeSession.isEmpty()) {
            Log.debug("Active timekeeping session exists and forcing update, will delete");
        }

        TimekeepingSession unrelatedActiveSession = null;

        if (activeSession.isEmpty()) {
            // Any other session still active locally is treated as unrelated and deleted before
            // saving.
            unrelatedActiveSession = getTimekeepingSession(-1, false, false);

            if (unrelatedActiveSession.isActive()) {
                Log.debug("Unrelated active timekeeping session exists, will delete - sessionId: {}", unrelatedActiveSession.getSessionId());
            } else {
                unrelatedActiveSession = null;
            }
        }

        TimekeepingStateStatus rootStatus = null;
        TimekeepingStatusDefinition rootStatusDef = null;

        timekeepingState.sortStatuses();

        for (TimekeepingStateStatus status : timekeepingState.getStatuses()) {
            TimekeepingStatusDefinition statusDef = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());

            // Status id 1 is the root status
            if (status.getStatusId() == TIMEKEEPING_ROOT_STATUS_ID) {
                if (status.getStart() != null) {
                    if (!activeSession.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate) {
                        Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                        timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDef, true, getNewEntityId(), this));
                    }
                }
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

        // The root end is added after all other events, so it comes last in the saved order.
        if (rootStatus != null && rootStatus.getEnd() != null) {
            if (!activeSession.hasEvent(rootStatus.getSubmittedStatusId(), false) || forceUpdate) {
                Log.debug("Saving timekeeping root end event - SubmittedStatusId: {}", rootStatus.getSubmittedStatusId());
                timekeepingEventsToSave.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, rootStatus, rootStatusDef, false, getNewEntityId(), this));
            }
        }

        // Same handling as the crew path: flagged and calculated now, saved only with events.
        TimekeepingModuleDefinition savedModuleDef = getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());
        if (savedModuleDef == null) {
            Log.debug("Timekeeping module def does not exist - will save");
            module.getSettings().getDefinition().getRoot().setRoot(true);
            module.getSettings().getDefinition().buildCalculations();
        } else {
            Log.debug("Timekeeping module def already exist - won't save");
        }

        if (timekeepingEventsToSave.size() > 0) {
            userDatabase.get().beginTransaction();

            try {
                if (unrelatedActiveSession != null) {
                    for (TimekeepingEvent timekeepingEvent : unrelatedActiveSession.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(timekeepingEvent.getId());
                        submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                    }
                }

                if (forceUpdate && !activeSession.isEmpty()) {
                    for (TimekeepingEvent timekeepingEvent : activeSession.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(timekeepingEvent.getId());
                        submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                    }
                }

                for (TimekeepingEvent timekeepingEvent : timekeepingEventsToSave) {
                    // Events are tagged with the leader's user id, or -1 without a leader, and
                    // saved with saveAsCrewLeader true, so each lands in the regular table and its
                    // regular row id is kept, unless a matching regular row already exists.
                    timekeepingEvent.setCrewUserId(getCrewLeaderUserId());
                    timekeepingEvent.setId(addTimekeepingEvent(timekeepingEvent, true));

                    // We need to save a submission history record for each timekeeping event, too
                    TimekeepingStatusDefinition timekeepingStatusDefinition =
                            module.getSettings().getDefinition().findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());
                    String type = timekeepingEvent.isStart() ? timekeepingStatusDefinition.getStartLabel(context) : timekeepingStatusDefinition.getEndLabel(context);
                    // Server-derived events are stored as Completed, whereas locally submitted
                    // ones start as Pending.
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

            if (unrelatedActiveSession != null) {
                // Delete saved form images
                Log.debug("Deleting saved timekeeping form images - session Id: {}", unrelatedActiveSession.getSessionId());
                Utilities.deleteFolder(context, String.valueOf(unrelatedActiveSession.getSessionId()));
            }
        }
    }

    /**
     * Syncs transfer forms with the server. Each server form takes its last user, submit time,
     * status and declined flag from its last submission. A stored form with the same header id,
     * status and declined flag is unchanged (Read). When those differ, the stored one is marked
     * Read but the server form stays new and is saved again. New forms need a definition from the
     * stored or received list, else they are skipped. Stored forms not returned, and not deleted,
     * become Removed.
     */
    @Override
    public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse) {
        Log.debug("saveTransferFormData(): {}", activeTransfersResponse.getForms().size());

        List<TransferFormDefinition> transferDefinitions = activeTransfersResponse.getFormDefinitions();

        for (TransferFormDefinition transferFormDefinition : transferDefinitions) {
            Log.debug("New transfer form def: companyModuleId={}, version={}, name={}", transferFormDefinition.getCompanyModuleId(),
                    transferFormDefinition.getVersion(), transferFormDefinition.getName());

            transferFormDefinition.getForm().buildCalculations();
        }

        // Includes deleted forms, so a returned deleted form is matched rather than added.
        List<TransferForm> existingTransferForms = getTransferFormsList(true, new ListSortOptions("_id", SortOrder.Ascending));
        List<TransferFormDefinition> existingTransferDefinitions = transferFormDefinitionsTable.getList();

        List<TransferForm> removedForms = new ArrayList<>();
        TransferFormInfo transferFormInfo = new TransferFormInfo();

        for (TransferForm existingTransferForm : existingTransferForms) {
            existingTransferForm.setSyncStatus(SyncStatusType.Removed);
        }

        List<TransferForm> newTransferForms = activeTransfersResponse.getForms();

        for (TransferForm newTransferForm : newTransferForms) {
            List<TransferSubmission> submissions = newTransferForm.getSubmissions();

            // Forms without submissions keep their last-user fields as received.
            if (submissions.size() > 0) {
                TransferSubmission lastSubmission = submissions.get(submissions.size() - 1);

                // A declined submission credits the user who declined it, otherwise the submitter.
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
                        // Status or declined flag changed: the stored copy is not Removed, and the
                        // server form stays new, so it is written again below.
                        existingTransferForm.setSyncStatus(SyncStatusType.Read);
                    }

                    break;
                }
            }

            if (isNewForm) {
                TransferFormDefinition transferFormDefinition = null;

                // Stored definitions are searched first, then the ones in this response.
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
                        description = "";
                    }

                    newTransferForm.setDescription(description);
                    newTransferForm.setSyncStatus(SyncStatusType.New);
                    transferFormInfo.setNewCount(transferFormInfo.getNewCount() + 1);
                    transferFormInfo.setFormHeaderId(newTransferForm.getFormHeaderId());

                    Form formDefinition = transferFormDefinition.getForm();

                    // A definition without a form has it loaded from the definitions table by
                    // module and version.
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
                    // Without a definition the form is marked Read, so the save loop below skips
                    // it.
                    newTransferForm.setSyncStatus(SyncStatusType.Read);
                }
            }
        }

        for (TransferForm existingTransferForm : existingTransferForms) {
            // Deleted forms are not counted as removed.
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
            // All received definitions are saved, even those no new form uses.
            transferFormDefinitionsTable.save(transferDefinitions);

            for (TransferForm newTransferForm : newTransferForms) {
                if (newTransferForm.getSyncStatus() == SyncStatusType.New) {
                    transferFormsTable.save(newTransferForm);
                    deleteSectionFormItems(newTransferForm.getFormHeaderId());

                    for (TransferSubmission submission : newTransferForm.getSubmissions()) {
                        // Section items are rebuilt per submission and are read-only unless the
                        // submission was declined.
                        createSectionFormItemsFromFieldValues(newTransferForm.getFormHeaderId(),
                                submission.getFieldValues(), !submission.getDeclined());
                    }

                    // Section fields are kept as section form items, so drop them from the submissions before saving those
                    newTransferForm.removeSectionFieldsFromSubmissions();

                    // Submissions are replaced, not merged.
                    transferSubmissionsTable.deleteByFormHeaderId(newTransferForm.getFormHeaderId());
                    transferSubmissionsTable.save(newTransferForm.getFormHeaderId(), newTransferForm.getSubmissions());
                }
            }

            for (TransferForm removedForm : removedForms) {
                transferFormsTable.updateSyncStatus(removedForm.getFormHeaderId(), SyncStatusType.Removed);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

        // Same announcement rule as orders without the silent case: a notification when the app is
        // hidden, a local broadcast when visible. 1007 is the notification id passed here.
        if (!transferFormInfo.allCountsZero()) {
            if (!AppVisibilityMonitor.getInstance().isAppVisible()) {
                Log.debug("App is not visible - generating push notification");
                Intent pushIntent = new Intent(MainApp.getAppContext(), TransferActivity.class);
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationMgr.createNotification(context, 1007, context.getResources().getString(R.string.transfer_updates_available),
                        null, null, true, false, false, -1L,
                        true, "cab_high_importance_channel", pushIntent);
            }
            else {
                Log.debug("App is visible - sending broadcast");
                Intent localBroadcastIntent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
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

    /**
     * Replaces all users and stores the modified-since marker in one transaction; any exception
     * from the save rolls back the delete too.
     */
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
        editor.commit();
    }

    /**
     * Zips either the log folder or the user database file and queues it as a debug file row
     * (WAIT) plus a URL request row (SEND). An existing zip at the target path is taken as an
     * upload still pending, and FileExistsException is thrown. Zip errors are rethrown unless
     * suppressErrorsIn is set; when suppressed, the rows are still queued. Any other data type
     * does nothing.
     */
    @Override
    public void sendDebugData( Context contextIn, int dataTypeIn, boolean suppressErrorsIn ) throws FileExistsException, IOException
    {
        String zipFilePath = null;
        String zipFileName = null;
        String dir;

        if( dataTypeIn == DEBUG_DATA_TYPE_LOG )
        {
            Log.debug("Sending debug logs");

            dir = LogFileLayout.getLogStorageDir(contextIn);
            zipFileName = LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME;
            zipFilePath = dir + "/" + zipFileName;
            File check = new File( zipFilePath );

            if ( check.exists() )
            {
                Log.error("Previous debug logs still sending");

                throw new FileExistsException();
            }

            try
            {
                // The whole log folder is zipped into a file inside that same folder.
                Utilities.zipFolder(dir, zipFilePath, "zip");
            }
            catch (IOException e)
            {
                Log.error("sendDebugData():", e);

                if ( ! suppressErrorsIn )
                {
                    throw e;
                }
            }

            // After zipping, logging restarts when debug logging is on; otherwise the log files
            // are deleted.
            if ( getDebugLoggingEnabled() )
            {
                LogFileLayout.initLogging(contextIn, true, false);
            }
            else
            {
                LogFileLayout.deleteExistingLogFiles(contextIn);
            }
        }
        else if( dataTypeIn == DEBUG_DATA_TYPE_DB )
        {
            String userDatabaseName = getSharedPreferences().getString( "userDatabaseName", "");

            Log.debug("Sending database {}", userDatabaseName);

            // Adds ".db" unless the stored name already ends with it.
            File databaseDirectory = contextIn.getDatabasePath(userDatabaseName + ( userDatabaseName.endsWith( ".db" ) ? "" : ".db" ) );
            String userDatabasePath = databaseDirectory.getAbsolutePath();
            dir = Utilities.getUserFolderPath(contextIn);
            zipFileName = "database.zip";
            zipFilePath = dir + "/" + zipFileName;

            File check = new File( zipFilePath );

            if ( check.exists() )
            {
                Log.error("Previous database still sending");

                throw new FileExistsException();
            }

            try
            {
                Utilities.zipFile(userDatabasePath, zipFilePath);
            }
            catch (IOException e)
            {
                Log.error("sendDebugData():", e);

                if ( ! suppressErrorsIn )
                {
                    throw e;
                }
            }
        }

        // Both values are set only for the two known data types.
        if( !TextUtils.isEmpty( zipFileName ) && !TextUtils.isEmpty( zipFilePath ) )
        {
            // The file row and the URL request share one entity id, which refreshTransportDebugUrl
            // and updateTransportDebugUrl use to find the file row.
            long transportEntityId = getNewEntityId();
            long transportTimestamp = System.currentTimeMillis();

            userDatabase.get().beginTransaction();

            try {
                // The file row waits until updateTransportDebugUrl supplies the upload URL and
                // moves it to SEND.
                transportTable.submitFile( "Debug", 0, transportEntityId, zipFilePath, TRANSPORT_DATA_TYPE_DEBUG, TRANSPORT_STATE_WAIT, transportTimestamp , null, -1 );

                DebugUrlRequest debugUrlRequest = new DebugUrlRequest();
                debugUrlRequest.setFileName( zipFileName );
                debugUrlRequest.setClientTimeStamp(new CustomDateTime());

                transportTable.submitData( "Debug URL Req", 0, transportEntityId, debugUrlRequest.toJson(), TRANSPORT_DATA_TYPE_DEBUG_URL, TRANSPORT_STATE_SEND, transportTimestamp, null, -1, 0 );

                userDatabase.get().setTransactionSuccessful();
            } finally{
                userDatabase.get().endTransaction();
            }

            // Started after commit so the job sees both rows.
            JobMgr.getInstance().startTransportJob();
        }
    }

    /**
     * Stores the installed version code, after which appWasUpdated returns false until the next
     * upgrade.
     */
    @Override
    public void setAppVersionCode()
    {
        final int versionCode = getAppVersionCode();
        Log.debug("Setting app version code: {}", versionCode);
        settingsTable.set("app_version_code", versionCode );
    }

    /**
     * Turning crew mode off deletes the crew timekeeping rows except the leader's and empties the
     * crew member table in one transaction. An SQLException there is logged and rolls back, but
     * the flag below is still written.
     */
    @Override
    public void setCrewTimekeepingEnabled( boolean value )
    {
        boolean oldValue = getCrewTimekeepingEnabled();

        if(oldValue && ! value){
            userDatabase.get().beginTransaction();
            try {
                crewTimekeepingTable.deleteAllExceptCrewLeaderRecords( getCrewLeaderUserId() );
                crewMemberTable.deleteAllRecords( "crew_members" );
                userDatabase.get().setTransactionSuccessful();
            } catch ( SQLException e) {
                Log.error( "setCrewTimekeepingEnabled() ", e );
            } finally {
                userDatabase.get().endTransaction();
            }
        }

        settingsTable.set( "crew_timekeeping_enabled", value ? 1 : 0 );
    }

    /**
     * Turning it off also clears the Firebase token.
     */
    @Override
    public void setFcmRegistered( boolean fcmRegisteredIn )
    {
        fcmRegistered = fcmRegisteredIn;

        if ( ! fcmRegisteredIn )
        {
            FirebaseUtils.clearToken();
        }
    }

    @Override
    public void setLoggedInFlag()
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean( "loggedIn", true );
        editor.commit();

        loggedIn = TriStateBoolEnum.TRUE;
    }

    @Override
    public void setModulesModifiedTime( long modifiedTime )
    {
        Log.debug("Setting modules modified time to {}", modifiedTime );
        modulesTable.setModulesModifiedTime( modifiedTime );
    }

    /**
     * TestManager's value takes precedence unless it is -1.
     */
    @Override
    public void setPasswordExpirationDays( int daysIn )
    {
        // A test override takes precedence over the given value
        int testDays = TestManager.INSTANCE.getPasswordExpireDays();

        settingsTable.set("password_expiration_days", testDays != -1 ? testDays : daysIn );
    }

    @Override
    public void setPushRegDone( PushRegItem pushRegItem )
    {
        Log.debug("Update push reg done: id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId() );
        pushRegTable.updateRegState( pushRegItem.getId(), System.currentTimeMillis(), PUSH_REG_STATE_DONE );
    }

    @Override
    public void setSelectedCabApiDomainIndex( int value )
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt( "cabApiDomainIndex", value );
        editor.commit();
    }

    /**
     * Runs only with an open user database: registers push, records the version code (which ends
     * appWasUpdated) and stamps the settings refresh time.
     */
    @Override
    public void setupFinished()
    {
        Log.debug("setupFinished(): Enter");

        if( isUserDatabaseOpen() )
        {
            registerPush();
            setAppVersionCode();
            updateLastSettingsRefreshAt();
        }
    }

    @Override
    public int shouldBeTracking()
    {
        return shouldBeTracking(CustomDateTime.now());
    }

    /**
     * True when the password expires within 6 days (and the count is not -1) and this day count
     * differs from the one last recorded with setPasswordExpirationDaysShown. With 5 days left and
     * 6 recorded it returns true; after 5 is recorded it stays false until 4 days are left.
     */
    @Override
    public boolean shouldShowPasswordExpirationNotification()
    {
        boolean shouldShow = false;

        if ( isUserDatabaseOpen() && isLoggedIn() )
        {
            // Show when the password expires within 6 days and this day count hasn't been shown yet
            int daysLeft = getPasswordExpirationDays();

            if ( daysLeft != -1 && daysLeft <= 6 )
            {
                int daysLeftShown = settingsTable.getInt("password_expiration_days_shown");

                if (daysLeft != daysLeftShown)
                {
                    shouldShow = true;
                }
            }
        }

        return shouldShow;
    }

    /**
     * Registers with Firebase using the selected project and app id, then asks for a token. With
     * waitForLogin set it does nothing until the user is logged in.
     */
    @Override
    public void startFirebase( Context contextIn, boolean waitForLogin )
    {
        if( ! waitForLogin || isLoggedIn() )
        {
            FirebaseUtils.register(contextIn, getSelectedCabGcmProjectName(contextIn), getSelectedCabGcmAppId(contextIn));
            FirebaseUtils.getToken();
        }
    }

    /**
     * Only starts the location service; login state is set later in finishLogin.
     */
    @Override
    public void startLogin( Context contextIn )
    {
        Log.debug("startLogin(): Enter");
        MainApp.getInstance().startLocationService();
    }

    /**
     * Unregisters push when a completed registration exists, otherwise cancels the pending
     * registration job. Then it stops the purge and download jobs and the location service; login
     * state itself is cleared later in finishLogout.
     */
    @Override
    public void startLogout()
    {
        Log.debug("startLogout(): Enter");

        if( isPushRegistered() )
        {
            unregisterPush();
        }
        else
        {
            PushRegJob.cancelJob();
        }

        JobMgr.getInstance().cancelPurgeJob();
        JobMgr.getInstance().cancelDownloadJobs();
        MainApp.getInstance().stopLocationService();
    }

    /**
     * Returns the queue head without removing it and marks the queue in progress; null when the
     * queue is empty, leaving the flag unchanged.
     */
    @Override
    public ModuleUpdateAction startModuleUpdateAction()
    {
        synchronized (moduleUpdateActions)
        {
            if (moduleUpdateActions.size() > 0)
            {
                moduleUpdateActionInProgress = true;
                return moduleUpdateActions.get(0);
            }
        }

        return null;
    }

    /**
     * Submits one timekeeping change for several crew members as a single transport row. All
     * members share the first event's module, status and timestamp and one transport entity id:
     * the form header id when form data is given, else a new id. Each member's event is stored
     * Pending with its own submittedStatusId, its session durations are refreshed, and a history
     * row is created. The transport row carries a status check that maps each member to that
     * history row. Attachments become binary rows and URL requests, and the main row waits for
     * them.
     */
    @Override
    public void submitCrewTimekeepingEvent( Context contextIn, List< TimekeepingEvent > timekeepingEventsIn, Form formIn, FormData formDataIn )
    {
        Log.debug(
                "Starting submitCrewTimekeepingEvent(): events for {} crew members and hasForm: {} hasFormData: {}",
                timekeepingEventsIn.size(),
                ( formIn != null ),
                ( formDataIn != null )
            );

        long transportTimestamp = System.currentTimeMillis();
        // The first event supplies the shared module, status, location and time; the previous
        // event found for it gives the start time used in attachment requests for end events.
        TimekeepingEvent event = timekeepingEventsIn.get(0);
        TimekeepingSession session = getCrewTimekeepingSession( event.getCrewUserId(), event.getSessionId(), false, false );
        TimekeepingEvent previousEvent = session.getLastEvent( event.getStatusId(), event.getId() );
        List< String > audioFilesToSubmit = Collections.emptyList();
        List< String > imageFilesToSubmit = Collections.emptyList();
        CrewSubmissionStatusCheck crewSubmissionStatusCheck = new CrewSubmissionStatusCheck();

        ArrayList<CrewStatus> crewStatusList = new ArrayList<>();

        long transportEntityId;

        if (formDataIn != null)
        {
            transportEntityId = formDataIn.getFormHeaderId();
        }
        else
        {
            transportEntityId = getNewEntityId();
        }

        // Section items are copied into the form data before the HTML and JSON are built, and
        // deleted from the section tables later in the transaction.
        copySectionFormItems( formIn, formDataIn );

        com.sollaren.customappbuilder.models.Module module = modulesTable.getModule( event.getCompanyModuleId() );
        TimekeepingStatusDefinition statusDef =
                getModuleTimekeeingDefinition(
                    event.getCompanyModuleId(),
                    event.getModuleVersion()
                ).findStatusDefinitionByStatusId( event.getStatusId() );

        String message = event.isStart() ? statusDef.getStartLabel( contextIn ) : statusDef.getEndLabel( contextIn );

        String htmlPreview = null;

        if ( formDataIn != null )
        {
            htmlPreview = HTMLGenerator.generateHTML(
                                contextIn,
                                message,
                                event.getTimestamp().getMillis(),
                                formIn,
                                formDataIn,
                                null,
                                formDataIn.getFormHeaderId() );
        }

        userDatabase.get().beginTransaction();

        try {
            for( final TimekeepingEvent timekeepingEvent : timekeepingEventsIn )
            {
                Log.debug(
                    "submitCrewTimekeepingEvent(): CrewUserId: {} event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}",
                    timekeepingEvent.getCrewUserId(),
                    timekeepingEvent.getSessionId(),
                    timekeepingEvent.getTimestamp().toString(),
                    timekeepingEvent.isRoot(),
                    timekeepingEvent.isPaid(),
                    timekeepingEvent.isStart(),
                    timekeepingEvent.isLegacyEvent() );

                // Members with a crew user id of 0 or less are skipped with an error log; the
                // others are still submitted.
                if( timekeepingEvent.getCrewUserId() <= 0 )
                {
                    Log.error( "submitCrewTimekeepingEvent(): Found invalid CrewUserId, skipping this crew member's record!" );
                    continue;
                }

                long transportId = getNewEntityId();

                timekeepingEvent.setFormData(formDataIn);
                timekeepingEvent.setHasFormData(formDataIn != null);
                timekeepingEvent.setFormPreview(htmlPreview);
                timekeepingEvent.setHasFormPreview(!TextUtils.isEmpty(htmlPreview));

                if (timekeepingEvent.getLocation() == null)
                {
                    // Fall back to the last known location
                    timekeepingEvent.setLocation( LocationMgr.INSTANCE.getLastKnownModelPosition(contextIn) );
                }

                session = getCrewTimekeepingSession( timekeepingEvent.getCrewUserId(), timekeepingEvent.getSessionId(), false, false );
                TimekeepingEvent previousCrewEvent = session.getLastEvent( timekeepingEvent.getStatusId(), timekeepingEvent.getId() );

                timekeepingEvent.setStatus( "Pending" );
                timekeepingEvent.setTransportEntityId( transportEntityId );

                // Root events take the session id, a start gets a fresh id, and an end reuses the
                // id of the last event with the same status, so the start and end of one status
                // are paired.
                if( timekeepingEvent.isRoot() )
                {
                    timekeepingEvent.setSubmittedStatusId( session.getSessionId() );
                }
                else if( timekeepingEvent.isStart() )
                {
                    timekeepingEvent.setSubmittedStatusId( getNewEntityId() );
                }
                else
                {
                    timekeepingEvent.setSubmittedStatusId( previousCrewEvent.getSubmittedStatusId() );
                }

                long id = addTimekeepingEvent( timekeepingEvent, false );
                timekeepingEvent.setId( id );

                CrewMember crewLeader = crewMemberTable.getCrewLeader();

                // For the leader's event the cached tracking session is replaced and the tracking
                // schedule applied again.
                if( crewLeader != null && crewLeader.getId() == timekeepingEvent.getCrewUserId() )
                {
                    synchronized( trackingScheduleSyncObj )
                    {
                        timekeepingSession = session;
                    }

                    checkTrackingSchedule();
                }

                // Read again after the insert so the root duration includes this event; both root
                // rows store it, flagged incomplete once the session is no longer active.
                session = getCrewTimekeepingSession( timekeepingEvent.getCrewUserId(), timekeepingEvent.getSessionId(), false, false );

                long rootDuration = session.getRootDuration();
                boolean incompletePeriod = ! session.isActive();

                TimekeepingEvent rootEvent = session.getRootEvent( true );
                crewTimekeepingTable.updateDuration( rootEvent.getId(), rootDuration, incompletePeriod );

                rootEvent = session.getRootEvent( false );

                if ( rootEvent != null )
                {
                    crewTimekeepingTable.updateDuration( rootEvent.getId(), rootDuration, incompletePeriod );
                }

                TimekeepingEventData eventData = TimekeepingEventData.fromTimekeepingEvent( timekeepingEvent, previousCrewEvent );
                String data = eventData.toJson();

                CrewMember crewMember = crewMemberTable.getCrewMember(timekeepingEvent.getCrewUserId());
                // History search key "submittedStatusId-statusId", the same format
                // saveCrewTimekeepingStateData uses to avoid duplicates.
                String subStatusRecId =  timekeepingEvent.getSubmittedStatusId() + "-" + timekeepingEvent.getStatusId();

                // Search key of the history record: {submittedStatusId}-{statusId}
                Log.debug("submitCrewTimekeepingEvent(): Creating submissionHistoryRecord, searchKey={}", subStatusRecId);

                // Each member's history row has its own new transport id, while all members share
                // transportEntityId on the transport row.
                long submissionHistoryRecordId = submissionHistoryTable.saveData(transportId,
                                        timekeepingEvent.getCompanyModuleId(),
                                        message,
                                        data,
                                        htmlPreview,
                                        "Pending",
                                        transportTimestamp,
                                        ModuleType.CrewTimekeeping,
                                        CrewTimekeepingExtraInfo.create(timekeepingEvent, rootDuration, crewMember.getName()),
                                                                        subStatusRecId);

                // The processing status id starts as null; updateTransportStatuses skips details
                // whose processing status id is still null.
                crewSubmissionStatusCheck.add(new CrewSubmissionDetail(timekeepingEvent.getCrewUserId(), submissionHistoryRecordId, null));
                crewStatusList.add(new CrewStatus(timekeepingEvent.getCrewUserId(),
                                                    timekeepingEvent.getSessionId(), timekeepingEvent.getSubmittedStatusId(),
                                                    eventData.getSubmittedStartUTCDateTime(), null));

                checkForOldTimekeepingModule( module, session, timekeepingEvent );
            }

            Log.debug( "submitCrewTimekeepingEvent(): Finished processing all crew members, preparing for submission" );

            // The crew payload lists every member's status, but the module, status id, location
            // and time come from the first event, and the form values are shared by all.
            CrewTimekeepingEventData data = new CrewTimekeepingEventData(

                    event.getCompanyModuleId(),
                    event.getModuleVersion(),
                    crewStatusList,
                    event.getStatusId(),
                    event.getLocation(),
                    event.getTimestamp(),
                    formDataIn != null ? formDataIn.getFieldValues() : null );

            transportTimestamp = System.currentTimeMillis();
            // Each attachment kind sets its own bit, image 1 and audio 2, so a form with both
            // waits on 3.
            long waitFlags = 0;

            if (formDataIn != null)
            {
                Log.debug( "submitCrewTimekeepingEvent(): Form data found - Beginning check for Binary records" );

                audioFilesToSubmit = formDataIn.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_AUDIO);
                imageFilesToSubmit = formDataIn.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_IMAGE);

                if (audioFilesToSubmit.size() > 0)
                {
                    for (String file : audioFilesToSubmit)
                    {
                        transportTable.submitFile("Crew Timekeeping Form Audio", 0L, transportEntityId, file, event.isStart() ? TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY : TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY, TRANSPORT_STATE_WAIT, transportTimestamp, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO);
                    }

                    TimekeepingBinaryUrlRequest timekeepingBinaryUrlRequest = new TimekeepingBinaryUrlRequest();

                    if ( event.isStart())
                    {
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( event.getTimestamp().toUtc() );
                    }
                    else
                    {
                        // For an end event, attachments are dated by the previous event's time;
                        // previousEvent comes from the first member's session.
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( previousEvent.getTimestamp().toUtc() );
                    }

                    timekeepingBinaryUrlRequest.setIds(audioFilesToSubmit);
                    transportTable.submitData("Crew Timekeeping Audio URL Req", 0L, transportEntityId, timekeepingBinaryUrlRequest.toJson(), event.isStart() ? TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY_URL : TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY_URL, TRANSPORT_STATE_SEND, transportTimestamp, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO, 0L );

                    waitFlags |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_AUDIO);
                }

                if (imageFilesToSubmit.size() > 0)
                {
                    for (String file : imageFilesToSubmit)
                    {
                        transportTable.submitFile("Crew Timekeeping Form Image", 0L, transportEntityId, file, event.isStart() ? TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY : TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY, TRANSPORT_STATE_WAIT, transportTimestamp, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE);
                    }

                    TimekeepingBinaryUrlRequest timekeepingBinaryUrlRequest = new TimekeepingBinaryUrlRequest();

                    if ( event.isStart())
                    {
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( event.getTimestamp().toUtc() );
                    }
                    else
                    {
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( previousEvent.getTimestamp().toUtc() );
                    }

                    timekeepingBinaryUrlRequest.setIds(imageFilesToSubmit);
                    transportTable.submitData("Crew Timekeeping Image URL Req", 0L, transportEntityId, timekeepingBinaryUrlRequest.toJson(), event.isStart() ? TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY_URL : TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY_URL, TRANSPORT_STATE_SEND, transportTimestamp, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE, 0L );

                    waitFlags |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_IMAGE);
                }

                // The form's section rows are removed in the same transaction, after being copied
                // into formDataIn above.
                deleteSectionFormItems(formDataIn.getFormHeaderId());
            }

            Log.debug(  "submitCrewTimekeepingEvent(): Submitting data to TransportTable " +
                        "CompanyModuleId:{} transportEntityId:{} " +
                        "transportTimestamp:{} crewSubmissionStatusCheck:{}",
                            event.getCompanyModuleId(),
                            transportEntityId,
                            transportTimestamp,
                            crewSubmissionStatusCheck.toString());

            // The state is WAIT while any attachment is queued, else SEND.
            long entityId = transportTable.submitCrewTimekeepingData( "Crew Timekeeping",
                            event.getCompanyModuleId(),
                            transportEntityId,
                            data.toJson(),
                            event.isStart() ? TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START : TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END,
                            (audioFilesToSubmit.size() > 0 || imageFilesToSubmit.size() > 0) ? TRANSPORT_STATE_WAIT : TRANSPORT_STATE_SEND,
                            transportTimestamp, null, -1, waitFlags,
                            crewSubmissionStatusCheck);

            Log.debug(  "submitCrewTimekeepingEvent(): Finished submitting data to TransportTable " +
                        "resulting transportId={}", entityId);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // Started after commit so the job sees the new rows.
        JobMgr.getInstance().startTransportJob();

        Log.debug(
            "Finished submitCrewTimekeepingEvent(): events for {} crew members and hasForm: {} hasFormData: {}",
            timekeepingEventsIn.size(),
            ( formIn != null ),
            ( formDataIn != null )
        );
    }

    /**
     * Queues one event as a one-element JSON array with entity id 0, outside any transaction. With
     * processImmediately the transport thread runs now and true is returned; otherwise false is
     * returned.
     */
    @Override
    public boolean submitEventData( EventData eventDataIn, boolean processImmediately )
    {
        EventData[] arr = new EventData[ 1 ];
        arr[ 0 ] = eventDataIn;

        Log.debug( "Submit event: {}", eventDataIn.toString() );

        String eventDataJson = BaseModel.getGson().toJson( arr, EventData[].class );

        transportTable.submitData( "Event", 0, 0, eventDataJson, TRANSPORT_DATA_TYPE_EVENT, TRANSPORT_STATE_SEND, System.currentTimeMillis(), null, -1, 0 );

        if( processImmediately )
        {
            TransportJobThread.getInstance().runJobThread();
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // Public Data Access API
    // ------------------------------------------------------------------------
    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form,
            FormData formData) {
        // Submits a filled form and returns the form row's transport id. Transfers use the form
        // status id as entity id, other forms the form header id. Section items are folded in,
        // HTML is built unless the module uses driver punches, and attachments become WAIT binary
        // rows with SEND URL requests, the form row waiting on them through its mask. The history
        // row, the removal of the draft and its section items and, for transfers, the deleted mark
        // on the transfer form all commit together.
        long entityId = formData.isTransfer() ? formData.getFormStatusId() : formData.getFormHeaderId();
        String formName = module.getName();
        boolean routingDeclined = false;
        TransferForm transferForm = null;
        if (formData.isTransfer()) {
            transferForm = getTransferForm(formData.getFormHeaderId(), true);
            if (transferForm != null) {
                formName = transferForm.getName();
                routingDeclined = transferForm.getDeclined();
            }
            // Unless declining or cancelling, values are cleared starting from the page that
            // getNextVisibleTransferPointPageNumber returns; -1 means there is no such page.
            if (!formData.isTransferDeclineOrCancel()) {
                int page = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                if (page != -1)
                    formData.clearFieldValues(page, form.getPages());
            }
        }
        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                formName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(), entityId);

        copySectionFormItems(form, formData);

        // Declined routing forms get their time values fixed
        if (routingDeclined) {
            fixTimeFormDataValues(form, formData);
        }

        // Driver punch modules get no HTML preview and, below, no JSON in their history row.
        String html_completed = null;
        if (!module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html_completed = HTMLGenerator.generateHTML(context, formName, formData.getSubmitted().getTime(),
                    form, formData, transferForm, entityId);
        }

        // Declined or cancelled transfers drop their field values and stored files
        if (formData.isTransferDeclineOrCancel()) {
            // The HTML was built above, so the preview still shows the values removed here.
            formData.removeFieldValues();
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        // Read after removeFieldValues, so a declined or cancelled transfer only queues
        // attachments still left in formData.
        List<String> audioIds = formData.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_AUDIO);
        List<String> imageIds = formData.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_IMAGE);
        long submitDate = System.currentTimeMillis();
        Log.debug("Form audio: {} - images: {}", audioIds.size(), imageIds.size());

        // Transfer rows carry the form header id as their transfer id; the binary URL requests
        // pass null.
        String transferId = formData.isTransfer() ? String.valueOf(formData.getFormHeaderId()) : null;
        userDatabase.get().beginTransaction();
        long requestId;
        try {
            long waitMask = 0L;

            if (audioIds.size() > 0) {
                for (String binaryId : audioIds) {
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), entityId, binaryId, TRANSPORT_DATA_TYPE_BINARY, TRANSPORT_STATE_WAIT, submitDate, transferId, TRANSPORT_BINARY_DATA_TYPE_AUDIO);
                }
                BinaryUrlRequest data = new BinaryUrlRequest();
                data.setFormHeaderId(formData.getFormHeaderId());
                data.setCreated(formData.getCreated());
                data.setIds(audioIds);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), entityId,
                        data.toJson(), TRANSPORT_DATA_TYPE_BINARY_URL, TRANSPORT_STATE_SEND,
                        submitDate, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO, 0L);
                waitMask |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_AUDIO);
            }

            if (imageIds.size() > 0) {
                for (String binaryId : imageIds) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), entityId, binaryId, TRANSPORT_DATA_TYPE_BINARY, TRANSPORT_STATE_WAIT, submitDate, transferId, TRANSPORT_BINARY_DATA_TYPE_IMAGE);
                }

                BinaryUrlRequest data = new BinaryUrlRequest();
                data.setFormHeaderId(formData.getFormHeaderId());
                data.setCreated(formData.getCreated());
                data.setIds(imageIds);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), entityId,
                        data.toJson(), TRANSPORT_DATA_TYPE_BINARY_URL, TRANSPORT_STATE_SEND,
                        submitDate, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE, 0L);
                waitMask |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_IMAGE);
            }

            // Zero coordinates are treated as no location.
            if ((formData.getCreatedAt() != null) &&
                    (Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())))
                formData.setCreatedAt(null);
            if ((formData.getSubmittedAt() != null) &&
                    (Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())))
                formData.setSubmittedAt(null);

            String jsonData = formData.toJson(false);
            // The form row is queued in WAIT with its wait mask when attachments exist, otherwise
            // directly in SEND.
            requestId = transportTable.submitData(formName, formData.getCompanyModuleId(), entityId,
                    jsonData, TRANSPORT_DATA_TYPE_FORM,
                    (audioIds.size() <= 0) && (imageIds.size() <= 0)
                            ? TRANSPORT_STATE_SEND : TRANSPORT_STATE_WAIT,
                    submitDate, transferId, -1, waitMask);

            // Driver punch forms keep no JSON in the submission history
            String localJsonData;
            if (module.usesDriverPunch() || module.usesDriverHelperPunch())
                localJsonData = null;
            else
                localJsonData = jsonData;
            submissionHistoryTable.saveData(entityId,
                    formData.getCompanyModuleId(), formName, localJsonData, html_completed, "Pending",
                    submitDate, formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form,
                    formData.isTransfer() ?
                            TransferExtraInfo.create(context, transferForm, formData) :
                            FormExtraInfo.fromForm(formData));

            // deleteSavedFormData runs inside this transaction, but any file deletes it makes
            // happen at once.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                // updateTransportStatus clears this mark again when the server rejects the
                // submission with InvalidStatusSubmissionTimeTag.
                markTransferFormDeleted(formData.getFormHeaderId(), true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        // Started after commit so the job sees the new rows.
        JobMgr.getInstance().startTransportJob();
        return requestId;
    }

    /**
     * Submits the legacy events of one session inside one transaction. The root start event
     * carries its definition's start form and its stored form data; every other legacy event is
     * sent without a form. Each submitTimekeepingEvent call opens a nested transaction and starts
     * the transport job.
     */
    @Override
    public void submitLegacyTimekeepingEvents(Context context, long sessionId, TimekeepingModuleDefinition tkDef) {
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", sessionId);
        TimekeepingSession session = getTimekeepingSession(sessionId, true, false);
        userDatabase.get().beginTransaction();
        try {
            for (TimekeepingEvent tkEvent : session.getTimekeepingEvents()) {
                if (tkEvent.isLegacyEvent()) {
                    if (tkEvent.isRoot() && tkEvent.isStart()) {
                        submitTimekeepingEvent(context, tkEvent,
                                tkDef.findStatusDefinitionByStatusId(tkEvent.getStatusId()).getStartForm(),
                                tkEvent.getFormData());
                    } else {
                        submitTimekeepingEvent(context, tkEvent, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Queues the locations as one JSON row, runs the transport thread at once, then records them
     * in location history. No transaction wraps the two writes.
     */
    @Override
    public void submitLocationData(ArrayList<LocationData> locationData) {
        StringBuilder debugOut = new StringBuilder();
        for (LocationData ld : locationData)
            debugOut.append(ld.toDebugSafeString());
        Log.debug("String Submit location: {}", debugOut);

        String data = BaseModel.getGson().toJson(locationData, locationData.getClass());
        transportTable.submitData("Location", 0L, 0L, data, TRANSPORT_DATA_TYPE_LOCATION,
                TRANSPORT_STATE_SEND, System.currentTimeMillis(), null,
                -1, 0L);

        // Submit right away
        TransportJobThread.getInstance().runJobThread();

        updateLocationHistory(locationData);
    }

    @Override
    public void submitMessage(Message message) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        this.submitMessages(messages);
    }

    /**
     * Stores the messages as Sent and Pending and queues them as one JSON batch whose entity id is
     * the first message's id; an empty list throws at get(0) and rolls back.
     */
    @Override
    public void submitMessages(List<Message> messages) {
        Log.debug("submitMessages(): {}", messages.size());

        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                // Messages that already have an id keep it; only -1 gets a new entity id.
                if (message.getMessageId() == -1L)
                    message.setMessageId(this.getNewEntityId());
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);

                if (BuildConfigUtils.isCabInternal())
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(true));
                else
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(false));

                messagesTable.save(message);
            }

            String messagesJson = BaseModel.getGson().toJson(messages);
            transportTable.submitData("Message", 0L, messages.get(0).getMessageId(), messagesJson,
                    TRANSPORT_DATA_TYPE_MESSAGE, TRANSPORT_STATE_SEND,
                    System.currentTimeMillis(), null, -1, 0L);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    /**
     * Submits the form of an order job's status. The status is looked up by index, and
     * IllegalArgumentException is thrown before anything is written when it is absent. The request
     * carries the job's last status update and any payment data, and attachments are queued under
     * the form header id. The job's stored form data and section items are cleared; a final status
     * also marks the job deleted and removes its files. The status and label are set on the
     * returned job object.
     */
    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex, Form statusForm, FormData statusFormData) {
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        OrderJob job = getOrderJob(orderJobId);

        // Update the status label of the OrderJob from the OrderDefinition list of statuses
        List<OrderStatus> statuses = this.orderDefinitionsTable.getOrderStatusList(job.getOrderDefinitionId());
        OrderStatus status = null;
        for (OrderStatus foundStatus : statuses)
            if (foundStatus.getIndex() == statusIndex) {
                status = foundStatus;
                break;
            }
        if (status == null)
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        job.setStatus(status.getIndex());
        job.setStatusLabel(status.getLabel());

        // Gets form data
        OrderJobStatusFormUpdateData data = new OrderJobStatusFormUpdateData();
        data.setOrderId(job.getOrderId());
        data.setOrderJobId(orderJobId);
        // Without a last status update these fields stay unset in the request.
        if (job.getLastStatusUpdate() != null) {
            data.setOrderJobStatusId(job.getLastStatusUpdate().getOrderJobStatusId());
            data.setStatusIndex(job.getLastStatusUpdate().getStatus());
            data.setStatusStartUTC(job.getLastStatusUpdate().getStartTime().toUtc());
        }
        // The status form's field values are sent inside the request as OrderFormData.
        data.setStatusFormData(new OrderFormData(statusFormData.getFieldValues()));

        // Import any payment data if present
        if (statusFormData.getPaymentStatus() != null) {
            data.setPaymentId(statusFormData.getPaymentId());
            data.setPaymentStatus(statusFormData.getPaymentStatus());
            data.setPaymentAmount(statusFormData.getPaymentAmount());
            data.setPaymentCurrencyCode(statusFormData.getPaymentCurrencyCode());
        }

        long formHeaderId = statusFormData.getFormHeaderId();

        // Copy the section form items
        copySectionFormItems(statusForm, statusFormData);
        // The history title is the localised "status" and "form" strings joined by a space.
        String formName = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        long submitDate = System.currentTimeMillis();

        // Generate the HTML
        String html_completed = HTMLGenerator.generateHTML(context, formName, submitDate,
                statusForm, statusFormData, null, formHeaderId);

        // Gets the attached images and audio in order to submit them in as binary files
        List<String> audioIds = statusFormData.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_AUDIO);
        List<String> imageIds = statusFormData.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_IMAGE);
        long waitMask = 0L;

        userDatabase.get().beginTransaction();
        try {
            if (audioIds.size() > 0) {
                for (String binaryId : audioIds) {
                    transportTable.submitFile("Order Job Audio", 0L, formHeaderId, binaryId, TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY, TRANSPORT_STATE_WAIT, submitDate, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO);
                }
                OrderBinaryUrlRequest creq = new OrderBinaryUrlRequest();
                creq.setOrderId(job.getOrderId());
                creq.setOrderJobId(orderJobId);
                // Without a creation date the request is dated at submit time in UTC.
                if (job.getCreatedDate() != null) {
                    creq.setOrderCreated(job.getCreatedDate().toUtc());
                    creq.setCreated(creq.getOrderCreated());
                } else {
                    creq.setCreated(new CustomDateTime(submitDate).toUtc());
                }
                creq.setIds(audioIds);
                transportTable.submitData("Order Job Audio URL Req", 0L, formHeaderId,
                        creq.toJson(), TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL, TRANSPORT_STATE_SEND,
                        submitDate, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO, 0L);
                waitMask |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_AUDIO);
            }

            if (imageIds.size() > 0) {
                for (String binaryId : imageIds) {
                    transportTable.submitFile("Order Job Image", 0L, formHeaderId, binaryId, TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY, TRANSPORT_STATE_WAIT, submitDate, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE);
                }
                OrderBinaryUrlRequest creq = new OrderBinaryUrlRequest();
                creq.setOrderId(job.getOrderId());
                creq.setOrderJobId(orderJobId);
                if (job.getCreatedDate() != null) {
                    creq.setOrderCreated(job.getCreatedDate().toUtc());
                    creq.setCreated(creq.getOrderCreated());
                } else {
                    creq.setCreated(new CustomDateTime(submitDate).toUtc());
                }
                creq.setIds(imageIds);
                transportTable.submitData("Order Job Image URL Req", 0L, formHeaderId,
                        creq.toJson(), TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL, TRANSPORT_STATE_SEND,
                        submitDate, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE, 0L);
                waitMask |= binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_IMAGE);
            }

            String jsonData = data.toJson();
            transportTable.submitData("Order Job Status Form Update", 0L, formHeaderId,
                    jsonData, TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM,
                    (audioIds.size() <= 0) && (imageIds.size() <= 0)
                            ? TRANSPORT_STATE_SEND : TRANSPORT_STATE_WAIT, submitDate, null, -1, waitMask);

            submissionHistoryTable.saveData(formHeaderId, 0L, formName, jsonData,
                    html_completed, "Pending", submitDate, ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(job, true));

            // Clears the saved draft so saveOrderData no longer carries it over server updates.
            orderJobsTable.clearFormData(orderJobId);
            deleteSectionFormItems(formHeaderId);
            if (job.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
                deleteSectionFormItems(orderJobId);
                Utilities.deleteFolder(context, String.valueOf(orderJobId));
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
        return job;
    }

    /**
     * Queues a status change for an order job with a new entity id as its status id, the current
     * time and the last known position, records history and stores the status on the job. A final
     * status without a form marks the job deleted and removes its files; one with a form leaves
     * that to submitOrderJobStatusFormUpdate.
     */
    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId,
                status.getLabel(), status.isFinalStatus());

        OrderJob job = getOrderJob(orderJobId);
        CustomDateTime now = new CustomDateTime();

        // Create status update data
        OrderJobStatusUpdateData data = new OrderJobStatusUpdateData();
        data.setOrderId(job.getOrderId());
        data.setOrderJobId(job.getOrderJobId());
        data.setStatus(status.getIndex());
        // The new entity id becomes the status id, used both as the transport entity id and in the
        // stored status update.
        data.setOrderJobStatusId(getNewEntityId());
        data.setStartTime(now);
        data.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        // Update the status label of the OrderJob
        job.setStatusLabel(status.getLabel());
        // Create the OrderJobStatusUpdate object to keep for historicals
        OrderJobStatusUpdate orderJobStatusUpdate = new OrderJobStatusUpdate();
        orderJobStatusUpdate.setOrderJobStatusId(data.getOrderJobStatusId());
        orderJobStatusUpdate.setStatus(status.getIndex());
        orderJobStatusUpdate.setStartTime(now);

        // Convert object to json
        String jsonData = data.toJson();

        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", 0L,
                    data.getOrderJobStatusId(), jsonData, TRANSPORT_DATA_TYPE_ORDER_STATUS,
                    TRANSPORT_STATE_SEND, now.getMillis(), null, -1, 0L);
            submissionHistoryTable.saveData(data.getOrderJobStatusId(), 0L,
                    context.getResources().getString(R.string.status), jsonData, null,
                    "Pending", now.getMillis(), ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(job, false));

            // Stores the status together with the status update on the job row.
            orderJobsTable.updateStatus(orderJobId, status, orderJobStatusUpdate);

            if (status.isFinalStatus() && (status.getForm() == null)) {
                orderJobsTable.updateDeleted(orderJobId, true);
                deleteSectionFormItems(orderJobId);
                Utilities.deleteFolder(context, String.valueOf(orderJobId));
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    /**
     * Submits one regular timekeeping event. Section items are folded into formData, an HTML
     * preview is built when there is form data, and an absent location is filled from the last
     * known position. The event gets its transport entity id and submittedStatusId and is stored
     * (legacy events only have their ids updated), and the session's root durations are refreshed.
     * Attachments, the event row and its history row are queued in one transaction; afterwards the
     * cached session is replaced and tracking is evaluated again.
     */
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
        if (event.getLocation() == null) {
            event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
        }
        TimekeepingSession session = this.getTimekeepingSession(event.getSessionId(), false, false);
        TimekeepingEvent lastEvent = session.getLastEvent(event.getStatusId(), event.getId());
        event.setStatus("Pending");
        // Legacy events bring their own stored form data, which then decides the entity id and
        // whose section items are deleted at the end.
        if (event.isLegacyEvent() && event.getFormData() != null) {
            submitFormData = event.getFormData();
        }

        this.userDatabase.get().beginTransaction();

        TimekeepingSession updatedSession;
        try {
            long entityId;
            if (submitFormData != null) {
                entityId = submitFormData.getFormHeaderId();
            } else {
                entityId = this.getNewEntityId();
            }
            event.setTransportEntityId(entityId);
            // Same pairing as the crew path: the root takes the session id, a start a fresh id,
            // and an end the id of the last event with its status.
            if (event.isRoot()) {
                event.setSubmittedStatusId(session.getSessionId());
            } else if (event.isStart()) {
                event.setSubmittedStatusId(this.getNewEntityId());
            } else {
                event.setSubmittedStatusId(lastEvent.getSubmittedStatusId());
            }
            if (!event.isLegacyEvent()) {
                // Non-legacy events are stored as the user's own (crew user -1) in both tables;
                // legacy events already have rows and only get their ids updated.
                event.setCrewUserId(-1L);
                event.setId(this.addTimekeepingEvent(event, true));
            } else {
                this.timekeepingTable.updateIds(event);
            }

            updatedSession = this.getTimekeepingSession(event.getSessionId(), false, false);
            long rootDuration = updatedSession.getRootDuration();
            boolean active = updatedSession.isActive();
            TimekeepingEvent rootEvent = updatedSession.getRootEvent(true);
            this.timekeepingTable.updateDuration(rootEvent.getId(), rootDuration, !active);
            TimekeepingEvent otherRootEvent = updatedSession.getRootEvent(false);
            if (otherRootEvent != null) {
                this.timekeepingTable.updateDuration(otherRootEvent.getId(), rootDuration, !active);
            }

            long timestamp = System.currentTimeMillis();
            List<String> audioIds = event.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_AUDIO);
            List<String> imageIds = event.getBinaryIds(FormFieldBinaryData.BINARY_TYPE_IMAGE);
            long waitMask = 0L;
            if (audioIds.size() > 0) {
                for (String binaryId : audioIds) {
                    this.transportTable.submitFile("Timekeeping Form Audio", 0L, entityId, binaryId,
                            event.isStart() ? TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY : TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY, TRANSPORT_STATE_WAIT, timestamp, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO);
                }
                TimekeepingBinaryUrlRequest urlRequest = new TimekeepingBinaryUrlRequest();
                // The URL request names both the session's root id and this event's status id.
                urlRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
                urlRequest.setSubmittedStatusId(event.getSubmittedStatusId());
                if (event.isStart()) {
                    urlRequest.setSubmittedStartUTCDateTime(event.getTimestamp().toUtc());
                } else {
                    urlRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().toUtc());
                }
                urlRequest.setIds(audioIds);
                this.transportTable.submitData("Timekeeping Audio URL Req", 0L, entityId, urlRequest.toJson(),
                        event.isStart() ? TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL : TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL, TRANSPORT_STATE_SEND, timestamp, null, TRANSPORT_BINARY_DATA_TYPE_AUDIO, 0L);
                // Plain assignment works here because waitMask is still 0 at this point.
                waitMask = this.binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_AUDIO);
            }
            if (imageIds.size() > 0) {
                for (String binaryId : imageIds) {
                    this.transportTable.submitFile("Timekeeping Form Image", 0L, entityId, binaryId,
                            event.isStart() ? TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY : TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY, TRANSPORT_STATE_WAIT, timestamp, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE);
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
                        event.isStart() ? TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL : TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL, TRANSPORT_STATE_SEND, timestamp, null, TRANSPORT_BINARY_DATA_TYPE_IMAGE, 0L);
                waitMask |= this.binaryDataTypeToWaitMask(TRANSPORT_BINARY_DATA_TYPE_IMAGE);
            }

            // The event itself waits for binary URL requests, if there are any
            String eventJson = TimekeepingEventData.fromTimekeepingEvent(event, lastEvent).toJson();
            // The event row is filed under the session's module id.
            this.transportTable.submitData("Timekeeping", updatedSession.getCompanyModuleId(), entityId, eventJson,
                    event.isStart() ? TRANSPORT_DATA_TYPE_TIMEKEEPING_START : TRANSPORT_DATA_TYPE_TIMEKEEPING_END, audioIds.size() <= 0 && imageIds.size() <= 0 ? TRANSPORT_STATE_SEND : TRANSPORT_STATE_WAIT,
                    timestamp, null, -1, waitMask);
            this.submissionHistoryTable.saveData(entityId, updatedSession.getCompanyModuleId(), label, eventJson,
                    formPreview, "Pending", timestamp, ModuleType.TimeKeeping,
                    TimekeepingExtraInfo.create(event, rootDuration));
            // When the session has ended and more than one definition is stored, the definition
            // for the module's current version is deleted.
            if (!updatedSession.isActive() && this.moduleTimekeepingTable.getCount() > 1) {
                this.moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(),
                        module.getVersion(), false);
            }
            if (submitFormData != null) {
                this.deleteSectionFormItems(submitFormData.getFormHeaderId());
            }
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
        // Replaced after commit so shouldBeTracking sees the new clock state; under WhenClockedIn,
        // a session that is no longer active gives TK_NO and tracking stops.
        synchronized (this.trackingScheduleSyncObj) {
            this.timekeepingSession = updatedSession;
        }
        this.checkTrackingSchedule();
    }

    /**
     * 1 - value turns 0 into 1 and 1 into 0; the getter treats only 1 as on.
     */
    @Override
    public void toggleUseSimulatedCardReader() {
        int useSimulatedReader = this.settingsTable.getInt("use_simulated_reader");
        this.settingsTable.set("use_simulated_reader", 1 - useSimulatedReader);
    }

    /**
     * Marks the user's registration for deletion and starts the push job.
     */
    @Override
    public void unregisterPush() {
        String userId = this.getUserId();
        Log.debug("Unregister push: userId: {}", userId);
        this.pushRegTable.updateRegState(userId, System.currentTimeMillis(), PUSH_REG_STATE_DELETE);
        PushRegJob.startJob();
    }

    /**
     * Replaces the crew table with the members plus the leader flagged as leader; a member entry
     * with the leader's id is replaced by the leader object, which is appended last. crewMembers
     * is changed in place. The transaction commits only when neither the delete nor the insert
     * reported an IOException.
     */
    @Override
    public void updateCrew(CrewMember crewLeader, List<CrewMember> crewMembers) {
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

    /**
     * Updates the crew row ids of an event in its own transaction; an IOException is logged and
     * rolls back.
     */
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

    /**
     * Deletes the message transport rows and writes each returned status and error to its message,
     * in one transaction.
     */
    @Override
    public void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] responses) {
        this.userDatabase.get().beginTransaction();
        try {
            this.updateTransportState(context, item, TRANSPORT_STATE_DELETE, null, false, null);
            for (MessageSubmitResponse response : responses) {
                this.messagesTable.updateStatus(response.getMessageId(), response.getStatus(),
                        response.getErrorDetails());
            }
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    /**
     * Builds the registration request: the stored FCM token as handle and a template whose fields
     * are "$(...)" placeholders, with collapse key
     * "$(Type)+$(DeviceSN)+$(ModuleAction)+$(CompanyModuleId)" and high priority. The row moves to
     * PUSH_REG_STATE_REG_UPDATE with the new id.
     */
    @Override
    public void updatePushRegId(PushRegItem item, String pushRegId) {
        Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}", item.getId(), item.getUserId(), pushRegId);
        PushRegTemplate template = new PushRegTemplate();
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
        request.setPnsHandle(this.utilTable.getString("gcm_reg_id"));
        request.setTemplate(gcmTemplate.toJson());
        this.pushRegTable.updateRegId(item.getId(), pushRegId, System.currentTimeMillis(), PUSH_REG_STATE_REG_UPDATE, request);
    }

    /**
     * After an upgrade to version code 552 or later, an existing completed registration is sent
     * back to PUSH_REG_STATE_REG_ID; without one, a new registration is queued.
     */
    @Override
    public void updatePushRegIfAppWasUpdated() {
        int versionCode = this.getAppVersionCode();
        if (this.appWasUpdated() && versionCode >= 552) {
            PushRegItem regItem = this.pushRegTable.getByUserId(this.getUserId(), PUSH_REG_STATE_DONE, false);
            if (regItem != null) {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), push reg exists - updating", versionCode);
                this.expirePushRegId(regItem);
            } else {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), no push reg exists - registering", versionCode);
                this.registerPush();
            }
        }
    }

    /**
     * Stores the upload URLs on the binary rows and moves them to SEND, clears this binary type's
     * bit on the form row and marks the URL request done, in one transaction. The form row is
     * moved to SEND when isWaitMaskClear reports true for this bit, checked before the bit is
     * cleared.
     */
    @Override
    public void updateTransportBinUrls(TransportItem item, BinaryUrlItem[] urlItems) {
        this.userDatabase.get().beginTransaction();
        try {
            long timestamp = System.currentTimeMillis();
            for (BinaryUrlItem urlItem : urlItems) {
                if (urlItem.checkExpirationDate()) {
                    Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(),
                            urlItem.getUrl());
                }
            }
            // URLs already expired are only logged; they are still stored and their rows still
            // sent.
            this.transportTable.updatBinaryUrls(urlItems, TRANSPORT_STATE_SEND, timestamp);
            int formDataType = item.getFormDataType();
            TransportItem formItem = (TransportItem) this.transportTable.getByEntityIdAndDataType(item.getEntityId(),
                    formDataType, false).get(0);
            long waitMask = this.binaryDataTypeToWaitMask(item.getBinaryDataType());
            if (formItem.isWaitMaskClear(waitMask)) {
                this.transportTable.updateState(formItem.getId(), TRANSPORT_STATE_SEND, timestamp);
            }
            // The bit is cleared after the state check above.
            this.transportTable.updateWaitMaskBits(formItem.getId(), waitMask, false);
            this.transportTable.updateState(item.getId(), TRANSPORT_STATE_DONE, timestamp);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    /**
     * Gives the zip row its upload URL and SEND state and marks the URL request done.
     */
    @Override
    public void updateTransportDebugUrl(TransportItem item, DebugUrlItem urlItem) {
        this.userDatabase.get().beginTransaction();
        try {
            if (urlItem.checkExpirationDate()) {
                Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(),
                        urlItem.getUrlForUploading());
            }
            this.transportTable.updatDebugUrl(item.getEntityId(), TRANSPORT_DATA_TYPE_DEBUG, urlItem, TRANSPORT_STATE_SEND, System.currentTimeMillis());
            this.transportTable.updateState(item.getId(), TRANSPORT_STATE_DONE, System.currentTimeMillis());
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }
    }

    /**
     * Uses the current time as the next retry time.
     */
    @Override
    public void updateTransportState(Context context, TransportItem item, int newState, String statusCheckUrl, boolean saveNextRetry, CrewStatus[] crewStatuses) {
        this.updateTransportState(context, item, newState, statusCheckUrl, saveNextRetry, System.currentTimeMillis(), crewStatuses);
    }

    /**
     * Applies a server status to a transport row that is not a crew row. Completed or Failed
     * deletes the rows; anything else moves the row to STATUS_REQ to be polled again. History and
     * timekeeping rows receive the status, and failures raise a notification. A form failing with
     * InvalidStatusSubmissionTimeTag un-deletes its transfer form, and an order status failing
     * with OrderAssignedToAnotherUser raises an order notification.
     */
    @Override
    public void updateTransportStatus(Context context, TransportItem item, String status, String errorDetails, String entryNumber) {
        boolean timekeepingFailure = false;
        boolean transferFormFailure = false;
        boolean orderStatusDeleted = false;
        long deletedFormHeaderId = -1L;
        if (item.getDataType() == TRANSPORT_DATA_TYPE_FORM) {
            if (status.equals("Failed") && errorDetails != null && errorDetails.contains("InvalidStatusSubmissionTimeTag")) {
                transferFormFailure = true;
                if (item.getData() != null) {
                    // The form header id comes from the queued JSON, since a transfer's entity id
                    // is its form status id.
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
            // Only types that keep a history row get the history and timekeeping updates.
            if (item.needsSubmissionHistoryUpdate()) {
                this.submissionHistoryTable.updateStatus(item.getEntityId(), status, errorDetails, timestamp, entryNumber);
                if (item.isTimekeepingDataType()) {
                    this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetails, timestamp);
                    if (status.equals("Failed")) {
                        timekeepingFailure = true;
                    }
                } else if (transferFormFailure && deletedFormHeaderId != -1L) {
                    // Clears the deleted mark that submitFormData put on the transfer form.
                    this.markTransferFormDeleted(deletedFormHeaderId, false);
                }
            }

            // A null status is not terminal, so the row is polled again.
            if (status != null && (status.equals("Completed") || status.equals("Failed"))) {
                newState = TRANSPORT_STATE_DELETE;
            } else {
                newState = TRANSPORT_STATE_STATUS_REQ;
            }

            // saveNextRetry is false; the broadcast and file deletion run below, after commit.
            this.updateTransportState(context, item, newState, null, false, timestamp, null);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        this.sendUpdateBroadcast(item.getDataType());
        if (newState == TRANSPORT_STATE_DONE || newState == TRANSPORT_STATE_DELETE) {
            this.deleteBinaryFiles(context, item);
        }

        Intent i;
        if (timekeepingFailure) {
            TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        } else if (transferFormFailure) {
            // When the transfer list is on screen, a broadcast with submission_failure is sent
            // instead of the notification.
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

    /**
     * Applies per-member server statuses to a crew transport row. Each response is matched by
     * processing status id. Completed or Failed updates that member's history row, and the regular
     * timekeeping row when the member is the leader, and the member is then dropped from the
     * status check. The row is deleted once no members remain and is otherwise polled again. With
     * no responses and no error it is polled again; with an error every remaining member's history
     * gets errorCode as status and the row is deleted.
     */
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
            if (responses != null) {
                length = responses.length;

                for(i = 0; i < length; ++i) {
                    StatusCheckResponse response = responses[i];
                    String status = response.getStatus();
                    String errorDetailsResponse = response.getErrorDetails();
                    // A processing id not found in the check gives null, and such responses are
                    // only logged.
                    CrewSubmissionDetail crewSubmissionDetail = item.getCrewSubmissionStatusCheck().get(response.getProcessingStatusId());
                    if (crewSubmissionDetail != null && crewSubmissionDetail.getProcessingStatusId() != null) {
                        if (status != null && (status.equals("Completed") || status.equals("Failed"))) {
                            if (item.needsSubmissionHistoryUpdate()) {
                                this.submissionHistoryTable.updateStatus(crewSubmissionDetail.getSubmissionHistoryId(), status, errorDetailsResponse, timestamp, null);
                                if (item.isCrewTimekeepingDataType()) {
                                    if (this.crewMemberTable.getCrewLeader() != null && this.crewMemberTable.getCrewLeader().getId() == crewSubmissionDetail.getUserId()) {
                                        this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetailsResponse, timestamp);
                                    }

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

                // With three members, two finished in this poll: two ids are removed, one remains,
                // and the row stays in STATUS_REQ.
                if (item.getCrewSubmissionStatusCheck() != null && processingStatusIds.size() > 0) {
                    item.getCrewSubmissionStatusCheck().remove(processingStatusIds);
                    if (item.getCrewSubmissionStatusCheck().getAll().size() == 0) {
                        newState = TRANSPORT_STATE_DELETE;
                    } else {
                        newState = TRANSPORT_STATE_STATUS_REQ;
                    }
                } else {
                    newState = TRANSPORT_STATE_STATUS_REQ;
                }
            } else if (TextUtils.isEmpty(errorDetails)) {
                newState = TRANSPORT_STATE_STATUS_REQ;
            } else {
                // Responses are null but an error is given: every remaining member is failed with
                // errorCode as the status.
                item.getCrewSubmissionStatusCheck().getAll().values().forEach((detail) -> {
                    if (item.needsSubmissionHistoryUpdate()) {
                        this.submissionHistoryTable.updateStatus(detail.getSubmissionHistoryId(), errorCode, errorDetails, timestamp, null);
                        if (item.isCrewTimekeepingDataType() && this.crewMemberTable.getCrewLeader() != null && this.crewMemberTable.getCrewLeader().getId() == detail.getUserId()) {
                            this.timekeepingTable.updateStatus(item.getEntityId(), errorCode, errorDetails, timestamp);
                        }
                    }
                });
                newState = TRANSPORT_STATE_DELETE;
            }

            this.updateTransportState(context, item, newState, null, false, timestamp, null);
            this.userDatabase.get().setTransactionSuccessful();
        } finally {
            this.userDatabase.get().endTransaction();
        }

        this.sendUpdateBroadcast(item.getDataType());
        if (newState == TRANSPORT_STATE_DONE || newState == TRANSPORT_STATE_DELETE) {
            this.deleteBinaryFiles(context, item);
        }

        if (isCrewTimeKeepingFailure) {
            CrewTimekeepingActivity.createCrewTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        }

    }

    /**
     * Decides whether location tracking should run. Login checks come first, in order: user
     * database open, logged in, not logging out, no login error. Then, with tracking enabled, the
     * schedule mode decides. Always gives YES; WhenClockedIn gives YES while a session is active
     * outside an unpaid break, else TK_NO; any other mode asks the schedule about the given time,
     * giving YES or SCHED_NO.
     */
    private int shouldBeTracking(CustomDateTime currentDateTime) {
        int result;
        String msg = "";

        if (!isUserDatabaseOpen()) {
            result = SHOULD_BE_TRACKING_NOT_LOGGED_IN;
            msg = "User database not open";
        } else if (!isLoggedIn()) {
            result = SHOULD_BE_TRACKING_NOT_LOGGED_IN;
            msg = "User not logged in";
        } else if (isLoggingOut()) {
            result = SHOULD_BE_TRACKING_NOT_LOGGED_IN;
            msg = "User is logging out";
        } else if (getLoginError() != null) {
            result = SHOULD_BE_TRACKING_NOT_LOGGED_IN;
            msg = "Login error detected";
        } else {
            synchronized (trackingScheduleSyncObj) {
                if (trackingSchedule == null) {
                    // Loaded once; saveGpsSettings replaces both values later.
                    trackingEnabled = settingsTable.getInt("tracking_enabled") == 1;
                    trackingSchedule = settingsTable.getTrackingSchedule();
                }

                if (!trackingEnabled) {
                    result = SHOULD_BE_TRACKING_DISABLED;
                    msg = "Tracking not enabled";
                } else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.Always) {
                    result = SHOULD_BE_TRACKING_YES;
                    msg = "scheduleMode=Always";
                } else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.WhenClockedIn) {
                    // Loaded from the regular table only when no submit path has cached a session
                    // yet.
                    if (timekeepingSession == null) {
                        timekeepingSession = getTimekeepingSession(-1, false, false);
                    }

                    if (timekeepingSession.isActive()) {
                        if (timekeepingSession.isUnpaidBreakActive()) {
                            result = SHOULD_BE_TRACKING_TK_NO;
                            msg = "scheduleMode=WhenClockedIn, tkStatus=Unpaid break";
                        } else {
                            result = SHOULD_BE_TRACKING_YES;
                            msg = "scheduleMode=WhenClockedIn, tkStatus=Clocked in";
                        }
                    } else {
                        result = SHOULD_BE_TRACKING_TK_NO;
                        msg = "scheduleMode=WhenClockedIn, tkStatus=Clocked out";
                    }
                } else {
                    if (trackingSchedule.isTrackingScheduleActive(currentDateTime)) {
                        result = SHOULD_BE_TRACKING_YES;
                        msg = "scheduleMode=DaysOfWeek, schedule=active";
                    } else {
                        result = SHOULD_BE_TRACKING_SCHED_NO;
                        msg = "scheduleMode=DaysOfWeek, schedule=not active";
                    }
                }
            }
        }

        Log.debug("shouldBeTracking(): result={}, reason={}",
                result, msg);
        return result;
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModule(ModuleType moduleType) {
        return modulesTable.getModule(moduleType);
    }

    /**
     * -1 when there is no leader.
     */
    private long getCrewLeaderUserId() {
        return getCrewLeader() != null ? getCrewLeader().getId() : -1;
    }

    /**
     * Moves a transport row to a new state. DELETE removes the row, or every row of its entity for
     * multipart types. Otherwise the state count grows by 1 when the state is unchanged and resets
     * to 0 when it changes: SEND with count 2 to SEND gives 3, to WAIT gives 0. Crew statuses are
     * merged into the status check first, and a status check URL is stored on both the row and its
     * history in its own transaction.
     */
    public void updateTransportState(Context context, TransportItem transportItem,
                                     int state, String statusCheckUrl,
                                     boolean saveNextRetry, long nextRetryTime,
                                     CrewStatus[] crewStatus) {

        // The item is finished and its transport records are removed
        if (state == TRANSPORT_STATE_DELETE) {
            if (transportItem.isMultipartDataType()) {
                transportTable.deleteByEntityId(transportItem.getEntityId());
            } else {
                transportTable.deleteRecord(transportItem.getId());
            }
            // In this branch saveNextRetry only decides whether this call also broadcasts and
            // deletes files; callers that do both themselves after commit pass false.
            if (saveNextRetry) {
                sendUpdateBroadcast(transportItem.getDataType());
                deleteBinaryFiles(context, transportItem);
            }
        } else if (crewStatus != null) {
            // The row's status check absorbs the crew statuses and is written back with the new
            // state.
            CrewSubmissionStatusCheck submissionStatusCheck = transportItem.getCrewSubmissionStatusCheck();
            submissionStatusCheck.process(crewStatus);
            transportItem.setCrewSubmissionStatusCheck(submissionStatusCheck);
            transportTable.updateStateByStatusCheck(transportItem.getId(), state, nextRetryTime, submissionStatusCheck,
                    transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);

        } else if (statusCheckUrl == null) {
            if(transportItem.getCrewSubmissionStatusCheck() == null) {
                transportTable.updateState(transportItem.getId(), state, nextRetryTime,
                        transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);
            } else {
                transportTable.updateStateByStatusCheck(transportItem.getId(), state, nextRetryTime,
                        transportItem.getCrewSubmissionStatusCheck(),
                        transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);

            }
        } else {
            // With a status check URL, the row and its history record both store it in one
            // transaction.
            userDatabase.get().beginTransaction();
            try {
                transportTable.updateState(transportItem.getId(), state, nextRetryTime, statusCheckUrl);
                submissionHistoryTable.updateStatusCheckUrl(transportItem.getEntityId(), statusCheckUrl);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
        }
    }

    /**
     * Removes all section rows of one entity, values and then headers, in one transaction; nothing
     * is deleted when no header ids match.
     */
    @Override
    public void deleteSectionFormItems(long entityId) {
        // Nothing is deleted when no header ids match the entity id.
        String headerValueIDs = sectionFormHeadersTable.getHeaderIdsAsCsv(entityId, false);
        if (!TextUtils.isEmpty(headerValueIDs)) {
            userDatabase.get().beginTransaction();
            try {
                sectionFormValuesTable.deleteHeaderValuesByCsv(headerValueIDs);
                sectionFormHeadersTable.deleteHeaderByCsv(headerValueIDs);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
        }
    }

    /**
     * Builds a new encrypted wrapper over the same preferences file on every call; every
     * preference read and write in this class goes through it.
     */
    private static SharedPreferences getSharedPreferences() {
        return new EncryptedSharedPreferences(
                MainApp.getAppContext(), "com.sollaren.cab.da_shared_pref", EncryptDecryptFactory.create());
    }


    /**
     * Bit for each binary type in a form row's wait mask: image 1, audio 2, anything else 0. The
     * distinct bits let a form wait on both at once (mask 3) and clear them one at a time.
     */
    @Override
    public long binaryDataTypeToWaitMask(int dataType) {
        switch (dataType) {
            case TRANSPORT_BINARY_DATA_TYPE_IMAGE:
                return 1L;
            case TRANSPORT_BINARY_DATA_TYPE_AUDIO:
                return 2L;
            default:
                return 0L;
        }
    }

    /**
     * Asks the definitions table whether the stored definitions fit Form.SUPPORTED_ENGINE_VERSION.
     */
    @Override
    public boolean checkTransferFormDefinitionsEngineVersionSupported() {
        return transferFormDefinitionsTable.checkEngineVersionSupported(Form.SUPPORTED_ENGINE_VERSION);
    }

    /**
     * getDeviceId treats null as absent and generates a fresh id on its next call.
     */
    @Override
    public void clearDeviceId() {
        utilTable.set("device_id", null);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Deletes one stored module form version; callers remove the large-form file themselves after
     * commit.
     */
    @Override
    public void deleteModuleForm(long companyModuleId, String formVersion) {
        moduleFormsTable.deleteModuleForm(companyModuleId, formVersion);
    }

    @Override
    public String getAccentColor() {
        return settingsTable.getString("accent_color");
    }

    @Override
    public String getAccentTextColor() {
        return settingsTable.getString("accent_text_color");
    }

    /**
     * Stored as an integer flag, and only 1 reads as true, as with the other flag getters below.
     */
    @Override
    public boolean getBackgroundTrackingDisclosureShown() {
        return settingsTable.getInt("background_tracking_disclosure_shown") == 1;
    }

    @Override
    public int getBrushColor() {
        return settingsTable.getInt("brush_color");
    }

    @Override
    public int getBrushSize() {
        return settingsTable.getInt("brush_size");
    }

    @Override
    public int getBrushStyle() {
        return settingsTable.getInt("brush_style");
    }

    @Override
    public String getButtonColor() {
        return settingsTable.getString("button_color");
    }

    @Override
    public String getButtonTextColor() {
        return settingsTable.getString("button_text_color");
    }

    @Override
    public String getCardReaderSerialNumber() {
        return settingsTable.getString("card_reader_serial_number");
    }

    @Override
    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long originId) {
        return orderDefinitionsTable.getClientCustomFieldsDefinition(originId);
    }

    /**
     * Loads the logo from the path that saveCompanyLogo stored; getImage uses only its file name.
     */
    @Override
    public Bitmap getCompanyLogo() {
        return getImage(settingsTable.getString("logo_uri"));
    }

    @Override
    public String getCompanyName() {
        return settingsTable.getString("company_name");
    }

    @Override
    public CrewMember getCrewLeader() {
        return crewMemberTable.getCrewLeader();
    }

    @Override
    public CrewMember getCrewMember(Long crewMemberId) {
        return crewMemberTable.getCrewMember(crewMemberId);
    }

    @Override
    public boolean getCrewTimekeepingAddRemoveHelpShown() {
        return settingsTable.getInt("crew_timekeeping_add_remove_help_shown") == 1;
    }

    /**
     * Read from settings on every call; getTimekeepingEvent uses it to pick a table.
     */
    @Override
    public boolean getCrewTimekeepingEnabled() {
        return settingsTable.getInt("crew_timekeeping_enabled") == 1;
    }

    @Override
    public TimekeepingEvent getCrewTimekeepingEvent(long id) {
        return crewTimekeepingTable.getEventById(id);
    }

    @Override
    public boolean getCrewTimekeepingHelpShown() {
        return settingsTable.getInt("crew_timekeeping_help_shown") == 1;
    }

    /**
     * True while any crew start or end row is still queued.
     */
    @Override
    public boolean getCrewTimekeepingSubmissionsInProgress() {
        return transportTable.getCountByDataType(new int[]{TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START, TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END}) > 0;
    }

    /**
     * Stored in the util database, so it applies whoever is logged in; sendDebugData checks it
     * after zipping logs.
     */
    @Override
    public boolean getDebugLoggingEnabled() {
        return utilTable.getInt("debug_logging_enabled") == 1;
    }

    @Override
    public long getDriverPunchTimeMs() {
        return settingsTable.getLong("driver_punch_time");
    }

    /**
     * The FCM token is stored under the key gcm_reg_id.
     */
    @Override
    public String getFcmRegId() {
        return utilTable.getString("gcm_reg_id");
    }

    @Override
    public boolean getFormHelpShown() {
        return settingsTable.getInt("form_help_shown") == 1;
    }

    @Override
    public boolean getFormOptionsHelpShown() {
        return settingsTable.getInt("form_options_help_shown") == 1;
    }

    @Override
    public boolean getFormSectionItemReadOnlyHelpShown() {
        return settingsTable.getInt("key_form_section_item_read_only_help_shown") == 1;
    }

    @Override
    public boolean getFormSectionListReadOnlyHelpShown() {
        return settingsTable.getInt("key_form_section_list_read_only_help_shown") == 1;
    }

    @Override
    public int getFormSubmissionHistoryCount(long id) {
        return submissionHistoryTable.getCount(id);
    }

    @Override
    public List<SubmissionHistoryItem> getFormSubmissionHistoryList(long id, SortOrder sortOrder) {
        return submissionHistoryTable.getList(id, sortOrder);
    }

    @Override
    public boolean getFormTimeHelpShown() {
        return settingsTable.getInt("form_time_help_shown") == 1;
    }

    /**
     * Reads settings directly, unlike shouldBeTracking, which uses its cached copy.
     */
    @Override
    public boolean getGpsTrackingEnabled() {
        return settingsTable.getInt("tracking_enabled") == 1;
    }

    @Override
    public String getLargeLogoUrl() {
        return settingsTable.getString("large_logo_url");
    }

    /**
     * Util database value, shared by all users.
     */
    @Override
    public long getLastDeviceTimeCheckAtMs() {
        return utilTable.getLong("last_device_time_check_at_ms");
    }

    @Override
    public String getLayout() {
        return settingsTable.getString("layout");
    }

    @Override
    public List<LocationHistoryItem> getLocationHistory() {
        return locationHistoryTable.getLocations();
    }

    @Override
    public boolean getMainMenuHelpShown() {
        return settingsTable.getInt("main_menu_help_shown") == 1;
    }

    @Override
    public String getMediumLogoUrl() {
        return settingsTable.getString("medium_logo_url");
    }

    @Override
    public Message getMessage(long id, MessageType messageType) {
        return messagesTable.getById(id, messageType);
    }

    @Override
    public List<Message> getMessageList(SortOrder sortOrder) {
        return messagesTable.getList(sortOrder);
    }

    @Override
    public String getMessagesLastModified() {
        return settingsTable.getString("messages_last_modified");
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModuleByApiModuleId(String apiModuleId) {
        return modulesTable.getModuleByApiModuleId(apiModuleId);
    }

    @Override
    public int getModuleCount() {
        return modulesTable.getCount();
    }

    /**
     * Looked up by module id and version; submit paths call findStatusDefinitionByStatusId on the
     * result directly.
     */
    @Override
    public TimekeepingModuleDefinition getModuleTimekeeingDefinition(long companyModuleId, String formVersion) {
        return moduleTimekeepingTable.getTimekeepingDefinition(companyModuleId, formVersion);
    }

    @Override
    public Date getModulesModified() {
        return modulesTable.getModified();
    }

    @Override
    public PushRegItem getNextPushReg(int state, boolean notState, int timeoutSeconds) {
        return pushRegTable.getNext(state, notState, timeoutSeconds);
    }

    @Override
    public Form getOrderForm(long originId) {
        return orderDefinitionsTable.getOrderForm(originId);
    }

    @Override
    public OrderJob getOrderJob(long originId) {
        return orderJobsTable.getOrderJob(originId);
    }

    @Override
    public boolean getOrderJobRemovedOrDeleted(long originId) {
        return orderJobsTable.getRemovedOrDeleted(originId);
    }

    @Override
    public List<OrderJob> getOrderJobsList(List<Long> carrierIdList, boolean isRead,
                                           boolean includeRemovedAndDeleted, SortOrder sortOrder) {
        return orderJobsTable.getOrderJobs(carrierIdList, isRead, includeRemovedAndDeleted, sortOrder);
    }

    @Override
    public boolean getOrderListHelpShown() {
        return settingsTable.getInt("order_list_help_shown") == 1;
    }

    /**
     * In memory only; null until savePaymentIntentInfo is called.
     */
    @Override
    public PaymentIntentInfo getPaymentIntentInfo() {
        return paymentIntentInfo;
    }

    @Override
    public PushRegItem getPushRegById(long id) {
        return pushRegTable.getById(id);
    }

    @Override
    public FormData getSavedFormData(long formDataId) {
        return savedFormDataTable.getFormData(formDataId);
    }

    @Override
    public int getSavedFormDataCount(long originId, boolean anonymous) {
        return savedFormDataTable.getCount(originId, anonymous);
    }

    @Override
    public List<SavedFormDataItem> getSavedFormDataList(long originId, boolean anonymous) {
        return savedFormDataTable.getList(originId, anonymous);
    }

    @Override
    public String getSavedFormDataModuleVersion(long id) {
        return savedFormDataTable.getModuleVersion(id);
    }

    @Override
    public List<SectionFormItemsCount> getSectionFormItemsCounts(long headerId) {
        return sectionFormHeadersTable.getItemsCounts(headerId);
    }

    @Override
    public String getSmallLogoUrl() {
        return settingsTable.getString("small_logo_url");
    }

    @Override
    public List<SubmissionHistoryItem> getSubmissionHistoryList(String moduleType) {
        return submissionHistoryTable.getList(moduleType);
    }

    @Override
    public ArrayList<TimekeepingEvent> getTimekeepingHistory() {
        return timekeepingTable.getSubmissionHistory();
    }

    @Override
    public int getTrackingInterval() {
        return settingsTable.getInt("tracking_interval");
    }

    @Override
    public Form getTransferFormDefinition(long companyModuleId, String version) {
        return transferFormDefinitionsTable.getForm(companyModuleId, version);
    }

    @Override
    public List<TransferFormDefinition> getTransferFormDefinitionList() {
        return transferFormDefinitionsTable.getList();
    }

    @Override
    public List<TransferForm> getTransferFormsList(boolean includeDeleted, ListSortOptions sortOptions) {
        return transferFormsTable.getList(includeDeleted, sortOptions);
    }

    @Override
    public boolean getTransferListHelpShown() {
        return settingsTable.getInt("transfer_list_help_shown") == 1;
    }

    @Override
    public List<TransportItem> getTransportByEntityId(long entityId) {
        return transportTable.getByEntityId(entityId);
    }

    @Override
    public TransportItem getTransportById(long id) {
        return transportTable.getById(id);
    }

    @Override
    public int getTransportItemCount() {
        return transportTable.getCount();
    }

    @Override
    public List<TransportItem> getTransportList() {
        return transportTable.getList();
    }

    @Override
    public int getUnreadMessageCount() {
        return messagesTable.getUnreadCount();
    }

    @Override
    public int getUnreadOrderJobCount() {
        return orderJobsTable.getUnreadCount();
    }

    @Override
    public int getUnreadTransferFormsCount() {
        return transferFormsTable.getUnreadCount();
    }

    /**
     * Only 1 reads as on; toggleUseSimulatedCardReader flips the stored value.
     */
    @Override
    public boolean getUseSimulatedCardReader() {
        return settingsTable.getInt("use_simulated_reader") == 1;
    }

    /**
     * Needs the user database open; getInstance opens it when a name is stored.
     */
    @Override
    public String getUserId() {
        return settingsTable.getString("user_id");
    }

    @Override
    public String getUsersLastModified() {
        return settingsTable.getString("users_last_modified");
    }

    @Override
    public boolean hasLocationHistory() {
        return locationHistoryTable.getCount() > 0;
    }

    @Override
    public boolean isFcmRegistered() {
        return fcmRegistered;
    }

    /**
     * Stored in the user settings, so it can only be read while that database is open.
     */
    @Override
    public boolean isLoggingOut() {
        return settingsTable.getInt("logging_out") == 1;
    }

    /**
     * True when a completed registration exists for the current user.
     */
    @Override
    public boolean isPushRegistered() {
        return pushRegTable.getByUserId(getUserId(), PUSH_REG_STATE_DONE, false) != null;
    }

    /**
     * True when no row awaiting deletion remains for the user.
     */
    @Override
    public boolean isPushUnregistered() {
        return pushRegTable.getByUserId(getUserId(), PUSH_REG_STATE_DELETE, false) == null;
    }

    /**
     * Plain field read, not synchronised.
     */
    @Override
    public boolean isUserDatabaseOpen() {
        return userDatabaseOpen;
    }

    @Override
    public void markOrderJobRead(long originId) {
        orderJobsTable.updateSyncStatus(originId, SyncStatusType.Read);
    }

    /**
     * Stores the current time along with the flag.
     */
    @Override
    public void markTransferFormDeleted(long originId, boolean deleted) {
        transferFormsTable.updateDeleted(originId, deleted, System.currentTimeMillis());
    }

    @Override
    public void markTransferFormRead(long originId) {
        transferFormsTable.updateSyncStatus(originId, SyncStatusType.Read);
    }

    @Override
    public void saveCardReaderSerialNumber(String serialNumber) {
        settingsTable.set("card_reader_serial_number", serialNumber);
    }

    @Override
    public void saveLastDeviceTimeCheckAtMs(long ms) {
        utilTable.set("last_device_time_check_at_ms", ms);
    }

    @Override
    public void saveModuleTimekeepingDefinition(long companyModuleId, String formVersion,
                                                TimekeepingModuleDefinition moduleTkDef) {
        moduleTimekeepingTable.saveTimekeepingDefinition(companyModuleId, formVersion, moduleTkDef);
    }

    /**
     * Not persisted; a process restart loses it.
     */
    @Override
    public void savePaymentIntentInfo(PaymentIntentInfo paymentIntentInfo) {
        this.paymentIntentInfo = paymentIntentInfo;
    }

    /**
     * getModuleForm and getModules read it to choose language packs.
     */
    @Override
    public void saveSelectedCulture(String culture) {
        settingsTable.set("selected_culture", culture);
    }

    /**
     * These flag setters only ever write 1.
     */
    @Override
    public void setBackgroundTrackingDisclosureShown() {
        settingsTable.set("background_tracking_disclosure_shown", 1);
    }

    @Override
    public void setBrushColor(int brushColor) {
        settingsTable.set("brush_color", brushColor);
    }

    @Override
    public void setBrushSize(int brushSize) {
        settingsTable.set("brush_size", brushSize);
    }

    @Override
    public void setBrushStyle(int brushStyle) {
        settingsTable.set("brush_style", brushStyle);
    }

    @Override
    public void setCrewTimekeepingAddRemoveHelpShown() {
        settingsTable.set("crew_timekeeping_add_remove_help_shown", 1);
    }

    @Override
    public void setCrewTimekeepingHelpShown() {
        settingsTable.set("crew_timekeeping_help_shown", 1);
    }

    @Override
    public void setCrewTimekeepingLandingListSortOptions(ListSortOptions sortOptions) {
        settingsTable.set("crew_timekeeping_landing_list_sort_options", sortOptions.toJson());
    }

    /**
     * Util database, so it applies to every user.
     */
    @Override
    public void setDebugLoggingEnabled(boolean isEnabled) {
        utilTable.set("debug_logging_enabled", isEnabled ? 1 : 0);
    }

    @Override
    public void setDriverPunchTimeMs(long punchTimeMs) {
        settingsTable.set("driver_punch_time", punchTimeMs);
    }

    @Override
    public void setFormHelpShown() {
        settingsTable.set("form_help_shown", 1);
    }

    @Override
    public void setFormOptionsHelpShown() {
        settingsTable.set("form_options_help_shown", 1);
    }

    @Override
    public void setFormSectionItemReadOnlyHelpShown() {
        settingsTable.set("key_form_section_item_read_only_help_shown", 1);
    }

    @Override
    public void setFormSectionListReadOnlyHelpShown() {
        settingsTable.set("key_form_section_list_read_only_help_shown", 1);
    }

    @Override
    public void setFormTimeHelpShown() {
        settingsTable.set("form_time_help_shown", 1);
    }

    /**
     * Read by isLoggingOut, which blocks settings refresh and module updates while set.
     */
    @Override
    public void setLoggingOut(boolean isLoggingOut) {
        settingsTable.set("logging_out", isLoggingOut ? 1 : 0);
    }

    @Override
    public void setMainMenuHelpShown() {
        settingsTable.set("main_menu_help_shown", 1);
    }

    @Override
    public void setOrderListHelpShown() {
        settingsTable.set("order_list_help_shown", 1);
    }

    /**
     * Recorded so shouldShowPasswordExpirationNotification shows each day count only once.
     */
    @Override
    public void setPasswordExpirationDaysShown(int days) {
        settingsTable.set("password_expiration_days_shown", days);
    }

    @Override
    public void setTransferListHelpShown() {
        settingsTable.set("transfer_list_help_shown", 1);
    }

    /**
     * Stored as JSON; getTransferListSortOptions reads it back.
     */
    @Override
    public void setTransferListSortOptions(ListSortOptions sortOptions) {
        settingsTable.set("transfer_list_sort_options", sortOptions.toJson());
    }
}
