/*
 * Declares the client for the app's REST API: a table of endpoint paths, many of them
 * String.format templates, and the asynchronous calls that use them. Each path constant starts
 * with API_URL_PATH and carries no scheme or host. Every method except isLoginAndSetupInProgress
 * returns void, so results can only reach the caller through the RequestListener where one is
 * passed. Nearly every call carries a tag string alongside its payload.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CrewMemberAddRequest;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomListRequest;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.List;

/**
 * An interface to the Cab Api
 */
public interface ICabApiClient {
    // URL components
    String API_MINOR_VERSION = "1";
    /**
     * Every path constant below is concatenated from this prefix, so the path constants all begin
     * with /api/v1/.
     */
    String API_URL_PATH = "/api/v1/";

    String ACTIVE_TRANSFERS_REQUEST_URL_PATH = API_URL_PATH + "form/activetransfers";
    String FORM_BINARY_DATA_URL_REQUEST_URL_PATH = API_URL_PATH + "form/binaries";

    /**
     * The %s sits inside the last path segment, so String.format(BINARY_URLS_REQUEST_URL_PATH,
     * BINARY_URL_TYPE_AUDIO) gives /api/v1/form/uploadaudiourl.
     */
    String BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "form/upload%surl";
    String BINARY_URL_TYPE_AUDIO = "audio";
    String BINARY_URL_TYPE_IMAGE = "image";

    String AUTHENTICATION_URL_PATH =API_URL_PATH+"token";

    String CARRIER_INFO_SEND_URL_PATH = API_URL_PATH+"carrierinfo";

    String CHANGE_PASSWORD_PATH = API_URL_PATH+"account/password";

    String CREW_MEMBER_ADD_URL_PATH = API_URL_PATH + "timekeeping/crew/members";
    /**
     * The %s receives a complete query string with no key of its own around it, so the value must
     * supply its own key=value pairs.
     */
    String CREW_MEMBER_REMOVE_URL_PATH = API_URL_PATH + "timekeeping/crew/members?%s";
    /**
     * Formats one id pair, e.g. 7 gives userIds=7&; the trailing ampersand lets several such
     * pieces be joined back to back into one query string.
     */
    String CREW_MEMBER_IDS = "userIds=%s&";
    /**
     * The %d placeholders are page_index then page_size, so formatting with 0 and 25 gives
     * ...search?page_index=0&page_size=25; a non-integer argument makes String.format throw
     * IllegalFormatConversionException.
     */
    String CREW_MEMBER_SEARCH_URL_PATH =
            API_URL_PATH + "timekeeping/crew/members/search?page_index=%d&page_size=%d";
    /**
     * Argument order is column, value, index, size; String.format inserts the column and value
     * text exactly as given, with no URL encoding.
     */
    String CREW_MEMBER_SEARCH_WITH_COLUMN_URL_PATH =
            API_URL_PATH + "timekeeping/crew/members/search?search_column=%s&search_value=%s&page_index=%d&page_size=%d";

    String CREW_TIMEKEEPING_END_SUBMIT_URL_PATH = API_URL_PATH + "timekeeping/crew/submit/end";
    String CREW_TIMEKEEPING_START_SUBMIT_URL_PATH = API_URL_PATH + "timekeeping/crew/submit/start";

    /**
     * Same mid-segment pattern as the form upload template: with BINARY_URL_TYPE_IMAGE it yields
     * /api/v1/timekeeping/crew/uploadreferenceimageurl.
     */
    String CREW_TIMEKEEPING_URLS_REQUEST_URL_PATH = API_URL_PATH + "timekeeping/crew/uploadreference%surl";
    /**
     * Like the crew member removal path, the %s takes a whole ready-made query string.
     */
    String CREW_TIMEKEEPING_URL_REQUEST_URL_PATH = API_URL_PATH + "timekeeping/crew/submit/statuses?%s";

    /**
     * The three custom-list templates take the list id through %d, which accepts int or long,
     * matching the long customListId parameters below.
     */
    String CUSTOM_LIST_DATA_URL_PATH = API_URL_PATH + "custom-lists/getdata/%d";
    String CUSTOM_LIST_DEFINITION_URL_PATH = API_URL_PATH + "custom-lists/definitions/%d";
    String CUSTOM_LIST_UNIQUE_DATA_URL_PATH = API_URL_PATH + "custom-lists/get-unique-data/%d";

    String DEBUG_URL_REQUEST_URL_PATH = API_URL_PATH + "log";

    String EULA_ACCEPT_URL_PATH = API_URL_PATH + "eula/accept";
    String EULA_IS_ACCEPTED_URL_PATH = API_URL_PATH + "eula/isaccepted";
    /**
     * The %s is the culture text, e.g. en-US gives /api/v1/eula?culture=en-US;
     * PASSWORD_POLICY_PATH takes its culture the same way.
     */
    String EULA_URL_PATH = API_URL_PATH + "eula?culture=%s";
    String EVENT_SUBMIT_URL_PATH = API_URL_PATH + "events";

    /**
     * A single %d for the numeric id; MODULE_URL_PATH, TIMEKEEPING_MODULE_URL_PATH and
     * GET_SINGLE_CREW_TIMEKEEPING_STATE_URL_PATH follow the same pattern.
     */
    String FORM_MODULE_URL_PATH = API_URL_PATH + "form/active/id/%d";
    String FORM_SUBMIT_URL_PATH = API_URL_PATH + "form/submit";
    String FORM_TRANSFER_USERS_REQUEST_URL_PATH = API_URL_PATH + "form/users";

    String GET_TIMEKEEPING_STATE_URL_PATH = API_URL_PATH + "timekeeping/state";
    String GET_CREW_TIMEKEEPING_STATE_URL_PATH = API_URL_PATH + "timekeeping/crew/state";
    String GET_SINGLE_CREW_TIMEKEEPING_STATE_URL_PATH = API_URL_PATH + "timekeeping/crew/state/%d";
    String GPS_SETTINGS_URL_PATH = API_URL_PATH + "gps/settings";

    /**
     * Two placeholders, a number then a string, e.g. 12 and fr give /api/v1/forms/langpack/12/fr;
     * passing them the other way round throws IllegalFormatConversionException.
     */
    String LANGUAGE_PACK_URL_PATH = API_URL_PATH + "forms/langpack/%d/%s";
    String LOCATION_SUBMIT_URL_PATH = API_URL_PATH + "gps/submit";

    String MESSAGES_DELETE_URL_PATH = API_URL_PATH + "messages/delete";
    String MESSAGES_READ_URL_PATH = API_URL_PATH + "messages/markasread";
    String MESSAGES_REQUEST_URL_PATH = API_URL_PATH + "messages";
    /**
     * Same text as MESSAGES_REQUEST_URL_PATH, so the two requests cannot be told apart by their
     * path alone.
     */
    String MESSAGES_SUBMIT_URL_PATH = API_URL_PATH + "messages";
    String MESSAGES_UNREAD_URL_PATH = API_URL_PATH + "messages/markasunread";

    String MODULE_URL_PATH = API_URL_PATH + "module/%d";
    String MODULES_GROUPS_REQUEST_URL_PATH = API_URL_PATH + "modules/groups";
    String MODULES_URL_PATH = API_URL_PATH + "modules";
    String MODULES_USERS_REQUEST_URL_PATH = API_URL_PATH + "modules/users";

    String ORDERS_REQUEST_URL_PATH = API_URL_PATH + "orders";
    /**
     * Same mid-segment %s pattern as the form and timekeeping upload templates, under orders/.
     */
    String ORDER_BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "orders/upload%surl";
    String ORDER_BINARY_DATA_URL_REQUEST_URL_PATH = API_URL_PATH + "orders/binaries";
    String ORDER_STATUS_URL_PATH = API_URL_PATH + "orders/submit/start";
    String ORDER_STATUS_FORM_URL_PATH = API_URL_PATH + "orders/submit/form";
    String ORDERS_SUBMIT_URL_PATH = API_URL_PATH + "orders/submit";

    String PAYMENTS_SETUP_URL_PATH = API_URL_PATH + "payments/setup";
    /**
     * The %d is the payment id, matching the long paymentId of captureStripePaymentIntent and
     * updateStripePaymentIntent; the capture path adds /capture after it.
     */
    String PAYMENTS_STRIPE_INTENT_CAPTURE_URL_PATH = API_URL_PATH + "payments/stripe/%d/capture";
    String PAYMENTS_STRIPE_INTENT_UPDATE_URL_PATH = API_URL_PATH + "payments/stripe/%d";
    String PAYMENTS_STRIPE_INTENT_URL_PATH = API_URL_PATH + "payments/stripe";
    String PAYMENTS_STRIPE_TOKEN_URL_PATH = API_URL_PATH + "payments/stripe/token";
    String PASSWORD_STATUS_PATH = API_URL_PATH+"account/password/status";
    String PASSWORD_POLICY_PATH = API_URL_PATH+"account/passwordpolicy?culture=%s";
    /**
     * Two %s placeholders with nothing between them, so the values are joined directly, e.g. a and
     * b give /api/v1/push/ab; PUSH_UPDATE_REG_URL_PATH is the identical template.
     */
    String PUSH_DELETE_REG_URL_PATH = API_URL_PATH + "push/%s%s";
    /**
     * The %s directly follows createid, so any separator must be part of the value itself.
     */
    String PUSH_REG_URL_PATH = API_URL_PATH + "push/createid%s";
    String PUSH_UPDATE_REG_URL_PATH = API_URL_PATH + "push/%s%s";

    /**
     * The username is inserted by String.format as given, without URL encoding.
     */
    String RESET_PASSWORD_REQUEST_URL_PATH = API_URL_PATH + "account/resetpassword?username=%s";

    String SETUP_URL_PATH = API_URL_PATH + "setup";
    String SIGNOUT_URL_PATH = API_URL_PATH + "account/signout";

    String TIMEKEEPING_END_SUBMIT_URL_PATH = API_URL_PATH + "timekeeping/submit/end";
    String TIMEKEEPING_START_SUBMIT_URL_PATH = API_URL_PATH + "timekeeping/submit/start";
    String TIMEKEEPING_BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "timekeeping/upload%surl";
    String TIMEKEEPING_MODULE_URL_PATH = API_URL_PATH + "timekeeping/id/%d";
    String TIMEKEEPING_SUBMIT_URL_PATH = API_URL_PATH + "timekeeping/submit";

    String USERS_REQUEST_URL_PATH = API_URL_PATH + "users";

    String UTC_TIME_URL_PATH = API_URL_PATH+"currenttime";

    // API Calls
    void changePassword(String oldPassword, String newPassword, String sessionId, String tag, RequestListener listener);
    /**
     * Unlike most calls here, tag and listener come first and the payload last; removeCrewMembers
     * keeps the same order.
     */
    void addCrewMembers(String tag, RequestListener listener, CrewMemberAddRequest request);
    /**
     * Takes only a tag and no listener; JsonStringRequest sets this kind of tag on each Volley
     * request it builds, and Volley cancels queued requests by matching tags.
     */
    void cancelAll(String tag);
    void captureStripePaymentIntent(long paymentId, String tag, RequestListener listener);
    /**
     * amount is an int and entityId a long; receiptEmail and tag are adjacent Strings, so swapping
     * them still compiles.
     */
    void createStripePaymentIntent(int amount, String currency, boolean setupFutureUsage, int entityType, long entityId, String receiptEmail, String tag, RequestListener listener);
    void deletePushReg(PushRegItem pushRegItem, String tag, RequestListener listener);
    /**
     * The five download calls take a Context and a tag but no listener, so the caller gets no
     * completion callback from them.
     */
    void downloadGpsSettings(final Context context, final String tag);
    void downloadMessages(final Context context, final String tag);
    void downloadOrders(final Context context, final String tag);
    void downloadTransfers(final Context context, final String tag);
    void downloadUsers(final Context context, final String tag);
    void getActiveTransfers(String tag, RequestListener listener, boolean ignoreErrors);
    void getBinaryUrls(TransportItem item, String tag, RequestListener listener);
    void getCompanyLogo(String tag, RequestListener listener);
    /**
     * After the tag, the parameters follow the column search template's order: column, value, page
     * index, page size, then the listener.
     */
    void getCrewMembersSearchData(String tag, String searchColumn, String searchValue, int pageIndex, int pageSize, RequestListener listener);
    /**
     * Four booleans in a row, ordered ignoreErrors, forceStateUpdate, runOnNewThread,
     * fallbackToTimekeeping; swapping any two still compiles.
     */
    void getCrewTimekeepingState(String tag, RequestListener listener, boolean ignoreErrors, boolean forceStateUpdate, boolean runOnNewThread, boolean fallbackToTimekeeping);
    void getCustomList(long customListId, String tag, RequestListener listener);
    /**
     * Here the tag comes first, before the list id, unlike getCustomList.
     */
    void getCustomListData(String tag, long customListId, boolean isUnique, CustomListRequest customListRequest, RequestListener listener);
    void getDebugUrl(TransportItem item, String tag, RequestListener listener);
    void getEula(String tag, RequestListener listener);
    void getEulaIsAccepted(String tag, RequestListener requestListener);
    void getFormBinary(String serviceUrl, String tag, BinaryTag binaryTag, RequestListener listener);
    /**
     * createdUtc, binaryIds and binaryDataType come before tag and listener, and moduleType comes
     * last, after the listener.
     */
    void getFormBinaryUrl(long entityId, CustomDateTime createdUtc, List<String> binaryIds,
            int binaryDataType, String tag, RequestListener listener,
            IDataAccess.BinaryModuleType moduleType);
    void getGpsSettings(String tag, RequestListener listener);
    void getGroups(String tag, RequestListener listener);
    void getItemStatus(TransportItem item, String tag, RequestListener listener);
    /**
     * culture comes first and ignoreErrors last, after the listener.
     */
    void getLanguagePacks(String culture, ModuleList moduleList, String tag, RequestListener listener,
                          boolean ignoreErrors);
    void getMessages(String tag, RequestListener listener, boolean ignoreErrors);
    void getModule(long moduleId, String tag, RequestListener listener);
    void getModuleAndData(long moduleId, ModuleType moduleType, String tag, RequestListener listener);
    void getModuleIcons(String tag, RequestListener listener);
    void getModuleList(String tag, RequestListener listener);
    void getModules(String tag, RequestListener listener);
    void getOrders(String tag, RequestListener listener, boolean ignoreErrors);
    void getPasswordPolicy(String culture, String tag, RequestListener listener);
    void getPasswordStatus(String tag, RequestListener listener);
    void getPaymentsSetup(String tag, RequestListener listener);
    void getPushRegId(PushRegItem pushRegItem, String tag, RequestListener listener);
    void getSetup(String tag, RequestListener listener);
    /**
     * Same leading parameters as getTimekeepingState, with the user id added at the end.
     */
    void getSingleCrewTimekeepingState(String tag, RequestListener listener, boolean ignoreErrors, boolean forceStateUpdate, long userId);
    void getStripeToken(String tag, RequestListener listener);
    void getTimekeepingState(String tag, RequestListener listener, boolean ignoreErrors, boolean forceStateUpdate);
    void getTransferUsers(List<Integer> userIds, List<Long> groupIds, String tag, RequestListener listener);
    void getUsers(String tag, RequestListener listener);
    void getUtcTime(String tag, RequestListener listener);
    /**
     * The only method here that returns a value instead of being void.
     */
    boolean isLoginAndSetupInProgress();
    /**
     * Note the argument order: passCodeEnabled comes before securityRooted, and the tag comes just
     * before the listener.
     */
    void login(String userName, String password, CustomDateTime dateTime, Location location,
               boolean passCodeEnabled, boolean securityRooted, String tag, RequestListener listener);
    /**
     * Same order as login, with skipLogin added before the tag.
     */
    void loginAndSetup(String userName, String password, CustomDateTime dateTime,
                       Location location, boolean passCodeEnabled, boolean rooted,
                       boolean skipLogin, String tag, RequestListener listener);
    /**
     * Tag first, listener second and the ids last, as a primitive long array.
     */
    void removeCrewMembers(String tag, RequestListener listener, long[] crewIds);
    void resetPassword(String userName, String tag, RequestListener listener);
    void sendCarrierInfo(String info, String tag, RequestListener listener);
    /**
     * The only setter here; its IDataAccess type also supplies the nested BinaryModuleType used by
     * getFormBinaryUrl.
     */
    void setDataAccess(IDataAccess dataAccess);
    void setEulaAccepted(int eulaVersion, String tag, RequestListener listener);
    void signOut(CustomDateTime dateTime, Location location, String tag, RequestListener listener);
    /**
     * The submit calls share one shape: a TransportItem, then a tag, then a listener.
     */
    void submitBinaryData(TransportItem item, String tag, RequestListener listener);
    void submitCrewTimekeepingData(TransportItem item, String tag, RequestListener listener);
    void submitDebugData(TransportItem item, String tag, RequestListener listener);
    void submitEventData(TransportItem item, String tag, RequestListener listener);
    void submitFormData(TransportItem item, String tag, RequestListener listener);
    void submitLocationData(TransportItem item, String tag, RequestListener listener);
    void submitMessageData(TransportItem item, String tag, RequestListener listener);
    void submitMessageUpdateData(TransportItem item, String tag, RequestListener listener);
    void submitOrderStatusData(TransportItem item, String tag, RequestListener listener);
    void submitOrderStatusFormData(TransportItem item, String tag, RequestListener listener);
    void submitOrderUpdateData(TransportItem item, String tag, RequestListener listener);
    void submitTimekeepingData(TransportItem item, String tag, RequestListener listener);
    void updatePushReg(PushRegItem pushRegItem, String tag, RequestListener listener);
    /**
     * amount is an int, as in createStripePaymentIntent; paymentMethodId and tag are adjacent
     * Strings.
     */
    void updateStripePaymentIntent(long paymentId, int amount, String currency, String paymentMethodId, String tag, RequestListener listener);
}
