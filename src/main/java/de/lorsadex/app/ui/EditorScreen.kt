package de.lorsadex.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import de.lorsadex.app.AppViewModel
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.InvoicePriceBasis
import de.lorsadex.app.domain.InvoiceTable
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptChecks
import de.lorsadex.app.domain.ReceiptLine
import de.lorsadex.app.domain.ReceiptReview
import java.time.LocalDate
import kotlin.math.roundToLong

private const val DAY_MILLIS = 86_400_000L
private const val NEW_LINE = "neu"

/** Review and edit of the open draft, from a scan, a PDF page, a saved receipt or by hand. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(viewModel: AppViewModel, receipt: Receipt) {
    val markets by viewModel.markets.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val saved by viewModel.receipts.collectAsState()
    val pdfProgress by viewModel.pdfProgress.collectAsState()
    // Typed texts start from the stored draft; a text that is read again starts them afresh.
    val fields = receipt.editorFields
    @Composable fun field(key: String, default: String?) =
        remember(receipt.id, receipt.rawText) { mutableStateOf(fields[key] ?: default.orEmpty()) }
    val dateInput = field("date", receipt.date)
    val declared = field("declared", receipt.declaredTotalCents?.let(Money::edit))
    val netTotal = field("net", receipt.netTotalCents?.let(Money::edit))
    val vatTotal = field("vat", receipt.vatTotalCents?.let(Money::edit))
    LaunchedEffect(dateInput.value, declared.value, netTotal.value, vatTotal.value) {
        val typed = mapOf("date" to dateInput.value, "declared" to declared.value, "net" to netTotal.value, "vat" to vatTotal.value)
        viewModel.draft.value
            ?.takeIf { it.id == receipt.id && it.rawText == receipt.rawText && it.editorFields != typed }
            ?.let { viewModel.update(it.copy(editorFields = typed)) }
    }
    val typed = receipt.copy(
        date = dateInput.value.trim(),
        declaredTotalCents = Money.parse(declared.value),
        netTotalCents = Money.parse(netTotal.value),
        vatTotalCents = Money.parse(vatTotal.value),
    )
    val marketMenu = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    var addMarket by rememberSaveable { mutableStateOf(false) }
    var editing by remember(receipt.id) { mutableStateOf<String?>(null) }

    pdfProgress?.let { progress ->
        val pdfAction = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(pdfAction.value) {
            when (pdfAction.value) {
                "skip" -> viewModel.skipPdfPage()
                "cancel" -> viewModel.cancelPdfImport()
            }
            pdfAction.value = null
        }
        AppCard { with(PdfCheckSection(progress, viewModel::skipPdfPage, viewModel::cancelPdfImport, pdfAction)) { PdfCheckSection() } }
    }
    receipt.imagePath?.let { path ->
        remember(path) { BitmapFactory.decodeFile(path) }?.let { bitmap ->
            Image(bitmap.asImageBitmap(), "Belegfoto", Modifier.fillMaxWidth().heightIn(max = 320.dp))
        }
    }
    AppCard { ReceiptPurchaseSection(dateInput, receipt, viewModel::update, markets, marketMenu, showDatePicker) }
    if (showDatePicker.value) {
        val state = rememberDatePickerState(
            runCatching { LocalDate.parse(dateInput.value.trim()).toEpochDay() * DAY_MILLIS }.getOrNull(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { dateInput.value = LocalDate.ofEpochDay(it / DAY_MILLIS).toString() }
                    showDatePicker.value = false
                }) { Text("Übernehmen") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Abbrechen") } },
        ) { DatePicker(state) }
    }
    AppCard {
        Text("Positionen", style = MaterialTheme.typography.titleMedium)
        if (receipt.lines.isEmpty()) Text("Noch keine Positionen.", color = Muted)
        receipt.lines.forEach { line ->
            Box(Modifier.clickable { editing = line.id }) { ReceiptLineContent(line, categories) }
            if (editing == line.id) {
                LineEditor(line, categories, onDone = { changed ->
                    editing = null
                    viewModel.update(receipt.copy(lines = receipt.lines.mapNotNull { if (it.id == line.id) changed else it }))
                })
            }
        }
        if (editing == NEW_LINE) {
            LineEditor(null, categories, onDone = { added ->
                editing = null
                added?.let { viewModel.update(receipt.copy(lines = receipt.lines + it)) }
            })
        } else {
            TextButton(onClick = { editing = NEW_LINE }) { Text("Position hinzufügen") }
        }
    }
    val preview = remember(receipt.rawText) { InvoiceTable.read(receipt.rawText) }?.takeIf { receipt.lines.isEmpty() }
    val tableBasis = remember(preview) { mutableStateOf(preview?.priceBasis ?: InvoicePriceBasis.UNKNOWN) }
    val tableBasisReviewed = remember(preview) { mutableStateOf(false) }
    val tableError = remember(preview) { mutableStateOf<String?>(null) }
    val adopted = preview?.takeIf { tableBasisReviewed.value }?.let {
        InvoiceTable.adopt(it, tableBasis.value, typed.netTotalCents, typed.vatTotalCents, typed.declaredTotalCents)
    }
    LaunchedEffect(adopted, tableBasisReviewed.value) {
        tableError.value = if (tableBasisReviewed.value && adopted == null) {
            "Die Vorschläge passen noch nicht zu den eingetragenen Summen."
        } else null
    }
    AppCard {
        PositionSummary(declared, preview, receipt, netTotal, vatTotal)
    }
    preview?.let {
        AppCard {
            ReceiptEditorTableContent(it, tableBasis, tableBasisReviewed, adopted, receipt, viewModel::update, categories, tableError)
            tableError.value?.let { error -> Text(error, color = Danger) }
        }
    }
    val notes = ReceiptReview.notes(typed)
    if (notes.isNotEmpty()) AppCard { ReviewNotesSection(notes) }
    ReceiptChecks.possibleDuplicates(typed, saved).takeIf { it.isNotEmpty() }?.let { duplicates ->
        AppCard {
            Text("Möglicherweise schon gespeichert", color = Danger, style = MaterialTheme.typography.titleSmall)
            duplicates.forEach { Text("${it.market} · ${analysisDate(it.date)} · ${Money.format(it.declaredTotalCents ?: it.totalCents)}") }
        }
    }
    AppCard {
        var text by remember(receipt.rawText) { mutableStateOf(receipt.rawText) }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Erkannter Bontext") },
            minLines = 3,
        )
        OutlinedButton(onClick = { viewModel.parseText(text) }) { Text("Text neu auslesen") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = addMarket, onCheckedChange = { addMarket = it })
        Text("Markt merken")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { viewModel.save(typed, addMarket) }) { Text("Speichern") }
        OutlinedButton(onClick = viewModel::closeEditor) { Text("Schließen") }
    }
}

/** Edits one line; onDone gets the changed line, null to remove it, or the line itself to cancel. */
@Composable
private fun LineEditor(line: ReceiptLine?, categories: List<Category>, onDone: (ReceiptLine?) -> Unit) {
    var name by remember { mutableStateOf(line?.name.orEmpty()) }
    var quantity by remember { mutableStateOf(line?.takeIf { it.quantityKnown }?.let { quantityText(it.quantity) } ?: "1") }
    var amount by remember { mutableStateOf(line?.takeIf { it.amountKnown }?.let { Money.edit(it.totalCents) }.orEmpty()) }
    var categoryId by remember { mutableStateOf(line?.categoryId) }
    var menu by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Artikel") }, singleLine = true)
        OutlinedTextField(quantity, { quantity = it }, Modifier.fillMaxWidth(), label = { Text("Menge") }, singleLine = true)
        OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text("Betrag") }, singleLine = true)
        Box {
            TextButton(onClick = { menu = true }) { Text("Kategorie: ${categoryDisplayName(categoryId, categories)}") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(categoryDisplayName(category.id, categories)) },
                        onClick = { categoryId = category.id; menu = false },
                    )
                }
            }
        }
        error?.let { Text(it, color = Danger) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                val count = quantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
                val cents = Money.parse(amount)
                if (name.isBlank() || count == null || cents == null) {
                    error = "Bitte Artikel, Menge und Betrag angeben."
                } else {
                    onDone(
                        (line ?: ReceiptLine(name = name, kind = if (cents < 0) LineKind.DISCOUNT else LineKind.ITEM)).copy(
                            name = name.trim(),
                            quantity = count,
                            unitPriceCents = (cents / count).roundToLong(),
                            totalCents = cents,
                            categoryId = categoryId,
                            amountKnown = true,
                            quantityKnown = true,
                            unitPriceKnown = true,
                        ),
                    )
                }
            }) { Text("Übernehmen") }
            if (line != null) OutlinedButton(onClick = { onDone(null) }) { Text("Entfernen") }
            TextButton(onClick = { onDone(line) }) { Text("Abbrechen") }
        }
    }
}
