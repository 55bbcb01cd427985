/*
 * Maps each ModelProvider value to a ModelProviderAdapter, building each adapter lazily on its
 * first request and then returning that same shared instance on every later call.
 */
package com.solroro.code.data.agent.provider

import com.solroro.code.data.agent.model.ModelProvider

object ProviderAdapterFactory {
    private val anthropicAdapter by lazy { AnthropicAdapter() }
    private val openAIAdapter by lazy { OpenAIAdapter() }
    private val geminiAdapter by lazy { GeminiAdapter() }

    fun getAdapter(provider: ModelProvider): ModelProviderAdapter = when (provider) {
        ModelProvider.ANTHROPIC -> anthropicAdapter
        ModelProvider.OPENAI -> openAIAdapter
        ModelProvider.GEMINI -> geminiAdapter
        // Custom OpenAI-compatible providers get the same OpenAI adapter instance rather than one
        // of their own.
        ModelProvider.CUSTOM_OPENAI_COMPATIBLE -> openAIAdapter
    }
}
