/*
 * Shows the line suggestions read from an invoice table inside a receipt editor column, asks the
 * user to confirm a net or gross price basis, and can copy prepared lines into the receipt. The
 * caller owns the state: the chips write tableBasis and tableBasisReviewed, and the button acts
 * only when the caller passes non-null adoptedTableLines. Adopting replaces the receipt's lines,
 * runs Categorization.apply on the result, passes it to onChange and clears the error state.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.InvoicePriceBasis
import de.lorsadex.app.domain.InvoiceTablePreview
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine

/**
 * It is an extension on ColumnScope so Modifier.weight can be used in rows inside the caller's
 * Column. The MutableState parameters are written here, so each change recomposes this content and
 * the caller.
 */
@Composable
internal fun ColumnScope.ReceiptEditorTableContent(
    preview: InvoiceTablePreview,
    tableBasis: MutableState<InvoicePriceBasis>,
    tableBasisReviewed: MutableState<Boolean>,
    adoptedTableLines: List<ReceiptLine>?,
    receipt: Receipt,
    onChange: (Receipt) -> Unit,
    categories: List<Category>,
    error: MutableState<String?>
) {
    Text("Artikelvorschläge aus der Rechnung", style = MaterialTheme.typography.titleMedium)
    Text(
        "${preview.lines.size} Vorschläge · noch nicht übernommen",
        color = Pine,
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        "Prüfe die Preisgrundlage am vollständigen Original. Die Vorschläge zählen noch nicht als Einkaufspositionen.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
    // Each suggestion shows its name, its quantity, an optional package size and its printed
    // amount, but nothing here adds it to the receipt.
    preview.lines.forEach { line ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(line.name, style = MaterialTheme.typography.titleSmall)
            Text(
                "Menge: ${quantityText(line.quantity)}" + run {
                    val packageAmount = line.packageAmount
                    val packageUnit = line.packageUnit
                    if (packageAmount == null || packageUnit == null) "" else
                        " · Inhalt pro Stück: ${quantityText(packageAmount.toDouble())} $packageUnit"
                },
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Gedruckter Positionsbetrag",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // totalCents is formatted only when amountKnown is true. Otherwise a placeholder
                // replaces the figure, so an amount that was not recognized never looks like a
                // real price.
                Text(
                    if (line.amountKnown) Money.format(line.totalCents) else "Nicht erkannt",
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
    }
    HorizontalDivider(color = Sage)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the label the leftover width. The total therefore stays at the right
        // edge, and a long label wraps instead of pushing the total aside.
        Text(
            "Summe sichtbarer Positionen",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall
        )
        // The sum comes straight from preview.totalCents and is not recomputed from the lines
        // shown above.
        Text(
            Money.format(preview.totalCents),
            style = MaterialTheme.typography.titleSmall
        )
    }
    Text("Preisgrundlage am Original prüfen", style = MaterialTheme.typography.titleSmall)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both chips set the basis and mark it as reviewed. Tapping the chip that is already
        // selected still counts as a confirmation.
        FilterChip(
            selected = tableBasis.value == InvoicePriceBasis.NET,
            onClick = {
                tableBasis.value = InvoicePriceBasis.NET
                tableBasisReviewed.value = true
            },
            label = { Text("Netto") }
        )
        FilterChip(
            selected = tableBasis.value == InvoicePriceBasis.GROSS,
            onClick = {
                tableBasis.value = InvoicePriceBasis.GROSS
                tableBasisReviewed.value = true
            },
            label = { Text("Brutto") }
        )
    }
    // The hint changes with the basis. The when expression covers NET, GROSS and UNKNOWN.
    Text(
        when (tableBasis.value) {
            InvoicePriceBasis.NET -> "Bei Nettopreisen müssen die gedruckte Netto-, MwSt.- und Bruttosumme unten vollständig eingetragen sein. Bei einem abgeschnittenen Beleg fehlt oft der Steuerteil. Die Übernahme braucht passende Summen und einheitliche Steuerkennzeichen."
            InvoicePriceBasis.GROSS -> "Bestätige Brutto nur, wenn die gedruckten Positionsbeträge laut Original bereits Mehrwertsteuer enthalten. Eine eingetragene Bonsumme muss dazu passen."
            InvoicePriceBasis.UNKNOWN -> "Die Preisgrundlage ist noch offen. Wähle Netto oder Brutto erst nach Prüfung des Originals."
        },
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
    // The reminder appears only when a basis is set but has not been confirmed by a tap, for
    // example a NET value passed in before any tap. For UNKNOWN, the hint above already asks for a
    // choice.
    if (tableBasis.value != InvoicePriceBasis.UNKNOWN && !tableBasisReviewed.value) {
        Text(
            "Bestätige die Preisgrundlage durch Antippen von Netto oder Brutto.",
            color = Pine,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // enabled blocks clicks while adoptedTableLines is null, and the let inside onClick checks
    // this again. The adopted lines replace the receipt's existing lines in the copy rather than
    // being added to them.
    Button(
        onClick = {
            adoptedTableLines?.let { lines ->
                onChange(Categorization.apply(receipt.copy(lines = lines), categories = categories))
                // The error is cleared only after the lines have been adopted and onChange has
                // been called.
                error.value = null
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = adoptedTableLines != null
    ) { Text("Vorschläge prüfen und übernehmen") }
    Text(
        "Übernommene Positionen kannst du vor dem Speichern weiter korrigieren.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
}
