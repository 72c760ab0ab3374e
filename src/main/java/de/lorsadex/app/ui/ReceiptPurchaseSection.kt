/*
 * Renders the purchase-data part of a receipt form: a market field and a date field. The market
 * value lives in the receipt, and every change is reported through onChange as a copy with the new
 * market. The date text is kept only in dateInput. The caller owns the two boolean states. This
 * code opens the market menu and closes it on selection or dismiss. It only ever sets the
 * date-picker flag to true.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import de.lorsadex.app.domain.Receipt

@Composable
internal fun ColumnScope.ReceiptPurchaseSection(
    dateInput: MutableState<String>,
    receipt: Receipt,
    onChange: (Receipt) -> Unit,
    markets: List<String>,
    marketMenu: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>
) {
    Text("Einkaufsdaten", style = MaterialTheme.typography.titleMedium)
    Box(contentAlignment = Alignment.TopStart) {
        // Free typing replaces the market with any text, so the stored value does not have to be
        // one of the listed markets.
        OutlinedTextField(
            value = receipt.market,
            onValueChange = { onChange(receipt.copy(market = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Markt") },
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = { marketMenu.value = true }, modifier = Modifier.testTag("market_dropdown")) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Markt auswählen")
                }
            }
        )
        // Sits in the same Box as the field so the menu is anchored to it. If markets is empty,
        // the menu still opens but has no items.
        DropdownMenu(
            expanded = marketMenu.value,
            onDismissRequest = { marketMenu.value = false }
        ) {
            // Selecting an entry sets the receipt's market and closes the menu in the same click.
            markets.forEach { market ->
                DropdownMenuItem(
                    text = { Text(market) },
                    onClick = {
                        onChange(receipt.copy(market = market))
                        marketMenu.value = false
                    }
                )
            }
        }
    }
    // The typed text stays unparsed in dateInput rather than in the receipt, so incomplete input
    // remains editable.
    OutlinedTextField(
        value = dateInput.value,
        onValueChange = { dateInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Kaufdatum (JJJJ-MM-TT)") },
        singleLine = true,
        trailingIcon = {
            IconButton(
                onClick = { showDatePicker.value = true }
            ) {
                Icon(Icons.Default.DateRange, contentDescription = "Datum wählen")
            }
        }
    )
}
