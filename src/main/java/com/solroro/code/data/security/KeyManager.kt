/*
 * Declares synchronous access to per-provider API keys and the active provider settings, plus
 * clearing every stored key.
 */
package com.solroro.code.data.security

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings

interface KeyManager {
    fun getApiKey(provider: ModelProvider): String?
    fun setApiKey(provider: ModelProvider, key: String?)
    fun hasApiKey(provider: ModelProvider): Boolean
    fun getSettings(): ProviderSettings
    fun updateSettings(settings: ProviderSettings)
    fun clearAllKeys()
}
