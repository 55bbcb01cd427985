/*
 * Holds one key's label, an action flag defaulting to false, and its click callback.
 */
package com.solroro.code.ui.components

internal data class KeyItem(
    val label: String,
    val isAction: Boolean = false,
    val onClick: () -> Unit,
)
