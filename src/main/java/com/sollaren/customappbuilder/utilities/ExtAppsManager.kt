/*
 * Starts other apps through implicit intents: a browser, the camera, contact and image pickers,
 * the download list, a navigation map and the phone dialer. Each public launcher builds its intent
 * inside a lambda and hands it to launch(). launch() runs the lambda and turns an
 * ActivityNotFoundException into a logged error plus a long toast carrying that launcher's
 * message. Every action string passes through getAction() first. The fragment-based launchers
 * start an activity for a result, so the answer comes back to that fragment's onActivityResult
 * with the given request code.
 */
package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.att.workforcemanager.sec.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ExtAppsManager
{
    companion object
    {
        private val Log: Logger = LoggerFactory.getLogger(ExtAppsManager::class.java)

        // Appends "_test" to the intent action when TestManager asks for mangled intent actions
        @JvmStatic
        private fun getAction(action: String): String {
            return if (TestManager.mangleIntentAction == 1)
                action + "_test"
            else
                action
        }

        @JvmStatic
        fun launchBrowser(activity: Activity, url: String) {
            launch(activity,
                { activity.startActivity(Intent(getAction(Intent.ACTION_VIEW), Uri.parse(url))) },
                R.string.not_found_browser)
        }

        @JvmStatic
        fun launchCamera(fragment: Fragment, uri: Uri, requestCode: Int) {
            Log.debug("launchCamera() uri={}", uri)
            // requireContext() runs before launch(), outside its try. A fragment that is not
            // attached therefore throws IllegalStateException here instead of showing the toast.
            launch(fragment.requireContext(),
                {
                    val intent = Intent(getAction(MediaStore.ACTION_IMAGE_CAPTURE))
                    // EXTRA_OUTPUT makes the camera app write the full image to uri instead of
                    // returning only a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    fragment.startActivityForResult(intent, requestCode)
                },
                R.string.not_found_camera)
        }

        @JvmStatic
        fun launchContactsPicker(fragment: Fragment, viewId: Int) {
            launch(
                fragment.requireContext(),
                {
                    // viewId doubles as the request code, which lets the fragment tell which view
                    // asked for the contact.
                    fragment.startActivityForResult(
                        Intent(getAction(Intent.ACTION_PICK), ContactsContract.Contacts.CONTENT_URI), viewId)
                },
                R.string.not_found_contacts_picker
            )
        }

        @JvmStatic
        fun launchDownloadViewer(activity: Activity) {
            launch(activity,
                { activity.startActivity(Intent(getAction(DownloadManager.ACTION_VIEW_DOWNLOADS))) },
                R.string.no_download_viewer_app)
        }

        @JvmStatic
        fun launchImageGalleryPicker(fragment: Fragment, viewId: Int) {
            launch(
                fragment.requireContext(),
                {
                    fragment.startActivityForResult(
                        Intent(getAction(Intent.ACTION_PICK), MediaStore.Images.Media.EXTERNAL_CONTENT_URI), viewId)
                },
                R.string.not_found_image_gallery_picker
            )
        }

        @JvmStatic
        fun launchNavigationMap(context: Context, lat: Double, lng: Double) {
            Log.debug("launchNavigationMap(): Enter")
            launch(context,
                {
                    // Kotlin formats doubles with toString, which always uses a dot, so lat 40.5
                    // and lng -74.25 give q=40.5,-74.25 in any locale.
                    context.startActivity(
                        Intent(getAction(Intent.ACTION_VIEW), Uri.parse("google.navigation:q=$lat,$lng")))
                },
                R.string.not_found_google_maps)
        }

        @JvmStatic
        fun launchPhoneDialer(context: Context, phoneNumber: String) {
            Log.debug("launchPhoneDialer(): Enter")
            launch(context,
                { context.startActivity(Intent(getAction(Intent.ACTION_DIAL), Uri.parse("tel:$phoneNumber"))) },
                R.string.not_found_phone_dialer)
        }

        @JvmStatic
        private fun launch(context: Context, launchAction: () -> Unit, errorId: Int)
        {
            try
            {
                launchAction()
            }
            catch (e: ActivityNotFoundException)
            {
                Log.error("launch(): ", e)
                Toast.makeText(context, errorId, Toast.LENGTH_LONG).show()
            }
        }
    }

}
