/*
 * Shows a receipt's summed line items next to an editable receipt total typed by the user,
 * compares the two in cents, and offers fields for the printed net and VAT amounts. All input
 * lives in the caller's MutableState strings. Each keystroke writes back to them, and
 * recomposition re-parses the declared value, so the comparison row updates without any local
 * state. While a table preview is pending or the line total is incomplete, no difference is shown
 * against a sum that is not final.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.InvoiceTablePreview
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt

/**
 * The ColumnScope receiver stacks every child into the caller's Column. The three MutableState
 * parameters belong to the caller, and this function only reads and writes their values.
 */
@Composable
internal fun ColumnScope.PositionSummary(
    declared: MutableState<String>,
    tablePreview: InvoiceTablePreview?,
    receipt: Receipt,
    netTotal: MutableState<String>,
    vatTotal: MutableState<String>,
) {
        Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Positionssumme", style = MaterialTheme.typography.titleMedium)
        Text(
            text = when {
                // The preview check comes first, so while a table preview exists the total reads
                // as pending even if the receipt already has a known total.
                tablePreview != null -> "Noch offen"
                !receipt.hasKnownTotal -> "Nicht erkannt"
                else -> Money.format(receipt.totalCents)
            },
            style = MaterialTheme.typography.titleLarge,
        )
    }
    OutlinedTextField(
        value = declared.value,
        onValueChange = { declared.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Bonsumme / Zahlungsbetrag") },
        placeholder = { Text("optional") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    // The comparison below runs only when parsing yields a value, so an unparseable declared total
    // shows no hint.
    val declaredCents = Money.parse(declared.value)
    // The comparison also needs no pending preview and no incomplete total, matching the cases
    // where the heading total is not final.
    if (declaredCents != null && tablePreview == null && !receipt.hasIncompleteTotal) {
        // The difference is line items minus the declared total. With items of 1250 cents and a
        // declared 1200, it is 50 and shown as a difference; a negative value means the items fall
        // short.
        val difference = receipt.totalCents - declaredCents
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (difference == 0L) Icons.Outlined.CheckCircle else Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (difference == 0L) Pine else Danger,
            )
            Text(
                text = if (difference == 0L) "Positionen und Bonsumme stimmen überein"
                else "Differenz: ${Money.format(difference)} · bitte prüfen",
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = if (difference == 0L) Pine else Danger,
            )
        }
    }
    // This note depends only on the incomplete flag, so it appears even when a table preview is
    // also pending.
    if (receipt.hasIncompleteTotal) {
        Text(
            "Positionssumme noch offen: fehlende Beträge sind unbekannt und werden nicht als 0 € bestätigt.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    HorizontalDivider(color = Sage)
    Text("Steuerangaben vom Bon", style = MaterialTheme.typography.titleSmall)
    Text(
        "Nur gedruckte Werte übernehmen. Fehlende Angaben bleiben leer und werden nicht berechnet.",
        style = MaterialTheme.typography.bodySmall,
        color = Muted,
    )
    // The net and VAT fields are stored as raw text, with no parsing or cross-check against the
    // totals in this function.
    OutlinedTextField(
        value = netTotal.value,
        onValueChange = { netTotal.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nettobetrag") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    OutlinedTextField(
        value = vatTotal.value,
        onValueChange = { vatTotal.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Umsatzsteuerbetrag") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
