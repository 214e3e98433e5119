package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewSubmissionStatusCheck;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements IDataAccess over the per-user database tables, the settings and util
 * key-value tables, and a few in-memory values (payment intent, FCM flag, cached tracking schedule
 * and timekeeping session).
 */
public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    // Tables
    private CrewMemberTable crewMemberTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private LocationHistoryTable locationHistoryTable;
    private MessagesTable messagesTable;
    private ModuleFormsTable moduleFormsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private ModulesTable modulesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private PushRegTable pushRegTable;
    private SavedFormDataTable savedFormDataTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SettingsTable settingsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransportTable transportTable;
    private UtilTable utilTable;

    /**
     * This is a lazily loaded cache used by shouldBeTracking. It is null until first needed.
     */
    private TimekeepingSession timekeepingSession;

    private Database userDatabase;
    private boolean fcmRegistered;
    private boolean trackingEnabled;
    /**
     * This stays false until the user database is marked open. shouldBeTracking returns 3 while it
     * is false.
     */
    private boolean userDatabaseOpen = false;

    private PaymentIntentInfo paymentIntentInfo = null;

    /**
     * This lock guards trackingSchedule and trackingEnabled. Both must be read or written while
     * holding it.
     */
    private final Object trackingScheduleSyncObj = new Object();
    private TrackingSchedule trackingSchedule;

    /**
     * Returns a tracking code that callers act on: 0 means track now; 1 means the schedule follows
     * the clock-in state and the user is clocked out or on an unpaid break; 2 means a day-of-week
     * schedule is outside its active window; 3 means there is no usable session; 4 means tracking
     * is turned off. Each result is logged with its reason.
     */
    private int shouldBeTracking(CustomDateTime currentDateTime) {
        boolean val = true;
        int result;
        String msg = "";

        // The session checks run in this order and the first one that fails sets the logged
        // reason. All of them return 3, so only the log tells them apart.
        if (!isUserDatabaseOpen()) {
            result = 3;
            msg = "User database not open";
        } else if (!isLoggedIn()) {
            result = 3;
            msg = "User not logged in";
        } else if (isLoggingOut()) {
            result = 3;
            msg = "User is logging out";
        } else if (getLoginError() != null) {
            result = 3;
            msg = "Login error detected";
        } else {
            // The schedule and the enabled flag are loaded and read together under one lock, so no
            // caller sees a new schedule paired with an old flag.
            synchronized (trackingScheduleSyncObj) {
                if (trackingSchedule == null) {
                    // The enabled flag is reloaded only while the schedule is null. It stays
                    // cached alongside the schedule, so a changed "tracking_enabled" setting only
                    // takes effect here once the schedule is cleared. getGpsTrackingEnabled reads
                    // the setting directly and can differ from this cached value.
                    trackingEnabled = settingsTable.getInt("tracking_enabled") == 1;
                    trackingSchedule = settingsTable.getTrackingSchedule();
                }

                if (!trackingEnabled) {
                    result = 4;
                    msg = "Tracking not enabled";
                } else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.Always) {
                    result = 0;
                    msg = "scheduleMode=Always";
                } else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.WhenClockedIn) {
                    // The timekeeping session is loaded once and then reused. Later clock-in or
                    // clock-out changes show up here only if this field is replaced.
                    if (timekeepingSession == null) {
                        timekeepingSession = getTimekeepingSession(-1, false, false);
                    }

                    if (timekeepingSession.isActive()) {
                        if (timekeepingSession.isUnpaidBreakActive()) {
                            result = 1;
                            msg = "scheduleMode=WhenClockedIn, tkStatus=Unpaid break";
                        } else {
                            result = 0;
                            msg = "scheduleMode=WhenClockedIn, tkStatus=Clocked in";
                        }
                    } else {
                        result = 1;
                        msg = "scheduleMode=WhenClockedIn, tkStatus=Clocked out";
                    }
                } else {
                    // Any mode other than Always and WhenClockedIn is handled as a day-of-week
                    // schedule and checked against the given time.
                    val = trackingSchedule.isTrackingScheduleActive(currentDateTime);
                    if (val) {
                        result = 0;
                        msg = "scheduleMode=DaysOfWeek, schedule=active";
                    } else {
                        result = 2;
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
     * Returns -1 when there is no crew leader. The leader is read twice, once for the null check
     * and once for the id.
     */
    private long getCrewLeaderUserId() {
        return getCrewLeader() != null ? getCrewLeader().getId() : -1;
    }

    public void updateTransportState(Context context, TransportItem transportItem,
                                     int state, String statusCheckUrl,
                                     boolean saveNextRetry, long nextRetryTime,
                                     CrewStatus[] crewStatus) {

        // State 5: the item is finished and its transport records are removed
        if (state == 5) {
            // Multipart items span several transport rows that share one entity id, so all of them
            // are removed together. Other items remove only their own row.
            if (transportItem.isMultipartDataType()) {
                transportTable.deleteByEntityId(transportItem.getEntityId());
            } else {
                transportTable.deleteRecord(transportItem.getId());
            }
            // The update broadcast and the binary file cleanup happen only when saveNextRetry is
            // true. Otherwise the rows are deleted silently and the files stay.
            if (saveNextRetry) {
                sendUpdateBroadcast(transportItem.getDataType());
                deleteBinaryFiles(context, transportItem);
            }
        } else if (crewStatus != null) {
            // The crew status is processed into the item's status check before it is stored, and
            // the item keeps the updated check as well.
            CrewSubmissionStatusCheck submissionStatusCheck = transportItem.getCrewSubmissionStatusCheck();
            submissionStatusCheck.process(crewStatus);
            transportItem.setCrewSubmissionStatusCheck(submissionStatusCheck);
            // The retry count goes up by one when the state is unchanged and resets to 0 on a
            // state change. For example, an item in state 2 with a count of 3 gets 4 if it is set
            // to 2 again, and 0 if it is set to 3.
            transportTable.updateStateByStatusCheck(transportItem.getId(), state, nextRetryTime, submissionStatusCheck,
                    transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);

        } else if (statusCheckUrl == null) {
            // An item that has no status check keeps using the plain state update. One that has a
            // check carries its current check along, so the stored check is not lost.
            if(transportItem.getCrewSubmissionStatusCheck() == null) {
                transportTable.updateState(transportItem.getId(), state, nextRetryTime,
                        transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);
            } else {
                transportTable.updateStateByStatusCheck(transportItem.getId(), state, nextRetryTime,
                        transportItem.getCrewSubmissionStatusCheck(),
                        transportItem.getState() == state ? transportItem.getStateCount() + 1 : 0);

            }
        } else {
            // The transport row and the submission history entry get the same status-check URL in
            // one transaction, so either both change or neither does. This branch does not pass a
            // retry count.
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

    @Override
    public void deleteSectionFormItems(long timeStamp) {
        // Nothing is deleted when no header ids match the timestamp.
        String headerValueIDs = sectionFormHeadersTable.getHeaderIdsAsCsv(timeStamp, false);
        if (!TextUtils.isEmpty(headerValueIDs)) {
            // Values are removed before their headers in a single transaction. A failure part way
            // leaves both tables as they were.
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
     * Each call builds a new encrypted preferences wrapper over the same file name. Nothing is
     * cached between calls.
     */
    private static SharedPreferences getSharedPreferences() {
        return new EncryptedSharedPreferences(
                MainApp.getAppContext(), "com.sollaren.cab.da_shared_pref", EncryptDecryptFactory.create());
    }


    /**
     * Each binary data type maps to its own bit (0 gives 1, 1 gives 2), so the masks can be
     * combined with OR. Any other type maps to 0, meaning it sets no wait bit.
     */
    @Override
    public long binaryDataTypeToWaitMask(int dataType) {
        switch (dataType) {
            case 0:
                return 1L;
            case 1:
                return 2L;
            default:
                return 0L;
        }
    }

    @Override
    public boolean checkTransferFormDefinitionsEngineVersionSupported() {
        return transferFormDefinitionsTable.checkEngineVersionSupported(17);
    }

    @Override
    public void clearDeviceId() {
        // Writing null clears the stored device id rather than deleting the key.
        utilTable.set("device_id", null);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void deleteModuleForm(long formId, String apiFormId) {
        moduleFormsTable.deleteModuleForm(formId, apiFormId);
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
     * Boolean settings are stored as ints. Only the value 1 reads as true; 0, a missing value or
     * any other number reads as false.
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

    @Override
    public boolean getCrewTimekeepingSubmissionsInProgress() {
        // Submissions count as in progress while any transport item of data type 27 or 30 is
        // queued.
        return transportTable.getCountByDataType(new int[]{27, 30}) > 0;
    }

    @Override
    public boolean getDebugLoggingEnabled() {
        return utilTable.getInt("debug_logging_enabled") == 1;
    }

    @Override
    public long getDriverPunchTimeMs() {
        return settingsTable.getLong("driver_punch_time");
    }

    /**
     * The FCM registration id is kept under the "gcm_reg_id" key.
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

    @Override
    public boolean getGpsTrackingEnabled() {
        return settingsTable.getInt("tracking_enabled") == 1;
    }

    @Override
    public String getLargeLogoUrl() {
        return settingsTable.getString("large_logo_url");
    }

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

    @Override
    public TimekeepingModuleDefinition getModuleTimekeeingDefinition(long formId, String apiFormId) {
        return moduleTimekeepingTable.getTimekeepingDefinition(formId, apiFormId);
    }

    @Override
    public Date getModulesModified() {
        return modulesTable.getModified();
    }

    @Override
    public PushRegItem getNextPushReg(int status, boolean fcmRetriesOn, int tries) {
        return pushRegTable.getNext(status, fcmRetriesOn, tries);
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
     * The payment intent lives only in memory on this instance. It is not written to any table and
     * starts out null.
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
    public List<SubmissionHistoryItem> getSubmissionHistoryList(String dateKey) {
        return submissionHistoryTable.getList(dateKey);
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
    public Form getTransferFormDefinition(long originId, String id) {
        return transferFormDefinitionsTable.getForm(originId, id);
    }

    @Override
    public List<TransferFormDefinition> getTransferFormDefinitionList() {
        return transferFormDefinitionsTable.getList();
    }

    @Override
    public List<TransferForm> getTransferFormsList(boolean isRead, ListSortOptions sortOptions) {
        return transferFormsTable.getList(isRead, sortOptions);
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

    @Override
    public boolean getUseSimulatedCardReader() {
        return settingsTable.getInt("use_simulated_reader") == 1;
    }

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
        // This flag is held in memory only. It is not read from utilTable like the FCM
        // registration id.
        return fcmRegistered;
    }

    @Override
    public boolean isLoggingOut() {
        return settingsTable.getInt("logging_out") == 1;
    }

    /**
     * Registered means a status-4 record exists for the current user.
     */
    @Override
    public boolean isPushRegistered() {
        return pushRegTable.getByUserId(getUserId(), 4, false) != null;
    }

    /**
     * Unregistered means no status-3 record exists for the current user. This is not the negation
     * of isPushRegistered, and both can be true at once.
     */
    @Override
    public boolean isPushUnregistered() {
        return pushRegTable.getByUserId(getUserId(), 3, false) == null;
    }

    @Override
    public boolean isUserDatabaseOpen() {
        return userDatabaseOpen;
    }

    @Override
    public void markOrderJobRead(long originId) {
        orderJobsTable.updateSyncStatus(originId, SyncStatusType.Read);
    }

    @Override
    public void markTransferFormDeleted(long originId, boolean deleted) {
        // The current wall-clock time is stored together with the deleted flag, whichever way the
        // flag is set.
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
    public void saveModuleTimekeepingDefinition(long formId, String apiFormId,
                                                TimekeepingModuleDefinition moduleTkDef) {
        moduleTimekeepingTable.saveTimekeepingDefinition(formId, apiFormId, moduleTkDef);
    }

    @Override
    public void savePaymentIntentInfo(PaymentIntentInfo paymentIntentInfo) {
        this.paymentIntentInfo = paymentIntentInfo;
    }

    @Override
    public void saveSelectedCulture(String culture) {
        settingsTable.set("selected_culture", culture);
    }

    /**
     * The help-shown and disclosure setters only ever write 1. Nothing in this class resets those
     * flags to 0.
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
        // Sort options are stored as their JSON form. Passing null throws a NullPointerException
        // before anything is written.
        settingsTable.set("crew_timekeeping_landing_list_sort_options", sortOptions.toJson());
    }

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

    @Override
    public void setPasswordExpirationDaysShown(int days) {
        settingsTable.set("password_expiration_days_shown", days);
    }

    @Override
    public void setTransferListHelpShown() {
        settingsTable.set("transfer_list_help_shown", 1);
    }

    @Override
    public void setTransferListSortOptions(ListSortOptions sortOptions) {
        settingsTable.set("transfer_list_sort_options", sortOptions.toJson());
    }
}
