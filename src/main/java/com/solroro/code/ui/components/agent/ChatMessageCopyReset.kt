package com.solroro.code.ui.components.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the "copied" indicator two seconds after copying.
internal suspend fun resetCopiedFlag(isMessageCopied: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the flag stays set.
    delay(2000); isMessageCopied.value = false
}
