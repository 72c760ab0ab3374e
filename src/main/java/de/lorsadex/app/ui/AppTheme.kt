package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.ReceiptLine
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

val Pine = Color(0xFF2E6B57)
val Ink = Color(0xFF172F28)
val Muted = Color(0xFF5E6E67)
val Sage = Color(0xFFDCE8E0)
val Orange = Color(0xFFE07A1F)
val Danger = Color(0xFFB3261E)

@Composable
fun AppTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(primary = Pine, secondaryContainer = Sage, error = Danger, onSurface = Ink),
    content = content,
)

@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** 1.50 gives "1,5" and 10.0 gives "10". */
fun quantityText(quantity: Double): String =
    BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString().replace('.', ',')

fun categoryDisplayName(categoryId: String?, categories: List<Category>): String =
    CategoryDefaults.label(categoryId, categories)

/** Quantity and price of a line, e.g. "2 × 1,29 €", "40 l × 1,799 €/l" or "1 × 0,25 € · Pfand". */
fun ReceiptLine.receiptLineSubtitle(): String {
    val amount = if (quantityKnown) quantityText(quantity) + if (isFuel) " l" else "" else "Menge unbekannt"
    val price = when {
        isFuel && unitPriceMillis != null -> " × " + FuelPrice.format(unitPriceMillis)
        unitPriceKnown -> " × " + Money.format(unitPriceCents)
        else -> ""
    }
    val size = if (!isFuel && packageAmount != null && packageUnit != null) " · ${quantityText(packageAmount)} $packageUnit" else ""
    val kindLabel = when (kind) {
        LineKind.DEPOSIT -> " · Pfand"
        LineKind.DISCOUNT -> " · Rabatt"
        LineKind.CHARGE -> " · Zuschlag"
        LineKind.ITEM -> ""
    }
    return amount + price + size + kindLabel
}

/** "2024-03-05" gives "05.03.2024"; any other text stays as it is. */
fun analysisDate(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(date)
