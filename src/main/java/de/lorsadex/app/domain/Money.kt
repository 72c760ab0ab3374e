/*
 * Converts amounts between text and Long cents. The parser strips currency marks, whitespace and
 * signs, decides whether comma or dot is the decimal mark, checks the grouping, and scales the
 * result through BigDecimal. The formatters render cents with a comma decimal mark.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal

/** All money is represented internally as cents (Long). Never use floating point for money. */
object Money {

    /**
     * Parses a user-entered or OCR-read amount ("3,49", "3.49", "1.234,50") into cents.
     * Returns null if the input is not a valid amount. Bracketed and leading/trailing signs
     * are tolerated; grouping separators must be exact.
     */
    fun parse(text: String): Long? {
        // Unicode minus and en dash become a hyphen, so the sign checks below only need to look
        // for one character.
        val normalizedText = text.trim()
            .replace('−', '-')
            .replace('–', '-')
        val body = normalizedText
                .replace(Regex("(?i)€|EUR"), "")
                .replace(Regex("\\s+"), "")
            .takeIf(String::isNotEmpty) ?: return null
        var negative = false
        var normalized = body
        // Brackets mean negative, and any second sign then returns null, so "(-3,00)" and "-3,00-"
        // are both rejected.
        if (normalized.startsWith('(') && normalized.endsWith(')')) {
            negative = true
            normalized = normalized.substring(1, normalized.length - 1)
        }
        if (normalized.startsWith('-')) {
            if (negative) return null
            negative = true
            normalized = normalized.drop(1)
        } else if (normalized.startsWith('+')) {
            normalized = normalized.drop(1)
        }
        if (normalized.endsWith('-')) {
            if (negative) return null
            negative = true
            normalized = normalized.dropLast(1)
        }

        // After the signs are removed, only digit runs joined by single dots or commas may remain,
        // so "3,,49" and "3," fail here.
        if (!normalized.matches(Regex("[0-9]+(?:[.,][0-9]+)*"))) return null

        val comma = normalized.lastIndexOf(',')
        val dot = normalized.lastIndexOf('.')
        // When both marks are present, the later one is the decimal mark, so "1.234,50" gives ','.
        // A lone comma is always decimal. A lone dot counts as decimal only when one or two digits
        // follow: "3.49" is decimal, while "1.234" is grouping.
        val decimal = when {
            comma >= 0 && dot >= 0 -> if (comma > dot) ',' else '.'
            comma >= 0 -> ','
            dot >= 0 -> (normalized.length - dot - 1)
                .takeIf { it in 1..2 }
                ?.let { '.' }
            else -> null
        }
        if (decimal != null) {
            val groupingSeparator = if (decimal == ',') '.' else ','
            val parts = normalized.split(decimal)
            // Rejects a second decimal mark or a fraction of three digits, so "1,234" returns
            // null.
            if (parts.size != 2 || parts[1].length !in 1..2) return null
            val groupedWholePart = parts[0]
            // Grouping must be one to three digits followed by groups of exactly three, so
            // "12.34,50" returns null.
            if (groupingSeparator in groupedWholePart &&
                !groupedWholePart.matches(
                    Regex("[0-9]{1,3}(?:\\" + groupingSeparator + "[0-9]{3})+")
                )
            ) {
                return null
            }
            normalized = groupedWholePart
                .replace(groupingSeparator.toString(), "") + "." + parts[1]
        } else {
            // Here the dots can only be thousands groups: "1.234" becomes "1234", which gives
            // 123400 cents.
            if (normalized.contains('.') &&
                !normalized.matches(Regex("[0-9]{1,3}(?:\\.[0-9]{3})+"))
            ) {
                return null
            }
            normalized = normalized.replace(".", "")
        }

        // longValueExact throws when the amount does not fit in a Long, and runCatching turns that
        // into null.
        return runCatching {
            val euros = BigDecimal(normalized)
            val value = if (negative) euros.negate() else euros
            value.movePointRight(2).longValueExact()
        }.getOrNull()
    }

    fun format(cents: Long): String = edit(cents) + " €"

    /** 349 -> "3,49" */
    fun edit(cents: Long): String =
        BigDecimal.valueOf(cents, 2)
            .toPlainString()
            .replace('.', ',')
}
