/*
 * Turns the manifest's JSON text into one record that also holds the running app's version.
 * fromJson reads each field with a default for missing keys, then derives two flags: whether a
 * newer build exists and whether updating is mandatory.
 */
package com.solroro.code.data.update

import org.json.JSONException
import org.json.JSONObject

data class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int = 1,
    val apkUrl: String,
    val releaseNotes: String = "",
    val releaseDate: String = "",
    val forceUpdate: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val currentVersionCode: Int = 0,
    val currentVersionName: String = ""
) {
    companion object {
        /**
         * Parses version metadata from a JSON string and computes if an update is available.
         */
        @Throws(JSONException::class)
        fun fromJson(
            jsonStr: String,
            currentVersionCode: Int,
            currentVersionName: String
        ): UpdateInfo {
            // Throws JSONException when the text is not a JSON object, but missing keys do not
            // throw.
            val json = JSONObject(jsonStr)
            
            // Short keys take precedence; the longer "latest..." keys are the fallback
            val latestCode = json.optInt("versionCode", json.optInt("latestVersionCode", 0))
            val latestName = json.optString("versionName", json.optString("latestVersionName", ""))
            val minSupported = json.optInt("minSupportedVersionCode", 1)
            val apkUrl = json.optString("apkUrl", "")
            val notes = json.optString("releaseNotes", "")
            val date = json.optString("releaseDate", "")
            // Current 5 with minimum 7 forces the update. A minimum of 1, which is also the
            // default, never forces on its own.
            val mandatory = json.optBoolean("forceUpdate", false) || 
                            (currentVersionCode < minSupported && minSupported > 1)

            // Only codes are compared, not names. A manifest with neither code key gives 0, so no
            // update is reported.
            val available = latestCode > currentVersionCode

            return UpdateInfo(
                latestVersionCode = latestCode,
                latestVersionName = latestName,
                minSupportedVersionCode = minSupported,
                apkUrl = apkUrl,
                releaseNotes = notes,
                releaseDate = date,
                forceUpdate = mandatory,
                isUpdateAvailable = available,
                currentVersionCode = currentVersionCode,
                currentVersionName = currentVersionName
            )
        }
    }
}
