/*
 * Shows a dialog that edits a copy of the agent's provider settings and the API key of the
 * selected provider. Each setting is copied into local Compose state when the dialog first
 * composes, and the controls edit only that state. The Save button builds a new settings object
 * with copy, hands it to onUpdateSettings, stores the key for the selected provider, then calls
 * onDismiss. Cancel and outside taps only call onDismiss, so the edits are dropped. Switching
 * provider resets the model to that provider's default and reloads the key field.
 */
package com.solroro.code.ui.components.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.solroro.code.data.agent.model.ModelProvider
import com.solroro.code.data.agent.model.ProviderSettings
import com.solroro.code.ui.theme.darkSurface
import com.solroro.code.ui.theme.textPrimary
import com.solroro.code.ui.theme.textSecondary

/**
 * Edits the agent's provider settings and the chosen provider's API key. Nothing is stored until
 * Save; Save applies both and closes.
 */
@Composable
fun AgentSettingsDialog(
    settings: ProviderSettings,
    getApiKey: (ModelProvider) -> String?,
    saveApiKey: (ModelProvider, String?) -> Unit,
    onUpdateSettings: (ProviderSettings) -> Unit,
    onDismiss: () -> Unit
) {
    // remember without keys reads settings only on first composition; a new settings argument
    // while the dialog is open does not reset these fields.
    var provider by remember { mutableStateOf(settings.activeProvider) }
    var model by remember { mutableStateOf(settings.activeModel) }
    var endpoint by remember { mutableStateOf(settings.customEndpointUrl) }
    var temperature by remember { mutableStateOf(settings.temperature) }
    var autoApproveRead by remember { mutableStateOf(settings.autoApproveReadTools) }
    var autoApproveWrite by remember { mutableStateOf(settings.autoApproveWriteTools) }
    var autoVerify by remember { mutableStateOf(settings.autoVerifyEdits) }
    // The key field shows the stored key of whichever provider is chosen.
    var apiKey by remember(provider) { mutableStateOf(getApiKey(provider) ?: "") }
    var modelMenuOpen by remember { mutableStateOf(false) }

    // On Save, a blank or whitespace-only model falls back to the provider's default (for example
    // "  " becomes provider.defaultModel) and the endpoint is trimmed; the key is passed to
    // saveApiKey as typed, even when it is an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agent Settings") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Provider", color = textSecondary, fontSize = 12.sp)
                ModelProvider.entries.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = p == provider, onClick = {
                            if (p != provider) {
                                provider = p
                                model = p.defaultModel
                            }
                        }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the whole row's selectable handles the tap, and the
                        // radio button only shows the state.
                        RadioButton(selected = p == provider, onClick = null)
                        Text(p.displayName, color = textPrimary, fontSize = 13.sp)
                    }
                }
                Box {
                    // The field accepts any model name; the dropdown only offers the provider's
                    // supportedModels as shortcuts.
                    OutlinedTextField(
                        value = model,
                        onValueChange = { model = it },
                        label = { Text("Model") },
                        singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = { modelMenuOpen = true }) {
                                Icon(Icons.Default.ArrowDropDown, contentDescription = "Choose model")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    DropdownMenu(expanded = modelMenuOpen, onDismissRequest = { modelMenuOpen = false }) {
                        // Reads provider at composition, so after a provider switch the menu lists
                        // the new provider's models.
                        provider.supportedModels.forEach { m ->
                            DropdownMenuItem(text = { Text(m) }, onClick = { model = m; modelMenuOpen = false })
                        }
                    }
                }
                // The endpoint field appears only for the custom provider, but its value stays in
                // state and is saved, trimmed, whichever provider is chosen.
                if (provider == ModelProvider.CUSTOM_OPENAI_COMPATIBLE) {
                    OutlinedTextField(
                        value = endpoint,
                        onValueChange = { endpoint = it },
                        label = { Text("Custom endpoint") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text("API key (${provider.displayName})") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Temperature: ${"%.1f".format(temperature)}", color = textSecondary, fontSize = 12.sp)
                // Range 0 to 1 with 9 steps gives 11 stops (0.0, 0.1, and so on up to 1.0),
                // matching the one-decimal label above.
                Slider(value = temperature, onValueChange = { temperature = it }, valueRange = 0f..1f, steps = 9)
                SettingSwitch("Auto-approve read tools", autoApproveRead) { autoApproveRead = it }
                SettingSwitch("Auto-approve write tools", autoApproveWrite) { autoApproveWrite = it }
                SettingSwitch("Auto-verify edits", autoVerify) { autoVerify = it }
            }
        },
        confirmButton = {
            Button(onClick = {
                onUpdateSettings(
                    settings.copy(
                        activeProvider = provider,
                        activeModel = model.trim().ifEmpty { provider.defaultModel },
                        customEndpointUrl = endpoint.trim(),
                        temperature = temperature,
                        autoApproveReadTools = autoApproveRead,
                        autoApproveWriteTools = autoApproveWrite,
                        autoVerifyEdits = autoVerify
                    )
                )
                saveApiKey(provider, apiKey)
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = darkSurface
    )
}

/**
 * One labelled switch row; weight(1f) on the label pushes the switch to the end of the row.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
