/*
 * Opens the sandbox warning dialog once, when onboarding is unseen and the sandbox is missing; the
 * flag is saved before the dialog opens.
 */
package com.solroro.code

import androidx.compose.runtime.MutableState

internal fun MainActivity.showSandboxOnboardingIfNeeded(isSandboxInstalled: Boolean, showSandboxWarningDialog: MutableState<Boolean>) {
    val prefs = getSharedPreferences("klix_prefs", android.content.Context.MODE_PRIVATE)
    val hasSeenOnboarding = prefs.getBoolean("has_shown_sandbox_onboarding", false)
    // If the sandbox is installed on this check, the flag stays false and the warning can still
    // appear later.
    if (!hasSeenOnboarding && !isSandboxInstalled) {
        prefs.edit().putBoolean("has_shown_sandbox_onboarding", true).apply()
        showSandboxWarningDialog.value = true
    }
}
