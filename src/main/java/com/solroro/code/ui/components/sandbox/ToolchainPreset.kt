/*
 * Data holder pairing a toolchain id and display label with a command string.
 */
package com.solroro.code.ui.components.sandbox

data class ToolchainPreset(val id: String, val label: String, val command: String)
