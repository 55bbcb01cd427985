/*
 * Replaces the partial @-mention before the cursor with the chosen file path and a trailing space.
 * It keeps the text after the cursor and moves the caret to the end of the insertion.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.solroro.code.data.agent.session.TaggedFileItem

internal class InsertTaggedFileAction(
    private val textBeforeCursor: String,
    private val lastAtIndex: Int,
    private val cursor: Int,
    private val item: TaggedFileItem,
    private val promptInput: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        // The text from lastAtIndex onward, which includes the @ and the typed query, is dropped.
        val before = textBeforeCursor.substring(0, lastAtIndex)
        val after = promptInput.value.text.substring(cursor)
        val insertion = "@${item.path} "
        val newText = before + insertion + after
        // Example: before "fix " and path "a.kt" give insertion "@a.kt ", so the caret lands at 4
        // + 6 = 10.
        promptInput.value = TextFieldValue(newText, TextRange(before.length + insertion.length))
    }
}
