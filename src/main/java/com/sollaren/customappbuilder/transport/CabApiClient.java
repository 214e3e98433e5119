/*
 * Talks to the app's back-end REST API through a Volley request queue. Each endpoint method builds
 * headers and a URL, queues a GsonRequest, BinaryRequest or string request, and reports back
 * through a RequestListener. Most authenticated calls go through submitRequest, which first
 * refreshes the access token when it is unset or within a minute of expiry. Their error callbacks
 * go through errorHelper, which refreshes the token on a denied-token error and requeues the
 * failed request. Batches such as modules, icons and language packs are queued together and
 * watched by doParallelDownload until all answer, one fails or a size-based timeout passes. Two
 * listener-driven state machines, loginAndSetup and getModuleAndData, chain these calls by storing
 * the next step in a field before each call, so each call's success re-enters the switch;
 * IDataAccess stores results and supplies tokens, the device id and the API domain.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActiveTransfersRequest;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.AuthenticationRequest;
import com.sollaren.customappbuilder.models.AuthenticationResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryDataUrlRequest;
import com.sollaren.customappbuilder.models.BinaryDataUrlResponse;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BooleanResult;
import com.sollaren.customappbuilder.models.CrewMemberAddRequest;
import com.sollaren.customappbuilder.models.CrewMemberSearchResult;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListData;
import com.sollaren.customappbuilder.models.CustomListRequest;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.models.EulaVersion;
import com.sollaren.customappbuilder.models.ExcludeFormDefinition;
import com.sollaren.customappbuilder.models.FormBinaryResponse;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.ItemSubmitResponse;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderBinaryDataUrlRequestItem;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.PasswordChangeRequest;
import com.sollaren.customappbuilder.models.PasswordPolicy;
import com.sollaren.customappbuilder.models.PasswordStatus;
import com.sollaren.customappbuilder.models.PaymentsSetupResponse;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentRequest;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentResponse;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentUpdate;
import com.sollaren.customappbuilder.models.PaymentsStripeTokenResponse;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.ResetPasswordResult;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SignoutRequest;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TransferBinaryDataUrlRequestItem;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferUsersRequest;
import com.sollaren.customappbuilder.models.TransferUsersResponse;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.UtcTimeResponse;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.att.workforcemanager.sec.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state apart from the two state-machine fields; every endpoint method
 * creates its own request and listener, so several independent calls can be queued at once. The
 * class-wide logger is shared by all of them.
 */
public class CabApiClient implements ICabApiClient { private static final Logger Log = LoggerFactory.getLogger(CabApiClient.class);
    /**
     * Seconds subtracted from the stored access-token expiry in submitRequest. A token is
     * refreshed once the current UTC time passes expiry minus this offset, so a token expiring at
     * 12:00:00 is refreshed by any call made after 11:59:00.
     */
    public static final int ACCESS_TOKEN_EXPIRES_OFFSET_SEC = 60;
    /**
     * Used only to size the parallel-download timeout: requests are counted in blocks of this
     * size, and each block is allowed PARALLEL_REQUEST_TIMEOUT.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;
    /**
     * Passed as the skipAuthHeaders argument of addCommonHeaders. Passing NO_AUTH_HEADER (true)
     * omits the Authorization header; the no-argument overload passes its negation (false), so the
     * header is added.
     */
    private static final boolean NO_AUTH_HEADER = true;
    /**
     * Allowance per block of DEFAULT_NETWORK_THREAD_POOL_SIZE requests in doParallelDownload, not
     * per request and not for the whole batch.
     */
    private static final long PARALLEL_REQUEST_TIMEOUT = 90 * 1000; // 90 seconds in ms
    /**
     * Guard for both state machines: each listener counts its own onRequestSuccess calls and
     * throws once the pre-increment count exceeds this value, so at most 101 steps run before the
     * run fails with the max-iterations message.
     */
    private static final int MAX_ITERATION_COUNT = 100;
    /**
     * Current step of loginAndSetup. It starts at FINISHED so isLoginAndSetupInProgress is false
     * before the first run. Each step writes the next value here before issuing its call, because
     * the call's success callback reads it to decide what to do next.
     */
    private int loginAndSetupState = FINISHED;
    /**
     * Step codes shared by both state machines. loginAndSetup walks from EULA_ACCEPTED_CHECK (or
     * GET_SETUP) toward FINISHED or FINISHED_EULA. getModuleAndData uses only GET_MODULE and the
     * later module and data steps. The values only need to be distinct because they are compared
     * in switch statements.
     */
    private static final int EULA_ACCEPTED_CHECK = 0;
    private static final int EULA_DOWNLOAD = 1;
    private static final int GET_SETUP = 2;
    private static final int GET_COMPANY_LOGO = 3;
    private static final int GET_MODULE_LIST = 4;
    private static final int GET_MODULE = 5;
    private static final int GET_MODULES = 6;
    private static final int GET_MODULE_ICONS = 7;
    private static final int SEND_CARRIER_INFO = 8;
    private static final int GET_LANGUAGE_PACKS = 9;
    private static final int GET_GPS_SETTINGS = 10;
    private static final int GET_TIMEKEEPING_STATE = 11;
    private static final int GET_USERS = 12;
    private static final int GET_GROUPS = 13;
    private static final int GET_MESSAGES = 14;
    private static final int GET_ORDERS = 15;
    private static final int GET_FORM_TRANSFERS = 16;
    /**
     * Terminal step: reaching it makes the next success forward the response to the caller and
     * release the wake lock. It is also the idle value that isLoginAndSetupInProgress tests
     * against.
     */
    private static final int FINISHED = 99;
    /**
     * Terminal step used when the EULA is not yet accepted: the EULA is passed back to the caller,
     * but setupFinished is not called.
     */
    private static final int FINISHED_EULA = 100;
    /**
     * Source of tokens, session id, device id, API domain and all persisted results. It can be
     * replaced later through setDataAccess, and every method reads the current value at call time.
     */
    private IDataAccess dataAccess = null;
    /**
     * Current step of getModuleAndData, kept apart from loginAndSetupState so the two machines do
     * not overwrite each other. Because it is a client field and not a listener field, a second
     * getModuleAndData run started before the first ends replaces the first run's step.
     */
    private int getModuleAndDataState = FINISHED;
    /**
     * Queue that runs every network request; cancelAll(tag) on it is how parallel downloads and
     * callers abort the requests sharing a tag.
     */
    private RequestQueue requestQueue = null;
    /**
     * Used for resources, display density, wake locks, security checks and request construction;
     * wake-lock calls always go through getApplicationContext.
     */
    private Context context = null;

    /**
     * Stores the collaborators and turns off Volley's debug logging while setting its log tag to
     * this class name.
     */
    public CabApiClient(Context context,
                        RequestQueue requestQueue,
                        IDataAccess dataAccess) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.dataAccess = dataAccess;
        VolleyLog.setTag(CabApiClient.class.getSimpleName());
        VolleyLog.DEBUG = false;
    }

    /**
     * Builds the header map for authenticated calls: the bearer token from dataAccess plus the
     * common device, user-agent and API-version headers.
     */
    private Map<String, String> addCommonHeaders() {
        return addCommonHeaders(!NO_AUTH_HEADER);
    }

    /**
     * Joins the selected API domain, read from dataAccess on every call, with an endpoint path.
     * Because it is called before String.format in most methods, the format placeholders travel
     * inside the returned string.
     */
    private String buildUrl(String path) {
        String domain = dataAccess.getSelectedCabApiDomain(context);
        // A domain containing this text is returned whole and the path is dropped. Any placeholder
        // the caller meant to fill is then absent, and String.format ignores the extra arguments.
        if (domain.contains("httpstat"))
        {
            return domain;
        }
        return domain + path;
    }

    /**
     * Runs a batch of already-built requests and turns their combined outcome into one callback on
     * requestListener. The requests must have been built with parallelRequestListener as their
     * listener, because only it collects their responses and errors. onRequestSuccessInfo is
     * handed to requestListener on success, which is how getModules passes its list of updated
     * modules to loginAndSetup. When ignoreErrors is true the abort check is skipped and the final
     * callback is always a success.
     */
    private void doParallelDownload(final String name,
                                    final List<Request<?>> requests,
                                    final ParallelRequestListener parallelRequestListener,
                                    final String tag,
                                    final RequestListener requestListener,
                                    final boolean ignoreErrors,
                                    final Object onRequestSuccessInfo,
                                    final boolean noTokenRefresh) {
        Log.debug("doParallelDownload() called - requests: {} name: {}", requests.size(), name);
        // The waiting loop blocks, so it runs in doInBackground on a worker thread. onPostExecute
        // then delivers the result on the main thread.
        AsyncTask<Void, Void, List<TransportError>> asyncTask = new AsyncTask<Void, Void, List<TransportError>>() {
            @Override
            protected List<TransportError> doInBackground(Void... params) {
                try {
                    int requestCount = requests.size();
                    if (requestCount > 0) {
                        final long timeout;
                        // Rounds the request count up to whole blocks of
                        // DEFAULT_NETWORK_THREAD_POOL_SIZE. For 10 requests, floor is 2 and the
                        // remainder is 2, so blocks is 3 and the timeout is 3 × 90,000 = 270,000
                        // ms; for 8 requests it is 2 blocks, or 180,000 ms.
                        int floor = requestCount / DEFAULT_NETWORK_THREAD_POOL_SIZE;
                        int blocks = (requestCount % DEFAULT_NETWORK_THREAD_POOL_SIZE) != 0 ? floor + 1 : floor;
                        timeout = PARALLEL_REQUEST_TIMEOUT * blocks;
                        Log.debug("doParallelDownload(): Timeout value: {}", timeout);

                        // Passes the list with a null single request, so submitRequest queues
                        // every request, after a token refresh unless noTokenRefresh is set.
                        submitRequest(null, requests, tag, parallelRequestListener, noTokenRefresh);
                        // The clock starts after queuing, so the time of any token refresh that
                        // submitRequest starts counts against the timeout.
                        long timerStart = SystemClock.elapsedRealtime();

                        while (true) {
                            // wait must hold the listener's monitor. The error list and response
                            // count are also read under the same lock, so they are consistent with
                            // each other on each pass.
                            synchronized (parallelRequestListener) {
                                // Wait for all parallel requests to finish
                                parallelRequestListener.wait(1000);
                                List<TransportError> errors = parallelRequestListener.getErrors();
                                // With ignoreErrors false, the first recorded error stops the
                                // batch at once instead of waiting for the remaining responses.
                                if (!ignoreErrors && errors.size() > 0) {
                                    // An error with one of the downloads - abort all downloads
                                    Log.debug("doParallelDownload(): Aborting - name: {} errors: {}", name, errors.size());
                                    // Cancels every queued request carrying this tag, including
                                    // requests that other callers queued with the same tag.
                                    requestQueue.cancelAll(tag);
                                    break;
                                }
                                // Success and failure both count as a response, so this also ends
                                // the loop in ignoreErrors mode when some requests failed.
                                if (parallelRequestListener.getResponseCount() == requests.size()) {
                                    // All downloads successful or unsuccessful
                                    Log.debug("doParallelDownload(): Finished - name: {} errors: {} ", name, errors.size());
                                    break;
                                }
                                // Checked only after the error and completion tests. A batch that
                                // finishes in the same pass as the deadline is therefore reported
                                // normally, not as a timeout.
                                if ((SystemClock.elapsedRealtime() - timerStart) > timeout) {
                                    // Parallel download timeout - cancel the outstanding requests
                                    requestQueue.cancelAll(tag);
                                    // Caught a few lines below and recorded as a TransportError,
                                    // so the timeout reaches the caller through the normal error
                                    // path in onPostExecute.
                                    throw new TimeoutException(String.format(Locale.US, "doParallelDownload(): Timeout: %s", name));
                                }
                            }
                        }
                    } else {
                        // An empty list is not treated as a failure: nothing is recorded, so
                        // onPostExecute reports success. The public callers check for an empty
                        // list before calling.
                        Log.error("doParallelDownload(): Nothing to download - name: {}", name);
                    }
                } catch (IOException | TimeoutException | InterruptedException e) {
                    Log.debug("doParallelDownload(): ", e);
                    // Converts the exception into the same error list the requests write to, so
                    // timeouts, interrupts and queueing failures are reported like request errors.
                    parallelRequestListener.addError(new TransportError(context, e));
                }
                return parallelRequestListener.getErrors();
            }

            @Override
            protected void onPostExecute(List<TransportError> errors) {
                // Only the first recorded error is forwarded. With ignoreErrors true, even a batch
                // where every request failed ends in onRequestSuccess carrying
                // onRequestSuccessInfo.
                if (errors.size() > 0 && !ignoreErrors) {
                    requestListener.onRequestError(errors.get(0));
                } else {
                    requestListener.onRequestSuccess(onRequestSuccessInfo);
                }
            }
        };
        // Starts the task with no parameters. doParallelDownload returns at once, and the caller
        // hears back only through requestListener.
        asyncTask.execute();
    }

    /**
     * Shared error path for authenticated requests. On a denied access token it posts the stored
     * refresh token and session id to the token endpoint, saves the new access token, writes it
     * into the failed request's own header map, resets that request and queues it again. The
     * retried request keeps its original listeners, so its result reaches the caller through them.
     * Any other error, or a failed refresh, goes straight to requestListener.
     */
    private void errorHelper(
            final TransportError transportError,
            final String tag,
            final RequestListener requestListener) {
        try {
            // Only this specific error type triggers a refresh. Other 401, 403 or 410 errors that
            // callers route here are passed through unchanged.
            if (transportError.isAccessTokenDeniedError()) {
                Log.debug("Access token denied - requesting new access token");
                String refreshToken = dataAccess.getRefreshToken();
                long sessionId = dataAccess.getSessionId();
                AuthenticationRequest authenticationRequest = new AuthenticationRequest(refreshToken, sessionId);
                String param = authenticationRequest.toString();

                // The token call must not carry the expired bearer token, so the auth header is
                // skipped. It gets the passcode and rooted-device flags from SecurityManager
                // instead.
                Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
                final boolean passcodeEnabled = com.sollaren.customappbuilder.utilities.SecurityManager.checkPasscodeEnabled(context) == 1;
                HeaderUtils.addSecurityHeaders(passcodeEnabled, com.sollaren.customappbuilder.utilities.SecurityManager.checkDeviceRooted(context) == 1, headers);

                AuthenticationErrorHandler errorListener = new AuthenticationErrorHandler();
                GsonRequest<AuthenticationResponse> authRequest = new GsonRequest<>(
                        context,
                        buildUrl("/api/v1/token"),
                        headers,
                        param,
                        Request.Method.POST,
                        "x-www-form-urlencoded",
                        tag,
                        false,
                        true,
                        true,
                        AuthenticationResponse.class,
                        errorListener,
                        new Response.Listener<AuthenticationResponse>() {
                            @Override
                            public void onResponse(AuthenticationResponse authenticationResponse, Map<String, String> customHeaders) {
                                try {
                                    // The token is saved before the retry, so every request built
                                    // after this point picks it up through addCommonHeaders.
                                    dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());
                                    Request request = transportError.getRequest();
                                    // Updates the header map the failed request already holds,
                                    // instead of building a new request, so the same request
                                    // object, with its body and listeners, is queued again.
                                    HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), request.getHeaders());
                                    Log.debug("Reset request");
                                    // Called before requeueing so the same request object can be
                                    // queued a second time.
                                    request.reset();
                                    Log.debug("Queing request again: {}", request.getUrl());
                                    requestQueue.add(request);
                                } catch (AuthFailureError e) {
                                    Log.error("errorHelper(): ", e);
                                    TransportError transportError = new TransportError(context, e);
                                    requestListener.onRequestError(transportError);
                                }
                            }
                        },
                        new Response.Listener<TransportError>() {
                            @Override
                            public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                                // A failed refresh is reported in place of the original error,
                                // which is dropped, and the original request is not retried.
                                Log.error("errorHelper(): {}", transportError.toString());
                                requestListener.onRequestError(transportError);
                            }
                        });
                // The refresh request uses the caller's tag, so cancelAll(tag) also cancels a
                // refresh that is in flight.
                requestQueue.add(authRequest);
            } else {
                // Errors other than a denied token are forwarded unchanged; retry decisions for
                // them stay with the caller.
                requestListener.onRequestError(transportError);
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.error("errorHelper(): ", e);
            requestListener.onRequestError(new TransportError(context, e));
        }
    }

    /**
     * Builds, but does not queue, the request for one form module's active definition. getModules
     * collects it into a parallel batch, so requestListener is that batch's
     * ParallelRequestListener. On success the form is saved through dataAccess and the listener
     * gets null.
     */
    private Request<?> getFormModuleRequest(
            final long companyModuleId,
            final String tag,
            final RequestListener requestListener) throws IOException {
        Log.debug("getFormModuleRequest() called - companyModuleId: {}", companyModuleId);
        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // The module id fills the %d that buildUrl left in the path; Locale.US keeps the digits
        // ASCII whatever the device locale.
        String url = String.format(Locale.US, buildUrl("/api/v1/form/active/id/%d"), companyModuleId);
        GsonRequest<FormModule> request = new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                FormModule.class,
                null,
                new Response.Listener<FormModule>() {
                    @Override
                    public void onResponse(FormModule formModule, Map<String, String> customHeaders) {
                        dataAccess.saveFormModule(context, formModule);
                        requestListener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                        Log.error("getFormModuleRequest(): {}", transportError.toString());
                        // Every failure goes through errorHelper, so a denied token is refreshed
                        // and the request retried inside the batch.
                        errorHelper(transportError, tag, requestListener);
                    }
                });
        return request;
    }

    /**
     * Builds, but does not queue, a request for one module's language pack in one culture. The
     * culture and the module version are saved with the downloaded data. Only getLanguagePacks
     * uses it, inside a parallel batch.
     */
    private Request<?> getLanguagePackRequest(
            final long companyModuleId,
            final String culture,
            final String version,
            final String tag,
            final RequestListener requestListener) throws IOException {
        Log.debug("getLanguagePackRequest() called");
        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // The culture is inserted into the path as given, after the module id.
        String url = String.format(Locale.US, buildUrl("/api/v1/forms/langpack/%d/%s"), companyModuleId, culture);
        GsonRequest<LanguagePackData> request = new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                LanguagePackData.class,
                null,
                new Response.Listener<LanguagePackData>() {
                    @Override
                    public void onResponse(LanguagePackData languagePackData, Map<String, String> customHeaders) {
                        // Saved under module id, culture and version, so packs for different
                        // cultures of the same module are kept separately.
                        dataAccess.saveLanguagePackData(companyModuleId, culture, version, languagePackData);
                        requestListener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                        Log.error("getLanguagePackRequest(): {}", transportError.toString());
                        // Auth errors go through errorHelper for a possible token refresh and
                        // retry. A missing pack counts as success, so modules without a
                        // translation do not fail the batch. Everything else fails the request.
                        if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                            errorHelper(transportError, tag, requestListener);
                        }
                        else if (transportError.isLanguagePackNotFoundError()) {
                            // Language pack not found - ignore
                            requestListener.onRequestSuccess(null);
                        } else {
                            // Ensure that the modules will be downloaded next time
                            dataAccess.setModulesModifiedTime(0);
                            requestListener.onRequestError(transportError);
                        }
                    }
                });
        return request;
    }

    /**
     * Picks an icon URL by screen density and builds, but does not queue, an unauthenticated GET
     * for the bitmap. Returns null when the module has no URL for that density, so getModuleIcons
     * leaves it out of the batch.
     */
    private Request<Bitmap> getModuleIconRequest(
            final Module module,
            final String tag,
            final RequestListener requestListener) {
        String iconUrl = null;
        double density = context.getResources().getDisplayMetrics().density;
        // Densities of 1.5 and up all take the large icon, exactly 1.0 up to 1.5 takes the medium
        // one, and anything lower takes the small one. A 2.625 device uses the large URL; a 1.0
        // device uses the medium URL.
        if (density >= 4.0) {
            // 4.0 -- xxxhdpi
            iconUrl = module.getLargeIconUrl();
        } else if (density >= 3.0) {
            // 3.0 -- xxhdpi
            iconUrl = module.getLargeIconUrl();
        } else if (density >= 2.0) {
            // 2.0 -- xhdpi
            iconUrl = module.getLargeIconUrl();
        } else if (density >= 1.5) {
            // 1.5 -- hdpi
            iconUrl = module.getLargeIconUrl();
        } else if (density >= 1.0) {
            // 1.0 -- mdpi
            iconUrl = module.getMediumIconUrl();
        } else {
            // 0.75 -- ldpi
            iconUrl = module.getSmallIconUrl();
        }
        Log.debug("getModuleIconRequest() called - companyModuleId: {} url: {}",
                module.getCompanyModuleId(),
                iconUrl);
        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }
        // A missing icon is skipped with null instead of failing, so one module without an icon
        // does not stop the others from downloading.
        if (Utilities.isNullOrEmpty(iconUrl)) {
            Log.error("Module icon url is not present - skipping icon request");
            return null;
        }

        // Icon URLs are fetched without the bearer token, and getModuleIcons queues the batch with
        // noTokenRefresh for the same reason.
        Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
        BinaryRequest<Bitmap> request = new BinaryRequest<>(
                context,
                iconUrl,
                headers,
                null,
                null,
                Request.Method.GET,
                false,
                tag,
                Bitmap.class,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap, Map<String, String> customHeaders) {
                        try {
                            // Saving can fail with IOException. That is reported as an error to
                            // the batch listener, although getModuleIcons ignores errors in the
                            // end.
                            dataAccess.saveModuleIcon(bitmap, module.getCompanyModuleId());
                            requestListener.onRequestSuccess(null);
                        } catch (IOException e) {
                            Log.error("getModuleIconRequest(): ", e);
                            TransportError transportError = new TransportError(context, e);
                            requestListener.onRequestError(transportError);
                        }
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                        Log.error("getModuleIconRequest(): {}", transportError.toString());
                        // Errors skip errorHelper, so icon failures are never retried with a
                        // refreshed token.
                        requestListener.onRequestError(transportError);
                    }
                });
        return request;
    }

    /**
     * Returns the query suffix appended to the push endpoints. For builds where isEncoreBased() is
     * false it is always empty. Otherwise each of four known app names maps to one of two appId
     * values, giving "?appId=" plus that value, and any other name gives an empty string.
     */
    private String getPushAppId(String appName) {
        String pushAppId = "";
        if (BuildConfigUtils.isEncoreBased()) {
            // Null marks "no match yet" so the two name checks below can be told apart from a
            // match. It is replaced by an empty string before returning, so callers never get
            // null.
            pushAppId = null;
            if (appName.equals("encoreTw") || appName.equals("encoreTwsecure")) {
                pushAppId = "mwplus";
            }
            else if (appName.equals("encoreBase") || appName.equals("encoreSeccomm")) {
                pushAppId = "encore";
            }
            if (pushAppId != null) {
                pushAppId = String.format("?appId=%s", pushAppId);
            }
            else {
                pushAppId = "";
            }
        }

        return pushAppId;
    }

    /**
     * Builds, but does not queue, the request for one timekeeping module's definition. getModules
     * adds it to the same parallel batch as the form modules. Success saves it through dataAccess;
     * any error goes through errorHelper.
     */
    private Request<?> getTimekeepingModuleRequest(
            final long companyModuleId,
            final String tag,
            final RequestListener requestListener) throws IOException {
        Log.debug("getTimekeepingModuleRequest() called - companyModuleId: {}", companyModuleId);
        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        String url = String.format(Locale.US, buildUrl("/api/v1/timekeeping/id/%d"), companyModuleId);
        GsonRequest<TimekeepingModule> request = new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                TimekeepingModule.class,
                null,
                new Response.Listener<TimekeepingModule>() {
                    @Override
                    public void onResponse(TimekeepingModule timekeepingModule, Map<String, String> customHeaders) {
                        dataAccess.saveTimekeepingModule(timekeepingModule);
                        requestListener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                        Log.error("getTimekeepingModuleRequest(): {}", transportError.toString());
                        errorHelper(transportError, tag, requestListener);
                    }
                });
        return request;
    }

    /**
     * Queues either one request or a list (the single request wins when both are given), first
     * refreshing the access token when needed. The refresh runs as its own queued call. The
     * original request or requests are queued only from its success callback, after the new token
     * has been written into their headers. With noTokenRefresh true, or a token still valid, they
     * are queued at once unchanged.
     */
    private void submitRequest(
            final Request<?> request,
            final List<Request<?>> requests,
            final String tag,
            final RequestListener requestListener,
            final boolean noTokenRefresh) throws IOException {
        CustomDateTime utcNow = CustomDateTime.nowUtc();
        CustomDateTime expiresUtcTime = dataAccess.getAccessTokenExpires();
        // The refresh threshold is one minute before the stored expiry; the unshifted expiry is
        // still used below for the year check and the log.
        CustomDateTime expiresUtcTimeOffset = expiresUtcTime.minusSeconds(ACCESS_TOKEN_EXPIRES_OFFSET_SEC);
        int accessTokenExpiresYear = expiresUtcTime.getYear();

        // The year test forces a refresh when the stored expiry is clearly not a real one, such as
        // an expiry that was never set. Otherwise the token is refreshed once now is past expiry
        // minus 60 seconds. Example: expiry 12:00:00 and now 11:59:30 refreshes; now 11:58:00 does
        // not.
        if (!noTokenRefresh && (accessTokenExpiresYear < 2015 || utcNow.isAfter(expiresUtcTimeOffset))) {
            // Only used for logging; it is negative when the token has already expired.
            long accessTokenExpiresInSec = (expiresUtcTime.getMillis() - utcNow.getMillis()) / 1000;
            Log.debug("Access token will expire in {} seconds - forcing refresh now", accessTokenExpiresInSec);
            String refreshToken = dataAccess.getRefreshToken();
            long sessionId = dataAccess.getSessionId();
            AuthenticationRequest authenticationRequest = new AuthenticationRequest(refreshToken, sessionId);
            String param = authenticationRequest.toString();

            // Like errorHelper, the token call goes out without the current bearer token but with
            // the passcode and rooted-device headers.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            final boolean passcodeEnabled = com.sollaren.customappbuilder.utilities.SecurityManager.checkPasscodeEnabled(context) == 1;
            HeaderUtils.addSecurityHeaders(passcodeEnabled, com.sollaren.customappbuilder.utilities.SecurityManager.checkDeviceRooted(context) == 1, headers);

            AuthenticationErrorHandler errorListener = new AuthenticationErrorHandler();
            GsonRequest<AuthenticationResponse> authRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    param,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    errorListener,
                    new Response.Listener<AuthenticationResponse>() {
                        @Override
                        public void onResponse(
                                AuthenticationResponse authenticationResponse,
                                Map<String, String> customHeaders) {
                            try {
                                dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());

                                // The auth header is written into each request's existing header
                                // map. That map was built with the old token by addCommonHeaders
                                // before submitRequest was called.
                                if (request != null) {
                                    HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), request.getHeaders());
                                    request.reset();
                                    Log.debug("Queing original request: {}", request.getUrl());
                                    requestQueue.add(request);
                                }
                                else if (requests != null) {
                                    // Copies the list into an array before queuing; each element
                                    // gets the new token and is reset before it is added to the
                                    // queue.
                                    Request[] requestArray = requests.toArray(new Request[0]);
                                    for (int i = 0; i < requestArray.length; i++) {
                                        Request<?> queingRequest = requestArray[i];
                                        HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), queingRequest.getHeaders());
                                        queingRequest.reset();
                                        Log.debug("Queing original requests: {}", queingRequest.getUrl());
                                        requestQueue.add(queingRequest);
                                    }
                                }
                                else {
                                    Log.debug("No request(s) to queue");
                                }

                            } catch (AuthFailureError e) {
                                Log.error("submitRequest(): ", e);
                                TransportError transportError = new TransportError(context, e);
                                requestListener.onRequestError(transportError);
                            }
                        }
                    }, new Response.Listener<TransportError>() {
                @Override
                public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                    Log.error("submitRequest(): {}", transportError.toString());
                    requestListener.onRequestError(transportError);
                }
            });
            requestQueue.add(authRequest);
        }
        else {
            // No refresh needed, or refresh disabled: requests go to the queue as built, with the
            // headers they already carry.
            if (request != null) {
                requestQueue.add(request);
            }
            else if (requests != null){
                Request[] requestArray = requests.toArray(new Request[0]);
                for (int i = 0; i < requestArray.length; i++) {
                    Request<?> queingRequest = requestArray[i];
                    requestQueue.add(queingRequest);
                }
            }
        }
    }

    @Override
    public void addCrewMembers(final String tag, final RequestListener listener, CrewMemberAddRequest addRequest) {
        try {
            Log.debug("addCrewMembers() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            // The response class is null and the success callback ignores its argument, so only
            // the status of the call matters.
            final Request<Object> request = new GsonRequest<>(context,
                    buildUrl("/api/v1/timekeeping/crew/members"), headers, addRequest.toJson(), Request.Method.POST, null, tag, true, true, null, null,
                    (o, customHeaders) -> {
                        listener.onRequestSuccess(null);
                    },
                    (transportError, headers1) -> {
                        Log.error("addCrewMembers(): {}", transportError.toString());
                        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            // Marks crew timekeeping as off locally, so other parts of the app can
                            // stop offering crew features after this error.
                            dataAccess.setCrewTimekeepingEnabled(false);
                            listener.onRequestError(transportError);
                        } else if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                            errorHelper(transportError, tag, listener);
                        } else
                            listener.onRequestError(transportError);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("addCrewMembers(): ", e);
            if (listener != null)
                listener.onRequestError(new TransportError(context, e));
        }
    }

    @Override
    public void captureStripePaymentIntent(final long paymentId,
                                           final String tag,
                                           final RequestListener listener) {
        try {
            Log.debug("captureStripePaymentIntent() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            // Uses String.format without an explicit Locale, unlike most URL builders here, so the
            // id is formatted with the default locale.
            final String url = String.format(buildUrl("/api/v1/payments/stripe/%d/capture"), paymentId);
            final Request<Object> request = new GsonRequest<>(context,
                    url, headers, null, Request.Method.POST, null, tag, BuildConfigUtils.isCabInternal(), BuildConfigUtils.isCabInternal(), Object.class, null,
                    (o, customHeaders) -> {
                        listener.onRequestSuccess(null);
                    },
                    (transportError, headers1) -> {
                        Log.error("captureStripePaymentIntent(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("captureStripePaymentIntent(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void changePassword(final String oldPassword,
                               final String newPassword,
                               final String sessionId,
                               final String tag,
                               final RequestListener requestListener) {
        try {
            Log.debug("changePassword() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // Held as BaseModel because only toJson is needed to build the request body.
            final BaseModel passwordChangeRequest = new PasswordChangeRequest(oldPassword, newPassword, sessionId);
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/password"),
                    headers,
                    passwordChangeRequest.toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    false,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("changePassword(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("changePassword(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void createStripePaymentIntent(final int amount,
                                          final String currency,
                                          final boolean setupFutureUsage,
                                          final int entityType,
                                          final long entityId,
                                          final String receiptEmail,
                                          final String tag,
                                          final RequestListener listener) {
        try {
            Log.debug("getStripePaymentIntent() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            // The whole request object is serialised to JSON once, before the request is built,
            // and sent as the POST body.
            final String payment_intent = (new PaymentsStripeIntentRequest(amount, currency, setupFutureUsage, entityType, entityId, receiptEmail)).toJson();
            final Map<String, String> headers = addCommonHeaders();
            final Request<PaymentsStripeIntentResponse> request = new GsonRequest<>(context,
                    buildUrl("/api/v1/payments/stripe"), headers, payment_intent, Request.Method.POST, null, tag,
                    BuildConfigUtils.isCabInternal(), true, PaymentsStripeIntentResponse.class, null,
                    (intentResponse, customHeaders) -> {
                        // The parsed intent response is passed to the caller, not saved, so the
                        // caller owns it from here.
                        listener.onRequestSuccess(intentResponse);
                    },
                    (transportError, headers12) -> {
                        Log.error("createStripePaymentIntent(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("createStripePaymentIntent(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void deletePushReg(
            final PushRegItem pushRegItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("deletePushRegId() called - id: {} userId: {} regId: {}",
                    pushRegItem.getId(),
                    pushRegItem.getUserId(),
                    pushRegItem.getRegId());
            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }

            // The argument is one fixed name, so the suffix depends only on the build flag and
            // that name.
            String pushAppId = getPushAppId("attFedrampcomm");
            // The reg id fills %s and the app-id suffix, possibly empty, follows it directly, as
            // in a path segment ending in ?appId=...
            String url = String.format(Locale.US, buildUrl("/api/v1/push/%s%s"), pushRegItem.getRegId(), pushAppId);
            Map<String, String> headers = addCommonHeaders();
            StringRequest request = new StringRequest(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.DELETE,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response, Map<String, String> customHeaders) {
                            // The local record is removed only after the server confirms the
                            // delete.
                            dataAccess.deletePushReg(pushRegItem);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("deletePushRegId(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.deletePushReg(pushRegItem);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            // Any IllegalArgumentException or IOException here, including a missing listener or
            // header failure, deletes the local record. The item is therefore dropped instead of
            // retried.
            Log.error("deletePushRegId(): ", e);
            // Data is bad - do not retry
            dataAccess.deletePushReg(pushRegItem);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void downloadGpsSettings(final Context context, String tag) {
        // Acquired before the request starts, and released only from the listener, so the device
        // stays awake until the response or error arrives.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        Log.debug("downloadGpsSettings(): Start");
        getGpsSettings(tag, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadGpsSettings(): {}", error.toString());
                // Only 401, 403 and 410 class errors are saved as a login error; other failures
                // are just logged.
                if (error.isUnauthroizedOrForbiddenOrGone())
                    DataAccess.getInstance().saveLoginError(error);
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                Log.debug("downloadGpsSettings(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        });
    }

    @Override
    public void downloadMessages(final Context context, String tag) {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        Log.debug("downloadMessages(): Start");
        getMessages(tag, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadMessages(): {}", error.toString());
                if (error.isUnauthroizedOrForbiddenOrGone())
                    DataAccess.getInstance().saveLoginError(error);
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                Log.debug("downloadMessages(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    @Override
    public void downloadOrders(final Context context, String tag) {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        Log.debug("downloadOrders(): Start");
        getOrders(tag, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadOrders(): {}", error.toString());
                if (error.isUnauthroizedOrForbiddenOrGone())
                    DataAccess.getInstance().saveLoginError(error);
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                Log.debug("downloadOrders(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    @Override
    public void downloadTransfers(final Context context, String tag) {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        Log.debug("downloadTransfers(): Start");
        getActiveTransfers(tag, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadTransfers(): {}", error.toString());
                if (error.isUnauthroizedOrForbiddenOrGone())
                    DataAccess.getInstance().saveLoginError(error);
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                Log.debug("downloadTransfers(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    @Override
    public void downloadUsers(final Context context, String tag) {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        Log.debug("downloadUsers(): Start");
        getUsers(tag, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadUsers: {}", error.toString());
                if (error.isUnauthroizedOrForbiddenOrGone())
                    DataAccess.getInstance().saveLoginError(error);
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                Log.debug("downloadUsers(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        });
    }

    @Override
    public void getActiveTransfers(final String tag, final RequestListener requestListener, final boolean ignoreErrors) {
        try {
            Log.debug("getActiveTransfers() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // After an app update every stored definition is deleted first, so the exclusion list
            // below is empty and the request asks for all definitions again.
            if (dataAccess.appWasUpdated()) {
                // Clear all transfer form definitions to force form def refresh
                Log.debug("getActiveTransfers(): App was updated - forcing transfer form def refresh");
                dataAccess.deleteTransferFormDefinitions();
            }
            ActiveTransfersRequest postData = new ActiveTransfersRequest();
            postData.setIncludeDefinitions(true);
            List<TransferFormDefinition> transferFormDefinitionList = dataAccess.getTransferFormDefinitionList();
            List<ExcludeFormDefinition> excludeFormDefinitionList = new ArrayList<>();
            // Each stored definition becomes one exclusion entry. With no stored definitions the
            // list is empty and nothing is excluded.
            for (TransferFormDefinition transferFormDefinition : transferFormDefinitionList) {
                ExcludeFormDefinition formDefinition = new ExcludeFormDefinition(
                        transferFormDefinition.getCompanyModuleId(),
                        transferFormDefinition.getVersion());
                excludeFormDefinitionList.add(formDefinition);
            }
            postData.setExcludeFormDefinitions(excludeFormDefinitionList);

            GsonRequest<ActiveTransfersResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/activetransfers"),
                    headers,
                    postData.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ActiveTransfersResponse.class,
                    null,
                    new Response.Listener<ActiveTransfersResponse>() {
                        @Override
                        public void onResponse(ActiveTransfersResponse activeTransfersResponse, Map<String, String> customHeaders) {
                            // The whole response, transfers and any definitions, is handed to
                            // dataAccess; the listener only learns that it finished.
                            dataAccess.saveTransferFormData(context, activeTransfersResponse);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getActiveTransfers(): {}", transportError.toString());
                            // Auth errors always go through errorHelper, even in ignoreErrors
                            // mode, so a session problem is never hidden as success.
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                if (ignoreErrors) {
                                    requestListener.onRequestSuccess(null);
                                } else {
                                    requestListener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getActiveTransfers(): ", e);
            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    requestListener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getBinaryUrls(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            String urlTemplate = null;
            if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_BINARY_URL) {
                // The %s is left in the template for the binary type. With an image form item, for
                // example, the final path ends in /api/v1/form/uploadimageurl.
                urlTemplate = buildUrl("/api/v1/form/upload%surl");
            } else if ((transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY_URL) ||
                    (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL)) {
                urlTemplate = buildUrl("/api/v1/orders/upload%surl");
            } else if (transportItem.isTimekeepingBinaryUrlDataType()) {
                urlTemplate = buildUrl("/api/v1/timekeeping/upload%surl");
            } else if (transportItem.isCrewTimekeepingBinaryUrlDataType()) {
                urlTemplate = buildUrl("/api/v1/timekeeping/crew/uploadreference%surl");
            } else {
                // Unknown data types fail here, before any request is built, and the catch below
                // marks the item's binary URLs as failed.
                throw new IllegalArgumentException("Invalid data type");
            }

            String binaryDataType = null;
            if (transportItem.getBinaryDataType() == IDataAccess.TRANSPORT_BINARY_DATA_TYPE_IMAGE) {
                binaryDataType = "image";
            } else if (transportItem.getBinaryDataType() == IDataAccess.TRANSPORT_BINARY_DATA_TYPE_AUDIO) {
                binaryDataType = "audio";
            } else {
                throw new IllegalArgumentException("Invalid binary URL type");
            }
            // Locale.US only matters for formatting; the inserted value is always one of the two
            // fixed words.
            String url = String.format(Locale.US, urlTemplate, binaryDataType);

            Log.debug("getBinaryUrls() called - id: {} url: {}", transportItem.getId(), url);
            // Checked after the URL is built, so a null listener still goes through the catch,
            // which fails the item's binary URLs and skips the callback.
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<BinaryUrlItem[]> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    BinaryUrlItem[].class,
                    null,
                    new Response.Listener<BinaryUrlItem[]>() {
                        @Override
                        public void onResponse(BinaryUrlItem[] urlItems, Map<String, String> customHeaders) {
                            // The URL items are matched to the item's binaries inside dataAccess;
                            // this callback just passes them on.
                            dataAccess.updateTransportBinUrls(transportItem, urlItems);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getBinaryUrls: {}", transportError.toString());
                            // Bad data is final: the binary URLs are marked failed with the error
                            // text. Other errors go through errorHelper and may be retried with a
                            // new token.
                            if (transportError.isInvalidInputError()) {
                                // Data is bad
                                dataAccess.failTransportBinUrls(context, transportItem, transportError.toString());
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getBinaryUrls(): ", e);
            // Any local failure, including an unknown data or binary type, marks the item's binary
            // URLs as failed before the listener hears about it.
            dataAccess.failTransportBinUrls(context, transportItem, e.toString());
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getCompanyLogo(final String tag, final RequestListener requestListener) {
        try {
            String logoUrl = dataAccess.getLargeLogoUrl();
            Log.debug("getCompanyLogo() called - url: {}", logoUrl);
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }
            if (Utilities.isNullOrEmpty(logoUrl)) {
                Log.error("Logo url is not present - skipping logo request");
                requestListener.onRequestSuccess(null);
                return;
            }

            // Fetched without the bearer token and queued directly, not through submitRequest, so
            // no token refresh happens for it.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            BinaryRequest<Bitmap> request = new BinaryRequest<>(
                    context,
                    logoUrl,
                    headers,
                    null,
                    null,
                    Request.Method.GET,
                    false,
                    tag,
                    Bitmap.class,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap, Map<String, String> customHeaders) {
                            try {
                                dataAccess.saveCompanyLogo(bitmap);
                                requestListener.onRequestSuccess(null);
                            } catch (IOException e) {
                                Log.error("getCompanyLogo(): ", e);
                                // Don't report if error, the app can still operate
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getCompanyLogo(): {}", transportError.toString());
                            // Don't report if error, the app can still operate
                            requestListener.onRequestSuccess(null);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException e) {
            Log.error("getCompanyLogo(): ", e);
            if (requestListener != null) {
                // Don't report if error, the app can still operate
                requestListener.onRequestSuccess(null);
            }
        }
    }

    @Override
    public void getCrewMembersSearchData(final String tag, final String searchColumn, final String searchText, final int pageIndex, final int pageSize, final RequestListener listener) {
        try {
            Log.debug("getCrewMembersSearchData() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            String url = "";
            // TextUtils.isEmpty treats null and "" alike, so both give the paging-only URL.
            if (!TextUtils.isEmpty(searchText)) {
                // The search text is percent-encoded with Uri.encode before it is placed in the
                // query string.
                url = String.format(buildUrl("/api/v1/timekeeping/crew/members/search?search_column=%s&search_value=%s&page_index=%d&page_size=%d"), searchColumn, Uri.encode(searchText), pageIndex, pageSize);
            } else {
                url = String.format(buildUrl("/api/v1/timekeeping/crew/members/search?page_index=%d&page_size=%d"), pageIndex, pageSize);
            }
            final Request<CrewMemberSearchResult[]> request = new GsonRequest<>(context,
                    url, headers, null, Request.Method.GET, null, tag, true, true, CrewMemberSearchResult[].class, null,
                    (results, customHeaders) -> {
                        listener.onRequestSuccess(results);
                    },
                    (transportError, headers1) -> {
                        Log.error("getCrewMembersSearchData(): {}", transportError.toString());
                        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            dataAccess.setCrewTimekeepingEnabled(false);
                            listener.onRequestError(transportError);
                        }
                        else
                            errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCrewMembersSearchData(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getCrewTimekeepingState(
            final String tag,
            final RequestListener listener,
            final boolean ignoreErrors,
            final boolean forceStateUpdate,
            final boolean runOnNewThread,
            final boolean fallbackToTimekeeping) {
        try {
            Log.debug("getCrewTimekeepingState() called");
            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            final Request<CrewTimekeepingStateData> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/crew/state"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    CrewTimekeepingStateData.class,
                    null,
                    (crewTimekeepingStateData, customHeaders) -> {
                        final Runnable runnable = () -> {
                            // A null body is saved only when forceStateUpdate is set. A null save
                            // with that flag leaves the stored state to dataAccess, and the crew
                            // flag is turned on in both saving cases.
                            if (crewTimekeepingStateData != null || forceStateUpdate) {
                                dataAccess.setCrewTimekeepingEnabled(true);
                                dataAccess.saveCrewTimekeepingStateData(context, crewTimekeepingStateData, forceStateUpdate, true);
                            }
                            else {
                                Log.debug("getCrewTimekeepingState(): No timekeeping state returned");
                            }
                            listener.onRequestSuccess(null);
                        };
                        // With runOnNewThread the save and the success callback happen on a new
                        // plain thread, so the listener is not called on the thread that delivered
                        // the response.
                        if (runOnNewThread) {
                            new Thread(runnable).start();
                        }
                        else {
                            runnable.run();
                        }
                    },
                    (transportError, headers1) -> {
                        Log.error("getCrewTimekeepingState(): {}", transportError.toString());
                        // The crew flag is cleared before the fallback, so later callers see crew
                        // timekeeping as off whether or not the fallback runs.
                        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            dataAccess.setCrewTimekeepingEnabled(false);
                            if (fallbackToTimekeeping) {
                                // The fallback reuses the same listener, so the caller gets
                                // exactly one result, the one from the individual timekeeping
                                // request.
                                getTimekeepingState(tag, listener, ignoreErrors, forceStateUpdate);
                            }
                            else
                                listener.onRequestError(transportError);
                        } else {
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, listener);
                            } else {
                                // Errors that are neither crew nor auth errors are hidden as
                                // success when ignoreErrors is set, as loginAndSetup and
                                // getModuleAndData request.
                                if (ignoreErrors) {
                                    listener.onRequestSuccess(null);
                                } else {
                                    listener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCrewTimekeepingState(): ", e);
            if (listener != null) {
                if (ignoreErrors) {
                    listener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    listener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getCustomList(long id, final String tag, final RequestListener listener) {
        try {
            Log.debug("getCustomList() called - Id: {}", id);
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            final String url = String.format(Locale.US, buildUrl("/api/v1/custom-lists/definitions/%d"), id);
            final Request<CustomList> request = new GsonRequest<>(context, url, headers, null, Request.Method.GET, null, tag, true, true, CustomList.class , null,
                    (customList, customHeaders) -> {
                        listener.onRequestSuccess(customList);
                    },
                    (transportError, headers1) -> {
                        Log.error("getCustomList(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCustomListRequest(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getCustomListData(final String tag, long id, boolean isUnique, final CustomListRequest customListRequest, final RequestListener listener) {
        try {
            Log.debug("getCustomListData() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            // Both endpoints take the same body and response type; only the path differs.
            final String endpoint = (isUnique) ? "/api/v1/custom-lists/get-unique-data/%d" : "/api/v1/custom-lists/getdata/%d";
            final String url = String.format(buildUrl(endpoint), id);
            final Request<CustomListData> request = new GsonRequest<>(context, url, headers, customListRequest.toJson(), Request.Method.POST, null, tag, true, true, CustomListData.class , null,
                    (customListData, customHeaders) -> {
                        listener.onRequestSuccess(customListData);
                    },
                    (transportError, headers1) -> {
                        Log.error("getCustomListData(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCustomListData(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getDebugUrl(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getDebugUrl() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<DebugUrlItem> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/log"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    DebugUrlItem.class,
                    null,
                    new Response.Listener<DebugUrlItem>() {
                        @Override
                        public void onResponse(DebugUrlItem urlItem, Map<String, String> customHeaders) {
                            // The URL stored here is the one submitDebugData later uploads to.
                            dataAccess.updateTransportDebugUrl(transportItem, urlItem);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getDebugUrl(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, true, null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getDebugUrl(): ", e);
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, true, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getEula(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getEula() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            Locale defaultLocale = Locale.getDefault();
            // Turns the Java locale form into a hyphenated tag, for example en_US into en-US, for
            // the culture query parameter.
            String culture = defaultLocale.toString().replace('_', '-');
            String url = String.format(Locale.US, buildUrl("/api/v1/eula?culture=%s"), culture);
            GsonRequest<Eula> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Eula.class,
                    null,
                    new Response.Listener<Eula>() {
                        @Override
                        public void onResponse(Eula eula, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(eula);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getEula(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getEula(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getEulaIsAccepted(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getEulaIsAccepted() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<BooleanResult> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/isaccepted"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    BooleanResult.class,
                    null,
                    new Response.Listener<BooleanResult>() {
                        @Override
                        public void onResponse(BooleanResult booleanResult, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(booleanResult);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getEulaIsAccepted(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getEulaIsAccepted(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getFormBinary(final String binaryUrl, final String tag, final BinaryTag binaryTag, final RequestListener requestListener) {
        try {
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }
            // An empty or null URL is rejected before any request is built and reported as an
            // error through the catch.
            if (TextUtils.isEmpty(binaryUrl)) {
                throw new IllegalArgumentException("binaryUrl is null or empty");
            }

            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            BinaryRequest<byte[]> request = new BinaryRequest<>(
                    context,
                    binaryUrl,
                    headers,
                    null,
                    null,
                    Request.Method.GET,
                    false,
                    tag,
                    byte[].class,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] bytes, Map<String, String> customHeaders) {
                            FormBinaryResponse formBinaryResponse = new FormBinaryResponse(bytes, binaryTag);
                            requestListener.onRequestSuccess(formBinaryResponse);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getFormBinary(): {}", transportError.toString());
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException e) {
            Log.error("getFormBinary(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getFormBinaryUrl(final long entityId,
                                 final CustomDateTime createdUtc,
                                 final List<String> binaryIds,
                                 final int binaryDataType,
                                 final String tag,
                                 final RequestListener requestListener,
                                 final IDataAccess.BinaryModuleType moduleType) {
        try {
            Log.debug("getFormBinaryUrls() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            String url;
            String param;
            if (moduleType == IDataAccess.BinaryModuleType.Transfer) {
                url = buildUrl("/api/v1/form/binaries");

                BinaryDataUrlRequest<TransferBinaryDataUrlRequestItem> binaryDataUrlRequest = new BinaryDataUrlRequest<>();
                // One item per id, each repeating the form header id, creation time and data type;
                // three ids give three items.
                binaryIds.forEach(binaryId -> {
                    TransferBinaryDataUrlRequestItem transferBinaryDataUrlRequestItem = new TransferBinaryDataUrlRequestItem();
                    transferBinaryDataUrlRequestItem.setFormHeaderId(entityId);
                    transferBinaryDataUrlRequestItem.setFormCreatedUtc(createdUtc);
                    transferBinaryDataUrlRequestItem.setBinaryId(binaryId);
                    transferBinaryDataUrlRequestItem.setDataType(binaryDataType);

                    binaryDataUrlRequest.getBinaries().add(transferBinaryDataUrlRequestItem);
                });
                param = binaryDataUrlRequest.toJson();

            } else if (moduleType == IDataAccess.BinaryModuleType.Order) {
                url = buildUrl("/api/v1/orders/binaries");

                BinaryDataUrlRequest<OrderBinaryDataUrlRequestItem> binaryDataUrlRequest = new BinaryDataUrlRequest<>();
                // Orders use a single item with the whole id list; three ids still give one item.
                OrderBinaryDataUrlRequestItem orderBinaryDataUrlRequestItem = new OrderBinaryDataUrlRequestItem();
                orderBinaryDataUrlRequestItem.setOrderJobId(entityId);
                orderBinaryDataUrlRequestItem.setOrderCreatedUtc(createdUtc);
                orderBinaryDataUrlRequestItem.setBinaryIds(binaryIds);
                orderBinaryDataUrlRequestItem.setDataType(binaryDataType);

                binaryDataUrlRequest.getBinaries().add(orderBinaryDataUrlRequestItem);

                param = binaryDataUrlRequest.toJson();
            } else {
                throw new IllegalArgumentException("Unknown binary module type argument");
            }

            GsonRequest<BinaryDataUrlResponse> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    param,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    BinaryDataUrlResponse.class,
                    null,
                    new Response.Listener<BinaryDataUrlResponse>() {
                        @Override
                        public void onResponse(BinaryDataUrlResponse binaryDataUrlResponse, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(binaryDataUrlResponse);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getFormBinaryUrls(): {}", transportError.toString());
                            // Only auth errors are retried through errorHelper; other errors go
                            // straight to the caller.
                            if (transportError.isUnauthroizedOrForbiddenOrGone())
                                errorHelper(transportError, tag, requestListener);
                            else
                                requestListener.onRequestError(transportError);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getFormBinaryUrls(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getGpsSettings(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getGpsSettings() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<GpsSettings> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/settings"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GpsSettings.class,
                    null,
                    new Response.Listener<GpsSettings>() {
                        @Override
                        public void onResponse(GpsSettings gpsSettings, Map<String, String> customHeaders) {
                            dataAccess.saveGpsSettings(gpsSettings);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getGpsSettings(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getGpsSettings(): ", e);
            if (requestListener != null) {
                requestListener.onRequestSuccess(null);
            }
        }
    }

    @Override
    public void getGroups(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getGroups() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // Uses the same progress string as the module steps, so the user sees module progress
            // while groups load.
            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
            Map<String, String> headers = addCommonHeaders();
            GsonRequest<GroupData> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules/groups"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GroupData.class,
                    null,
                    new Response.Listener<GroupData>() {
                        @Override
                        public void onResponse(GroupData data, Map<String, String> customHeaders) {
                            dataAccess.saveGroupData(data);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getGroups(): {}", transportError.toErrorString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getGroups(): ", e);
            if (requestListener != null) {
                requestListener.onRequestSuccess(null);
            }
        }
    }

    @Override
    public void getItemStatus(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getItemStatus() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<?> request;
            if (transportItem.isCrewTimekeepingDataType()) {
                // Crew items store a path, so the API domain is prefixed here; other items' status
                // URLs came complete from the server's submit response.
                String url = buildUrl(transportItem.getStatusCheckUrl());
                request = new GsonRequest<StatusCheckResponse[]>(
                        context,
                        url,
                        headers,
                        null,
                        Request.Method.GET,
                        null,
                        tag,
                        true,
                        true,
                        StatusCheckResponse[].class,
                        null,
                        new Response.Listener<StatusCheckResponse[]>() {
                            @Override
                            public void onResponse(StatusCheckResponse[] statusCheckResponse, Map<String, String> customHeaders) {
                                dataAccess.updateTransportStatuses(context, transportItem, statusCheckResponse, null, null);
                                Log.debug("getItemStatus(): id={} size={}", transportItem.getId(), statusCheckResponse.length);
                                requestListener.onRequestSuccess(null);
                            }
                        },
                        new Response.Listener<TransportError>() {
                            @Override
                            public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                                Log.error("getItemStatus(): {}", transportError.toString());
                                if (transportError.isInvalidInputError() || transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                                    // Data is bad
                                    dataAccess.updateTransportStatuses(context, transportItem, null, "Failed", transportError.toErrorString());
                                    // A crew-not-enabled error still marks the item Failed but is
                                    // reported through onRequestSuccess with the error as the
                                    // response, so the caller can treat it as handled.
                                    if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader())
                                        requestListener.onRequestSuccess(transportError);
                                    else
                                        requestListener.onRequestError(transportError);
                                } else {
                                    errorHelper(transportError, tag, requestListener);
                                }
                            }
                        });
            }
            else {
                request = new GsonRequest<StatusCheckResponse>(
                        context,
                        transportItem.getStatusCheckUrl(),
                        headers,
                        null,
                        Request.Method.GET,
                        null,
                        tag,
                        true,
                        true,
                        StatusCheckResponse.class,
                        null,
                        new Response.Listener<StatusCheckResponse>() {
                            @Override
                            public void onResponse(StatusCheckResponse statusCheckResponse, Map<String, String> customHeaders) {
                                // Test mode 1 keeps the item in progress
                                if (dataAccess.getTestMode(context) == 1) {
                                    statusCheckResponse.setStatus("InProgress");
                                    Log.warn("getItemStatus(): Forcing status to {}", statusCheckResponse.getStatus());
                                }
                                dataAccess.updateTransportStatus(context, transportItem, statusCheckResponse.getStatus(), statusCheckResponse.getErrorDetails(), statusCheckResponse.getEntryNumber());
                                Log.debug("getItemStatus(): id={} status={}", transportItem.getId(), statusCheckResponse.getStatus());
                                Log.debug(statusCheckResponse.getErrorDetails());
                                requestListener.onRequestSuccess(null);
                            }
                        },
                        new Response.Listener<TransportError>() {
                            @Override
                            public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                                Log.error("getItemStatus(): {}", transportError.toString());
                                if (transportError.isInvalidInputError()) {
                                    // Data is bad
                                    dataAccess.updateTransportStatus(context, transportItem, "Failed", transportError.toString(), null);
                                    requestListener.onRequestError(transportError);
                                } else {
                                    errorHelper(transportError, tag, requestListener);
                                }
                            }
                        });
            }
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getFormStatus(): ", e);
            // Any local failure, including a missing listener, marks the item Failed with the
            // exception text.
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getLanguagePacks(final String culture,
                                 final ModuleList moduleList,
                                 final String tag,
                                 final RequestListener requestListener,
                                 boolean ignoreErrors) {
        Log.debug("getLanguagePacks() called");
        try {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();
            // A null list, as when getModules reported nothing to update, produces no requests and
            // ends in immediate success.
            if (moduleList != null) {
                for (Module module : moduleList.getModules()) {
                    if (module.getType() == ModuleType.Form) {
                        if (!TextUtils.isEmpty(module.getDefaultLangPack())) {
                            requests.add(getLanguagePackRequest(
                                    module.getCompanyModuleId(),
                                    module.getDefaultLangPack(),
                                    module.getVersion(),
                                    tag,
                                    parallelRequestListener));
                        } else {
                            Log.error("Default language pack is null or empty - companyModuleId: {} name: {}",
                                    module.getCompanyModuleId(),
                                    module.getName());
                        }
                    }
                }
                if (!TextUtils.isEmpty(culture)) {
                    for (Module module : moduleList.getModules()) {
                        if (module.getType() == ModuleType.Form) {
                            if (!culture.equals(module.getDefaultLangPack())) {
                                if (module.isLanguagePackAvailable(culture)) {
                                    requests.add(getLanguagePackRequest(
                                            module.getCompanyModuleId(),
                                            culture,
                                            module.getVersion(),
                                            tag,
                                            parallelRequestListener));
                                } else {
                                    Log.warn("Selected culture language pack not available for module - companyModuleId: {} name: {}",
                                            module.getCompanyModuleId(),
                                            module.getName());
                                }
                            } else {
                                Log.warn("Selected culture language pack is same as default language pack - companyModuleId: {} name: {}",
                                        module.getCompanyModuleId(),
                                        module.getName());
                            }
                        }
                    }
                }
            }
            // Only non-empty batches go to doParallelDownload, which logs an error for an empty
            // list; an empty one is reported as success here.
            if (requests.size() > 0) {
                doParallelDownload("language packs",
                        requests,
                        parallelRequestListener,
                        tag,
                        requestListener,
                        ignoreErrors,
                        null,
                        false);
            } else {
                Log.debug("No language packs to download");
                requestListener.onRequestSuccess(null);
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getLanguagePacks(): ", e);
            TransportError transportError = new TransportError(context, e);
            requestListener.onRequestError(transportError);
        }
    }

    @Override
    public void getMessages(
            final String tag,
            final RequestListener requestListener,
            final boolean ignoreErrors) {
        try {
            Log.debug("getMessages() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
            Map<String, String> headers = addCommonHeaders();
            HeaderUtils.addIfModifiedSinceHeader(dataAccess.getMessagesLastModified(), headers);
            GsonRequest<MessageData> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    MessageData.class,
                    null,
                    new Response.Listener<MessageData>() {
                        @Override
                        public void onResponse(MessageData data, Map<String, String> customHeaders) {
                            // A null body means nothing was parsed; the stored messages and
                            // last-modified value are then left as they are.
                            if (data != null) {
                                dataAccess.saveMessageData(context, data, HeaderUtils.getLastModified(customHeaders));
                            } else {
                                Log.debug("No messages returned");
                            }
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getMessages(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                if (ignoreErrors) {
                                    requestListener.onRequestSuccess(null);
                                } else {
                                    requestListener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getMessages(): ", e);
            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    requestListener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getModule(
            final long companyModuleId,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getModule() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            String url = String.format(Locale.US, buildUrl("/api/v1/module/%d"), companyModuleId);
            GsonRequest<Module> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Module.class,
                    null,
                    new Response.Listener<Module>() {
                        @Override
                        public void onResponse(Module module, Map<String, String> customHeaders) {
                            dataAccess.saveModule(module);
                            requestListener.onRequestSuccess(module);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getModule(): {}", transportError.toString());
                            // This forbidden case is reported directly and never triggers a token
                            // refresh; all other errors go through errorHelper.
                            if (transportError.isIgnorableForbiddenError()) {
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModule(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getModuleAndData(
            final long companyModuleId,
            final ModuleType moduleType,
            final String tag,
            final RequestListener requestListener) {
        Log.debug("getModuleAndData() called");
        RequestListener listener = new RequestListener() {
            // Remembers the last Module seen in any response, so the language-pack step can build
            // a one-module list after later steps have replaced the response.
            private Module module = null;
            int iterationCount = 0;

            @Override
            public void onRequestError(TransportError error) {
                // Resetting to FINISHED on error lets a later run start cleanly; the caller hears
                // the error once and the wake lock is released.
                getModuleAndDataState = FINISHED;
                requestListener.onRequestError(error);
                releaseWakeLock();
            }

            @Override
            public void onRequestProgress(String message) {
                requestListener.onRequestProgress(message);
            }

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    // Only getModule returns a Module; other steps answer null or other objects,
                    // which leave the saved module unchanged.
                    if ((response != null) && (response instanceof Module)) {
                        module = (Module) response;
                    }
                    // Guards against a step whose call never moves the state forward. The
                    // pre-increment count is compared, so the 102nd call throws.
                    if (iterationCount++ > MAX_ITERATION_COUNT) {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }
                    switch (getModuleAndDataState) {
                        case FINISHED:
                            // The caller receives whatever the last step passed, often null, not
                            // the Module fetched at the start.
                            requestListener.onRequestSuccess(response);
                            releaseWakeLock();
                            break;
                        case GET_MODULE:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
                            // Each case sets the next state before making its call, because the
                            // call's success re-enters this switch and reads the state right away
                            // when it completes synchronously.
                            getModuleAndDataState = GET_MODULES;
                            getModule(companyModuleId, tag, this);
                            break;
                        case GET_MODULES:
                            getModuleAndDataState = GET_MODULE_ICONS;
                            getModules(tag, this);
                            break;
                        case GET_MODULE_ICONS:
                            // For builds where isEncoreBased() is true the type-specific step is
                            // chosen one step later, after language packs; otherwise it is chosen
                            // here and language packs are skipped.
                            if (BuildConfigUtils.isEncoreBased()) {
                                getModuleAndDataState = GET_LANGUAGE_PACKS;
                            } else {
                                if (moduleType == ModuleType.TimeKeeping) {
                                    getModuleAndDataState = GET_TIMEKEEPING_STATE;
                                } else if (moduleType == ModuleType.Messaging) {
                                    getModuleAndDataState = GET_USERS;
                                } else if (moduleType == ModuleType.Dispatching) {
                                    getModuleAndDataState = GET_ORDERS;
                                } else if (moduleType == ModuleType.FormRouting) {
                                    getModuleAndDataState = GET_FORM_TRANSFERS;
                                } else {
                                    getModuleAndDataState = FINISHED;
                                }
                            }
                            getModuleIcons(tag, this);
                            break;
                        case GET_LANGUAGE_PACKS:
                            if (moduleType == ModuleType.TimeKeeping) {
                                getModuleAndDataState = GET_TIMEKEEPING_STATE;
                            } else if (moduleType == ModuleType.Messaging) {
                                getModuleAndDataState = GET_USERS;
                            } else if (moduleType == ModuleType.Dispatching) {
                                getModuleAndDataState = GET_ORDERS;
                            } else if (moduleType == ModuleType.FormRouting) {
                                getModuleAndDataState = GET_FORM_TRANSFERS;
                            } else {
                                getModuleAndDataState = FINISHED;
                            }
                            // Packs are fetched only for the module this run fetched. ignoreErrors
                            // is true, so a pack failure does not stop the run.
                            ModuleList moduleList = new ModuleList();
                            moduleList.getModules().add(module);
                            getLanguagePacks(dataAccess.getSelectedCulture(), moduleList, tag, this, true);
                            break;
                        case GET_TIMEKEEPING_STATE:
                            getModuleAndDataState = FINISHED;
                            // Crew state with errors ignored, no forced update, same thread, and
                            // fallback to individual timekeeping when crew timekeeping is not
                            // available.
                            getCrewTimekeepingState(tag, this, true, false, false, true);
                            break;
                        case GET_USERS:
                            // Messaging runs three steps, users then groups then messages; each
                            // step's success triggers the next.
                            getModuleAndDataState = GET_GROUPS;
                            getUsers(tag, this);
                            break;
                        case GET_GROUPS:
                            getModuleAndDataState = GET_MESSAGES;
                            getGroups(tag, this);
                            break;
                        case GET_MESSAGES:
                            getModuleAndDataState = FINISHED;
                            getMessages(tag, this, true);
                            break;
                        case GET_ORDERS:
                            getModuleAndDataState = FINISHED;
                            getOrders(tag, this, true);
                            break;
                        case GET_FORM_TRANSFERS:
                            getModuleAndDataState = FINISHED;
                            getActiveTransfers(tag, this, true);
                            break;
                        default:
                            // Reached only if the field holds a step this machine does not use,
                            // such as a login step. The run then stops without calling the caller
                            // or releasing the wake lock.
                            Log.debug("Unknown ModuleAndDataState: {}", getModuleAndDataState);
                            break;
                    }
                } catch (IllegalStateException ex) {
                    // Covers the iteration guard and any IllegalStateException from a step.
                    // onRequestError resets the state, informs the caller and releases the lock.
                    onRequestError(new TransportError(context, ex));
                    releaseWakeLock();
                }
            }

            private void releaseWakeLock() {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        // The first step is started by calling the listener directly; false is not a Module, so no
        // module is recorded from it.
        getModuleAndDataState = GET_MODULE;
        listener.onRequestSuccess(false);
    }

    @Override
    public void getModuleIcons(final String tag, final RequestListener listener) {
        Log.debug("getModuleIcons() called");
        List<Request<?>> requests = new ArrayList<>();
        ParallelRequestListener parallelRequestListener = new ParallelRequestListener();
        // Reads the stored module list, so it must run after the step that saved new modules,
        // which both state machines ensure.
        ModuleList allModules = dataAccess.getModules(false);
        for (Module module : allModules.getModules()) {
            if (module.isNeedsIconUpdate()) {
                Request<Bitmap> request = getModuleIconRequest(module, tag, parallelRequestListener);
                if (request != null) {
                    requests.add(request);
                }
            }
        }
        if (requests.size() > 0) {
            doParallelDownload("module icons",
                    requests,
                    parallelRequestListener,
                    tag,
                    listener,
                    true,
                    null,
                    true);
        } else {
            Log.debug("No module icons to download");
            listener.onRequestSuccess(null);
        }
    }

    @Override
    public void getModuleList(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getModulesList() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<ModuleList> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    ModuleList.class,
                    null,
                    new Response.Listener<ModuleList>() {
                        @Override
                        public void onResponse(ModuleList moduleList, Map<String, String> customHeaders) {
                            dataAccess.saveModules(context, moduleList);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getModuleList(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModuleList(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getModules(final String tag, final RequestListener listener) {
        Log.debug("getModules() called");
        try {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();
            ModuleList allModules = dataAccess.getModules(false);
            ModuleList modulesToUpdate = new ModuleList();
            for (Module module : allModules.getModules()) {
                if (module.needsModuleUpdate()) {
                    if (module.getType() == ModuleType.Form) {
                        requests.add(getFormModuleRequest(module.getCompanyModuleId(), tag, parallelRequestListener));
                        // Timekeeping modules are downloaded but not added here, so only form
                        // modules reach the language-pack step.
                        modulesToUpdate.getModules().add(module);
                    } else if (module.getType() == ModuleType.TimeKeeping) {
                        requests.add(getTimekeepingModuleRequest(module.getCompanyModuleId(), tag, parallelRequestListener));
                    }
                }
            }
            if (requests.size() > 0) {
                doParallelDownload("modules",
                        requests,
                        parallelRequestListener,
                        tag,
                        listener,
                        false,
                        modulesToUpdate,
                        false);
            } else {
                Log.debug("No modules to download");
                // With nothing to update the listener gets null instead of an empty list. The
                // later language-pack step then has no list and downloads nothing.
                listener.onRequestSuccess(null);
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModules(): ", e);
            TransportError transportError = new TransportError(context, e);
            listener.onRequestError(transportError);
        }
    }

    @Override
    public void getOrders(
            final String tag,
            final RequestListener requestListener,
            final boolean ignoreErrors) {
        try {
            Log.debug("getOrders() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
            Map<String, String> headers = addCommonHeaders();
            GsonRequest<OrderData> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    OrderData.class,
                    null,
                    new Response.Listener<OrderData>() {
                        @Override
                        public void onResponse(OrderData data, Map<String, String> customHeaders) {
                            dataAccess.saveOrderData(context, data);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getOrders(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                if (ignoreErrors) {
                                    requestListener.onRequestSuccess(null);
                                } else {
                                    requestListener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getOrders(): ", e);
            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    requestListener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getPasswordPolicy(
            final String culture,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getPasswordPolicy() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // The culture is inserted into the query string as given, without Uri.encode.
            String url = String.format(Locale.US, buildUrl("/api/v1/account/passwordpolicy?culture=%s"), culture);
            GsonRequest<PasswordPolicy> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordPolicy.class,
                    null,
                    new Response.Listener<PasswordPolicy>() {
                        @Override
                        public void onResponse(PasswordPolicy passwordPolicy, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(passwordPolicy);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getPasswordPolicy(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPasswordPolicy(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getPasswordStatus(
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getPasswordStatus() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            String url = buildUrl("/api/v1/account/password/status");
            GsonRequest<PasswordStatus> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordStatus.class,
                    null,
                    new Response.Listener<PasswordStatus>() {
                        @Override
                        public void onResponse(PasswordStatus passwordStatus, Map<String, String> customHeaders) {
                            dataAccess.setPasswordExpirationDays(passwordStatus.getPasswordExpirationDays());
                            requestListener.onRequestSuccess(passwordStatus);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getPasswordStatus(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPasswordStatus(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getPaymentsSetup(final String tag, final RequestListener listener) {
        try {
            Log.debug("getPaymentsSetup() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            final Request<PaymentsSetupResponse> request = new GsonRequest<>(context,
                    buildUrl("/api/v1/payments/setup"), headers, null, Request.Method.GET, null, tag, BuildConfigUtils.isCabInternal(), true, PaymentsSetupResponse.class, null,
                    (setup, customHeaders) -> {
                        listener.onRequestSuccess(setup);
                    },
                    (transportError, headers1) -> {
                        Log.error("getPaymentsSetup(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPaymentsSetup(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getPushRegId(
            final PushRegItem pushRegItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getPushRegId() called - id: {} userId: {}",
                    pushRegItem.getId(),
                    pushRegItem.getUserId());
            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }

            String pushAppId = getPushAppId("attFedrampcomm");
            String url = String.format(Locale.US, buildUrl("/api/v1/push/createid%s"), pushAppId);
            Map<String, String> headers = addCommonHeaders();
            StringRequest request = new StringRequest(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.POST,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String regId, Map<String, String> customHeaders) {
                            // The response body, a string from the StringRequest, is stored
                            // directly as the reg id.
                            dataAccess.updatePushRegId(pushRegItem, regId);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getPushRegId(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.deletePushReg(pushRegItem);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPushRegId(): ", e);
            // Data is bad - do not retry
            dataAccess.deletePushReg(pushRegItem);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getSetup(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getSetup() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Setup> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/setup"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Setup.class,
                    null,
                    new Response.Listener<Setup>() {
                        @Override
                        public void onResponse(Setup setup, Map<String, String> customHeaders) {
                            dataAccess.saveSetup(setup);
                            requestListener.onRequestSuccess(true);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getSetup(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getSetup(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getSingleCrewTimekeepingState(final String tag,
                                              final RequestListener listener,
                                              final boolean ignoreErrors,
                                              final boolean forceStateUpdate,
                                              final long userId) {
        try {
            Log.debug("getCrewTimekeepingState() called");
            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            final Map<String, String> headers = addCommonHeaders();
            // Here the user id is formatted into the path before buildUrl, the reverse of most
            // endpoints; for an ordinary domain the result is the same.
            final String url = buildUrl(String.format(Locale.US, "/api/v1/timekeeping/crew/state/%d", userId));
            final Request<TimekeepingStateData> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    TimekeepingStateData.class,
                    null,
                    (crewTimekeepingStateData, customHeaders) -> {
                        if (crewTimekeepingStateData != null || forceStateUpdate) {
                            dataAccess.saveSingleCrewTimekeepingStateData(context, crewTimekeepingStateData, userId, forceStateUpdate);
                        }
                        else {
                            Log.debug("getCrewTimekeepingState(): No timekeeping state returned");
                        }
                        listener.onRequestSuccess(null);
                    },
                    (transportError, headers1) -> {
                        Log.error("getCrewTimekeepingState(): {}", transportError.toString());
                        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            dataAccess.setCrewTimekeepingEnabled(false);
                            listener.onRequestError(transportError);
                        } else {
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, listener);
                            } else {
                                if (ignoreErrors) {
                                    listener.onRequestSuccess(null);
                                } else {
                                    listener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCrewTimekeepingState(): ", e);
            if (listener != null) {
                if (ignoreErrors) {
                    listener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    listener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getStripeToken(final String tag, final RequestListener listener) {
        try {
            Log.debug("getStripeToken() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            final Request<PaymentsStripeTokenResponse> request = new GsonRequest<>(context,
                    buildUrl("/api/v1/payments/stripe/token"), headers, null, Request.Method.GET, null, tag, BuildConfigUtils.isCabInternal(), true, PaymentsStripeTokenResponse.class, null,
                    (tokenResponse, customHeaders) -> {
                        listener.onRequestSuccess(tokenResponse);
                    },
                    (transportError, headers1) -> {
                        Log.error("getStripeToken(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getStripeToken(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getTimekeepingState(
            final String tag,
            final RequestListener requestListener,
            final boolean ignoreErrors,
            final boolean forceStateUpdate) {
        try {
            Log.debug("getTimekeepingState() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<TimekeepingStateData> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/state"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    TimekeepingStateData.class,
                    null,
                    new Response.Listener<TimekeepingStateData>() {
                        @Override
                        public void onResponse(TimekeepingStateData timekeepingStateData, Map<String, String> customHeaders) {
                            if (timekeepingStateData != null || forceStateUpdate) {
                                dataAccess.saveTimekeepingStateData(context, timekeepingStateData, forceStateUpdate);
                            } else {
                                Log.debug("getTimekeepingState(): No timekeeping state returned");
                            }
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getTimekeepingState(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                if (ignoreErrors) {
                                    requestListener.onRequestSuccess(null);
                                } else {
                                    requestListener.onRequestError(transportError);
                                }
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getTimekeepingState(): ", e);
            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    TransportError transportError = new TransportError(context, e);
                    requestListener.onRequestError(transportError);
                }
            }
        }
    }

    @Override
    public void getTransferUsers(
            final List<Integer> userIds,
            final List<Long> groupIds,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("getTransferUsers() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            TransferUsersRequest postData = new TransferUsersRequest();
            if ((userIds != null) && (userIds.size() > 0)) {
                postData.setUserIds(userIds);
            }
            if ((groupIds != null) && (groupIds.size() > 0)) {
                postData.setGroupIds(groupIds);
            }
            GsonRequest<TransferUsersResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/users"),
                    headers,
                    postData.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    TransferUsersResponse.class,
                    null,
                    new Response.Listener<TransferUsersResponse>() {
                        @Override
                        public void onResponse(TransferUsersResponse activeTransfersResponse, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(activeTransfersResponse);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getTransferUsers(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                requestListener.onRequestError(transportError);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getTransferUsers(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void getUsers(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getUsers() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
            Map<String, String> headers = addCommonHeaders();
            // JsonStringRequest hands back the body as a string instead of parsing it, so
            // dataAccess parses and stores it.
            JsonStringRequest request = new JsonStringRequest(
                    context,
                    buildUrl("/api/v1/modules/users"),
                    headers,
                    null,
                    Request.Method.GET,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String userDataJson, Map<String, String> customHeaders) {
                            try {
                                dataAccess.saveUserData(userDataJson, HeaderUtils.getLastModified(customHeaders));
                                requestListener.onRequestSuccess(null);
                            } catch (IOException e) {
                                Log.error("getUsers(): ", e);
                                // Don't report if error, the app can still operate
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("getUsers(): {}", transportError.toString());
                            if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(transportError, tag, requestListener);
                            } else {
                                // Don't report if error, the app can still operate
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getUsers(): ", e);
            if (requestListener != null) {
                // Don't report if error, the app can still operate
                requestListener.onRequestSuccess(null);
            }
        }
    }

    @Override
    public void getUtcTime(final String tag, final RequestListener listener) {
        try {
            Log.debug("getUtcTime() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            final Request<UtcTimeResponse> request = new GsonRequest<>(context,
                    buildUrl("/api/v1/currenttime"), headers, null, Request.Method.GET, null, tag, true, true, UtcTimeResponse.class, null,
                    (response, customHeaders) -> {
                        listener.onRequestSuccess(response);
                    },
                    (transportError, headers1) -> {
                        Log.error("getUtcTime(): {}", transportError.toString());
                        listener.onRequestError(transportError);
                    });
            submitRequest(request, null, tag, listener, true);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getUtcTime(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void login(
            final String userName,
            final String password,
            final CustomDateTime dateTime,
            final Location location,
            final boolean passCodeEnabled,
            final boolean securityRooted,
            final String tag,
            final RequestListener requestListener) {
        try {
            // The user name is logged only in internal builds; other builds log the call without
            // it.
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("login() called - userName: {}", userName);
            } else {
                Log.debug("login() called");
            }
            if (userName == null) {
                throw new IllegalArgumentException("userName must be specified");
            }
            if (password == null) {
                throw new IllegalArgumentException("password must be specified");
            }
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            AuthenticationRequest authenticationRequest = new AuthenticationRequest(userName, password);
            String param = authenticationRequest.toString();
            // No bearer token; instead the request carries the given date, session details with
            // location, and the passcode and rooted flags passed in by the caller.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            HeaderUtils.addDateHeader(dateTime, headers);
            HeaderUtils.addUserSessionHeaders(dateTime, location, headers);
            HeaderUtils.addSecurityHeaders(passCodeEnabled, securityRooted, headers);

            AuthenticationErrorHandler errorListener = new AuthenticationErrorHandler();
            GsonRequest<AuthenticationResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    param,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    errorListener,
                    new Response.Listener<AuthenticationResponse>() {
                        @Override
                        public void onResponse(AuthenticationResponse authenticationResponse, Map<String, String> customHeaders) {
                            // The refresh token is saved first; submitRequest and errorHelper
                            // later read it together with this session id.
                            dataAccess.saveRefreshToken(authenticationResponse.getRefresh_token(), authenticationResponse.getSessionId());
                            dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());
                            if (authenticationResponse.hasTemporaryPassword()) {
                                Log.debug("login(): Temporary password detected");
                                requestListener.onRequestError(new TransportError(true));
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("login(): {}", transportError.toString());
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("login(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void loginAndSetup(
            final String userName,
            final String password,
            final CustomDateTime dateTime,
            final Location location,
            final boolean passCodeEnabled,
            final boolean rooted,
            boolean skipLogin,
            final String tag,
            final RequestListener requestListener) {
        Log.debug("loginAndSetup() called");
        RequestListener listener = new RequestListener() {
            private ModuleList allModules = null;
            // Form modules that getModules reported as updated, read from the response in the icon
            // step and used later for language packs; null when nothing needed updating.
            private ModuleList updatedModules = null;
            int iterationCount = 0;

            @Override
            public void onRequestError(TransportError error) {
                // Any failure ends the run: state back to FINISHED, the caller informed once, wake
                // lock released.
                loginAndSetupState = FINISHED;
                requestListener.onRequestError(error);
                releaseWakeLock();
            }

            @Override
            public void onRequestProgress(String message) {
                requestListener.onRequestProgress(message);
            }

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    // Same guard as getModuleAndData: a run can take at most 101 steps, counting
                    // the extra call made when carrier info is empty.
                    if (iterationCount++ > MAX_ITERATION_COUNT) {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }
                    switch (loginAndSetupState) {
                        // Reached from login's success; the progress message is shown before the
                        // EULA check.
                        case EULA_ACCEPTED_CHECK:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                            loginAndSetupState = EULA_DOWNLOAD;
                            getEulaIsAccepted(tag, this);
                            break;
                        case EULA_DOWNLOAD:
                            // The EULA step needs the BooleanResult from getEulaIsAccepted; a null
                            // or different response fails the whole run.
                            if (response == null) {
                                throw new IllegalStateException("No response from getEulaIsAccepted()");
                            } else if (!(response instanceof BooleanResult)) {
                                throw new IllegalStateException("Improper response from getEulaIsAccepted()");
                            }
                            boolean eulaIsAccepted = ((BooleanResult) response).isResult();
                            if (!eulaIsAccepted) {
                                // EULA not accepted - retrieve EULA to display to the user
                                requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                                // Ends the run after getEula: its Eula response is passed to the
                                // caller at FINISHED_EULA, so the caller can show it and sign in
                                // again after acceptance.
                                loginAndSetupState = FINISHED_EULA;
                                getEula(tag, this);
                                break;
                            } else {
                                // Fall through to next state
                                loginAndSetupState = GET_SETUP;
                            }
                        // Reached by falling through from the EULA step or at the start when login
                        // is skipped; either way setup is fetched next.
                        case GET_SETUP:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                            loginAndSetupState = GET_COMPANY_LOGO;
                            getSetup(tag, this);
                            break;
                        case GET_COMPANY_LOGO:
                            loginAndSetupState = GET_MODULE_LIST;
                            getCompanyLogo(tag, this);
                            break;
                        case GET_MODULE_LIST:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
                            loginAndSetupState = GET_MODULES;
                            getModuleList(tag, this);
                            break;
                        case GET_MODULES:
                            loginAndSetupState = GET_MODULE_ICONS;
                            getModules(tag, this);
                            break;
                        case GET_MODULE_ICONS:
                            // The response from getModules: its updated form-module list, or null
                            // when none needed updating.
                            updatedModules = (ModuleList) response;
                            if (BuildConfigUtils.isEncoreBased()) {
                                loginAndSetupState = SEND_CARRIER_INFO;
                            } else {
                                loginAndSetupState = GET_GPS_SETTINGS;
                            }
                            getModuleIcons(tag, this);
                            break;
                        case SEND_CARRIER_INFO:
                            // The build flag is read again here, so this step leads to language
                            // packs for the same builds that reach it.
                            loginAndSetupState = BuildConfigUtils.isEncoreBased() ? GET_LANGUAGE_PACKS : GET_GPS_SETTINGS;
                            String carrierInfo = dataAccess.getCarrierInfoForSend();
                            if (!TextUtils.isEmpty(carrierInfo)) {
                                sendCarrierInfo(carrierInfo, tag, this);
                                break;
                            } else {
                                // Simulate successful call
                                onRequestSuccess(null);
                                break;
                            }
                        case GET_LANGUAGE_PACKS:
                            loginAndSetupState = GET_GPS_SETTINGS;
                            // Language packs cover only updatedModules, and ignoreErrors is true,
                            // so a pack failure never stops sign-in.
                            getLanguagePacks(dataAccess.getSelectedCulture(), updatedModules, tag, this, true);
                            break;
                        case GET_GPS_SETTINGS:
                            // The stored module list is read fresh after all module downloads. It
                            // decides the data chain and is kept in the listener for the later
                            // steps.
                            allModules = dataAccess.getModules(false);
                            if (allModules == null) {
                                Log.error("loginAndSetup(): allModules is null after read");
                                Analytics.INSTANCE.moduleListReadError();
                                throw new IllegalStateException("allModules is null after read");
                            }
                            // Picks the first data step whose module is present, in the order
                            // timekeeping, messaging, dispatching, form routing. With only
                            // messaging and form routing, the run goes GPS, users, groups,
                            // messages, form transfers, finished.
                            if (allModules.isTimekeepingModulePresent()) {
                                loginAndSetupState = GET_TIMEKEEPING_STATE;
                            } else if (allModules.isMessagingModulePresent()) {
                                loginAndSetupState = GET_USERS;
                            } else if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = FINISHED;
                            }
                            getGpsSettings(tag, this);
                            break;
                        case GET_TIMEKEEPING_STATE:
                            // Re-reads the list if it was not set, as when a run reaches this step
                            // without going through the GPS step.
                            if (allModules == null) {
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            if (allModules.isMessagingModulePresent()) {
                                loginAndSetupState = GET_USERS;
                            } else if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = FINISHED;
                            }
                            // Crew state first, with errors ignored and fallback to individual
                            // timekeeping when crew timekeeping is not available.
                            getCrewTimekeepingState(tag, this, true, false, false, true);
                            break;
                        case GET_USERS:
                            loginAndSetupState = GET_GROUPS;
                            getUsers(tag, this);
                            break;
                        case GET_GROUPS:
                            loginAndSetupState = GET_MESSAGES;
                            getGroups(tag, this);
                            break;
                        case GET_MESSAGES:
                            if (allModules == null) {
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            // After messages, the remaining steps are dispatching, then form
                            // routing, then finish.
                            if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = FINISHED;
                            }
                            getMessages(tag, this, true);
                            break;
                        case GET_ORDERS:
                            if (allModules == null) {
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            // Form transfers are the last optional step, so only their presence is
                            // checked here.
                            if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = FINISHED;
                            }
                            getOrders(tag, this, true);
                            break;
                        case GET_FORM_TRANSFERS:
                            loginAndSetupState = FINISHED;
                            getActiveTransfers(tag, this, true);
                            break;
                        case FINISHED:
                        case FINISHED_EULA:
                            // Login complete, or EULA still to be accepted
                            if (loginAndSetupState == FINISHED) {
                                dataAccess.setupFinished();
                            }
                            requestListener.onRequestSuccess(response);
                            releaseWakeLock();
                            break;
                        default:
                            // Reached only with a step this machine does not handle, which leaves
                            // the run stopped without a callback or wake-lock release.
                            Log.debug("Unknown loginAndSetupState: {}", loginAndSetupState);
                    }
                } catch (IllegalStateException ex) {
                    // onRequestError already releases the wake lock and resets the state; the
                    // caller is told about the failure once.
                    onRequestError(new TransportError(context, ex));
                    releaseWakeLock();
                }
            }

            private void releaseWakeLock() {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
        // Without login the run starts at GET_SETUP, so the EULA check is skipped and the existing
        // tokens are used.
        if (!skipLogin) {
            loginAndSetupState = EULA_ACCEPTED_CHECK;
            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_authenticating));
            // Login's success, whose response is null, enters the switch at EULA_ACCEPTED_CHECK.
            login(userName, password, dateTime, location, passCodeEnabled, rooted, tag, listener);
        } else {
            loginAndSetupState = GET_SETUP;
            // Calls the listener directly to start at GET_SETUP, reusing the fall-through target
            // of the EULA step.
            listener.onRequestSuccess(false);
        }
    }

    @Override
    public void removeCrewMembers(String tag, RequestListener listener, long[] userIds) {
        try {
            Log.debug("removeCrewMembers() called");
            // An empty array returns before any callback, so the listener is never called for it.
            if (userIds.length <= 0) {
                return;
            }

            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final Map<String, String> headers = addCommonHeaders();
            final StringBuilder builder = new StringBuilder();
            // Each id adds "userIds=<id>&", and the last '&' is removed below; ids 4 and 9 give
            // userIds=4&userIds=9.
            for (long id : userIds) {
                builder.append(String.format("userIds=%s&", id));
            }
            builder.deleteCharAt(builder.length() - 1);
            final String url = buildUrl(String.format("/api/v1/timekeeping/crew/members?%s", builder));
            // DELETE with no body and a null response class; only the status matters to the
            // success callback.
            final Request<Object> request = new GsonRequest<>(context, url, headers, null, Request.Method.DELETE, null, tag, true, true, null, null,
                    (o, customHeaders) -> {
                        listener.onRequestSuccess(null);
                    },
                    (transportError, headers1) -> {
                        Log.error("removeCrewMembers(): {}", transportError.toString());
                        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            dataAccess.setCrewTimekeepingEnabled(false);
                            listener.onRequestError(transportError);
                        } else if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                            errorHelper(transportError, tag, listener);
                        } else
                            listener.onRequestError(transportError);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("removeCrewMembers(): ", e);
            if (listener != null) {
                listener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void resetPassword(
            final String userName,
            final String tag,
            final RequestListener requestListener) {
        try {
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("resetPassword() called - userName: {}", userName);
            } else {
                Log.debug("resetPassword() called");
            }
            if (userName == null) {
                throw new IllegalArgumentException("userName must be specified");
            }
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            // The user name is percent-encoded with Uri.encode, so spaces and reserved characters
            // survive in the query string.
            String url = String.format(Locale.US, buildUrl("/api/v1/account/resetpassword?username=%s"), Uri.encode(userName));
            GsonRequest<ResetPasswordResult> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    false,
                    ResetPasswordResult.class,
                    null,
                    new Response.Listener<ResetPasswordResult>() {
                        @Override
                        public void onResponse(ResetPasswordResult result, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(result);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("resetPassword(): {}", transportError.toString());
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("resetPassword(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void sendCarrierInfo(final String carrierInfo, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("sendCarrierInfo() called - carrierInfo: {}", carrierInfo);
            if (carrierInfo == null) {
                throw new IllegalArgumentException("carrierInfo must be specified");
            }
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/carrierinfo"),
                    headers,
                    carrierInfo,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("sendCarrierInfo(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("sendCarrierInfo(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void setEulaAccepted(int eulaVersion, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("setEulaAccepted() called");
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            EulaVersion eulaVersionRequest = new EulaVersion();
            eulaVersionRequest.setEULAVersion(eulaVersion);
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/accept"),
                    headers,
                    eulaVersionRequest.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("setEulaAccepted(): {}", transportError.toString());
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("setEulaAccepted(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void signOut (final CustomDateTime dateTime, final Location location, final String tag, final RequestListener requestListener) {
        try {
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Position position = null;
            // A null location gives a null position; the sign-out is sent either way.
            if (location != null) {
                position = Position.fromLocation(location);
            }
            SignoutRequest signoutRequest = new SignoutRequest(dateTime, position);
            String param = signoutRequest.toJson();
            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/signout"),
                    headers,
                    param,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    false,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> customHeaders) {
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("signOut(): {}", transportError.toString());
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("signOut(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitBinaryData(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("submitBinaryData() called - id: {} size: {} url: {}",
                    transportItem.getId(),
                    ((byte[]) transportItem.getData()).length,
                    transportItem.getSendUrl());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            String contentType = null;
            if (transportItem.isImageBinaryDataType()) {
                contentType = "image/jpeg";
            } else if (transportItem.isAudioBinaryDataType()) {
                // Audio gets a download file name from the item's file name plus ".m4a", sent in
                // both the storage disposition header and Content-Disposition.
                contentType = "audio/mp4";
                String disp = String.format(Locale.US, "attachment; filename=\"%s%s\"", transportItem.getFileName(), ".m4a");
                headers.put("x-ms-blob-content-disposition", disp);
                headers.put("Content-Disposition", disp);
            } else {
                throw new IllegalArgumentException("Unknown binary data type");
            }
            // Added to every upload, after the type check, so each upload carries the block-blob
            // type header.
            headers.put("x-ms-blob-type", "BlockBlob");
            BinaryRequest<Object> request = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[]) transportItem.getData(),
                    Request.Method.PUT,
                    true,
                    tag,
                    Object.class,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DONE, null, true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitBinaryData(): {}", transportError.toString());
                            if (transportError.isRetryableInvalidInputError())
                            {
                                // The item keeps its current state; incStateCount counts the
                                // attempt, and the error is flagged as a binary submission error
                                // for the caller.
                                dataAccess.updateTransportState(context, transportItem, transportItem.getState(), null, false, null);
                                // Bad data, but retryable
                                transportItem.incStateCount();
                                transportError.setBinarySubmissionError(true);
                            }
                            else if (transportError.isInvalidInputError()) {
                                // Bad data, it won't be possible to submit the item
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DONE, null, true, null);
                            }
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, for a missing listener or unknown type.
            // Such items are marked done so they are not retried.
            Log.error("submitBinaryData(): ", e);
            // No retry for IllegalArgumentException because this is indicative of a bad input parameter
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DONE, null, true, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitCrewTimekeepingData(final TransportItem transportItem,
                                          final String tag,
                                          final RequestListener requestListener) {
        try {
            Log.debug("submitCrewTimekeepingData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            final Map<String, String> headers = addCommonHeaders();
            String url = null;
            // Only the start and end data types get a URL; the choice between the two follows the
            // item's data type.
            if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_START)
                url = buildUrl("/api/v1/timekeeping/crew/submit/start");
            else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING_END)
                url = buildUrl("/api/v1/timekeeping/crew/submit/end");
            final Request<CrewStatus[]> request = new GsonRequest<>(context,
                    url,
                    headers, transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    CrewStatus[].class,
                    null,
                    (statuss, customHeaders) -> {
                        // The status array is stored with the item, and getItemStatus later polls
                        // those statuses.
                        dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ, null, true, statuss);
                        requestListener.onRequestSuccess(null);
                    },
                    (transportError, headers1) -> {
                        Log.error("submitCrewTimekeepingData: {}", transportError.toString());
                        if (transportError.isInvalidInputError() || transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                            if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader()) {
                                dataAccess.setCrewTimekeepingEnabled(false);
                            }
                            // Data is bad
                            dataAccess.updateTransportStatuses(context, transportItem, null, "Failed", transportError.toErrorString());
                            if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader())
                                requestListener.onRequestSuccess(transportError);
                            else
                                requestListener.onRequestError(transportError);
                        } else {
                            errorHelper(transportError, tag, requestListener);
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitCrewTimekeepingData(): ", e);
            dataAccess.updateTransportStatuses(context, transportItem, null, "Failed", e.toString());
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitDebugData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitDebugData() called - id: {} file: {} size: {} url: {}",
                    transportItem.getId(),
                    transportItem.getFileName(),
                    ((byte[]) transportItem.getData()).length,
                    transportItem.getSendUrl());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            String contentType;
            // Any file name ending in "zip" is sent as a zip archive; everything else goes as
            // plain text.
            if (transportItem.getFileName().endsWith("zip")) {
                contentType = "application/zip";
            } else {
                contentType = "text/plain";
            }
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            headers.put("x-ms-blob-type", "BlockBlob");
            BinaryRequest<Object> request = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[]) transportItem.getData(),
                    Request.Method.PUT,
                    false,
                    tag,
                    Object.class,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitDebugData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Bad data, it won't be possible to submit the item
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, true, null);
                            }
                            requestListener.onRequestError(transportError);
                        }
                    });
            requestQueue.add(request);
        } catch (IllegalArgumentException e) {
            Log.error("submitDebugData(): ", e);
            // No retry for IllegalArgumentException because this is indicative of a bad input parameter
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, true, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitEventData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitEventData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/events"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> customHeaders) {
                            // Deleted with false as the fifth argument, unlike the submissions
                            // that move on to a status check, which pass true.
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("submitEventData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Bad data
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitEventData(): ", e);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitFormData(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("submitFormData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<ItemSubmitResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ,
                                    itemSubmitResponse.getStatusCheckUrl(), true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitFormData: {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.updateTransportStatus(context, transportItem, "Failed",
                                        transportError.toString(), null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitFormData(): ", e);
            // No retry for IllegalArgumentException because this is indicative of a bad input parameter
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitLocationData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitLocationData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> customHeaders) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("submitLocationData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Bad data
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitLocationData(): ", e);
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitMessageData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitMessageData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<MessageSubmitResponse[]> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    MessageSubmitResponse[].class,
                    null,
                    new Response.Listener<MessageSubmitResponse[]>() {
                        @Override
                        public void onResponse(MessageSubmitResponse[] messageSubmitResponse, Map<String, String> customHeaders) {
                            dataAccess.updateMessageStatus(context, transportItem, messageSubmitResponse);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("submitMessageData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Bad data
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitMessageData(): ", e);
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitMessageUpdateData(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        // Declared outside the try so the debug log can show which endpoint was chosen for the
        // item.
        String url = null;
        try {
            if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_DELETE) {
                url = buildUrl("/api/v1/messages/delete");
            } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_READ) {
                url = buildUrl("/api/v1/messages/markasread");
            } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_UNREAD) {
                url = buildUrl("/api/v1/messages/markasunread");
            }
            Log.debug("submitMessageUpdate() called - id: {} - url: {}", transportItem.getId(), url);
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> customHeaders) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("submitMessageUpdate(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Bad data
                                dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitMessageUpdate(): ", e);
            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_DELETE, null, false, null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitOrderStatusData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitOrderStatusData() called - id: {}", transportItem.getId());
            // The full payload is logged only in internal builds.
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug(transportItem.getData().toString());
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<ItemSubmitResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/start"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ,
                                    itemSubmitResponse.getStatusCheckUrl(), true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitOrderStatusData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", transportError.toString(), null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderStatusData(): ", e);
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitOrderStatusFormData(
            final TransportItem transportItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("submitOrderStatusFormData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<ItemSubmitResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/form"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ,
                                    itemSubmitResponse.getStatusCheckUrl(), true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitOrderStatusFormData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", transportError.toString(), null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderStatusFormData(): ", e);
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitOrderUpdateData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitOrderUpdateData() called - id: {}", transportItem.getId());
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug(transportItem.getData().toString());
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            GsonRequest<ItemSubmitResponse> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ,
                                    itemSubmitResponse.getStatusCheckUrl(), true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitOrderUpdateData(): {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", transportError.toString(), null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderUpdateData(): ", e);
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void submitTimekeepingData(final TransportItem transportItem, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitTimekeepingData() called - id: {}", transportItem.getId());
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            String url = null;
            if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING) {
                url = buildUrl("/api/v1/timekeeping/submit");
            } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START) {
                url = buildUrl("/api/v1/timekeeping/submit/start");
            } else if (transportItem.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END) {
                url = buildUrl("/api/v1/timekeeping/submit/end");
            }
            GsonRequest<ItemSubmitResponse> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, IDataAccess.TRANSPORT_STATE_STATUS_REQ,
                                    itemSubmitResponse.getStatusCheckUrl(), true, null);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> headers) {
                            Log.error("submitTimekeepingData: {}", transportError.toString());
                            if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.updateTransportStatus(context, transportItem, "Failed",
                                        transportError.toString(), null);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitTimekeepingData(): ", e);
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString(), null);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void updatePushReg(
            final PushRegItem pushRegItem,
            final String tag,
            final RequestListener requestListener) {
        try {
            Log.debug("updatePushReg() called - id: {} userId: {} regId: {}",
                    pushRegItem.getId(),
                    pushRegItem.getUserId(),
                    pushRegItem.getRegId());
            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }

            String pushAppId = getPushAppId("attFedrampcomm");
            String url = String.format(Locale.US, buildUrl("/api/v1/push/%s%s"), pushRegItem.getRegId(), pushAppId);
            Map<String, String> headers = addCommonHeaders();
            GsonRequest<Object> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    pushRegItem.getRequest().toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> customHeaders) {
                            dataAccess.setPushRegDone(pushRegItem);
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError transportError, Map<String, String> customHeaders) {
                            Log.error("updatePushReg(): {}", transportError.toString());
                            if (transportError.isPushRegExpired()) {
                                // Force a new reg id to be requested
                                dataAccess.expirePushRegId(pushRegItem);
                                // Reg successful
                                requestListener.onRequestSuccess(null);
                            } else if (transportError.isInvalidInputError()) {
                                // Data is bad - do not retry
                                dataAccess.deletePushReg(pushRegItem);
                                requestListener.onRequestError(transportError);
                            } else {
                                errorHelper(transportError, tag, requestListener);
                            }
                        }
                    });
            submitRequest(request, null, tag, requestListener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("updatePushReg(): ", e);
            // Data is bad - do not retry
            dataAccess.deletePushReg(pushRegItem);
            if (requestListener != null) {
                TransportError transportError = new TransportError(context, e);
                requestListener.onRequestError(transportError);
            }
        }
    }

    @Override
    public void updateStripePaymentIntent(final long paymentId,
                                          final int amount,
                                          final String currency,
                                          final String paymentMethodId,
                                          final String tag,
                                          final RequestListener listener) {
        try {
            Log.debug("updateStripePaymentIntent() called");
            if (listener == null)
                throw new IllegalArgumentException("listener must be specified");

            final String payment_update = (new PaymentsStripeIntentUpdate(amount, currency, paymentMethodId)).toJson();
            final Map<String, String> headers = addCommonHeaders();
            final String url = String.format(buildUrl("/api/v1/payments/stripe/%d"), paymentId);
            final Request<PaymentsStripeIntentResponse> request = new GsonRequest<>(context,
                    url, headers, payment_update, Request.Method.PATCH, null, tag, BuildConfigUtils.isCabInternal(), BuildConfigUtils.isCabInternal(), PaymentsStripeIntentResponse.class, null,
                    (updateResponse, customHeaders) -> {
                        listener.onRequestSuccess(updateResponse);
                    },
                    (transportError, headers1) -> {
                        Log.error("updateStripePaymentIntent(): {}", transportError.toString());
                        errorHelper(transportError, tag, listener);
                    });
            submitRequest(request, null, tag, listener, false);
        } catch (IllegalArgumentException | IOException e) {
            Log.error("updateStripePaymentIntent(): ", e);
            if (listener != null) {
                TransportError transportError = new TransportError(context, e);
                listener.onRequestError(transportError);
            }
        }
    }

    /**
     * Builds a new header map on every call, so callers such as submitBinaryData can add their own
     * headers without affecting other requests. The bearer token is read from dataAccess at this
     * moment; submitRequest and errorHelper overwrite it later if they refresh.
     */
    private Map<String, String> addCommonHeaders(boolean skipAuthHeaders) {
        Map<String, String> headers = new HashMap<>();
        if (!skipAuthHeaders) {
            HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), headers);
        }
        HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
        HeaderUtils.addUserAgentHeader(context, headers);
        // Every request declares API minor version 1.
        HeaderUtils.addApiMinorVersionHeader("1", headers);
        return headers;
    }

    @Override
    public void cancelAll(final String tag) {
        // Cancels every queued or running request with this tag, including token refreshes and
        // parallel batches queued under it.
        requestQueue.cancelAll(tag);
    }

    @Override
    public boolean isLoginAndSetupInProgress() {
        return loginAndSetupState != FINISHED;
    }

    @Override
    public void setDataAccess(IDataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }
}
