/*
 * Declares one contract for reaching the app's stored data. It pairs a set of shared integer and
 * string codes with methods that read and write the session, tokens, images, modules, forms,
 * orders, messages, timekeeping and crew data, section form rows, push registrations and a queue
 * of transport items. The codes are the shared vocabulary. A transport item carries a
 * TRANSPORT_DATA_TYPE_ kind and moves through TRANSPORT_STATE_ values, which getNextTransport,
 * updateTransportState and updateTransportStatus take or report as plain ints. Push registration
 * records follow the same pattern with PUSH_REG_STATE_ codes and getNextPushReg. Many methods take
 * an Android Context, so callers must have one at hand.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Every field here is implicitly public static final and every method public abstract. The int and
 * String constants are compile-time constants, so their values are copied into each calling class
 * when it compiles, and those classes must be recompiled after a value changes.
 */
public interface IDataAccess {

    /**
     * Transport states are consecutive from 0 to 5 in declaration order: WAIT, SEND_DELAYED, SEND,
     * STATUS_REQ, DONE, DELETE. They cross this interface as plain ints, for example the int array
     * of getNextTransport and the newState of updateTransportState, so the compiler cannot catch a
     * value from another code set.
     */
    int TRANSPORT_STATE_WAIT = 0;
    int TRANSPORT_STATE_SEND_DELAYED = 1;
    int TRANSPORT_STATE_SEND = 2;
    int TRANSPORT_STATE_STATUS_REQ = 3;
    int TRANSPORT_STATE_DONE = 4;
    int TRANSPORT_STATE_DELETE = 5;

    /**
     * Push registration states start at 1, not 0 as the transport states do, so zero is none of
     * these codes. Mixing the two sets would still compile because both are plain int.
     */
    int PUSH_REG_STATE_REG_ID = 1;
    int PUSH_REG_STATE_REG_UPDATE = 2;
    int PUSH_REG_STATE_DELETE = 3;
    int PUSH_REG_STATE_DONE = 4;

    /**
     * Data type codes run from 0 to 32, and each kind needs its own number, since two kinds
     * sharing a value could not be told apart by an int comparison. Several come in runs where a
     * base kind is followed by its _BINARY and _BINARY_URL forms, as with FORM 0, BINARY 1,
     * BINARY_URL 2 and ORDER_STATUS_FORM 24, ORDER_STATUS_FORM_BINARY 25,
     * ORDER_STATUS_FORM_BINARY_URL 26.
     */
    int TRANSPORT_DATA_TYPE_FORM = 0;
    int TRANSPORT_DATA_TYPE_BINARY = 1;
    int TRANSPORT_DATA_TYPE_BINARY_URL = 2;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING = 3;
    int TRANSPORT_DATA_TYPE_MESSAGE = 4;
    int TRANSPORT_DATA_TYPE_MESSAGE_DELETE = 5;
    int TRANSPORT_DATA_TYPE_MESSAGE_READ = 6;
    int TRANSPORT_DATA_TYPE_MESSAGE_UNREAD = 7;
    int TRANSPORT_DATA_TYPE_DEBUG = 8;
    int TRANSPORT_DATA_TYPE_DEBUG_URL = 9;
    int TRANSPORT_DATA_TYPE_LOCATION = 10;
    int TRANSPORT_DATA_TYPE_EVENT = 11;
    int TRANSPORT_DATA_TYPE_ORDER_UPDATE = 12;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY = 13;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY_URL = 14;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY = 15;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL = 16;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START = 17;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY = 18;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL = 19;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END = 20;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY = 21;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL = 22;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS = 23;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM = 24;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY = 25;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL = 26;
    /**
     * The crew codes 27 to 32 follow the single-user timekeeping start and end codes 17 to 22 in
     * the same order, ten higher each. TIMEKEEPING_START 17 lines up with CREW_TIMEKEEPING_START
     * 27, and TIMEKEEPING_END_BINARY_URL 22 with CREW_TIMEKEEPING_END_BINARY_URL 32.
     */
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START = 27;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY = 28;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START_BINARY_URL = 29;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END = 30;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY = 31;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END_BINARY_URL = 32;

    /**
     * Binary payload kinds, image 0 and audio 1, form a set apart from the data type codes. AUDIO
     * 1 and TRANSPORT_DATA_TYPE_BINARY 1 share a value only by chance.
     */
    int TRANSPORT_BINARY_DATA_TYPE_IMAGE = 0;
    int TRANSPORT_BINARY_DATA_TYPE_AUDIO = 1;

    /**
     * These status values are Strings, so checks against them need equals rather than ==. The
     * match is case-sensitive, and COMPLETED and OK are two distinct values, so a test for one
     * does not match the other.
     */
    String TRANSPORT_STATUS_UNKNOWN = "Unknown";
    String TRANSPORT_STATUS_INQUEUE = "InQueue";
    String TRANSPORT_STATUS_PENDING = "Pending";
    String TRANSPORT_STATUS_INPROGRESS = "InProgress";
    String TRANSPORT_STATUS_COMPLETED = "Completed";
    String TRANSPORT_STATUS_OK = "OK";
    String TRANSPORT_STATUS_FAILED = "Failed";

    String TRANSPORT_INVALID_SUBMISSION_TIMETAG_ERROR = "InvalidStatusSubmissionTimeTag";
    String TRANSPORT_ORDER_ASSIGNED_TO_ANOTHER_USER_ERROR = "OrderAssignedToAnotherUser";

    /**
     * Item names are readable labels with spaces. Many differ only by a prefix such as "Order
     * Job", "Timekeeping" or "Crew Timekeeping", so a substring match on "Image" or "Audio URL
     * Req" would hit several of them, while an equals match picks exactly one.
     */
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO_URL_REQUEST = "Audio URL Req";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE_URL_REQUEST = "Image URL Req";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO = "Audio";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE = "Image";
    String TRANSPORT_ITEM_NAME_MESSAGE = "Message";
    String TRANSPORT_ITEM_NAME_MESSAGE_DELETE = "Message Delete";
    String TRANSPORT_ITEM_NAME_MESSAGE_READ = "Message Read";
    String TRANSPORT_ITEM_NAME_LOCATION = "Location";
    String TRANSPORT_ITEM_NAME_EVENT = "Event";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO_URL_REQUEST = "Order Job Audio URL Req";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE_URL_REQUEST = "Order Job Image URL Req";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO = "Order Job Audio";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE = "Order Job Image";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_UPDATE = "Order Job Status Update Data";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_FORM_UPDATE = "Order Job Status Form Update";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO_URL_REQUEST = "Timekeeping Audio URL Req";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE_URL_REQUEST = "Timekeeping Image URL Req";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO = "Timekeeping Form Audio";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE = "Timekeeping Form Image";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_STATUS_EVENT = "Timekeeping";
    String TRANSPORT_ITEM_NAME_CREW_TIMEKEEPING_BINARY_AUDIO_URL_REQUEST = "Crew Timekeeping Audio URL Req";
    String TRANSPORT_ITEM_NAME_CREW_TIMEKEEPING_BINARY_IMAGE_URL_REQUEST = "Crew Timekeeping Image URL Req";
    String TRANSPORT_ITEM_NAME_CREW_TIMEKEEPING_BINARY_AUDIO = "Crew Timekeeping Form Audio";
    String TRANSPORT_ITEM_NAME_CREW_TIMEKEEPING_BINARY_IMAGE = "Crew Timekeeping Form Image";
    String TRANSPORT_ITEM_NAME_CREW_TIMEKEEPING_STATUS_EVENT = "Crew Timekeeping";

    /**
     * Declared inside an interface, this enum is implicitly public and static, so the public
     * modifier adds nothing. None is its first constant, with ordinal 0.
     */
    public enum BinaryModuleType { None, Transfer, Order }

    /**
     * UNSET gives a third value beside TRUE and FALSE, which a primitive boolean cannot hold.
     */
    enum TriStateBoolEnum { TRUE, FALSE, UNSET }

    String DEVICE_ID_PLATFORM_PREFIX = "a";

    // shouldBeTracking() results
    int SHOULD_BE_TRACKING_YES = 0;
    /**
     * Only SHOULD_BE_TRACKING_YES is 0, and the four reasons for not tracking are 1 to 4. The int
     * that shouldBeTracking returns must therefore be compared with these constants; reading
     * nonzero as yes would invert it, treating DISABLED 4 as yes and YES 0 as no.
     */
    int SHOULD_BE_TRACKING_TK_NO = 1;
    int SHOULD_BE_TRACKING_SCHED_NO = 2;
    int SHOULD_BE_TRACKING_NOT_LOGGED_IN = 3;
    int SHOULD_BE_TRACKING_DISABLED = 4;

    // form field section aggregate values
    int SECTION_FORM_AGGREGATE_TYPE_SUM = 0;
    /**
     * Aggregate kinds run from SUM 0 to COUNT 4 and are passed as the aggregateType int of
     * getSectionFormAggregateValue. That method is declared to return Object, so a caller has to
     * check the runtime type before casting the result.
     */
    int SECTION_FORM_AGGREGATE_TYPE_MAX = 1;
    int SECTION_FORM_AGGREGATE_TYPE_MIN = 2;
    int SECTION_FORM_AGGREGATE_TYPE_AVG = 3;
    int SECTION_FORM_AGGREGATE_TYPE_COUNT = 4;

    // the system statuses have specific statusids
    int TIMEKEEPING_ROOT_STATUS_ID = 1;
    int TIMEKEEPING_PAID_BREAK_STATUS_ID = 2;
    int TIMEKEEPING_UNPAID_BREAK_STATUS_ID = 3;

    /**
     * Debug data kinds, LOG 1 and DB 2, are the values sendDebugData takes as its debugDataType
     * int; neither is 0.
     */
    int DEBUG_DATA_TYPE_LOG = 1;
    int DEBUG_DATA_TYPE_DB = 2;

    /**
     * The date sort key is "last_submitted", not "date", so a key built from the constant's name
     * would not match the stored value; use the constants themselves.
     */
    String TRANSFER_FORM_SORT_BY_NAME = "name";
    String TRANSFER_FORM_SORT_BY_DATE = "last_submitted";

    // purge ages for transfer form definitions and deleted transfer forms and orders
    long TRANSFER_FORM_DEFINITIONS_PURGE_AGE_MS = 1000L * 60 * 60 * 24 * 30;
    /**
     * Both three-day ages are computed in int arithmetic: 1000 * 60 * 60 * 24 * 3 is 259,200,000
     * ms, below the int limit of 2,147,483,647. Any int-typed age above about 24.8 days would wrap
     * negative. That is why the thirty-day ages use 1000L: 2,592,000,000 ms does not fit in an
     * int.
     */
    int DELETED_TRANSFER_FORMS_PURGE_AGE_MS = 1000 * 60 * 60 * 24 * 3;
    int DELETED_ORDERS_PURGE_AGE_MS = 1000 * 60 * 60 * 24 * 3;

    // history data purge age and interval
    long HISTORY_DATA_PURGE_AGE_MS = 1000L * 60 * 60 * 24 * 30;
    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. It is evaluated as an int and then widened to
     * long, which holds only because the product fits in an int. The thirty-day age above is
     * 2,592,000,000 ms and needs its L suffix.
     */
    long HISTORY_DATA_PURGE_INTERVAL_MS = 1000 * 60 * 60 * 24;

    // minimum interval between settings refreshes
    long MIN_SETTINGS_REFRESH_INTERVAL_MS = 1000 * 60 * 60 * 4;

    int PASSWORD_EXPIRATION_DAYS_NOTIFY_THRESHOLD = 6;

    // user database handling
    void openUserDatabase(String databaseName);
    void closeUserDatabase();
    boolean isUserDatabaseOpen();
    void saveSetup(Setup setup);
    void setupFinished();
    void handleModuleUpdateAction(Context context, ModuleUpdateAction action);
    void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction action);
    void setModulesModifiedTime(long modifiedTime);

    // helpers
    long currentTimeMillis();

    // settings refresh handling
    void updateLastSettingsRefreshAt();
    /**
     * MIN_SETTINGS_REFRESH_INTERVAL_MS is 1000 * 60 * 60 * 4 = 14,400,000 ms, four hours. It is
     * computed as an int and widened to long, and it fits. okToRefreshSettings takes a force flag
     * beside that interval, and updateLastSettingsRefreshAt takes no argument.
     */
    boolean okToRefreshSettings(boolean force);

    // session data access
    boolean isLoggedIn();
    /**
     * Login and logout are each split into a start call and a finish call: startLogin and
     * finishLogin, startLogout and finishLogout. A module update action has the same shape with
     * startModuleUpdateAction, which returns the ModuleUpdateAction, and finishModuleUpdateAction.
     */
    void startLogin(Context context);
    TransportError getLoginError();
    void setLoggedInFlag();
    boolean isLoggingOut();
    void startLogout();
    void finishLogout();
    ModuleUpdateAction startModuleUpdateAction();
    void finishModuleUpdateAction();
    void finishLogin(Context context);
    void saveLoginError(TransportError loginError);
    void setLoggingOut(boolean isLoggingOut);
    boolean getBackgroundTrackingDisclosureShown();
    void setBackgroundTrackingDisclosureShown();
    long getDriverPunchTimeMs();
    void setDriverPunchTimeMs(long driverPunchTimeMs);
    long getLastDeviceTimeCheckAtMs();
    void saveLastDeviceTimeCheckAtMs(long time);
    long getSessionId();

    // session context data access
    String getUserId();
    String getDeviceId(Context context);
    void clearDeviceId();
    String getAccentColor();
    String getAccentTextColor();
    String getButtonColor();
    String getButtonTextColor();
    String getLayout();
    String getLargeLogoUrl();
    String getMediumLogoUrl();
    String getSmallLogoUrl();
    void saveSelectedCulture(String culture);
    String getSelectedCulture();
    String getUserName();
    int getBrushSize();
    void setBrushSize(int brushSize);
    int getBrushColor();
    void setBrushColor(int brushColor);
    int getBrushStyle();
    void setBrushStyle(int brushStyle);
    String getCompanyName();
    long getNewEntityId();
    boolean appWasUpdated();
    void checkSelectedDomainIndexIfAppWasUpdated();
    boolean getUseSimulatedCardReader();
    void toggleUseSimulatedCardReader();
    /**
     * The API domain is chosen by an int index held through setSelectedCabApiDomainIndex. The
     * domain string and the two Gcm values that go with it are then read through methods that take
     * a Context.
     */
    void setSelectedCabApiDomainIndex(int index);
    int getSelectedCabApiDomainIndex();
    String getSelectedCabApiDomain(Context context);
    String getSelectedCabGcmAppId(Context context);
    String getSelectedCabGcmProjectName(Context context);
    int getTestMode(Context context);
    boolean hasMultipleCabApiDomains(Context context);
    HandsetSecurityLevelType getHandsetSecurityLevel();

    boolean shouldShowPasswordExpirationNotification();
    int getPasswordExpirationDays();
    void setPasswordExpirationDaysShown(int days);

    // access token data access
    String getAccessToken();
    CustomDateTime getAccessTokenExpires();
    String getRefreshToken();
    /**
     * Each token save takes a long salt beside the token string, and deleteTokenInfo takes no
     * argument.
     */
    void saveAccessToken(String accessToken, long salt);
    void saveRefreshToken(String refreshToken, long salt);
    void deleteTokenInfo();

    // image helper functions
    Bitmap getCompanyLogo();
    /**
     * The image save methods declare IOException, which is checked, so callers must catch or
     * rethrow it. getCompanyLogo and getImage declare no exception.
     */
    void saveCompanyLogo(Bitmap logo) throws IOException;
    String saveImage(Bitmap bitmap, String imageName, Bitmap.CompressFormat format) throws IOException;
    void saveModuleIcon(Bitmap image, long moduleId) throws IOException;
    Bitmap getImage(String path);

    // location history data access
    void submitLocationData(ArrayList<LocationData> locations);
    /**
     * submitLocationData takes an ArrayList, not a List, so a caller holding another List type
     * must copy into an ArrayList first.
     */
    boolean hasLocationHistory();
    List<LocationHistoryItem> getLocationHistory();

    // user data access
    void saveUserData(String userDataJson, String modifiedSinceString) throws IOException;
    ModuleList getModules(boolean translate);
    int getModuleCount();
    void saveFcmRegId(String fcmRegId);
    String getFcmRegId();
    void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfers);
    List<TransferFormDefinition> getTransferFormDefinitionList();
    TransferForm getTransferForm(long transferFormId, boolean includeSubmissions);
    void markTransferFormRead(long transferFormId);
    void markTransferFormDeleted(long transferFormId, boolean isDeleted);
    List<TransferForm> getTransferFormsList(boolean includeDeleted, ListSortOptions options);

    ListSortOptions getTransferListSortOptions();
    void setTransferListSortOptions(ListSortOptions listSortOptions);

    /**
     * The module type here is a String, while getModule further on takes the ModuleType enum, so
     * the two cannot be passed interchangeably.
     */
    List<SubmissionHistoryItem> getSubmissionHistoryList(String moduleType);
    SubmissionHistoryItem getSubmissionHistoryItemById(long itemId);

    // transport data access
    TransportItem getNextTransport(Context context, int[] states, long backoff);
    /**
     * getNextTransport just above takes an int array of states, so a caller can ask for several
     * TRANSPORT_STATE_ codes in one call. For example, {TRANSPORT_STATE_SEND,
     * TRANSPORT_STATE_SEND_DELAYED} is {2, 1}. Its long backoff is passed separately.
     */
    long binaryDataTypeToWaitMask(int binaryDataType);

    boolean submitEventData(EventData eventData, boolean processImmediately);
    boolean getOrderJobRemovedOrDeleted(long orderJobId);

    void refreshTransportBinUrls(TransportItem transportItem);
    void refreshTransportDebugUrl(TransportItem transportItem);
    void submitMessages(List<Message> messages);
    void submitMessage(Message message);
    void updateTransportBinUrls(TransportItem transportItem, BinaryUrlItem[] urls);
    void failTransportBinUrls(Context context, TransportItem transportItem, String statusError);

    void updateTransportDebugUrl(TransportItem transportItem, DebugUrlItem urls);
    void updateTransportStatuses(Context context, TransportItem transportItem, StatusCheckResponse[] statuses, String postCompleteStatus, String timeTag);
    void updateTransportStatus(Context context, TransportItem transportItem, String status, String errorDetails, String entryNumber);
    boolean getGpsTrackingEnabled();
    void setFormHelpShown();
    boolean getFormHelpShown();
    void setMainMenuHelpShown();
    boolean getMainMenuHelpShown();

    void updateTransportState(Context context, TransportItem transportItem, int newState, String statusCheckUrl, boolean saveNextRetry, CrewStatus[] crewStatuses);

    TransportItem getTransportById(long transportId);
    /**
     * The parameter is named userModuleId though the method says entity id. The result is a List,
     * so one id can give several transport items, or an empty list.
     */
    List<TransportItem> getTransportByEntityId(long userModuleId);
    List<TransportItem> getTransportList();
    int getTransportItemCount();

    /**
     * SECTION: USER DATA
     */

    // user timekeeping data access
    void saveTimekeepingModule(TimekeepingModule module);
    TimekeepingSession getTimekeepingSession(long timekeepingSessionId, boolean getLocations, boolean getImages);
    TimekeepingEvent getTimekeepingEvent(long timekeepingId);
    /**
     * final on the parameters of an abstract interface method has no effect on implementations;
     * they may add or drop it freely.
     */
    void submitTimekeepingEvent(final Context context, TimekeepingEvent timekeepingEvent, final Form customAppForm, final FormData formData);

    /**
     * SECTION: MODULE DATA
     */

    com.sollaren.customappbuilder.models.Module getModuleByApiModuleId(String apiModuleId);
    /**
     * getModule is overloaded on ModuleType and long. An int literal argument selects the long
     * version by widening, and null selects the ModuleType version.
     */
    com.sollaren.customappbuilder.models.Module getModule(ModuleType moduleType);
    com.sollaren.customappbuilder.models.Module getModule(long moduleId);
    void saveModules(Context context, ModuleList moduleList);
    void saveModule(com.sollaren.customappbuilder.models.Module module);
    TimekeepingModuleDefinition getModuleTimekeeingDefinition(long companyModuleId, String formVersion);
    void saveModuleTimekeepingDefinition(long companyModuleId, String formVersion, TimekeepingModuleDefinition timekeepingModuleDefinition);
    void saveFormModule(Context context, FormModule formModule);
    Form getModuleForm(Context context, long companyModuleId, String version, String defaultLanguagePack);
    void deleteModuleForm(long companyModuleId, String formVersion);

    /**
     * SECTION: LANGUAGE PACK DATA
     */

    void saveLanguagePackData(long languagePackId, String culture, String version, LanguagePackData languagePack);

    /**
     * SECTION: ORDER DATA
     */

    void saveOrderData(Context context, OrderData orderData);
    List<OrderJob> getOrderJobsList(List<Long> ids, boolean upcomingOnly, boolean includeDeleted, SortOrder sortOrder);
    OrderJob getOrderJob(long orderJobId);
    List<Order> getOrders(List<OrderJob> orderJobs, boolean includeDeleted);
    void saveGpsSettings(GpsSettings gpsSettings);

    ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId);
    PushRegItem getPushRegById(long pushRegId);
    void deletePushReg(PushRegItem pushRegItem);
    void expirePushRegId(PushRegItem pushRegItem);
    void refreshPushReg(PushRegItem pushRegItem);
    void setPushRegDone(PushRegItem pushRegItem);
    void updatePushRegId(PushRegItem pushRegItem, String regId);
    void updatePushRegIfAppWasUpdated();

    boolean getOrderListHelpShown();
    void setOrderListHelpShown();
    int getUnreadOrderJobCount();
    void markOrderJobRead(long orderJobId);
    void markOrderJobDeleted(Context context, long orderJobId);
    int getUnreadMessageCount();
    int getUnreadTransferFormsCount();
    void markMessagesRead(List<Long> ids, boolean isRead);
    void deleteMessages(List<Long> ids);
    void markMessageRead(long messageId, boolean isRead);
    List<User> getUserList(ModuleType moduleType, String filter);
    List<Message> getMessageList(SortOrder sortOrder);
    List<SavedFormDataItem> getSavedFormDataList(long formId, boolean skipDifferentVersion);
    Message getMessage(long messageId, MessageType messageType);
    String getCarrierInfoForSend();
    String getMessagesLastModified();
    String getUsersLastModified();
    Form getTransferFormDefinition(long companyModuleId, String version);
    String getSavedFormDataModuleVersion(long savedFormDataId);
    int getSavedFormDataCount(long formId, boolean skipDifferentVersion);
    void saveFormData(String formName, FormData formData, boolean transfer);
    FormData getSavedFormData(long formDataId);
    void deleteSavedFormData(Context context, long transportId, boolean noUpdate);
    List<OrderStatus> getNextOrderStatusList(long orderDefinitionId, int currentOrderStatusId);

    /**
     * The declared return type is HashMap, which promises no iteration order. A caller that needs
     * the sortOrder to show when iterating depends on the implementation returning an ordered
     * subclass such as LinkedHashMap; otherwise the values have to be sorted afterwards.
     */
    HashMap<Long, CrewMember> getCrewMembers(String text, SortOrder sortOrder);
    CrewMember getCrewLeader();
    void saveGroupData(GroupData groupData);
    void handlePendingModuleUpdateAction(Context context);
    /**
     * The id is a boxed Long here, unlike the primitive long ids elsewhere, so null compiles as an
     * argument.
     */
    CrewMember getCrewMember(Long memberId);
    void addCrewMember(CrewMember crewMember);
    void updateCrew(CrewMember crewLeader, List<CrewMember> crewMembers);
    void addCrewMembers(List<CrewMember> crewMembers);
    void removeCrewMember(CrewMember crewMember);
    List<Group> getGroupList();
    String getCardReaderSerialNumber();
    void saveCardReaderSerialNumber(String serialNum);

    void setFormOptionsHelpShown();
    boolean getFormOptionsHelpShown();
    void setFormTimeHelpShown();
    boolean getFormTimeHelpShown();
    void saveMessageData(Context context, MessageData messageData, String lastModified);
    void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] responses);
    long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form customAppsForm, FormData data);
    void convertBigIntToDuration(Form form, FormData formData);
    void saveSingleCrewTimekeepingStateData(Context context, TimekeepingStateData timekeepingStateData, long companyUserId, boolean forceUpdate);
    void saveTimekeepingStateData(Context context, TimekeepingStateData timekeepingStateData, boolean forceUpdate);
    void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus orderStatus);
    void saveOrderJobStatusFormData(long orderJobId, int statusIndex, FormData formData);
    OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex, Form customAppsForm, FormData formData);
    Form getOrderStatusForm(long moduleId, int orderStatusId);
    Form getOrderForm(long orderDefinitionId);
    void saveForcePingRate(boolean forcePingRate);
    boolean getForcePingRate();
    void submitLegacyTimekeepingEvents(Context context, long sessionId, TimekeepingModuleDefinition definition);
    void checkTrackingSchedule();
    int shouldBeTracking();
    Set<String> getPermissionHistory();
    void savePermissionHistory(Set<String> permissions);
    void saveUserName(String name);
    boolean isPushRegistered();
    boolean isPushUnregistered();
    boolean isFcmRegistered();
    void setFcmRegistered(boolean isFcmRegistered);
    void deleteImage(String image);
    void registerPush();
    void unregisterPush();
    void setTransferListHelpShown();
    boolean getTransferListHelpShown();
    TimekeepingSession getCrewTimekeepingSession(long crewId, long requestedSessionId, boolean allowAllEventTypes, boolean includeSessionEvents);
    /**
     * Section form rows are addressed by up to four int keys: formId, page, section and row. This
     * three-key overload sits beside a one-key deleteSectionFormItems(formId) and a four-key
     * deleteSectionFormItem, so the argument count selects which one runs.
     */
    void deleteSectionFormItems(long formId, int page, int section);
    void fixSectionFormDurationFields(long formId, Form form);
    void saveSectionFormItem(long formId, int page, int section, int row, FormData itemToSave);
    List<FormData> getSectionFormItems(long formId, int page, int section, String fieldIndexesCsv);
    /**
     * The three snapshot calls, create, restore and delete, all take only formId. They address a
     * form as a whole rather than one page or section.
     */
    void restoreSectionFormSnapshot(long formId);
    void deleteSectionFormSnapshot(long formId);
    void createSectionFormSnapshot(long formId);
    void createSectionFormItemsFromFieldValues(long formId, List<FormFieldData> formFieldData, boolean forceValue);
    void deleteSectionFormItems(long formId);
    void deleteSectionFormItem(long formId, int page, int section, int row);
    int getSectionFormItemsCount(long formId, int page, int section);
    FormData getSectionFormItem(long formId, int page, int section, int row);
    List<SectionFormItemsCount> getSectionFormItemsCounts(long formId);
    Object getSectionFormAggregateValue(long formId, int page, int section, int sectionField, int aggregateType);
    void setFormSectionItemReadOnlyHelpShown();
    boolean getFormSectionItemReadOnlyHelpShown();
    void setFormSectionListReadOnlyHelpShown();
    boolean getFormSectionListReadOnlyHelpShown();
    ListSortOptions getCrewTimekeepingLandingListSortOptions();
    void setCrewTimekeepingLandingListSortOptions(ListSortOptions sortOptions);
    void setCrewTimekeepingHelpShown();
    boolean getCrewTimekeepingHelpShown();
    boolean getCrewTimekeepingEnabled();
    void setCrewTimekeepingEnabled(boolean enabled);
    void setCrewTimekeepingAddRemoveHelpShown();
    boolean getCrewTimekeepingAddRemoveHelpShown();
    void submitCrewTimekeepingEvent(Context context, List<TimekeepingEvent> events, Form form, FormData defaultFormData);
    void saveCrewTimekeepingStateData(Context context, CrewTimekeepingStateData crewTimekeepingStateData, boolean forceUpdate, boolean updateCrew);
    TimekeepingEvent getCrewTimekeepingEvent(long timekeepingId);
    void updateCrewTimekeepingEventIds(TimekeepingEvent event);
    Date getModulesModified();
    boolean checkTransferFormDefinitionsEngineVersionSupported();
    /**
     * The result type is the concrete ArrayList, so an implementation cannot return another List
     * type, such as an unmodifiable one, without changing this signature.
     */
    ArrayList<TimekeepingEvent> getTimekeepingHistory();
    void deleteTransferFormDefinitions();
    boolean getCrewTimekeepingSubmissionsInProgress();
    void dispose();
    void setAppVersionCode();
    int getAppVersionCode();

    boolean getDebugLoggingEnabled();
    /**
     * IOException is checked, so callers must handle it. FileExistsException is declared in the
     * same throws clause, and the force flag is passed alongside the debugDataType.
     */
    void sendDebugData(Context context, int debugDataType, boolean force) throws FileExistsException, IOException;
    void setDebugLoggingEnabled(boolean enabled);

    /**
     * state is a plain int. The PUSH_REG_STATE_ values run from 1 to 4.
     */
    PushRegItem getNextPushReg(int state, boolean notState, int timeoutSeconds);

    // payment intent data
    void savePaymentIntentInfo(PaymentIntentInfo paymentIntentInfo);
    /**
     * There is no key parameter, so only one PaymentIntentInfo is reachable through this
     * interface, the one the implementation chooses to return.
     */
    PaymentIntentInfo getPaymentIntentInfo();

    // password expiration
    void setPasswordExpirationDays(int passwordExpirationDays);

    void startFirebase(Context context, boolean waitForLogin);
    /**
     * The current time comes in as nowMs rather than being read inside the call. A caller can pass
     * currentTimeMillis() from this interface, and a test can pass a fixed value.
     */
    void purgeHistoryData(Context context, long nowMs);
    int getFormSubmissionHistoryCount(long formId);
    SubmissionHistoryItem getFormSubmissionHistoryItemById(long itemId);
    /**
     * The list is chosen by formId and ordered by SortOrder, while getSubmissionHistoryList takes
     * a module type string. getFormSubmissionHistoryCount gives the matching int count for the
     * same formId.
     */
    List<SubmissionHistoryItem> getFormSubmissionHistoryList(long formId, SortOrder sortOrder);
    /**
     * The tracking interval is a plain int with no unit in its name, unlike the Ms-suffixed long
     * constants above, so its unit has to be checked before it is combined with millisecond
     * values.
     */
    int getTrackingInterval();
}
