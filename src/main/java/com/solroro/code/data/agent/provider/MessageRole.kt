package com.solroro.code.data.agent.provider

/**
 * Who wrote a chat message. Tool results travel in USER messages; stored by name.
 */
enum class MessageRole { USER, ASSISTANT }
