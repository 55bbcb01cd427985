/*
 * Draws the single-line Name field used by the file tree's dialogs. It reads and writes a shared
 * string state through two small helpers, so whatever the caller puts in that state first, such as
 * a prefilled name, shows up in the field.
 */
package com.solroro.code.ui.components

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun getDialogInputText(state: MutableState<String>): String = state.value
internal fun setDialogInputText(state: MutableState<String>, text: String) { state.value = text }

internal class FileTreeViewDialogTextField(private val dialogInputText: MutableState<String>) {

  @Composable
  operator fun invoke() {
    val s = getDialogInputText(dialogInputText)
    // Each keystroke writes the whole new text back into the shared state, and the field then
    // recomposes with that value.
    OutlinedTextField(
        value = s,
        onValueChange = {
          setDialogInputText(dialogInputText, it)
        },
        label = { Text("Name") },
        singleLine = true)
  }
}
