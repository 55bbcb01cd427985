package com.solroro.code.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.code.data.telemetry.KlixTelemetry
import com.solroro.code.data.update.UpdateChecker
import com.solroro.code.data.update.UpdateDownloader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for update functionality
 */
class UpdateViewModel @JvmOverloads constructor(
    application: Application,
    private val checker: UpdateChecker = UpdateChecker(),
    private val downloader: UpdateDownloader = UpdateDownloader()
) : AndroidViewModel(application) {

    /**
     * Automatic checks leave this at Idle unless an update is offered. Only manual checks set
     * Checking, UpToDate or Error.
     */
    private val _uiState = MutableStateFlow<UpdateUIState>(UpdateUIState.Idle)
    val uiState: StateFlow<UpdateUIState> = _uiState.asStateFlow()

    private val _isDialogVisible = MutableStateFlow(false)
    val isDialogVisible: StateFlow<Boolean> = _isDialogVisible.asStateFlow()

    private val _snackMessage = MutableStateFlow<String?>(null)
    val snackMessage: StateFlow<String?> = _snackMessage.asStateFlow()

    val currentVersionCode = 7
    val currentVersionName = "0.3.7"

    /**
     * StateFlow ignores a value equal to the current one. Resetting to null after display lets the
     * same message be shown again.
     */
    fun clearSnackMessage() {
        _snackMessage.value = null
    }

    /**
     * Check for updates
     * @param isManual If true, always check and show results. If false, respect frequency setting.
     */
    fun checkForUpdates(context: Context, isManual: Boolean = false) {
        // If automatic check, verify if we should check based on frequency
        if (!isManual && !UpdateChecker.shouldCheckAutomatically(context)) {
            // A skipped automatic check changes no state and records no timestamp.
            return
        }

        // For manual check, show checking state
        if (isManual) {
            // This is set before the coroutine starts, so a manual check shows progress at once.
            // Automatic checks stay silent until there is a result.
            _uiState.value = UpdateUIState.Checking
        }

        viewModelScope.launch {
            KlixTelemetry.recordBreadcrumb("update", "Checking for update (manual=$isManual, current=$currentVersionName)")
            
            val result = checker.checkForUpdate(currentVersionCode, currentVersionName)

            // Record the check timestamp regardless of result
            UpdateChecker.recordCheckTimestamp(context)

            result
                .onSuccess { updateInfo ->
                    if (updateInfo.isUpdateAvailable) {
                        // Check if user has postponed this version (only for automatic checks)
                        val isPostponed = UpdateChecker.isVersionPostponed(context, updateInfo.latestVersionCode)
                        
                        // If manual, show even if postponed. If automatic, respect postponement.
                        // Always show if force update is true.
                        if (isManual || !isPostponed || updateInfo.forceUpdate) {
                            _uiState.value = UpdateUIState.Available(updateInfo)
                            _isDialogVisible.value = true
                        } else {
                            // Update available but postponed - stay on Idle
                            _uiState.value = UpdateUIState.Idle
                        }
                    } else {
                        // An automatic check that finds nothing returns to Idle with no snackbar.
                        _uiState.value = if (isManual) {
                            // Only show UpToDate if this was a manual check
                            UpdateUIState.UpToDate(currentVersionName)
                        } else {
                            UpdateUIState.Idle
                        }
                        if (isManual) {
                            _snackMessage.value = "Klix Code is up to date (v$currentVersionName)"
                        }
                    }
                }
                .onFailure { error ->
                    KlixTelemetry.recordError(error, "Check for update failed", mapOf("action" to "check_for_update"))
                    // Only show error if this was a manual check
                    _uiState.value = if (isManual) {
                        // A null message falls back to a generic text. The same text goes to the
                        // snackbar and to the Error state.
                        val errorMsg = error.message ?: "Failed to check for updates"
                        _snackMessage.value = errorMsg
                        UpdateUIState.Error(errorMsg)
                    } else {
                        // Automatic failures are only reported to telemetry. The user sees
                        // nothing.
                        UpdateUIState.Idle
                    }
                }
        }
    }

    /**
     * Open the update URL in a web browser
     */
    fun openInBrowser(context: Context, url: String) {
        // The dialog closes whether or not the browser opened. A failure is reported through the
        // snackbar instead.
        downloader.openInBrowser(context, url).onFailure { error ->
            KlixTelemetry.recordError(error, "Failed to open update URL", mapOf("url" to url))
            _snackMessage.value = "Failed to open browser: ${error.message}"
        }
        _isDialogVisible.value = false
    }

    /**
     * Dismiss the update dialog and optionally postpone this version
     */
    fun dismissDialog(context: Context, postpone: Boolean = false) {
        // Postponing only applies while an update is on offer. In any other state this just hides
        // the dialog.
        val currentState = _uiState.value
        // Postpone the offered version if requested
        if (postpone && currentState is UpdateUIState.Available) {
             UpdateChecker.postponeVersion(context, currentState.updateInfo.latestVersionCode)
        }
        // uiState stays Available after dismissal, so a later dismissDialog call can still
        // postpone that version.
        _isDialogVisible.value = false
    }
}
