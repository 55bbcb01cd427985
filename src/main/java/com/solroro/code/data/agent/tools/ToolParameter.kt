package com.solroro.code.data.agent.tools

import org.json.JSONObject

/**
 * Describes one tool argument. Arguments are required unless stated otherwise.
 */
data class ToolParameter(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = true,
    val items: JSONObject? = null, // For array types — defines schema of items
)
