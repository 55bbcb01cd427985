/*
 * Starts an update check in updateViewModel with the application context.
 */
package com.solroro.code

internal fun MainActivity.runUpdateCheck() {
    updateViewModel.checkForUpdates(applicationContext, false)
}
