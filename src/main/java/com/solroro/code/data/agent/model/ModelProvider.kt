/*
 * Catalogs each supported model backend with a display label, a default model identifier, a
 * default request endpoint and the model identifiers offered for selection. In every entry the
 * defaultModel is also the first item of supportedModels. ProviderSettings takes its starting
 * provider, model and custom endpoint from these entries.
 */
package com.solroro.code.data.agent.model

enum class ModelProvider(
    val displayName: String,
    val defaultModel: String,
    val defaultEndpoint: String,
    val supportedModels: List<String>
) {
    ANTHROPIC(
        displayName = "Anthropic Claude",
        defaultModel = "claude-3-7-sonnet-20250219",
        defaultEndpoint = "https://api.anthropic.com/v1/messages",
        supportedModels = listOf(
            "claude-3-7-sonnet-20250219",
            "claude-3-5-sonnet-20241022",
            "claude-3-5-haiku-20241022"
        )
    ),
    OPENAI(
        displayName = "OpenAI",
        defaultModel = "gpt-4o",
        defaultEndpoint = "https://api.openai.com/v1/chat/completions",
        supportedModels = listOf(
            "gpt-4o",
            "gpt-4o-mini",
            "o3-mini"
        )
    ),
    /**
     * Unlike the other entries, this defaultEndpoint stops at an API version segment rather than
     * naming a specific request path.
     */
    GEMINI(
        displayName = "Google Gemini",
        defaultModel = "gemini-2.5-flash",
        defaultEndpoint = "https://generativelanguage.googleapis.com/v1beta",
        supportedModels = listOf(
            "gemini-2.5-flash",
            "gemini-3.1-flash-lite",
            "gemini-2.5-pro",
            "gemini-2.0-flash",
            "gemini-1.5-pro",
            "gemini-1.5-flash"
        )
    ),
    /**
     * Its defaultEndpoint doubles as ProviderSettings' default customEndpointUrl, and its model
     * identifiers take a vendor/model form.
     */
    CUSTOM_OPENAI_COMPATIBLE(
        displayName = "OpenAI Compatible (OpenRouter, Groq, etc.)",
        defaultModel = "anthropic/claude-3.5-sonnet",
        defaultEndpoint = "https://openrouter.ai/api/v1/chat/completions",
        supportedModels = listOf(
            "anthropic/claude-3.5-sonnet",
            "meta-llama/llama-3.3-70b-instruct",
            "deepseek/deepseek-r1"
        )
    )
}
