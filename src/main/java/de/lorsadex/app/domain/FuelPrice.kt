/*
 * Parses, displays and rounds fuel prices, which are held as a Long in thousandths of a euro per
 * litre.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object FuelPrice {
    /**
     * "1,799 €/l" loses its unit, becomes 1.799, and gives 1799. Since at most three decimals are
     * allowed, the result is always whole. Zero, and values too large for a Long, return null.
     */
    fun parse(text: String): Long? {
        val unit = Regex("(?i)(?:€|EUR)\\s*/\\s*l$")
        val normalized = text.trim().replace(unit, "").trim()
        if (!normalized.matches(Regex("[0-9]+(?:[.,][0-9]{1,3})?"))) return null
        return runCatching {
            normalized.replace(',', '.')
                .toBigDecimal()
                .movePointRight(3)
                .longValueExact()
                .takeIf { it > 0 }
        }.getOrNull()
    }

    /**
     * 1799 becomes "1,799".
     */
    fun edit(millis: Long): String =
        BigDecimal.valueOf(millis, 3).toPlainString().replace('.', ',')

    fun format(millis: Long): String =
        "${edit(millis)} €/l"

    // Prices are held in thousandths of a euro; round to whole cents.
    fun toCents(millis: Long): Long =
        BigDecimal.valueOf(millis, 1).setScale(0, RoundingMode.HALF_UP).longValueExact()
}
