/*
 * Records what OCR read from one receipt line, counts how many of its details are known, and
 * checks whether another reading keeps every known detail of an original.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.LineKind

data class ReceiptOcrLineEvidence(
    val name: String,
    val quantity: Double?,
    val totalCents: Long?,
    val kind: LineKind,
    val unitPriceCents: Long?,
    val unitPriceMillis: Long?,
    val packageAmount: Double?,
    val packageUnit: String?,
    val isFuel: Boolean
) {
    /**
     * Counts the six nullable details plus one for isFuel, giving 0 to 7. For example, a fuel line
     * with only quantity and totalCents known gives 3.
     */
    internal val knownDetailCount: Int
        get() = listOf(quantity, totalCents, unitPriceCents, unitPriceMillis, packageAmount, packageUnit)
            .count { it != null } + if (isFuel) 1 else 0

    /**
     * Name and kind must match exactly. Any detail the original knows must be equal here, while
     * details the original lacks may take any value.
     */
    internal fun preserves(original: ReceiptOcrLineEvidence): Boolean =
        name == original.name &&
            kind == original.kind &&
            (original.quantity == null || quantity == original.quantity) &&
            (original.totalCents == null || totalCents == original.totalCents) &&
            (original.unitPriceCents == null || unitPriceCents == original.unitPriceCents) &&
            (original.unitPriceMillis == null || unitPriceMillis == original.unitPriceMillis) &&
            (original.packageAmount == null || packageAmount == original.packageAmount) &&
            (original.packageUnit == null || packageUnit == original.packageUnit) &&
            (!original.isFuel || isFuel)
}
