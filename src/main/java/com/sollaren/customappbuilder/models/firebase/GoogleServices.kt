/*
 * Models a google-services JSON and builds FirebaseOptions from it for one app.
 * createFirebaseOptions reads the project's asset and decodes it through BaseModel.fromJson. It
 * then picks the client whose package name equals the app id. Finally it fills a builder from that
 * client's first key and app id, plus the project fields.
 */
package com.sollaren.customappbuilder.models.firebase

import android.content.res.AssetManager
import android.util.Log
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.utilities.Utilities
import com.google.firebase.FirebaseOptions
import com.google.gson.annotations.SerializedName

data class GoogleServices(
        @SerializedName("project_info") val projectInfo: ProjectInfo = ProjectInfo(),
        @SerializedName("client") val clients: List<Client> = ArrayList(),
        @SerializedName("configuration_version") val configurationVersion: String = ""
) : BaseModel() {
    companion object {
        @JvmStatic
        fun createFirebaseOptions(assetManager: AssetManager, projectName: String, appId: String): FirebaseOptions? {
            try {
                // For project "demo" the asset read is "demo-google-services.json".
                val googleServices = BaseModel.fromJson(Utilities.readStringAsset(projectName + "-google-services.json", assetManager), GoogleServices::class.java)
                val projectInfo = googleServices.projectInfo
                // If several clients share a package name, firstOrNull keeps the first match; if
                // none match, the method returns null.
                val client = googleServices.clients.firstOrNull {
                    it.clientInfo.androidClientInfo.packageName == appId
                }
                return client?.let {
                    FirebaseOptions.Builder()
                            .setApiKey(it.apiKeys[0].currentKey)
                            .setApplicationId(it.clientInfo.mobileSdkAppId)
                            .setDatabaseUrl(projectInfo.firebaseUrl)
                            .setGcmSenderId(projectInfo.projectNumber)
                            .setProjectId(projectInfo.projectId)
                            .setStorageBucket(projectInfo.storageBucket)
                            .build()

                }
            } catch (e: Exception) {
                // Any failure, including an empty key list at index 0, is logged and falls through
                // to null.
                Log.d("FCM", "", e)
            }
            return null
        }
    }
}
