/*
 * Holds the selected provider, model, endpoint, approval and verification flags, and sampling
 * temperature.
 */
package com.solroro.code.data.agent.model

/**
 * Because copy keeps unchanged fields, changing only activeProvider leaves the previous
 * activeModel in place.
 */
data class ProviderSettings(
    val activeProvider: ModelProvider = ModelProvider.ANTHROPIC,
    val activeModel: String = ModelProvider.ANTHROPIC.defaultModel,
    val customEndpointUrl: String = ModelProvider.CUSTOM_OPENAI_COMPATIBLE.defaultEndpoint,
    val autoApproveReadTools: Boolean = true,
    val autoApproveWriteTools: Boolean = false,
    val autoVerifyEdits: Boolean = true,
    val temperature: Float = 0.2f
)
