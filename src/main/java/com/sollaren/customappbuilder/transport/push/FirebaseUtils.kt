/*
 * Keeps a single cached Firebase Messaging token in companion-object state shared by every caller,
 * and sets up the default Firebase app from options built out of the app's assets. getToken starts
 * at most one asynchronous fetch at a time and returns whatever is cached right away, so the first
 * call usually gets null and later calls get the token once the listener has stored it. clearToken
 * drops the cache so the next getToken fetches again. register creates the default app only when
 * none exists yet, and logs failures instead of throwing them.
 */
package com.sollaren.customappbuilder.transport.push

import android.content.Context
import com.sollaren.customappbuilder.models.firebase.GoogleServices
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FirebaseUtils {
    companion object {
        private val Log: Logger = LoggerFactory.getLogger(FirebaseUtils::class.java)
            /**
             * Set only by the completion listener after a successful fetch, so it stays null until
             * one succeeds.
             */
            private var cachedToken: String? = null
            /**
             * Stops a second listener from being added while a fetch is pending, and is reset on
             * both success and failure so a failed fetch can be retried.
             */
            private var fetchingToken: Boolean = false

            @JvmStatic
            fun getToken(): String? {
                if (cachedToken == null && !fetchingToken) {
                    Log.debug("getToken(): Adding OnComplete listener")
                    fetchingToken = true
                    // The listener runs later, so the return below does not wait for it.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.error("getToken(): ", task.exception)
                        } else {
                            cachedToken = task.result
                            Log.debug("getToken(): OnComplete token={}", cachedToken)
                        }
                        fetchingToken = false
                    }
                } else {
                    Log.debug("getToken(): token={}", cachedToken)
                }
                return cachedToken
            }

            @JvmStatic
            fun clearToken() {
                Log.debug("clearToken(): Enter")
                // fetchingToken is left alone, so a fetch that is already pending will store its
                // token again after this call.
                cachedToken = null
            }

            @JvmStatic
            fun register(context: Context, project: String, appId: String) {
                try {
                    Log.debug("Firebase init start")

                    val assets = context.applicationContext.assets
                    val options = GoogleServices.createFirebaseOptions(assets, project, appId)

                    if (options != null) {
                        // getInstance() throws IllegalStateException while no default app exists
                        try {
                            FirebaseApp.getInstance()
                            Log.debug("Firebase already initialized")
                        } catch (ignored: IllegalStateException) {
                            // Uses the application context so the Firebase app is not tied to the
                            // caller's lifetime.
                            FirebaseApp.initializeApp(context.applicationContext, options)
                        }

                        Log.debug("Firebase init finished")
                    } else {
                        Log.error("Error initializing Firebase: No Firebase options found")
                    }
                } catch (exception: Exception) {
                    Log.error("Error initializing Firebase: ", exception)
                }
            }
    }
}
