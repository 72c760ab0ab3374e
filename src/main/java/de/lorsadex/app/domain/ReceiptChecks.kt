/*
 * Finds stored receipts that likely record the same purchase as a candidate, matching normalized
 * market name, exact date string and total. It skips the candidate itself and receipts without
 * lines, and a candidate lacking market, date or lines yields no matches.
 */
package de.lorsadex.app.domain

import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex

object ReceiptChecks {

    /** Vorhandene Belege, die inhaltlich wahrscheinlich derselbe Kassenbon sind. */
    fun possibleDuplicates(candidate: Receipt, existing: List<Receipt>): List<Receipt> {
        val market = market(candidate.market)
        if (market.isBlank() || candidate.date.isBlank() || candidate.lines.isEmpty()) return emptyList()

        // Both sides prefer a declared total and fall back to the sum of known lines.
        val total = candidate.declaredTotalCents ?: candidate.totalCents
        return existing.filter { receipt ->
            receipt.id != candidate.id &&
                receipt.lines.isNotEmpty() &&
                market(receipt.market) == market &&
                receipt.date == candidate.date &&
                (receipt.declaredTotalCents ?: receipt.totalCents) == total
        }
    }

    /**
     * NFKC, German lowercasing, then runs of non-letters/digits become one space, so
     * "Café-Müller!" becomes "café müller".
     */
    private fun market(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase(Locale.GERMAN)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
