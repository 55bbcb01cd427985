package com.solroro.code.data.update

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP checker that fetches and parses the hosted version manifest.
 * Also keeps the last check time and a postponed version in SharedPreferences.
 */
class UpdateChecker(
    private val callFactory: Call.Factory = defaultClient
) {
    /**
     * The preference helpers live in the companion so callers can gate or suppress checks without
     * building a checker.
     */
    companion object {
        const val DEFAULT_UPDATE_URL = "https://appupdates.example/version.json"
        private const val PREFS_NAME = "klix_update_prefs"
        private const val KEY_LAST_CHECK_TIMESTAMP = "last_check_timestamp"
        private const val KEY_POSTPONED_VERSION = "postponed_version_code"

        /**
         * Built on first use and shared by every instance that keeps the default call factory.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        /**
         * Checks if an automatic check is warranted given an interval.
         *
         * @param context Android context for preference access.
         * @param intervalHours Minimum number of hours between checks (6 by default).
         * @return true if the interval has elapsed since the last recorded check.
         */
        fun shouldCheckAutomatically(context: Context, intervalHours: Long = 6): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIMESTAMP, 0L)
            val thresholdMillis = TimeUnit.HOURS.toMillis(intervalHours)
            // A missing timestamp reads as 0, so the first call returns true. If the clock moves
            // back past the stored time, the difference is negative and this stays false until it
            // catches up. With the default of 6 hours, the threshold is 21,600,000 ms.
            return System.currentTimeMillis() - lastCheck >= thresholdMillis
        }

        /**
         * Records the current time as the timestamp of the last check.
         */
        fun recordCheckTimestamp(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_CHECK_TIMESTAMP, System.currentTimeMillis())
                .apply()
        }

        /**
         * Stores the postponed version code.
         */
        fun postponeVersion(context: Context, versionCode: Int) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_POSTPONED_VERSION, versionCode)
                .apply()
        }

        /**
         * Returns true if this version code is the one that has been postponed.
         */
        fun isVersionPostponed(context: Context, versionCode: Int): Boolean {
            // With nothing stored, the default -1 is compared, so only a version code of -1 would
            // match.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_POSTPONED_VERSION, -1) == versionCode
        }

        /**
         * Clears the stored postponed version.
         */
        fun clearPostponed(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_POSTPONED_VERSION)
                .apply()
        }
    }

    /**
     * Fetches and parses the JSON manifest from the given update endpoint.
     * Executes on the IO dispatcher.
     */
    suspend fun checkForUpdate(
        currentVersionCode: Int,
        currentVersionName: String,
        endpointUrl: String = DEFAULT_UPDATE_URL
    ): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        // Any exception, including a JSONException from fromJson, is returned as a failure rather
        // than thrown.
        try {
            // no-cache makes caches revalidate, so a newly published manifest is seen.
            val request = Request.Builder()
                .url(endpointUrl)
                .header("User-Agent", "KlixCode-AppUpdater/$currentVersionName ($currentVersionCode)")
                .header("Cache-Control", "no-cache")
                .build()

            // This is a blocking call, which is why the whole body runs on the IO dispatcher.
            val response = callFactory.newCall(request).execute()

            // Non-2xx responses fail before the body is read.
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(
                    IOException("Update check failed with HTTP ${response.code}: ${response.message}")
                )
            }

            // A missing body fails here. An empty string still reaches the parser and fails there.
            val bodyStr = response.body?.string() ?: return@withContext Result.failure(
                IOException("Empty update manifest received")
            )

            val updateInfo = UpdateInfo.fromJson(bodyStr, currentVersionCode, currentVersionName)
            Result.success(updateInfo)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
