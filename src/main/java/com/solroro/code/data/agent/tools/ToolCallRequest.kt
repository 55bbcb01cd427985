package com.solroro.code.data.agent.tools

/**
 * @param id                tool call id
 * @param name              tool name
 * @param rawArguments      raw JSON arguments string
 * @param parsedArguments   decoded key→value pairs
 * @param thoughtSignature  optional thought signature
 */
data class ToolCallRequest(
    val id: String,
    val name: String,
    val rawArguments: String,
    val parsedArguments: Map<String, String> = emptyMap(),
    val thoughtSignature: String? = null
)
