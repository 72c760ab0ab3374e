/*
 * Draws a product's price history: a line chart of base prices, one row per purchase, and the
 * label of the toggle between recent and all entries. BasePriceChart turns the newest-first points
 * into an oldest-left series. It scales each value between the lowest and highest into the canvas
 * and prints that range under the chart. PriceHistoryRow chooses one of three price texts,
 * depending on whether the purchase is fuel and which prices are known.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import de.lorsadex.app.analytics.PricePoint
import de.lorsadex.app.analytics.ProductComparison
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.Money
import kotlin.math.roundToLong

/** Base prices of one unit over time, oldest left; the points come newest first. */
@Composable
fun BasePriceChart(points: List<PricePoint>) {
    // Points without a base price are dropped, so fewer values than points may be plotted.
    // asReversed puts the oldest value first, at the left edge.
    val values = points.mapNotNull { it.basePriceCents }.asReversed()
    // min and max throw on an empty list, so at least one point must carry a base price.
    val low = values.min()
    val high = values.max()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(Modifier.fillMaxWidth().height(96.dp)) {
            // When all values are equal the span falls back to 1.0 to avoid dividing by zero.
            // Every point then sits at the bottom. With low 119 and high 129 the span is 10. A
            // value of 124 maps to half the height, 129 to 5 % below the top and 119 to 5 % above
            // the bottom.
            val span = (high - low).takeIf { it > 0 } ?: 1.0
            // The divisor is coerced to at least 1, so a single value lands at x 0. Three values
            // land at 0, half the width and the full width.
            val offsets = values.mapIndexed { index, value ->
                Offset(
                    size.width * index / (values.size - 1).coerceAtLeast(1),
                    size.height * (1 - ((value - low) / span).toFloat()) * 0.9f + size.height * 0.05f,
                )
            }
            // zipWithNext joins neighbouring points only, so one value draws no line, just its
            // dot.
            offsets.zipWithNext { from, to -> drawLine(Pine, from, to, strokeWidth = 3.dp.toPx()) }
            // The dots are drawn after the lines so they sit on top of them.
            offsets.forEach { drawCircle(Orange, radius = 4.dp.toPx(), center = it) }
        }
        // The unit comes from the first point, which is the newest one.
        Text(
            "${Money.format(low.roundToLong())} bis ${Money.format(high.roundToLong())} je ${points.first().baseUnit}",
            style = MaterialTheme.typography.bodySmall,
            color = Muted,
        )
    }
}

/** One purchase: the label (market or date), the price paid and, where known, the base price. */
@Composable
fun PriceHistoryRow(point: PricePoint, label: String) {
    // The branches are tried in order. A fuel line with a millis price uses the fuel format. A
    // fuel line with only a base price shows that base price per litre, marked as computed.
    // Anything else shows quantity × unit price.
    val price = when {
        point.isFuel && point.unitPriceMillis != null -> FuelPrice.format(point.unitPriceMillis)
        point.isFuel && point.basePriceCents != null -> "${Money.format(point.basePriceCents.roundToLong())}/l · berechnet"
        else -> "${quantityText(point.quantity)} × ${Money.format(point.unitPriceCents)}"
    }
    // Fuel rows get no second line, since their base price already appears in the main price text.
    val basePrice = point.basePriceCents?.takeIf { !point.isFuel }?.let { "${Money.format(it.roundToLong())}/${point.baseUnit}" }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) gives the label all the width left over, which pushes the price column to the
        // right.
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Ink, modifier = Modifier.weight(1f))
        Column {
            Text(price, style = MaterialTheme.typography.bodyMedium)
            basePrice?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Muted) }
        }
    }
}

/**
 * When collapsed, the label states the full number of entries for the product.
 */
@Composable
fun ProductPriceToggleLabel(product: ProductComparison, showingAll: Boolean) {
    Text(if (showingAll) "Nur die letzten 5 Einträge zeigen" else "Alle ${product.points.size} Einträge zeigen")
}
