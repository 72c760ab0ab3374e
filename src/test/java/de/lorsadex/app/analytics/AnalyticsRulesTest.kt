/*
 * Checks analytics rules on fixed in-memory data: period ranges and their previous-year
 * counterparts, category totals despite broken parent links, product grouping with prices per base
 * unit, and the width of printed rows.
 */
package de.lorsadex.app.analytics

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import de.lorsadex.app.receiptPrintRows
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsRulesTest {
    private val wednesday = LocalDate.of(2026, 12, 16)

    @Test
    fun periodRanges() {
        val week = Analytics.range(Period.WEEK, wednesday)
        // Weeks run Monday to Sunday: from the Wednesday, back to the 14th and on to the 20th.
        assertEquals(LocalDate.of(2026, 12, 14) to LocalDate.of(2026, 12, 20), week.start to week.endInclusive)
        assertEquals("4. Quartal 2026", Analytics.range(Period.QUARTER, wednesday).label)
        assertEquals("1. Halbjahr 2026", Analytics.range(Period.HALF_YEAR, LocalDate.of(2026, 6, 30)).label)
        // The custom bounds are passed end first and are expected to be swapped rather than give
        // an empty range.
        val custom = Analytics.range(Period.CUSTOM, wednesday, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 1, 1))
        assertEquals(LocalDate.of(2026, 1, 1) to LocalDate.of(2026, 3, 1), custom.start to custom.endInclusive)
        // The previous year has no 29 February, so the 28th is expected; the open-ended ALL range
        // has no counterpart at all.
        val leapDay = Analytics.correspondingPreviousYear(Analytics.range(Period.DAY, LocalDate.of(2024, 2, 29)))!!
        assertEquals(LocalDate.of(2023, 2, 28), leapDay.start)
        assertEquals(null, Analytics.correspondingPreviousYear(Analytics.range(Period.ALL)))
    }

    @Test
    fun categoryTotalsSurviveBrokenParents() {
        // a and b are each other's parent and c's parent does not exist; totals must still come
        // out.
        val categories = listOf(
            Category("a", "A", "b"), Category("b", "B", "a"), Category("c", "C", "missing"),
        )
        val receipt = Receipt(date = "2026-12-01", lines = listOf(
            ReceiptLine(name = "x", totalCents = 100, categoryId = "a"),
            ReceiptLine(name = "y", totalCents = 300, categoryId = "c"),
            ReceiptLine(name = "z", totalCents = 100, categoryId = null),
        ))
        val totals = Analytics.categoryTotals(listOf(receipt), Analytics.range(Period.ALL), categories)
        // Largest total first; b holds no lines of its own and is absent, and the line without a
        // category goes to the unassigned bucket.
        assertEquals(listOf("C" to 300L, "A" to 100L, "Nicht zugeordnet" to 100L), totals.map { it.name to it.totalCents })
        // 300 of the 500 cents in all gives 0.6.
        assertEquals(0.6, totals.first().shareOfTotal!!, 1e-9)
    }

    @Test
    fun productsAreGroupedAcrossSizesAndAliases() {
        val receipt = Receipt(date = "2026-12-01", lines = listOf(
            ReceiptLine(name = "Milch 1l", totalCents = 119, unitPriceCents = 119, packageAmount = 1.0, packageUnit = "l"),
            ReceiptLine(name = "Milch 1,5 l", totalCents = 150, unitPriceCents = 150, packageAmount = 1.5, packageUnit = "l"),
            ReceiptLine(name = "Vollmilch", totalCents = 99, unitPriceCents = 99),
            ReceiptLine(name = "Nudeln 500g", quantity = 2.0, totalCents = 398, unitPriceCents = 199, packageAmount = 500.0, packageUnit = "g"),
        ))
        val products = Analytics.products(listOf(receipt), mapOf("vollmilch" to "Milch"))
        // Size suffixes are dropped and the lower-case alias maps Vollmilch onto Milch, so the
        // three milk lines count 3.
        assertEquals(listOf("Milch" to 3.0, "Nudeln" to 2.0), products.map { it.name to it.totalQuantity })
        // Price per litre: 119 for 1 l stays 119, 150 for 1.5 l gives 100, and a line without a
        // package size gives null.
        assertEquals(listOf(119.0, 100.0, null), products[0].points.map { it.basePriceCents })
        // 199 cents per 500 g is scaled to the kilogram: 199 / 0.5 = 398.
        assertEquals(398.0 to "kg", products[1].points.single().let { it.basePriceCents to it.baseUnit })
    }

    @Test
    fun printRowsAreCutToThePageWidth() {
        val rows = receiptPrintRows(listOf(Receipt(market = "M".repeat(100), date = "2026-12-01")))
        assertEquals(83, rows.maxOf { it.length })
        // 10 date characters, a 5-character separator and 68 of the 100 market characters give
        // exactly the 83-character limit.
        assertEquals("2026-12-01  |  " + "M".repeat(68), rows[3])
    }
}
