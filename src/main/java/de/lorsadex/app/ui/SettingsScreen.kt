/*
 * Builds the settings tab as four stacked panels: data transfer, categories, product aliases and
 * the updater. The data panel opens system document pickers. Each chosen URI starts a view-model
 * task with a progress text, and a message is emitted once the work inside returns. The category
 * panel keeps a saveable form in which a null editingId means a new category and any other value
 * means renaming that category. Saving builds a Category from the form and clears it.
 * rememberExportLauncher is internal and takes an optional id list, so other screens can export a
 * selection.
 */
package de.lorsadex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import de.lorsadex.app.AppViewModel
import de.lorsadex.app.domain.Category
import java.util.UUID

@Composable
fun SettingsScreen(viewModel: AppViewModel) {
    // Both flows are collected here and passed down as plain values, together with the objects the
    // panels call.
    val aliases by viewModel.productAliases.aliases.collectAsState()
    val updateState by viewModel.updater.state.collectAsState()
    DataTransferPanel(viewModel)
    CategoryPanel(viewModel)
    ProductAliasPanel(aliases, viewModel.productAliases)
    BelegBoxUpdatePanel(updateState, viewModel.updater)
}

@Composable
private fun DataTransferPanel(viewModel: AppViewModel) {
    val transfer = viewModel.transfer
    // Each call registers its own launcher, so the CSV and XLSX pickers keep separate callbacks.
    val csv = rememberExportLauncher(viewModel, xlsx = false)
    val xlsx = rememberExportLauncher(viewModel, xlsx = true)
    // The message is emitted inside the task after backup returns, so it appears only when the
    // backup has completed.
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { viewModel.runTask("Sicherung wird erstellt …") { transfer.backup(it); viewModel.messages.emit("Sicherung gespeichert") } }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            viewModel.runTask("Sicherung wird wiederhergestellt …") {
                // The template runs restore first and puts the returned count into the message.
                viewModel.messages.emit("Sicherung wiederhergestellt: ${transfer.restore(it)} Einkäufe")
            }
        }
    }
    AppCard {
        Text("Daten", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { csv.launch("Belege.csv") }, Modifier.fillMaxWidth()) { Text("Alle Belege als CSV") }
        OutlinedButton(onClick = { xlsx.launch("Belege.xlsx") }, Modifier.fillMaxWidth()) { Text("Alle Belege als XLSX") }
        OutlinedButton(onClick = { backup.launch("BelegBox-Sicherung.zip") }, Modifier.fillMaxWidth()) { Text("Sicherung als ZIP") }
        OutlinedButton(onClick = { restore.launch(arrayOf("application/zip")) }, Modifier.fillMaxWidth()) { Text("Sicherung wiederherstellen") }
        Text("Die Wiederherstellung ersetzt alle Belege, Märkte und Kategorien; Fotos kommen dazu.", color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CategoryPanel(viewModel: AppViewModel) {
    val categories by viewModel.categories.collectAsState()
    // A null editingId means the form creates a category, and any other value renames the category
    // with that id.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var parentId by rememberSaveable { mutableStateOf<String?>(null) }
    var menu by rememberSaveable { mutableStateOf(false) }
    AppCard {
        Text("Kategorien", style = MaterialTheme.typography.titleMedium)
        // Rows are sorted by full display path. A child such as "Lebensmittel › Getränke"
        // therefore follows its parent "Lebensmittel" directly.
        categories.map { it to categoryDisplayName(it.id, categories) }.sortedBy { it.second }.forEach { (category, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f))
                // Pressing rename loads the category into the form. The content description
                // carries the path, so each of the many rename buttons can be told apart, as
                // CategoriesTest relies on.
                TextButton(
                    onClick = { editingId = category.id; name = category.name; parentId = category.parentId },
                    modifier = Modifier.semantics { contentDescription = "$label umbenennen" },
                ) { Text("Umbenennen") }
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (editingId == null) "Neue Kategorie" else "Neuer Name") },
            singleLine = true,
        )
        Box {
            TextButton(onClick = { menu = true }) {
                // The button shows the chosen parent's full path, or "keine" when there is none.
                Text("Übergeordnet: ${parentId?.let { categoryDisplayName(it, categories) } ?: "keine"}")
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("keine") }, onClick = { parentId = null; menu = false })
                // The menu lists every category, including the one being edited and its
                // descendants. CategoriesTest expects a save that would form a cycle to be refused
                // with a message.
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(categoryDisplayName(category.id, categories)) },
                        onClick = { parentId = category.id; menu = false },
                    )
                }
            }
        }
        Row {
            // New categories get a random UUID. The form is cleared right after the call, whether
            // or not the save is accepted.
            Button(onClick = {
                viewModel.saveCategory(Category(editingId ?: UUID.randomUUID().toString(), name, parentId))
                editingId = null; name = ""; parentId = null
            }) { Text("Kategorie speichern") }
            // Cancel is offered only while renaming.
            if (editingId != null) TextButton(onClick = { editingId = null; name = ""; parentId = null }) { Text("Abbrechen") }
        }
    }
}

/**
 * The MIME type used when the picker creates a spreadsheet document.
 */
private const val XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** A save-document picker that exports the receipts with these ids (all when null) as CSV or XLSX. */
@Composable
internal fun rememberExportLauncher(viewModel: AppViewModel, xlsx: Boolean, ids: List<String>? = null) =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(if (xlsx) XLSX_TYPE else "text/csv")) { uri ->
        val format = if (xlsx) "XLSX" else "CSV"
        // Cancelling the picker yields a null URI, and nothing is exported.
        uri?.let {
            viewModel.runTask("$format wird erstellt …") {
                // With no ids the selection stays null, and the export covers all receipts.
                val selection = ids?.let { viewModel.receiptsForExport(it) }
                if (xlsx) viewModel.transfer.exportXlsx(it, selection) else viewModel.transfer.exportCsv(it, selection)
                viewModel.messages.emit("$format-Datei gespeichert")
            }
        }
    }
