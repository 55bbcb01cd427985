package com.solroro.code.data.agent.provider

/**
 * Speaks one provider's wire format: sends the whole conversation and returns the model's turn.
 * Throws when the provider answers with an error.
 */
interface ModelProviderAdapter {
    suspend fun sendTurn(request: ProviderTurnRequest): ProviderTurnResponse
}
