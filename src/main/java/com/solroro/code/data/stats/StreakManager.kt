package com.solroro.code.data.stats

import android.content.Context
import android.content.SharedPreferences
import com.solroro.code.widget.KlixWidgets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object StreakManager {
    private const val PREFS_NAME = "klix_streak_prefs"
    private const val KEY_ACTIVE_DAYS = "active_days_set"
    /**
     * Locale.US keeps the digits ASCII, so stored keys match across device locales. Dates use the
     * device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Records that the user performed an active task session today.
     * Triggers widget updates when today is recorded for the first time.
     */
    fun recordActivity(context: Context) {
        val prefs = getPrefs(context)
        val todayString = dateFormat.format(Date())
        // The set returned by getStringSet must not be modified, so it is copied before today is
        // added.
        val activeDays = prefs.getStringSet(KEY_ACTIVE_DAYS, emptySet())?.toMutableSet() ?: mutableSetOf()
        
        // Only the first call on a given day writes and refreshes widgets. Later calls that day do
        // nothing.
        if (!activeDays.contains(todayString)) {
            activeDays.add(todayString)
            prefs.edit().putStringSet(KEY_ACTIVE_DAYS, activeDays).apply()
            
            // Refresh all home screen widgets
            KlixWidgets.updateAll(context)
        }
    }

    /**
     * Returns the active or recent task streak count (days of consecutive activity).
     * Never returns less than 1.
     */
    fun getStreakCount(context: Context): Int {
        val prefs = getPrefs(context)
        // Never-active users, and users whose run ended before yesterday, both get 1.
        val activeDays = prefs.getStringSet(KEY_ACTIVE_DAYS, emptySet()) ?: return 1
        
        val calendar = Calendar.getInstance()
        val todayString = dateFormat.format(calendar.time)
        
        // Check if active today, else check leading back consecutive days
        if (activeDays.contains(todayString)) {
            // Today counts as the first day, so counting continues from yesterday.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        } else {
            // Check yesterday (if they didn't do it today yet but did yesterday, streak is not broken!)
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val yesterdayString = dateFormat.format(calendar.time)
            if (!activeDays.contains(yesterdayString)) {
                // No activity today or yesterday
                return 1
            }
            // Continue counting from the day before yesterday
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        
        // Counts the anchor day: today if active, otherwise yesterday. For example, with activity
        // Mon–Wed and none yet on Thu, Wed is the anchor, the loop adds Tue and Mon, and the
        // result is 3.
        var count = 1
        
        while (activeDays.contains(dateFormat.format(calendar.time))) {
            count++
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return maxOf(count, 1)
    }

    /**
     * Gets an array of booleans representing activity for each day (Monday -> Sunday)
     * of the current week for the visual calendar row.
     */
    fun getWeeklyActiveDays(context: Context): BooleanArray {
        val prefs = getPrefs(context)
        val activeDays = prefs.getStringSet(KEY_ACTIVE_DAYS, emptySet()) ?: emptySet()
        
        val calendar = Calendar.getInstance()
        // This must be set before the DAY_OF_WEEK jump so that a Sunday resolves back six days to
        // that week's Monday, not forward.
        calendar.firstDayOfWeek = Calendar.MONDAY
        
        // Set calendar to Monday of the current week
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        
        // Index 0 is Monday and index 6 is Sunday. Later days this week stay false unless
        // recorded.
        val weekStatus = BooleanArray(7)
        for (i in 0 until 7) {
            val dayStr = dateFormat.format(calendar.time)
            weekStatus[i] = activeDays.contains(dayStr)
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        
        return weekStatus
    }
}
