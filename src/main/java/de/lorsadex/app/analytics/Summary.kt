/*
 * Bundles the receipts of one date range with their money, count and quantity totals, split by
 * market and by day.
 */
package de.lorsadex.app.analytics

import de.lorsadex.app.domain.Receipt

data class Summary(
    val range: DateRange,
    val receipts: List<Receipt>,
    val totalCents: Long,
    val receiptCount: Int,
    val itemQuantity: Double,
    val byMarket: List<MarketTotal>,
    val byDay: List<DailyTotal>,
    val fuelLiters: Double = 0.0,
    val taxTotals: TaxTotals = TaxTotals(),
)
