package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewSubmissionDetail;
import com.sollaren.customappbuilder.models.CrewSubmissionStatusCheck;
import com.sollaren.customappbuilder.models.CrewTimekeepingEventData;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess
{
    private final static Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private Database userDatabase;

    private SettingsTable settingsTable;
    private PushRegTable pushRegTable;
    private CrewMemberTable crewMemberTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private TransportTable transportTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private ModulesTable modulesTable;

    private boolean fcmRegistered;
    private final Object trackingScheduleSyncObj = new Object();
    private TimekeepingSession timekeepingSession;
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;
    private TriStateBoolEnum loggedIn;

    /**
     * Zips either the log folder (dataTypeIn 1) or the user database (dataTypeIn 2) and queues the
     * zip plus a URL request for upload. Any other dataTypeIn leaves the name null, so nothing is
     * queued. An existing zip means the previous upload is still pending, and FileExistsException
     * is thrown instead of overwriting it.
     */
    @Override
    public void sendDebugData( Context contextIn, int dataTypeIn, boolean suppressErrorsIn ) throws FileExistsException, IOException
    {
        String zipFilePath = null;
        String zipFileName = null;
        String dir;

        if( dataTypeIn == 1 )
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
                Utilities.zipFolder(dir, zipFilePath, "zip");
            }
            catch (IOException e)
            {
                Log.error("sendDebugData():", e);

                // With suppressErrorsIn set, a failed zip is only logged and the path is still
                // queued below.
                if ( ! suppressErrorsIn )
                {
                    throw e;
                }
            }

            // After zipping, logging restarts when debug logging is on; otherwise the zipped log
            // files are deleted.
            if ( getDebugLoggingEnabled() )
            {
                LogFileLayout.initLogging(contextIn, true, false);
            }
            else
            {
                LogFileLayout.deleteExistingLogFiles(contextIn);
            }
        }
        else if( dataTypeIn == 2 )
        {
            // Falls back to an empty name when the preference was never set.
            String userDatabaseName = getSharedPreferences().getString( "userDatabaseName", "");

            Log.debug("Sending database {}", userDatabaseName);

            // Adds ".db" only when missing: "user42" becomes "user42.db", and "user42.db" stays as
            // is.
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

        if( !TextUtils.isEmpty( zipFileName ) && !TextUtils.isEmpty( zipFilePath ) )
        {
            long transportEntityId = getNewEntityId();
            long transportTimestamp = System.currentTimeMillis();

            // The file record and its URL request share one entity id and are committed together,
            // so neither is queued without the other.
            userDatabase.get().beginTransaction();

            try {
                transportTable.submitFile( "Debug", 0, transportEntityId, zipFilePath, 8, 0, transportTimestamp , null, -1 );

                DebugUrlRequest debugUrlRequest = new DebugUrlRequest();
                debugUrlRequest.setFileName( zipFileName );
                debugUrlRequest.setClientTimeStamp(new CustomDateTime());

                transportTable.submitData( "Debug URL Req", 0, transportEntityId, debugUrlRequest.toJson(), 9, 2, transportTimestamp, null, -1, 0 );

                userDatabase.get().setTransactionSuccessful();
            } finally{
                userDatabase.get().endTransaction();
            }

            JobMgr.getInstance().startTransportJob();
        }
    }

    @Override
    public void setAppVersionCode()
    {
        final int versionCode = getAppVersionCode();
        Log.debug("Setting app version code: {}", versionCode);
        settingsTable.set("app_version_code", versionCode );
    }

    /**
     * Only a change from enabled to disabled clears data: all crew timekeeping records except the
     * crew leader's, and every crew member. A SQLException is logged and the transaction rolls
     * back, but the setting is still written.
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
     * Clearing registration also drops the stored Firebase token.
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

    /**
     * commit() writes synchronously, so the flag is stored before the cached state becomes TRUE.
     */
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

    @Override
    public void setPasswordExpirationDays( int daysIn )
    {
        // A test override takes precedence over the given value
        int testDays = TestManager.INSTANCE.getPasswordExpireDays();

        // -1 from the test manager means no override.
        settingsTable.set("password_expiration_days", testDays != -1 ? testDays : daysIn );
    }

    @Override
    public void setPushRegDone( PushRegItem pushRegItem )
    {
        Log.debug("Update push reg done: id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId() );
        pushRegTable.updateRegState( pushRegItem.getId(), System.currentTimeMillis(), 4 );
    }

    @Override
    public void setSelectedCabApiDomainIndex( int value )
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt( "cabApiDomainIndex", value );
        editor.commit();
    }

    /**
     * Does nothing until the user database is open.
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
     * Shows once per day count. With 5 days left and 6 recorded in password_expiration_days_shown
     * it returns true; once 5 is recorded it returns false until the count changes. -1 never
     * shows.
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
     * With waitForLogin set, registration waits until the user is logged in; otherwise it starts
     * at once.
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

    @Override
    public void startLogin( Context contextIn )
    {
        Log.debug("startLogin(): Enter");
        MainApp.getInstance().startLocationService();
    }

    /**
     * A registered device is unregistered; otherwise any pending registration job is cancelled.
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
     * Returns the head of the queue without removing it and marks an action in progress. Returns
     * null when the queue is empty, leaving the flag unchanged.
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
     * Queues one crew timekeeping action for every crew member in the list inside a single
     * transaction. Either every member's event, history record and transport record is written, or
     * none is. The first event stands for the whole crew: its session, status, module, label,
     * location and time drive the shared payload.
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
        // Throws on an empty list, so callers must pass at least one event.
        TimekeepingEvent event = timekeepingEventsIn.get(0);
        TimekeepingSession session = getCrewTimekeepingSession( event.getCrewUserId(), event.getSessionId(), false, false );
        TimekeepingEvent previousEvent = session.getLastEvent( event.getStatusId(), event.getId() );
        List< String > audioFilesToSubmit = Collections.emptyList();
        List< String > imageFilesToSubmit = Collections.emptyList();
        CrewSubmissionStatusCheck crewSubmissionStatusCheck = new CrewSubmissionStatusCheck();

        ArrayList<CrewStatus> crewStatusList = new ArrayList<>();

        // All records of this action share one transport entity id. It is the form header id when
        // a form was filled in, otherwise a new id.
        long transportEntityId;

        if (formDataIn != null)
        {
            transportEntityId = formDataIn.getFormHeaderId();
        }
        else
        {
            transportEntityId = getNewEntityId();
        }

        copySectionFormItems( formIn, formDataIn );

        com.sollaren.customappbuilder.models.Module module = modulesTable.getModule( event.getCompanyModuleId() );
        TimekeepingStatusDefinition statusDef =
                getModuleTimekeeingDefinition(
                    event.getCompanyModuleId(),
                    event.getModuleVersion()
                ).findStatusDefinitionByStatusId( event.getStatusId() );

        String message = event.isStart() ? statusDef.getStartLabel( contextIn ) : statusDef.getEndLabel( contextIn );

        String htmlPreview = null;

        // The preview is built once, before the transaction, and attached to every crew member's
        // event.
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

                // Members without a positive user id are skipped rather than failing the whole
                // batch.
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

                // The submitted status id ties an end event to its start. A root event uses the
                // session id and a new start gets a fresh id. An end reuses the id of the member's
                // previous event for the same status, so that event must exist.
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

                // Only the crew leader's events touch the tracking schedule. The cached session is
                // replaced under trackingScheduleSyncObj before the schedule is rechecked.
                if( crewLeader != null && crewLeader.getId() == timekeepingEvent.getCrewUserId() )
                {
                    synchronized( trackingScheduleSyncObj )
                    {
                        timekeepingSession = session;
                    }

                    checkTrackingSchedule();
                }

                // Re-read after the event was added so the root duration includes it.
                session = getCrewTimekeepingSession( timekeepingEvent.getCrewUserId(), timekeepingEvent.getSessionId(), false, false );

                long rootDuration = session.getRootDuration();
                boolean incompletePeriod = ! session.isActive();

                // The duration and incomplete flag go to both root events the session returns, the
                // second only when it exists.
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
                // Example: submitted status id 1200 and status id 3 give the key "1200-3".
                String subStatusRecId =  timekeepingEvent.getSubmittedStatusId() + "-" + timekeepingEvent.getStatusId();

                // Search key of the history record: {submittedStatusId}-{statusId}
                Log.debug("submitCrewTimekeepingEvent(): Creating submissionHistoryRecord, searchKey={}", subStatusRecId);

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

                crewSubmissionStatusCheck.add(new CrewSubmissionDetail(timekeepingEvent.getCrewUserId(), submissionHistoryRecordId, null));
                crewStatusList.add(new CrewStatus(timekeepingEvent.getCrewUserId(),
                                                    timekeepingEvent.getSessionId(), timekeepingEvent.getSubmittedStatusId(),
                                                    eventData.getSubmittedStartUTCDateTime(), null));

                checkForOldTimekeepingModule( module, session, timekeepingEvent );
            }

            Log.debug( "submitCrewTimekeepingEvent(): Finished processing all crew members, preparing for submission" );

            CrewTimekeepingEventData data = new CrewTimekeepingEventData(

                    event.getCompanyModuleId(),
                    event.getModuleVersion(),
                    crewStatusList,
                    event.getStatusId(),
                    event.getLocation(),
                    event.getTimestamp(),
                    formDataIn != null ? formDataIn.getFieldValues() : null );

            // Refreshed so the transport records carry the time they were queued, after the
            // per-member work.
            transportTimestamp = System.currentTimeMillis();
            long waitFlags = 0;

            if (formDataIn != null)
            {
                Log.debug( "submitCrewTimekeepingEvent(): Form data found - Beginning check for Binary records" );

                audioFilesToSubmit = formDataIn.getBinaryIds(1);
                imageFilesToSubmit = formDataIn.getBinaryIds(0);

                // Each file is queued on its own, followed by one URL request listing all of them.
                // waitFlags collects the binary types the main record waits for.
                if (audioFilesToSubmit.size() > 0)
                {
                    for (String file : audioFilesToSubmit)
                    {
                        transportTable.submitFile("Crew Timekeeping Form Audio", 0L, transportEntityId, file, event.isStart() ? 28 : 31, 0, transportTimestamp, null, 1);
                    }

                    TimekeepingBinaryUrlRequest timekeepingBinaryUrlRequest = new TimekeepingBinaryUrlRequest();

                    if ( event.isStart())
                    {
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( event.getTimestamp().toUtc() );
                    }
                    else
                    {
                        // An end event reports the start time of the previous event for the first
                        // event's status.
                        timekeepingBinaryUrlRequest.setSubmittedStartUTCDateTime( previousEvent.getTimestamp().toUtc() );
                    }

                    timekeepingBinaryUrlRequest.setIds(audioFilesToSubmit);
                    transportTable.submitData("Crew Timekeeping Audio URL Req", 0L, transportEntityId, timekeepingBinaryUrlRequest.toJson(), event.isStart() ? 29 : 32, 2, transportTimestamp, null, 1, 0L );

                    waitFlags |= binaryDataTypeToWaitMask(1);
                }

                if (imageFilesToSubmit.size() > 0)
                {
                    for (String file : imageFilesToSubmit)
                    {
                        transportTable.submitFile("Crew Timekeeping Form Image", 0L, transportEntityId, file, event.isStart() ? 28 : 31, 0, transportTimestamp, null, 0);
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
                    transportTable.submitData("Crew Timekeeping Image URL Req", 0L, transportEntityId, timekeepingBinaryUrlRequest.toJson(), event.isStart() ? 29 : 32, 2, transportTimestamp, null, 0, 0L );

                    waitFlags |= binaryDataTypeToWaitMask(0);
                }

                // Runs inside the transaction, so a later failure rolls this back together with
                // the queued records.
                deleteSectionFormItems(formDataIn.getFormHeaderId());
            }

            Log.debug(  "submitCrewTimekeepingEvent(): Submitting data to TransportTable " +
                        "CompanyModuleId:{} transportEntityId:{} " +
                        "transportTimestamp:{} crewSubmissionStatusCheck:{}",
                            event.getCompanyModuleId(),
                            transportEntityId,
                            transportTimestamp,
                            crewSubmissionStatusCheck.toString());

            // With no audio or image files, waitFlags stays 0 and the main record uses state 2,
            // the same state as the URL requests.
            long entityId = transportTable.submitCrewTimekeepingData( "Crew Timekeeping",
                            event.getCompanyModuleId(),
                            transportEntityId,
                            data.toJson(),
                            event.isStart() ? 27 : 30,
                            (audioFilesToSubmit.size() > 0 || imageFilesToSubmit.size() > 0) ? 0 : 2,
                            transportTimestamp, null, -1, waitFlags,
                            crewSubmissionStatusCheck);

            Log.debug(  "submitCrewTimekeepingEvent(): Finished submitting data to TransportTable " +
                        "resulting transportId={}", entityId);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // Not reached when the transaction threw, because the exception propagates out of the
        // finally block.
        JobMgr.getInstance().startTransportJob();

        Log.debug(
            "Finished submitCrewTimekeepingEvent(): events for {} crew members and hasForm: {} hasFormData: {}",
            timekeepingEventsIn.size(),
            ( formIn != null ),
            ( formDataIn != null )
        );
    }

    /**
     * The single event is sent as a one-element JSON array. Returns true only when the transport
     * thread was run right away.
     */
    @Override
    public boolean submitEventData( EventData eventDataIn, boolean processImmediately )
    {
        EventData[] arr = new EventData[ 1 ];
        arr[ 0 ] = eventDataIn;

        Log.debug( "Submit event: {}", eventDataIn.toString() );

        String eventDataJson = BaseModel.getGson().toJson( arr, EventData[].class );

        transportTable.submitData( "Event", 0, 0, eventDataJson, 11, 2, System.currentTimeMillis(), null, -1, 0 );

        if( processImmediately )
        {
            TransportJobThread.getInstance().runJobThread();
            return true;
        }

        return false;
    }
}
