/*
 * Keeps a startup screen up until the application reports its startup is complete, then opens
 * MainActivity with the launch intent's data URI and finishes. onCreate checks deep links first.
 * Unless DeepLinkManager allows them, the activity finishes at once and either drops the link or
 * saves it for later. If MainApp already reports startup complete, the activity forwards
 * immediately. Otherwise it shows one label and waits for a local APP_STARTUP_COMPLETE broadcast,
 * whose receiver is unregistered in onDestroy.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.customappbuilder.utilities.Utilities

import app.ui.binding.SplashBinding

import org.slf4j.LoggerFactory

class SplashActivity : AppCompatActivity() {

    companion object {
        private val Log = LoggerFactory.getLogger(SplashActivity::class.java)
    }


    /**
     * Registered in onCreate only while startup is still pending. It forwards this activity's own
     * launch intent, not the broadcast intent, so the original deep-link data reaches
     * MainActivity.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE", null)) {
                return
            }
            Log.debug("onReceive(): App startup complete - closing splash screen")
            closeAndShowMainActivity(this@SplashActivity.intent)
        }
    }

    private lateinit var binding: SplashBinding


    /**
     * Only the data URI is copied to the new intent; extras and flags of the launch intent are not
     * carried over.
     */
    private fun closeAndShowMainActivity(intent: Intent) {
        Log.debug("closeAndShowMainActivity(): intent={}", intent)
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.data = intent.data
        startActivity(mainIntent)
        finish()
    }

    /**
     * Exactly one of the two labels stays visible: startingLabel is hidden when isUpdating() is
     * true, and updatingLabel otherwise.
     */
    private fun enableActivityLabel() {
        if(isUpdating()){
            binding.startingLabel.visibility = View.GONE
        }else {
            binding.updatingLabel.visibility = View.GONE
        }
    }

    /**
     * True when no dataUpdatedAt value is stored (the -1 default) or when the stored value is -1.
     */
    private fun isUpdating(): Boolean {
        return getSharedPreferences("com.sollaren.cab.da_shared_pref", MODE_PRIVATE).getLong(
            "dataUpdatedAt", -1L) == -1L
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): intent={}", intent)

        // Any status other than ALLOW ends the activity here, before the layout is inflated and
        // before any receiver is registered.
        if (DeepLinkManager.hasDeepLink(intent) &&
            DeepLinkManager.deepLinksControlStatus != DeepLinkManager.DeepLinksControl.ALLOW) {
            if (DeepLinkManager.deepLinksControlStatus == DeepLinkManager.DeepLinksControl.DISABLE) {
                Log.debug("onCreate(): Has deep link and not allowed - discarding link")
            } else {
                Log.debug("onCreate(): Has deep link and should delay - saving link")
                DeepLinkManager.savedDeepLink = intent.data
            }
            finish()
            return
        }

        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Returning false cancels each draw pass, so from Android 12 onward this activity's own
        // layout is not drawn while it waits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Set up an OnPreDrawListener to the root view.
            findViewById<View>(android.R.id.content).viewTreeObserver.addOnPreDrawListener { false }
        }

        if (MainApp.getInstance().isAppStartupComplete) {
            Log.debug("onCreate(): App startup complete already - closing splash screen")
            closeAndShowMainActivity(intent)
        } else {
            enableActivityLabel()
            val broadcastManager = LocalBroadcastManager.getInstance(
                this
            )
            broadcastManager.registerReceiver(
                broadcastReceiver,
                IntentFilter("com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE")
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also runs on paths that never registered the receiver; LocalBroadcastManager ignores a
        // receiver it does not know.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
