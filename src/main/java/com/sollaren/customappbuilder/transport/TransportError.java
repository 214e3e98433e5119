/*
 * Models an error from a server call or a failed request: an HTTP status in responseCode, plus a
 * server error code string and message. Instances come from fromJson or fromXml on a response
 * body, or from the constructors. The is… predicates match a status against one of the code
 * constants so callers can branch on it. toString turns the same pairs into a localized user
 * message and logs the error on each call. The class is also its own Gson exclusion strategy, so
 * only responseCode, Code and Message are read or written as JSON.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.Request;
import com.att.workforcemanager.sec.R;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TransportError implements ExclusionStrategy {

    private static final Logger Log = LoggerFactory.getLogger(TransportError.class);

    /**
     * Codes are strings because they are compared with Code.equals, so the match is exact text:
     * "01" would not match INTERNAL_SERVER_ERROR. A code means something only together with the
     * status it is paired with in the predicates and in toString.
     */
    public static final String INTERNAL_SERVER_ERROR = "1";
    public static final String SERVICE_IS_UNAVAILABLE = "2";
    public static final String UNAUTHORIZED = "3";
    public static final String BAD_CREDENTIALS_DATA = "4";
    public static final String NO_USER_AGENT_HEADER = "5";
    public static final String INCORRECT_USER_AGENT_HEADER_VALUE = "6";
    public static final String CLIENT_APPLICATION_IS_NOT_SUPPORTED = "7";
    public static final String CLIENT_PLATFORM_IS_NOT_SUPPORTED = "8";
    public static final String COMPANY_NOT_FOUND = "9";
    public static final String THEME_NOT_FOUND = "10";
    public static final String REQUESTED_FORM_NOT_FOUND = "11";
    public static final String REQUESTED_MODULE_IS_NOT_FORM_MODULE = "12";
    public static final String SESSION_COUNTER_OVERFLOWED = "13";
    public static final String NO_DATA = "14";
    public static final String INVALID_PROCESSING_ID = "15";
    public static final String STATUS_RECORD_NOT_FOUND = "16";
    public static final String INVALID_CRITERIA_TO_GET_UPLOAD_IMAGE_URLS = "17";

    public static final String NO_ORDER_JOB_STATUS_ID = "28";
    public static final String INVALID_DEVICE_SERIAL_NUMBER = "29";
    public static final String DEVICE_SN_REQUIRED = "30";
    public static final String GPS_INVALID_INPUT = "31";
    public static final String DEVICE_AND_USER_NOT_ASSOCIATED = "32";
    public static final String NO_EULA = "33";
    public static final String ACCEPT_EULA_INVALID_INPUT = "34";
    public static final String GET_EULA_INVALIED_INPUT = "35";
    public static final String PAYMENTS_NOT_ENABLED = "36";
    public static final String CULTURE_NOT_FOUND = "38";
    public static final String EMPTY_MODULE_DEFINITION = "39";
    public static final String USER_NOT_REGISTERED = "40";
    public static final String USER_status_NOT_SUPPORTED = "41";
    public static final String INVALID_CARRIER_INFO = "42";
    public static final String DEVICE_NOT_FOUND = "43";
    public static final String INVALID_AUDIO_URL_CRITIERA = "44";
    public static final String NO_USERS_OR_GROUPS = "45";
    public static final String NO_BINARY_DATA_IDS = "46";
    public static final String MISSING_SESSION_CLAIM = "47";
    public static final String NO_ACTIVE_SESSION = "48";
    public static final String INVALID_EVENT_TYPE = "49";
    /**
     * The private codes are used only by this class's predicates and by toString.
     */
    private static final String MODULE_NOT_AVAILABLE_FOR_USER = "50";
    private static final String OLD_PASSWORD_INVALID = "51";
    private static final String NEW_PASSWORD_INVALID = "52";
    public static final String CHANGE_PASSWORD_INPUT_INVALID = "53";
    private static final String CHANGE_PASSWORD_ACCOUNT_LOCKED = "54";
    public static final String CUSTOM_LIST_DEFINITION_NOT_EXIST = "56";
    public static final String CUSTOM_LIST_FILTER_NOT_TEXT = "57";

    public static final String INVALID_PAGE_INDEX = "58";
    public static final String INVALID_PAGE_SIZE = "59";
    public static final String CUSTOM_LIST_REQUEST_BODY_NOT_EXIST = "64";
    public static final String CUSTOM_LIST_INVALID_FILTER_CONDITION = "65";
    public static final String BINARY_UPLOAD_TOO_LARGE = "62";
    public static final String MOBILE_PAYMENTS_NOT_ENABLED= "67";
    public static final String STRIPE_ACCOUNTID_EMPTY = "68";
    public static final String PAYMENT_AMOUNT_IS_LESS_THAN_ZERO = "69";
    public static final String PAYMENT_HAS_WRONG_CAPTURE_METHOD = "70";
    public static final String PAYMENT_CURRENCY_NOT_SUPPORTED = "71";

    public static final String CREW_TIMEKEEPING_IMAGE_INVALID_UPLOAD_CRITERIA = "73";
    public static final String CREW_TIMEKEEPING_AUDIO_INVALID_UPLOAD_CRITERIA = "74";
    public static final String CREW_TIMEKEEPING_FEATURE_NOT_ENABLED = "75";
    public static final String TIMEKEEPING_MODULE_CREW_ENABLED_NOT_SET = "76";
    public static final String CREW_TIMEKEEPING_NOT_ACTIVE_OR_LEADER= "78";
    public static final String CREW_TIMEKEEPING_INVALID= "79";
    public static final String CREW_TIMEKEEPING_ADD_MEMBER_CANNOT_BE_LEADER = "80";
    public static final String CREW_TIMEKEEPING_MAX_SIZE = "81";
    public static final String CREW_TIMEKEEPING_MEMBER_MUST_BE_ACTIVE = "82";
    public static final String CREW_TIMEKEEPING_INVALID_SEARCH_COLUMN = "83";
    public static final String CREW_TIMEKEEPING_FORBIDDEN = "84";
    /**
     * The 99x codes are matched only together with status 403 in toString and isPasswordExpired.
     */
    public static final String INVALID_DEVICE_SERIAL_NUM = "998";
    public static final String INVALID_REFRESH_TOKEN = "997";
    public static final String SETUP_NOT_COMPLETED = "995";
    public static final String DEVICE_ROOTED = "993";
    public static final String PASSCODE_DISABLED = "992";
    public static final String ACCOUNT_LOCKED = "996";
    public static final String PASSWORD_EXPIRED = "994";
    public static final String INVALID_CLIENT_TIME_TAG = "999";

    private static final String LANGUAGE_PACK_NOT_FOUND = "37";

    public static final String MESSAGES_INVALID_INPUT = "21";
    public static final String MESSAGES_DELETE_INVALID_INPUT = "22";
    public static final String MESSAGES_MARK_READ_INVALID_INPUT = "23";
    public static final String MESSAGES_MARK_UNREAD_INVALID_INPUT = "24";
    public static final String PUSH_REG_CREATE_INVALID_INPUT = "25";
    public static final String PUSH_REG_DELETE_INVALID_INPUT = "26";
    private static final String PUSH_REG_ID_EXPIRED = "27";

    public static final String DEBUG_INVALID_INPUT = "19";
    public static final String USER_IS_INACTIVE = "18";
    public static final String NO_MOBILE_PERMISSION = "20";
    /**
     * The capitalized names are what Gson uses as JSON keys, for example "Code" and "Message". The
     * exclusion strategy keeps only Code, Message and responseCode, so PasswordLifetime and
     * EmailAddress are filled only through their setters, never by fromJson.
     */
    private String PasswordLifetime, Code, Message, EmailAddress;
    private boolean binarySubmissionError, hasTemporaryPassword;
    private Request<?> request;
    private Context context = null;
    private Exception exception = null;

    /**
     * 0 means there was no HTTP response, as with the exception constructor. toString adds no
     * "(status,code)" suffix when it is 0.
     */
    private int responseCode = 0;

    /**
     * Code and Message start as "" so the predicates' Code.equals calls work even when the JSON
     * has no such key. Gson uses this constructor and then overwrites only the keys that are
     * present. It is also the instance handed to Gson as the exclusion strategy.
     */
    public TransportError() {
        Code = "";
        Message = "";
    }

    /**
     * De-serialize a TransportError from a Json string.
     *
     * @param json The string to be de-serialized
     * @return The de-serialized instance of TransportError
     */
    public static TransportError fromJson(String json) {

        GsonBuilder builder = new GsonBuilder();
        // A fresh instance acts only as the strategy. Limiting Gson to three fields keeps it away
        // from context, request and exception.
        builder.setExclusionStrategies(new TransportError());
        Gson gson = builder.create();

        // JSON keys must match the field names exactly, e.g.
        // {"Code":"3","Message":"...","responseCode":401}; any field not in the JSON keeps its
        // constructor value.
        return gson.fromJson(json, TransportError.class);
    }

    /**
     * De-serialize a TransportError from an Xml string.
     *
     * @param xml The string to be de-serialized
     * @return The de-serialized instance of TransportError
     * @throws XmlPullParserException xmlPullParser Exception
     * @throws IOException            IOException
     */
    public static TransportError fromXml(String xml) throws XmlPullParserException, IOException {

        // Look for the <Error> node before parsing; parsing starts at that node.
        int index = xml.indexOf("<Error>");

        // indexOf gives -1 when the tag is absent. This raises an IllegalArgumentException, which
        // is not one of the declared checked exceptions.
        if (index == -1) {
            throw new IllegalArgumentException("Missing <Error> element");
        }

        TransportError error = new TransportError();

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(false);

        XmlPullParser parser = parserFactory.newPullParser();
        // Parsing starts at <Error>, so anything before it is dropped, such as an XML declaration
        // or an enclosing element's start tag.
        parser.setInput(new StringReader(xml.substring(index)));


        // Walks every event up to the end of the input. A Code or Message element at any depth
        // sets the matching field, and a later one overwrites an earlier one. responseCode stays 0
        // because the XML carries no status.
        int next = parser.next();
        String elementName;

        while (next != XmlPullParser.END_DOCUMENT) {

            if (next == XmlPullParser.START_TAG) {
                elementName = parser.getName();

                if (elementName.equals("Code")) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the parser.next() below moves on past it.
                    error.Code = parser.nextText();
                } else if (elementName.equals("Message")) {
                    error.Message = parser.nextText();
                }
            }

            next = parser.next();
        }

        return error;
    }

    /**
     * Writes the one-line summary at debug level, then the exception's stack at error level if one
     * was attached.
     */
    public void log() {
        Log.debug(toErrorString());

        if (exception != null) {
            Log.error("", exception);
        }
    }

    /**
     * No class is excluded as a whole; field-level filtering below does all the work.
     */
    @Override
    public boolean shouldSkipClass(Class<?> paramClass) {
        return false;
    }

    /**
     * Skips every field declared in TransportError except responseCode, Code and Message; fields
     * declared in other classes are never skipped. Static constants are left out by Gson by
     * default, so toJson produces just those three keys.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // returns true indicating this particular field should be skipped
        return field.getDeclaringClass() == TransportError.class &&
                !(field.getName().equals("responseCode") ||
                        field.getName().equals("Code") ||
                        field.getName().equals("Message"));
    }

    /**
     * Serialize the current instance to a Json string.
     *
     * @return The serialized string
     */
    public String toJson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new TransportError());
        // The class passed is the runtime class, so Gson serializes this object's fields under the
        // same three-field filter used by fromJson.
        return Utilities.encodeUtf8(builder.create().toJson(TransportError.this, getClass()));
    }

    @Override
    public String toString() {

        // Instances from fromJson, fromXml or the no-arg constructor have no context, so the
        // application context is looked up here.
        if (context == null) {
            context = MainApp.getAppContext();
        }

        // Logging here means every toString call writes to the log, including implicit calls from
        // string concatenation.
        log();

        String message;
        // replaceable fills a %s in the chosen string, if it has one. It stays "" except in the
        // network and fallback branches, where it may hold "(status,code)".
        String replaceable = "";

        // Branches are tried in order and the first match wins. Each one needs both the status and
        // the code, so the same code under another status falls through. For example, 400 with
        // Code "3" skips the 401 branch and ends in the fallback as "(400,3)".
        if (responseCode == 400 && Code.equals(USER_NOT_REGISTERED)) {
            message = context.getResources().getString(R.string.invalid_user_name);
        } else if (responseCode == 400 && Code.equals(OLD_PASSWORD_INVALID)) {
            message = context.getResources().getString(R.string.old_password_invalid);
        } else if (responseCode == 400 && Code.equals(NEW_PASSWORD_INVALID)) {
            message = context.getResources().getString(R.string.new_password_invalid);
        } else if (responseCode == 400 && Code.equals(CHANGE_PASSWORD_ACCOUNT_LOCKED)) {
            message = context.getResources().getString(R.string.account_locked_2);
        } else if (responseCode == 401 && Code.equals(UNAUTHORIZED)) {
            message = context.getResources().getString(R.string.invalid_credentials);
        } else if (responseCode == 403 && Code.equals(PASSWORD_EXPIRED)) {
            message = context.getString(R.string.password_expired);
        } else if (responseCode == 403 && Code.equals(INVALID_REFRESH_TOKEN)) {
            message = context.getResources().getString(R.string.login_session_expired);
        } else if (responseCode == 403 && Code.equals(ACCOUNT_LOCKED)) {
            message = context.getResources().getString(R.string.account_locked);
        } else if ((responseCode == 403 || responseCode == 400) && Code.equals(USER_IS_INACTIVE)) {
            message = context.getResources().getString(R.string.inactive_user);
        } else if (responseCode == 403 && Code.equals(NO_MOBILE_PERMISSION)) {
            message = context.getResources().getString(R.string.no_mobile_permission);
        } else if (responseCode == 403 && Code.equals(INVALID_CLIENT_TIME_TAG)) {
            message = context.getResources().getString(R.string.invalid_client_timetag);
        } else if (responseCode == 403 && Code.equals(SETUP_NOT_COMPLETED)) {
            message = context.getResources().getString(R.string.setup_not_completed);
        } else if (responseCode == 403 && Code.equals(PASSCODE_DISABLED)) {
            message = context.getResources().getString(R.string.passcode_disabled);
        } else if (responseCode == 403 && Code.equals(DEVICE_ROOTED)) {
            message = context.getResources().getString(R.string.device_rooted);
        } else if (responseCode == 410 && Code.equals(CLIENT_APPLICATION_IS_NOT_SUPPORTED)) {
            message = context.getResources().getString(R.string.client_expired);
        } else if (responseCode == 410 && Code.equals(CLIENT_PLATFORM_IS_NOT_SUPPORTED)) {
            message = context.getResources().getString(R.string.platform_expired);
        } else if (responseCode == 503 && Code.equals(SERVICE_IS_UNAVAILABLE) || TransportRetryPolicy.isNetworkException(exception)) {
            // The device's network state decides between the no-network text and the retry text.
            if (!NetworkMonitor.getInstance().isNetworkDataAvailable()) {
                message = context.getResources().getString(R.string.no_network);
            } else {
                message = context.getResources().getString(R.string.retryable_error);

                // Don't include parentheses if the error is not server
                if (responseCode == 503) {
                    replaceable = String.format(Locale.US, "(%d,%s)", responseCode, Code);
                }
            }
        } else if (isMobilePaymentsFeatureNotEnabled()) {
            message=context.getResources().getString(R.string.payment_not_enabled_error);
        }else if(isStripAccountIdIsEmpty()){
            message=context.getResources().getString(R.string.payment_strip_account_not_valid_error);
        } else if(isPaymentAmountLessThanZero()){
            message=context.getResources().getString(R.string.payment_amount_less_than_zero);
        } else if(isPaymentCaptureMethodWrong()){
            message=context.getResources().getString(R.string.payment_capture_method_wrong);
        } else if(isPaymentCurrencyNotSupported()){
            message=context.getResources().getString(R.string.payment_currency_not_supported);
        } else if (isCrewTimekeepingNotEnabledError()) {
            message = context.getResources().getString(R.string.crew_timekeeping_not_enabled);
        } else if (isNotCrewLeaderError()) {
            message = context.getResources().getString(R.string.crew_timekeeping_not_crew_leader);
        }
        else {
            // Fallback for every other combination, such as 500 with Code "1", which gives
            // "(500,1)".
            message = context.getResources().getString(R.string.fatal_error);

            // Don't include parentheses if the error is not server
            if (responseCode != 0) {
                replaceable = String.format(Locale.US, "(%d,%s)", responseCode, Code);
            }
        }

        // Locale.US keeps the digits in ASCII. trim removes the space left over when the
        // placeholder is filled with "".
        return String.format(Locale.US, message, replaceable).trim();
    }

    public TransportError(Context context, int responseCode, String code, String message) {
        this.context = context;
        this.responseCode = responseCode;
        Code = code;
        Message = message;
    }

    /**
     * Chains with status 0 and Code "", so every code predicate is false and toString goes to the
     * network branch or the fallback. Message takes exception.getMessage(), which toErrorString
     * tolerates if it is null.
     */
    public TransportError(Context context, Exception exception) {
        this(context, 0, "", exception.getMessage());
        this.exception = exception;
    }

    /**
     * This constructor does not chain to the no-arg one, so Code and Message stay null here,
     * unlike in the other constructors.
     */
    public TransportError(boolean hasTemporaryPassword) {
        this.hasTemporaryPassword = hasTemporaryPassword;
    }

    public boolean getBinarySubmissionError() {
        return binarySubmissionError;
    }

    public String getCode() {
        return Code;
    }

    public Context getContext() {
        return context;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return Message;
    }

    public String getPasswordLifetime() {
        return PasswordLifetime;
    }

    public Request<?> getRequest() {
        return request;
    }

    /**
     * Gets the response code.
     *
     * @return the response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    public boolean hasTemporaryPassword() {
        return hasTemporaryPassword;
    }

    /**
     * Same test as the invalid-credentials branch in toString.
     */
    public boolean isAccessTokenDeniedError() {
        return responseCode == 401 && Code.equals(UNAUTHORIZED);
    }

    public boolean isCrewMemberCannotBeCrewLeaderError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_ADD_MEMBER_CANNOT_BE_LEADER);
    }

    public boolean isCrewMemberExceedMaxCrewSizeError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_MAX_SIZE);
    }

    public boolean isCrewMemberMustBeActiveError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_MEMBER_MUST_BE_ACTIVE);
    }

    public boolean isCrewMembersRequestInvalidError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_INVALID);
    }

    public boolean isCrewSearchRequestInvalidColumnError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_INVALID_SEARCH_COLUMN);
    }

    public boolean isCrewTimekeepingAudioInvalidUploadCriteriaError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_AUDIO_INVALID_UPLOAD_CRITERIA);
    }

    public boolean isCrewTimekeepingForbidden() {
        return responseCode == 403 && Code.equals(CREW_TIMEKEEPING_FORBIDDEN);
    }

    public boolean isCrewTimekeepingImageInvalidUploadCriteriaError() {
        return responseCode == 400 && Code.equals(CREW_TIMEKEEPING_IMAGE_INVALID_UPLOAD_CRITERIA);
    }

    public boolean isCrewTimekeepingNotEnabledError() {
        return responseCode == 404 && Code.equals(CREW_TIMEKEEPING_FEATURE_NOT_ENABLED);
    }

    /**
     * Combines the two crew checks that toString also tests one after the other.
     */
    public boolean isCrewTimekeepingNotEnabledOrNotCrewLeader() {
        return isCrewTimekeepingNotEnabledError() || isNotCrewLeaderError();
    }

    public boolean isCustomListDefinitionNotExistError() {
        return responseCode == 404 && Code.equals(CUSTOM_LIST_DEFINITION_NOT_EXIST);
    }

    public boolean isCustomListFilterNotTextError() {
        return responseCode == 400 && Code.equals(CUSTOM_LIST_FILTER_NOT_TEXT);
    }

    public boolean isCustomListInvalidFilterCondition() {
        return responseCode == 400 && Code.equals(CUSTOM_LIST_INVALID_FILTER_CONDITION);
    }

    public boolean isCustomListRequestBodyNotExistError() {
        return responseCode == 400 && Code.equals(CUSTOM_LIST_REQUEST_BODY_NOT_EXIST);
    }

    /**
     * Status 403 with code "50", which callers can treat as non-fatal.
     */
    public boolean isIgnorableForbiddenError() {
        return responseCode == 403 && Code.equals(MODULE_NOT_AVAILABLE_FOR_USER);
    }

    public boolean isInternalServerError() {
        return responseCode == 500;
    }

    /**
     * Uses the status alone and ignores Code, so any 400, 404 or 411 counts.
     */
    public boolean isInvalidInputError() {
        return responseCode == 400 || responseCode == 404 || responseCode == 411;
    }

    public boolean isInvalidPageIndexError() {
        return responseCode == 400 && Code.equals(INVALID_PAGE_INDEX);
    }

    public boolean isInvalidPageSizeError() {
        return responseCode == 400 && Code.equals(INVALID_PAGE_SIZE);
    }

    public boolean isLanguagePackNotFoundError() {
        return responseCode == 404 && Code.equals(LANGUAGE_PACK_NOT_FOUND);
    }

    public boolean isMobilePaymentsFeatureNotEnabled() {
        return responseCode == 400 && Code.equals(MOBILE_PAYMENTS_NOT_ENABLED);
    }

    public boolean isNotCrewLeaderError() {
        return responseCode == 403 && Code.equals(CREW_TIMEKEEPING_NOT_ACTIVE_OR_LEADER);
    }

    public boolean isPasswordExpired() {
        return responseCode == 403 && Code.equals(PASSWORD_EXPIRED);
    }

    public boolean isPaymentAmountLessThanZero(){
        return responseCode==400 && Code.equals(PAYMENT_AMOUNT_IS_LESS_THAN_ZERO);
    }

    public boolean isPaymentCaptureMethodWrong(){
        return responseCode==400 && Code.equals(PAYMENT_HAS_WRONG_CAPTURE_METHOD);
    }

    public boolean isPaymentCurrencyNotSupported(){
        return responseCode==400 && Code.equals(PAYMENT_CURRENCY_NOT_SUPPORTED);
    }

    public boolean isPushRegExpired() {
        return responseCode == 410 && Code.equals(PUSH_REG_ID_EXPIRED);
    }

    /**
     * Every 400 except code "62" counts as retryable. For example, 400 with "59" is retryable, but
     * 400 with "62" is not.
     */
    public boolean isRetryableInvalidInputError() {
        return responseCode == 400 && !Code.equals(BINARY_UPLOAD_TOO_LARGE);
    }

    public boolean isStripAccountIdIsEmpty(){
        return responseCode==400 && Code.equals(STRIPE_ACCOUNTID_EMPTY);
    }

    public boolean isTimekeepingCrewEnabledNotSetError() {
        return responseCode == 404 && Code.equals(TIMEKEEPING_MODULE_CREW_ENABLED_NOT_SET);
    }

    /**
     * Uses the generic form-not-found code "11" paired with 404.
     */
    public boolean isTimekeepingModuleNotFound() {
        return responseCode == 404 && Code.equals(REQUESTED_FORM_NOT_FOUND);
    }

    /**
     * Uses the status alone: 401, 403 or 410 with any code.
     */
    public boolean isUnauthroizedOrForbiddenOrGone() {
        return responseCode == 401 || responseCode == 403 || responseCode == 410;
    }

    public void setBinarySubmissionError(boolean binarySubmissionError) {
        this.binarySubmissionError = binarySubmissionError;
    }

    public void setCode(String code) {
        Code = code;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEmailAddress(String emailAddress) {
        this.EmailAddress = emailAddress;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setPasswordLifetime(String passwordLifetime) {
        this.PasswordLifetime = passwordLifetime;
    }

    public void setRequest(Request<?> request) {
        this.request = request;
    }

    /**
     * Sets the response code.
     *
     * @param responseCode the response code
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Null-safe summary for logging, e.g. "ResponseCode: 401 Code: 3 Message: Unauthorized". It is
     * the only member that guards against a null Code or Message.
     */
    public String toErrorString() {
        return String.format(Locale.US, "ResponseCode: %d Code: %s Message: %s", responseCode,
                Code == null ? "" : Code,
                Message == null ? "" : Message);
    }
}
