/*
 * Project-wide values from the services JSON; createFirebaseOptions copies these into the database
 * URL, sender id, project id and storage bucket.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ProjectInfo(
        @SerializedName("project_number") val projectNumber: String = "",
        @SerializedName("firebase_url") val firebaseUrl: String = "",
        @SerializedName("project_id") val projectId: String = "",
        @SerializedName("storage_bucket") val storageBucket: String = ""
)
