/*
 * Stores per-provider API keys and provider settings in one SharedPreferences instance. That
 * instance is created lazily as encrypted preferences, or as plain private preferences if creation
 * throws. Each key lives under "key_" plus the provider's enum name, and blank keys count as
 * absent on both write and read. Settings are read with a default for each missing entry and
 * written back in one batch.
 */
package com.solroro.code.data.security

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings

class KeyManagerImpl(private val context: Context) : KeyManager {

    /**
     * Storage is first touched on the first call, and the store chosen then is kept for this
     * object's lifetime.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // AES256-SIV encrypts entry names deterministically, so lookups by name still work.
            EncryptedSharedPreferences.create(
                context,
                "klix_secure_keys",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Fall back to plain preferences when encrypted storage cannot be created
            context.getSharedPreferences("klix_keys_fallback", Context.MODE_PRIVATE)
        }
    }

    override fun getApiKey(provider: ModelProvider): String? {
        val key = prefs.getString("key_${provider.name}", null)
        // A stored "  abc " comes back as "abc", and an all-space value comes back as null.
        return if (key.isNullOrBlank()) null else key.trim()
    }

    override fun setApiKey(provider: ModelProvider, key: String?) {
        prefs.edit().apply {
            // Null or blank input removes the entry instead of storing an empty string.
            if (key.isNullOrBlank()) {
                remove("key_${provider.name}")
            } else {
                putString("key_${provider.name}", key.trim())
            }
            // The in-memory preferences update at once, so a following getApiKey sees the change.
            apply()
        }
    }

    override fun hasApiKey(provider: ModelProvider): Boolean {
        return !getApiKey(provider).isNullOrBlank()
    }

    override fun getSettings(): ProviderSettings {
        // An unknown stored name makes valueOf throw, and the catch falls back to ANTHROPIC.
        val providerName = prefs.getString("active_provider", ModelProvider.ANTHROPIC.name) ?: ModelProvider.ANTHROPIC.name
        val provider = try {
            ModelProvider.valueOf(providerName)
        } catch (e: Exception) {
            ModelProvider.ANTHROPIC
        }

        // The model default follows the resolved provider, so a provider with no saved model gets
        // its own default.
        return ProviderSettings(
            activeProvider = provider,
            activeModel = prefs.getString("active_model", provider.defaultModel) ?: provider.defaultModel,
            customEndpointUrl = prefs.getString("custom_endpoint", ModelProvider.CUSTOM_OPENAI_COMPATIBLE.defaultEndpoint) ?: ModelProvider.CUSTOM_OPENAI_COMPATIBLE.defaultEndpoint,
            autoApproveReadTools = prefs.getBoolean("auto_approve_read", true),
            autoApproveWriteTools = prefs.getBoolean("auto_approve_write", false),
            autoVerifyEdits = prefs.getBoolean("auto_verify_edits", true),
            temperature = prefs.getFloat("temperature", 0.2f)
        )
    }

    override fun updateSettings(settings: ProviderSettings) {
        // All seven settings are written through one editor, so they are stored together.
        prefs.edit()
            .putString("active_provider", settings.activeProvider.name)
            .putString("active_model", settings.activeModel)
            .putString("custom_endpoint", settings.customEndpointUrl)
            .putBoolean("auto_approve_read", settings.autoApproveReadTools)
            .putBoolean("auto_approve_write", settings.autoApproveWriteTools)
            .putBoolean("auto_verify_edits", settings.autoVerifyEdits)
            .putFloat("temperature", settings.temperature)
            .apply()
    }

    override fun clearAllKeys() {
        prefs.edit().apply {
            // Only key entries are removed; the settings entries stay.
            for (provider in ModelProvider.entries) {
                remove("key_${provider.name}")
            }
            apply()
        }
    }
}
