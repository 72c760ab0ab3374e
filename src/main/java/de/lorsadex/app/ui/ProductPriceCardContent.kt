/*
 * Renders the expanded body of a product price card as one column: base-price charts grouped by
 * unit, explanatory notes, the latest price per market or station, and the user's price history.
 * Every section is derived from the product's points list, and isFuel switches the headings and
 * notes to fuel wording. The only mutable input is showAllHistory, which the caller owns so the
 * expanded or collapsed choice survives recomposition while this code toggles it. As an extension
 * on AnimatedVisibilityScope, it can only be called inside such a scope, such as an
 * AnimatedVisibility content block.
 */
package de.lorsadex.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.lorsadex.app.analytics.Analytics
import de.lorsadex.app.analytics.ProductComparison

@Composable
internal fun AnimatedVisibilityScope.ProductPriceCardContent(
    product: ProductComparison,
    showAllHistory: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Spacer(Modifier.height(2.dp))
        HorizontalDivider(color = Sage)
        // Keeps only points with both a base price and a unit, so the !! on baseUnit always has a
        // value, then groups them by unit with the units in sorted key order. For example, three
        // points in kg and one in l give two groups.
        val basePoints = product.points
            .filter { it.basePriceCents != null && it.baseUnit != null }
            .groupBy { it.baseUnit!! }
            .toSortedMap()
        // A unit needs at least two points to draw a trend; in the example, only kg gets a chart
        // and the single l point is skipped.
        basePoints.forEach { (unit, points) ->
            if (points.size >= 2) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        if (product.isFuel) "Literpreis im Verlauf" else "Grundpreisverlauf je $unit",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                    )
                    BasePriceChart(points)
                }
            }
        }
        // A fuel point with a base price but no unitPriceMillis is one whose liter price was
        // computed rather than printed, so the rounding note appears only when such a point
        // exists.
        if (product.isFuel &&
            product.points.any { it.unitPriceMillis == null && it.basePriceCents != null }
        ) {
            Text(
                "Als berechnet markierte Literpreise stammen aus Betrag ÷ Litermenge. Durch die Rundung der Bonsumme können sie vom gedruckten Literpreis abweichen.",
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
        }
        // Points without a base price cannot be charted, but they still appear in the history list
        // below.
        if (product.points.any { it.basePriceCents == null }) {
            Text(
                "Für einzelne Einträge fehlt ein vergleichbarer Packungsinhalt. Ihre erfassten Preise bleiben einzeln sichtbar.",
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Text(
                if (product.isFuel) "Zuletzt je Tankstelle" else "Zuletzt je Markt",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
            // Market names are trimmed, and a blank or whitespace-only name falls back to a fixed
            // label.
            Analytics.latestPricesByMarket(product).forEach { point ->
                PriceHistoryRow(point, point.market.trim().ifBlank { "Unbekannter Markt" })
            }
        }

        HorizontalDivider(color = Sage)
        Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Text(
                "Deine Preishistorie",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
            // Only the five most recent entries unless the full history is expanded
            val visiblePoints = if (showAllHistory.value) product.points else product.points.take(5)
            visiblePoints.forEach { point ->
                PriceHistoryRow(point, analysisDate(point.date))
            }
            // The toggle appears only when there are more than five points; with exactly five,
            // take(5) already shows them all. Flipping the caller-owned state recomposes the list
            // in the other mode.
            if (product.points.size > 5) {
                TextButton(onClick = { showAllHistory.value = !showAllHistory.value }) {
                    ProductPriceToggleLabel(product, showAllHistory.value)
                }
            }
        }
    }
}
