/*
 * Builds the receipts tab. It shows a resume-or-discard card for an interrupted draft and the ways
 * to capture a receipt: photo, example, PDF split per page or read as one invoice, or by hand.
 * Below that it lists stored receipts filtered by a search field. Receipts, categories and the
 * draft flag are read from the view model's state flows, and every button hands its action to the
 * view model. The two PDF buttons share one picker, so a saveable flag set just before launch
 * tells the result callback which import mode to use.
 */
package de.lorsadex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import de.lorsadex.app.AppViewModel
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.ReceiptSearch

@Composable
fun ReceiptsScreen(viewModel: AppViewModel) {
    val receipts by viewModel.receipts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val resumable by viewModel.resumableDraft.collectAsState()
    // The query is saveable, so the filter outlasts recreation of the activity.
    var query by rememberSaveable { mutableStateOf("") }
    // This flag is written by the PDF button right before the picker opens and read when its
    // result arrives. Keeping it saveable preserves the mode if the activity is recreated while
    // the picker is open.
    var asOneInvoice by rememberSaveable { mutableStateOf(false) }
    // A cancelled pick returns a null URI, which is ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::scan)
    }
    // OpenDocument takes an array of MIME types. The import mode is read from asOneInvoice at the
    // moment the result comes back.
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importPdf(it, asOneInvoice) }
    }
    // The draft card appears only while the view model reports a resumable draft.
    if (resumable) {
        AppCard {
            Text("Ein unterbrochener Entwurf wartet.", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::resumeDraft) { Text("Entwurf fortsetzen") }
                OutlinedButton(onClick = viewModel::discardDraft) { Text("Entwurf verwerfen") }
            }
        }
    }
    AppCard {
        Text("Beleg erfassen", style = MaterialTheme.typography.titleMedium)
        Button(onClick = { imagePicker.launch("image/*") }, Modifier.fillMaxWidth()) { Text("Bonfoto lesen") }
        OutlinedButton(onClick = viewModel::scanExample, Modifier.fillMaxWidth()) { Text("Beispielbon lesen") }
        // The mode must be set before launching, because the callback reads it later.
        OutlinedButton(
            onClick = { asOneInvoice = false; pdfPicker.launch(arrayOf("application/pdf")) },
            Modifier.fillMaxWidth(),
        ) { Text("PDF: ein Beleg je Seite") }
        OutlinedButton(
            onClick = { asOneInvoice = true; pdfPicker.launch(arrayOf("application/pdf")) },
            Modifier.fillMaxWidth(),
        ) { Text("PDF: eine mehrseitige Rechnung") }
        OutlinedButton(onClick = viewModel::newManual, Modifier.fillMaxWidth()) { Text("Neuer Beleg von Hand") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = viewModel::demo) { Text("Beispieldaten anlegen") }
            TextButton(onClick = viewModel::clearDemo) { Text("Beispieldaten entfernen") }
        }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Belege durchsuchen") },
        singleLine = true,
    )
    // Recomputed on every recomposition from the current query and categories.
    val shown = receipts.filter { ReceiptSearch.matches(it, query, categories) }
    // An empty store is checked first, so it shows the "nothing saved" text whatever the query is.
    if (receipts.isEmpty()) Text("Noch keine Belege gespeichert.", color = Muted)
    else if (shown.isEmpty()) Text("Kein Beleg passt zur Suche.", color = Muted)
    shown.forEach { receipt ->
        AppCard(Modifier.clickable { viewModel.edit(receipt) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A blank market name is replaced by a placeholder.
                    Text(receipt.market.ifBlank { "Unbekannter Markt" }, style = MaterialTheme.typography.titleMedium)
                    Text(analysisDate(receipt.date), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                // Receipts without a known total show an open-sum note instead of an amount.
                Text(
                    if (receipt.hasKnownTotal) Money.format(receipt.totalCents) else "Summe offen",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Deletion is handed straight to the view model, with no confirmation step here.
                IconButton(onClick = { viewModel.delete(receipt) }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Beleg löschen", tint = Danger)
                }
            }
        }
    }
}
