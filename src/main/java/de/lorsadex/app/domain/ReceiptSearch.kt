/*
 * Decides whether a receipt matches a search text, ignoring case. It tries the market, the stored
 * date and that date in several German formats, then each line's name, category label and a fuel
 * keyword string. A blank query matches every receipt.
 */
package de.lorsadex.app.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ReceiptSearch {
    fun matches(
        receipt: Receipt,
        query: String,
        categories: List<Category> = CategoryDefaults.all,
    ): Boolean {
        val needle = query.trim()
        if (needle.isEmpty()) return true
        // If the stored date is not ISO-parseable, the formatted variants stay empty and only the
        // raw string is compared.
        val parsedDates = runCatching {
            val date = LocalDate.parse(receipt.date)
            dateFormats.map(date::format)
        }.getOrDefault(emptyList())
        val dateMatch = listOf(receipt.market, receipt.date)
            .plus(parsedDates)
            .any { it.contains(needle, ignoreCase = true) }
        if (dateMatch) return true
        return receipt.lines.any { line ->
            val fuelLabel = if (line.isFuel) {
                "Kraftstoff Tanken Liter"
            } else {
                ""
            }
            // Fuel lines also match words such as "Tanken" or "Liter" through fuelLabel.
            line.name.contains(needle, ignoreCase = true) ||
                CategoryDefaults.label(line.categoryId, categories).contains(needle, ignoreCase = true) ||
                fuelLabel.contains(needle, ignoreCase = true)
        }
    }

    private val dateFormats = listOf(
        DateTimeFormatter.ofPattern("dd.MM.uuuu"),
        DateTimeFormatter.ofPattern("d.M.uuuu"),
        DateTimeFormatter.ofPattern("dd.MM.uu"),
        DateTimeFormatter.ofPattern("dd. MMM uuuu", Locale.GERMAN),
    )
}
