/*
 * Two Compose cards for a settings screen, each drawn inside AppCard. The update card only
 * displays the UpdateState it receives and forwards taps to AppUpdater: automatic checks, a forced
 * check, install, cancel and a new update URL. The alias card lists the given map and adds or
 * removes entries through ProductAliases. Both composables keep only draft input and error text
 * locally, so changes appear only once the caller passes in new state. Exceptions from saving are
 * caught with runCatching and shown as text.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import de.lorsadex.app.AppUpdater
import de.lorsadex.app.ProductAliases
import de.lorsadex.app.UpdatePhase
import de.lorsadex.app.UpdateState

@Composable
fun BelegBoxUpdatePanel(
    state: UpdateState,
    updater: AppUpdater,
) {
    // Saveable, so whether the URL editor is open survives configuration changes such as rotation.
    var showSource by rememberSaveable { mutableStateOf(false) }
    // Keying on state.updateUrl resets the draft whenever the stored URL changes. Otherwise the
    // typed draft survives recreation.
    var source by rememberSaveable(state.updateUrl) { mutableStateOf(state.updateUrl) }
    // Uses plain remember, so an error message is dropped when the composable is recreated.
    var error by remember { mutableStateOf<String?>(null) }
    AppCard {
        Text("Programm aktualisieren", style = MaterialTheme.typography.titleMedium)
        Row {
            Text("Automatisch nach Updates suchen", modifier = Modifier.weight(1f))
            // The toggle is disabled while busy, so the setting cannot change during a running
            // operation.
            Switch(checked = state.automaticEnabled, onCheckedChange = updater::setAutomaticEnabled, enabled = !state.busy)
        }
        Text(state.message, color = Muted, style = MaterialTheme.typography.bodySmall)
        // A null progress hides both the bar and the label. The value is read as a percentage, so
        // 40 becomes 0.4f for the indicator.
        state.progress?.let { percent ->
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("$percent %")
        }
        Button(
            onClick = { updater.check(force = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy
        ) {
            Text("Auf Updates prüfen")
        }
        // Shown only in these two phases. Unlike the check button, it is not disabled by
        // state.busy.
        if (state.phase == UpdatePhase.AVAILABLE || state.phase == UpdatePhase.INSTALL_PERMISSION) {
            Button(
                onClick = updater::install,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (state.phase == UpdatePhase.INSTALL_PERMISSION) "Installation erlauben …"
                    else "Update laden und installieren"
                )
            }
        }
        // Cancel is offered only while a check runs, not during other phases.
        if (state.phase == UpdatePhase.CHECKING) {
            TextButton(onClick = { updater.cancel() }) {
                Text("Vorgang abbrechen")
            }
        }
        Text(
            "Installiert wird erst nach deinem Antippen und der Android-Bestätigung. Belege, Einstellungen und Entwurf werden vorher gesichert.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = { showSource = !showSource }) {
            Text("Updateadresse ändern")
        }
        if (showSource) {
            OutlinedTextField(
                value = source,
                onValueChange = { source = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Updateadresse des Entwicklers") },
            )
            error?.let { Text(it, color = Danger) }
            // The input is trimmed before saving. Any exception from setUpdateUrl is replaced by
            // one fixed hint about an HTTPS address. On success the error clears, but the editor
            // stays open.
            OutlinedButton(
                onClick = {
                    runCatching { updater.setUpdateUrl(source.trim()) }
                        .onSuccess { error = null }
                        .onFailure { error = "Bitte die vollständige HTTPS-Updateadresse des Entwicklers eintragen." }
                },
                enabled = !state.busy,
            ) { Text("Updateadresse speichern") }
        }
    }
}

@Composable
fun ProductAliasPanel(
    aliases: Map<String, String>,
    manager: ProductAliases,
) {
    // Both drafts are saveable and start empty.
    var variant by rememberSaveable { mutableStateOf("") }
    var canonical by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AppCard {
        Text("Gleiche Artikel zuordnen", style = MaterialTheme.typography.titleMedium)
        Text(
            "Nur deine ausdrücklichen Zuordnungen verbinden verschiedene Namen im Preisvergleich. Gedruckte Belegnamen bleiben erhalten.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall
        )
        // One row per entry, in the map's iteration order. Removal is keyed by the printed name,
        // not the target.
        aliases.forEach { (name, target) ->
            Row(modifier = Modifier.fillMaxWidth()) {
                Text("$name → $target", modifier = Modifier.weight(1f))
                TextButton(onClick = { manager.remove(name) }) { Text("Entfernen") }
            }
        }
        OutlinedTextField(
            value = variant,
            onValueChange = { variant = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Gedruckter Produktname") },
        )
        OutlinedTextField(
            value = canonical,
            onValueChange = { canonical = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Gleiche Artikel unter") },
        )
        error?.let { Text(it, color = Danger, style = MaterialTheme.typography.bodySmall) }
        // On success both fields and the error are cleared. On failure the exception message is
        // shown as is. If that message is null, error becomes null and no text appears.
        OutlinedButton(
            onClick = {
                runCatching { manager.save(variant, canonical) }
                    .onSuccess { variant = ""; canonical = ""; error = null }
                    .onFailure { error = it.message }
            },
        ) { Text("Zuordnung speichern") }
    }
}
