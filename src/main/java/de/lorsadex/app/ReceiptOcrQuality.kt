/*
 * Judges one receipt's OCR result by comparing the summed line totals with the printed total and
 * by adding up the per-line evidence.
 */
package de.lorsadex.app

data class ReceiptOcrQuality(
    val status: ReceiptOcrStatus,
    val parsedLineCount: Int,
    val parsedItemCount: Int,
    val printedTotalCents: Long?,
    val lineTotalCents: Long?,
    val lineEvidence: List<ReceiptOcrLineEvidence> = emptyList(),
    val knownAmountLineCount: Int = lineEvidence.count { it.totalCents != null }
) {
    val needsEnhancement: Boolean
        get() = knownAmountLineCount == 0 || printedTotalCents == null || !totalsAgree

    val totalsAgree: Boolean
        get() = lineTotalCents != null && lineTotalCents == printedTotalCents

    // A missing total is never a conflict, though it still sets needsEnhancement. Line totals of
    // 1200 against a printed 1250 are a conflict.
    internal val totalsConflict: Boolean
        get() = lineTotalCents != null && printedTotalCents != null && !totalsAgree

    internal val knownDetailCount: Int
        get() = lineEvidence.sumOf { it.knownDetailCount }
}
