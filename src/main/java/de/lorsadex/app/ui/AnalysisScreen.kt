package de.lorsadex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.lorsadex.app.AppViewModel
import de.lorsadex.app.analytics.Analytics
import de.lorsadex.app.analytics.CategoryTotal
import de.lorsadex.app.analytics.Period
import de.lorsadex.app.analytics.Summary
import de.lorsadex.app.domain.Money
import de.lorsadex.app.printReceipts
import java.time.LocalDate
import kotlin.math.roundToInt

private val periodLabels = mapOf(
    Period.DAY to "Tag", Period.WEEK to "Woche", Period.MONTH to "Monat", Period.QUARTER to "Quartal",
    Period.HALF_YEAR to "Halbjahr", Period.YEAR to "Jahr", Period.PREVIOUS_YEAR to "Vorjahr",
    Period.ALL to "Gesamt", Period.CUSTOM to "Zeitraum",
)

@Composable
fun AnalysisScreen(viewModel: AppViewModel) {
    val receipts by viewModel.receipts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val aliases by viewModel.productAliases.aliases.collectAsState()
    val context = LocalContext.current
    var period by rememberSaveable { mutableStateOf(Period.MONTH) }
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    var openProduct by rememberSaveable { mutableStateOf<String?>(null) }
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        Period.entries.forEach { entry ->
            FilterChip(
                selected = period == entry,
                onClick = { period = entry },
                label = { Text(periodLabels.getValue(entry)) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }
    if (period == Period.CUSTOM) {
        OutlinedTextField(from, { from = it }, Modifier.fillMaxWidth(), label = { Text("Von (JJJJ-MM-TT)") }, singleLine = true)
        OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), label = { Text("Bis (JJJJ-MM-TT)") }, singleLine = true)
    }
    val range = Analytics.range(
        period,
        customStart = runCatching { LocalDate.parse(from.trim()) }.getOrNull(),
        customEnd = runCatching { LocalDate.parse(to.trim()) }.getOrNull(),
    )
    val summary = Analytics.summarize(receipts, range)
    val ids = summary.receipts.map { it.id }
    val csv = rememberExportLauncher(viewModel, xlsx = false, ids)
    val xlsx = rememberExportLauncher(viewModel, xlsx = true, ids)
    SummaryCard(summary)
    Analytics.correspondingPreviousYear(range)?.let { previous ->
        val before = Analytics.summarize(receipts, previous)
        AppCard {
            Text("Vorjahreszeitraum ${previous.label}", style = MaterialTheme.typography.titleSmall)
            Text("${Money.format(before.totalCents)} · ${before.receiptCount} Belege", color = Muted)
        }
    }
    val categoryTotals = Analytics.categoryTotals(receipts, range, categories)
    if (categoryTotals.isNotEmpty()) {
        AppCard {
            Text("Kategorien", style = MaterialTheme.typography.titleMedium)
            categoryTotals.forEach { CategoryRow(it, 0) }
        }
    }
    val products = Analytics.products(summary.receipts, aliases)
    if (products.isNotEmpty()) {
        AppCard {
            Text("Preisvergleich", style = MaterialTheme.typography.titleMedium)
            products.forEach { product ->
                val showAll = remember(product.key) { mutableStateOf(false) }
                Column(Modifier.fillMaxWidth().clickable { openProduct = product.key.takeIf { it != openProduct } }) {
                    Text(product.name, style = MaterialTheme.typography.titleSmall)
                    Text("${product.purchaseCount} Einkäufe · Menge ${quantityText(product.totalQuantity)}", color = Muted)
                }
                AnimatedVisibility(visible = openProduct == product.key) { ProductPriceCardContent(product, showAll) }
            }
        }
    }
    AppCard {
        Text("Belege dieser Auswertung", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { csv.launch("Auswertung.csv") }, Modifier.fillMaxWidth()) { Text("Als CSV exportieren") }
        OutlinedButton(onClick = { xlsx.launch("Auswertung.xlsx") }, Modifier.fillMaxWidth()) { Text("Als XLSX exportieren") }
        OutlinedButton(
            onClick = { viewModel.runTask("Druck wird vorbereitet …") { printReceipts(context, viewModel.receiptsForExport(ids), categories) } },
            Modifier.fillMaxWidth(),
        ) { Text("Auswertung drucken") }
    }
}

@Composable
private fun SummaryCard(summary: Summary) {
    AppCard {
        Text(summary.range.label, style = MaterialTheme.typography.titleMedium)
        Text("Gesamt ${Money.format(summary.totalCents)}", style = MaterialTheme.typography.titleLarge, color = Pine)
        Text("${summary.receiptCount} Belege · ${quantityText(summary.itemQuantity)} Artikel · ${quantityText(summary.fuelLiters)} l Kraftstoff")
        val taxes = summary.taxTotals
        Text(
            "Netto ${taxes.netTotalCents?.let(Money::format) ?: "–"} · MwSt. ${taxes.vatTotalCents?.let(Money::format) ?: "–"}" +
                if (taxes.isComplete) "" else " (erfasst auf ${taxes.vatReceiptCount} von ${taxes.receiptCount} Belegen)",
            color = Muted,
        )
        if (summary.byMarket.isNotEmpty()) Text("Nach Markt", style = MaterialTheme.typography.titleSmall)
        summary.byMarket.forEach { Text("${it.market}: ${Money.format(it.totalCents)} · ${it.count} Belege") }
        if (summary.byDay.isNotEmpty()) Text("Nach Tag", style = MaterialTheme.typography.titleSmall)
        summary.byDay.forEach { Text("${analysisDate(it.date)}: ${Money.format(it.totalCents)}") }
    }
}

@Composable
private fun CategoryRow(total: CategoryTotal, depth: Int) {
    val share = total.shareOfTotal?.let { " · ${(it * 100).roundToInt()} %" } ?: ""
    Text("${total.name}: ${Money.format(total.totalCents)}$share", Modifier.padding(start = (16 * depth).dp))
    total.children.forEach { CategoryRow(it, depth + 1) }
}
