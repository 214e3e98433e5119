package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static IDataAccess instance;
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private Database userDatabase;
    private SavedFormDataTable savedFormDataTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransportTable transportTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private MessagesTable messagesTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private CrewMemberTable crewMemberTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private ModulesTable modulesTable;
    private PushRegTable pushRegTable;
    private SettingsTable settingsTable;
    private UtilTable utilTable;

    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;

    /**
     * UNSET means the preference has not been read yet. The first getter call reads it once and
     * caches TRUE or FALSE.
     */
    private TriStateBoolEnum forcePingRate = loggedIn = TriStateBoolEnum.UNSET;

    // Cache these for performance.
    private String accessToken = null;
    /**
     * Null means not loaded from preferences. It is reset by deleteTokenInfo.
     */
    private CustomDateTime accessTokenExpires = null;

    /**
     * Converts duration fields read as whole seconds into FormFieldDuration, for top-level fields
     * and every section instance. A null form or formData is logged and nothing is changed.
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
                                // Only BigInteger values are converted, so a field already holding
                                // a FormFieldDuration is left as is on a second pass. longValue
                                // keeps only the low 64 bits of a larger number.
                                if (formFieldData.getValue() instanceof BigInteger) {
                                    BigInteger durationValue = (BigInteger) formFieldData.getValue();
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

    @Override
    public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean forceReadOnly) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            List<FormFieldData> sectionFieldValues = new ArrayList<>();
            for (FormFieldData formFieldData: fieldValues) {
                // The path must be parsed before isSectionField and the index getters are read.
                formFieldData.parsePath();  // Parse the field path
                if (formFieldData.isSectionField()) {
                    sectionFieldValues.add(formFieldData);
                }
            }
            if (sectionFieldValues.isEmpty()) {
                return;
            }
            // LinkedHashMap keeps first-seen order, so section items are saved in the order their
            // values arrived. Each key is the parent path (page, field, instance) with the section
            // indexes set to -1, so all values of one section instance fall in one group.
            LinkedHashMap<String, FormData> sectionItems = new LinkedHashMap<>();
            for (FormFieldData formFieldData : sectionFieldValues) {
                String path = FieldPathUtils.buildPath(formFieldData.getPageIndex(),
                        formFieldData.getFieldIndex(),
                        formFieldData.getInstanceNum(),
                        -1, -1);

                FormData formData = sectionItems.get(path);

                if (formData == null) {
                    formData = new FormData();
                    sectionItems.put(path, formData);
                }

                // Each value is rewritten as a field of a standalone one-page form: the section
                // field index becomes the field index, and the section instance becomes the
                // instance. This changes the caller's objects.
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
                    saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(),
                            -1, formData);
                }
            }
            // The indexes were changed above, so the stored path no longer matches them until it
            // is parsed again.
            for (FormFieldData formFieldData: sectionFieldValues) {
                formFieldData.parsePath();  // Re-parse the path after the indexes were changed
            }
        }
    }

    @Override
    public void createSectionFormSnapshot(long formHeaderId) {
        // An empty id list means there are no section items, so no transaction is opened. If any
        // step throws, the old snapshot is not replaced, because ending without
        // setTransactionSuccessful rolls the work back.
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

    @Override
    public void deleteImage(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        } else {
            // The path was not found as given. The part after the user id is treated as relative
            // to the current user folder. For example, with user id "u42", "/x/u42/img/a.jpg"
            // becomes the user folder plus "/img/a.jpg". If the id is absent, the whole path is
            // appended.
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

    @Override
    public void deleteMessages(List<Long> messageIds) {
        Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
        // The local delete and the queued transport record share one transaction, so neither is
        // kept without the other. The transport job starts only after the commit, so it can see
        // the new row.
        userDatabase.get().beginTransaction();
        try {
            messagesTable.delete(messageIds);
            // The first id becomes the transport entity id, so messageIds must not be empty; an
            // empty list throws before anything is deleted. The full id list is sent as the JSON
            // payload.
            transportTable.submitData("Message Delete", 0, messageIds.get(0), BaseModel.getGson().toJson(messageIds),
                    5, 2,
                    System.currentTimeMillis(), null, -1, 0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void deletePushReg(PushRegItem regItem) {
        Log.debug("Delete push reg: id: {} userId: {}", regItem.getId(), regItem.getUserId());
        pushRegTable.deleteReg(regItem.getId());
    }

    @Override
    public void deleteSavedFormData(Context context, long formId, boolean forceDeleteVersion) {
        Log.debug("deleteSavedFormData(): formId: {}", formId);
        SavedFormDataItem item = savedFormDataTable.getById(formId);
        if (item == null) {
            return;
        }
        boolean deleteSharedForm = false;
        String version = modulesTable.getModuleVersion(item.getCompanyModuleId());
        // The shared form definition is a candidate for removal only when this record's version is
        // no longer the module's current version.
        if (!item.getVersion().equals(version)) {
            // Delete the old form only if no other record uses the same version
            deleteSharedForm = true;
            List<SavedFormDataItem> list = getSavedFormDataList(item.getCompanyModuleId(), false);
            // The list includes this record itself, so it is skipped by formId. Any other record
            // on the same version keeps the shared form.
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
        // The form file is removed only after the transaction ends. An exception inside the
        // transaction skips this step, so no file is deleted for rows that were rolled back.
        if (deleteSharedForm) {
            deleteModuleFormFile(context, item.getCompanyModuleId(), item.getVersion());
        }

        if (forceDeleteVersion) {
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
        }
    }

    @Override
    public void deleteSectionFormItem(long headerId, int pageIndex, int fieldIndex, int instanceNum) {
        userDatabase.get().beginTransaction();
        try {
            long formItemHeaderId = sectionFormHeadersTable.getHeaderId(headerId, pageIndex, fieldIndex);
            // The count is read before any values are removed. A count of 1 or less means this was
            // the last instance, so the header goes too.
            int itemsCount = sectionFormHeadersTable.getItemsCount(formItemHeaderId);
            sectionFormValuesTable.deleteInstanceValues(formItemHeaderId, instanceNum);
            if (itemsCount <= 1) {
                sectionFormHeadersTable.deleteHeader(formItemHeaderId);
            } else {
                // Other instances remain, so the header count is updated and the instances after
                // instanceNum are resequenced.
                sectionFormHeadersTable.updateItemsCount(formItemHeaderId, 1);
                sectionFormValuesTable.resequenceInstanceValues(formItemHeaderId, instanceNum);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void deleteSectionFormItems(long formHeaderId, int pageIndex, int fieldIndex) {
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(formHeaderId, pageIndex, fieldIndex);
            // Values are removed before their header, inside one transaction, so no values are
            // left pointing at a missing header.
            sectionFormValuesTable.deleteHeaderValues(headerId);
            sectionFormHeadersTable.deleteHeader(headerId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void deleteSectionFormSnapshot(long formHeaderId) {
        // The flag here is true, while createSectionFormSnapshot passes false, so this call
        // selects a different set of header ids.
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

    @Override
    public void deleteTokenInfo() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("refreshTokenKey");
        editor.remove("accessTokenKey");
        editor.remove("sessionIdKey");
        // commit writes synchronously, so the keys are gone before the caches below are reset.
        // After the reset, the next getters read preferences again.
        editor.commit();
        accessToken = null;
        accessTokenExpires = null;
    }

    @Override
    public void deleteTransferFormDefinitions() {
        Log.debug("deleteTransferFormDefinitions(): Enter");
        transferFormDefinitionsTable.deleteAll();
    }

    @Override
    public void dispose() {
        closeUserDatabase();
        closeUtilDatabase();
        // The static instance is cleared after both databases are closed, so this object must not
        // be used again.
        instance = null;
    }

    @Override
    public void expirePushRegId(PushRegItem regItem) {
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", regItem.getId(), regItem.getUserId(), regItem.getRegId());
        pushRegTable.updateRegState(regItem.getId(), System.currentTimeMillis(), 1);
    }

    @Override
    public void failTransportBinUrls(Context context, TransportItem item, String connectSignalRId) {
        userDatabase.get().beginTransaction();
        try {
            // One timestamp is shared by the history, timekeeping and transport updates, so all
            // three record the same failure time.
            long msNow = System.currentTimeMillis();
            submissionHistoryTable.updateStatus(item.getEntityId(), "Failed",
                    connectSignalRId, msNow, null);
            // Timekeeping status is touched only for timekeeping binary items; other items update
            // history and transport only.
            if (item.isTimekeepingBinaryUrlDataType()) {
                timekeepingTable.updateStatus(item.getEntityId(), "Failed",
                        connectSignalRId, msNow);
            }
            updateTransportState(context, item, 5, null, true, null);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void finishLogin(Context context) {
        Log.debug("finishLogin(): Enter");
        // Clearing the previous error and setting the logged-in flag happen before jobs and
        // tracking start.
        saveLoginError(null);   // Clear the past login error
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context, this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    @Override
    public void finishLogout() {
        Log.debug("finishLogout(): Enter");
        // Flags and tokens are cleared before location updates and jobs are stopped.
        setLoggingOut(false);
        clearLoggedInFlag();
        setFcmRegistered(false);
        deleteTokenInfo();
        saveLoginError(null);
        LocationMgr.INSTANCE.disableLocationUpdates(true);
        JobMgr.getInstance().cancelAllJobs();
    }

    @Override
    public void finishModuleUpdateAction() {
        // The list is the queue of pending actions, with the head being the one in progress.
        // Removing from an empty queue is skipped, but the in-progress flag is always cleared.
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActions.remove(0);
            }
            moduleUpdateActionInProgress = false;
        }
    }

    @Override
    public void fixSectionFormDurationFields(long formHeaderId, Form appForm) {
        boolean updated = false;
        if (appForm != null) {
            // Iterate through section form items and fix the values of any duration fields
            Log.debug("fixSectionFormDurations(): formHeaderId={}", formHeaderId);
            // Only section fields that have stored items are visited. A field missing from appForm
            // is logged and skipped. A null appForm ends with updated=false.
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
     * Time-only DateTime values are parsed with the old formatter and printed with the new one, so
     * stored strings end up in the new format. Empty values are skipped.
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

    @Override
    public String getAccessToken() {
        // A missing key yields "", which is non-null. The value is therefore cached and not reread
        // until deleteTokenInfo clears it.
        if (accessToken == null) {
            SharedPreferences prefs = getSharedPreferences();
            accessToken = prefs.getString("accessTokenKey", "");
        }
        return accessToken;
    }

    @Override
    public CustomDateTime getAccessTokenExpires() {
        if (accessTokenExpires == null) {
            SharedPreferences prefs = getSharedPreferences();
            // With no stored expiry, 0 ms since the epoch is used, which is always in the past.
            long msSEpoch = prefs.getLong("accessTokenExpiresKey", 0);
            accessTokenExpires = new CustomDateTime(msSEpoch).toUtc();
        }
        return accessTokenExpires;
    }

    @Override
    public int getAppVersionCode() {
        try {
            Context context = MainApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.error("getAppVersionCode(): ", ex);
        }
        // -1 is returned when the package info cannot be found.
        return -1;
    }

    @Override
    public String getCarrierInfoForSend() {
        return NetworkMonitor.getInstance().getCarrierInfo().toJson();
    }

    @Override
    public HashMap<Long, CrewMember> getCrewMembers(String currentModuleVersion, SortOrder sortOrder) {
        // Null arguments fall back to an empty version and ascending order.
        if (currentModuleVersion == null) {
            currentModuleVersion = "";
        }
        if (sortOrder == null) {
            sortOrder = SortOrder.Ascending;
        }
        return crewMemberTable.getCrewMembers(currentModuleVersion, sortOrder);
    }

    @Override
    public ListSortOptions getCrewTimekeepingLandingListSortOptions() {
        String sortOptionsJson = settingsTable.getString("crew_timekeeping_landing_list_sort_options");
        return !TextUtils.isEmpty(sortOptionsJson) ? BaseModel.fromJson(sortOptionsJson, ListSortOptions.class) : null;
    }

    @Override
    public TimekeepingSession getCrewTimekeepingSession(long crewId, long requestedSessionId,
                                                        boolean allowAllEventTypes, boolean includeSessionEvents) {
        long lastSessionId = -1L;
        TimekeepingSession session = new TimekeepingSession();
        // A requested id of -1 means the crew's last session. If none exists, the id stays -1 and
        // an empty session is returned.
        if (requestedSessionId == -1) {
            lastSessionId = crewTimekeepingTable.getLastSessionId(crewId);
        }
        long currentSessionId = (requestedSessionId != -1 ? requestedSessionId : lastSessionId);
        session.setSessionId(currentSessionId);
        if (currentSessionId != -1) {
            List<TimekeepingEvent> timekeepingEvents =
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
        // The first returned event sets the module, version and start time, and the last sets the
        // current status. The order of the events from the table therefore decides both.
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

    @Override
    public String getDeviceId(Context context) {
        // Use a pseudo id
        String id = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(id)) {
            // The id is generated once and stored, so later calls return the same value. Dashes
            // are removed and "a" is prepended, so "ab-cd" becomes "aabcd".
            id = "a" + Utilities.getUniqueId(context).toString().replace("-", "");
            utilTable.set("device_id", id);
        }
        return id;
    }

    @Override
    public boolean getForcePingRate() {
        if (forcePingRate == TriStateBoolEnum.UNSET) {
            SharedPreferences prefs = getSharedPreferences();
            boolean val = prefs.getBoolean("forcePingRate", false);
            forcePingRate = val ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return forcePingRate == TriStateBoolEnum.TRUE;
    }

    public String getFormFileName(Context context, long formId, String version) {
        String versionStr = version.replace('.', '_');
        // Locale.US keeps %d in ASCII digits on any device. For formId 12 and version "1.2.3", the
        // result is "<filesDir>/forms/encrypted_12_1_2_3.json".
        String fileName = String.format(Locale.US, "%s/%s/%s%d_%s.json", context.getFilesDir(), "forms", "encrypted_", formId, versionStr);
        return fileName;
    }

    @Override
    public SubmissionHistoryItem getFormSubmissionHistoryItemById(long entityId) {
        try {
            return submissionHistoryTable.getById(entityId);
        } catch (IllegalStateException ex) {
            Log.error("getFormSubmissionHistoryItemById(): ", ex);
            return null;
        }

    }

}
