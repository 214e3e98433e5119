/*
 * Process-wide holder for the Volley request queue and the API client built on it. init must be
 * called before getCabApiClient or cancelRequest are of use: it updates the platform security
 * provider through Google Play services, builds the queue over a TLS socket factory, and wraps the
 * queue in the API client together with the data access singleton. Job work objects use
 * cancelRequest to drop their tagged requests when a job is cancelled.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.DataAccess;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportManager {
    private static Logger Log = LoggerFactory.getLogger(TransportManager.class);
    private static TransportManager instance;

    private Context context;
    private ICabApiClient cabApiClient;
    private RequestQueue requestQueue;

    /**
     * If the custom socket factory cannot be built, a plain HurlStack is used instead, so a queue
     * is still created; the result is also stored in requestQueue.
     */
    private RequestQueue createVolleyRequestQueue(Context context) {

        Log.debug("createVolleyRequestQueue(): Disabling TLS 1.0/1.1 - enabling 1.2 and 1.3 (if supported)");
        // Done first so the socket factory is created after any provider update.
        updateAndroidSecurityProvider(context);

        HurlStack hurlStack;
        try {
            hurlStack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            Log.error("createVolleyRequestQueue(): ", e);
            hurlStack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            Log.error("createVolleyRequestQueue(): ", e);
            hurlStack = new HurlStack();
        }

        requestQueue = Volley.newRequestQueue(context, hurlStack);
        return requestQueue;
    }

    public static synchronized TransportManager getInstance() {
        if (instance == null) {
            instance = new TransportManager();
        }

        return instance;
    }

    private void updateAndroidSecurityProvider(Context context) {
        // Provider update failures are only logged; the queue is then built on the existing
        // provider.
        try {
            Log.debug("updateAndroidSecurityProvider(): Start");
            ProviderInstaller.installIfNeeded(context);
            Log.debug("updateAndroidSecurityProvider(): End");
        } catch (GooglePlayServicesRepairableException e) {
            Log.error("updateAndroidSecurityProvider(): ", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.error("updateAndroidSecurityProvider(): ", e);
        }
    }

    public void init(Context context) {
        // Keeps the application context so a passed Activity is not held for the life of the
        // singleton.
        this.context = context.getApplicationContext();
        requestQueue = createVolleyRequestQueue(this.context);
        cabApiClient = new CabApiClient(this.context, requestQueue, DataAccess.getInstance());
    }

    private TransportManager() {
    }

    // Cancel requests in the queue based on a tag
    public void cancelRequest(String tag) {
        // Throws NullPointerException if init has not run, since the queue is created there.
        requestQueue.cancelAll(tag);
    }

    public ICabApiClient getCabApiClient() {
        return cabApiClient;
    }
}
