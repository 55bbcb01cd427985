package com.solroro.code.ui.viewmodel

import com.solroro.code.data.update.UpdateInfo

/**
 * State of the update check shown by the drawer badge and UpdateDialog.
 */
sealed class UpdateUIState {
    object Idle : UpdateUIState()
    object Checking : UpdateUIState()
    data class Available(val updateInfo: UpdateInfo) : UpdateUIState()
    data class UpToDate(val message: String) : UpdateUIState()
    data class Error(val message: String, val updateInfo: UpdateInfo? = null) : UpdateUIState()
}
