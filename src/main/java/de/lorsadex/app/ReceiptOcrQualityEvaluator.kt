/*
 * Turns OCR receipt text into a quality summary, then decides whether an enhanced OCR pass should
 * replace the original one. `assess` runs the receipt parser and condenses what it recovered into
 * a status, counts, totals and normalized per-line evidence. `preferEnhanced` applies early-return
 * vetoes and then a line-by-line preservation check. `result` assesses both texts, picks one, and
 * returns both quality records as diagnostics.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.ReceiptParser
import java.util.Locale

internal object ReceiptOcrQualityEvaluator {
    /**
     * Each line name is trimmed, has its whitespace runs collapsed to single spaces, and is
     * uppercased with `Locale.ROOT`. Line values whose known flag is false become null.
     */
    fun assess(text: String): ReceiptOcrQuality {
        val receipt = ReceiptParser.parse(text)
        val status = when {
            // Blank text is checked first, so `NO_TEXT` wins even though the parser has already
            // run on it.
            text.isBlank() -> ReceiptOcrStatus.NO_TEXT
            // A receipt with parsed lines but no priced line and no printed total is
            // `TEXT_NOT_IMPORTED`. One known amount or a printed total makes it importable.
            receipt.lines.none { it.amountKnown } && receipt.declaredTotalCents == null ->
                ReceiptOcrStatus.TEXT_NOT_IMPORTED
            else -> ReceiptOcrStatus.IMPORTABLE
        }
        // `lineTotalCents` is set only when there is at least one line and every line amount is
        // known. For three lines with one unknown amount it is null, so a partial sum is never
        // compared.
        return ReceiptOcrQuality(
            status = status,
            parsedLineCount = receipt.lines.size,
            parsedItemCount = receipt.lines.count { it.kind == LineKind.ITEM },
            printedTotalCents = receipt.declaredTotalCents,
            lineTotalCents = receipt.totalCents.takeIf { receipt.lines.isNotEmpty() && receipt.lines.all { it.amountKnown } },
            lineEvidence = receipt.lines.map { line ->
                ReceiptOcrLineEvidence(
                    name = line.name.trim().replace(Regex("\\s+"), " ").uppercase(Locale.ROOT),
                    quantity = line.quantity.takeIf { line.quantityKnown },
                    totalCents = line.totalCents.takeIf { line.amountKnown },
                    kind = line.kind,
                    unitPriceCents = line.unitPriceCents.takeIf { line.unitPriceKnown },
                    unitPriceMillis = line.unitPriceMillis,
                    packageAmount = line.packageAmount,
                    packageUnit = line.packageUnit,
                    isFuel = line.isFuel,
                )
            },
        )
    }

    /**
     * Returns true only when the enhanced pass should replace the original. The enhanced pass must
     * not lose lines, items or totals, and must gain something.
     */
    fun preferEnhanced(original: ReceiptOcrQuality, enhanced: ReceiptOcrQuality): Boolean {
        // A blank original counts as improved by any recognised text, even text that cannot be
        // imported.
        if (original.status == ReceiptOcrStatus.NO_TEXT && enhanced.status == ReceiptOcrStatus.TEXT_NOT_IMPORTED) {
            return true
        }
        if (enhanced.status != ReceiptOcrStatus.IMPORTABLE) return false
        if (original.status != ReceiptOcrStatus.IMPORTABLE) return true
        // Rejects the enhanced pass if it has fewer lines or fewer items, for example 5 lines
        // against 6.
        if (enhanced.parsedLineCount < original.parsedLineCount || enhanced.parsedItemCount < original.parsedItemCount) {
            return false
        }
        // A printed total read from the original must be reproduced exactly. A null original total
        // imposes no constraint.
        if (original.printedTotalCents != null && original.printedTotalCents != enhanced.printedTotalCents) {
            return false
        }
        // With the same number of lines, a complete line sum that differs from the original's is
        // rejected.
        if (
            original.lineTotalCents != null &&
            original.parsedLineCount == enhanced.parsedLineCount &&
            original.lineTotalCents != enhanced.lineTotalCents
        ) {
            return false
        }
        if (original.totalsAgree && !enhanced.totalsAgree) return false
        if (!original.totalsConflict && enhanced.totalsConflict) return false

        // The enhanced pass must preserve every line the original pass imported,
        // matching the most detailed lines first.
        val remaining = enhanced.lineEvidence.toMutableList()
        // Greedy matching where each enhanced line can be consumed once, so two identical original
        // lines need two matching enhanced lines. The most detailed original lines claim their
        // matches first.
        original.lineEvidence.sortedByDescending { it.knownDetailCount }.forEach { evidence ->
            val index = remaining.indexOfFirst { it.preserves(evidence) }
            if (index < 0) return false
            remaining.removeAt(index)
        }
        // Only prefer the enhanced pass if it adds something over the original.
        val identical = enhanced.parsedLineCount <= original.parsedLineCount &&
            enhanced.parsedItemCount <= original.parsedItemCount &&
            enhanced.knownAmountLineCount <= original.knownAmountLineCount &&
            enhanced.knownDetailCount <= original.knownDetailCount &&
            (original.printedTotalCents != null || enhanced.printedTotalCents == null) &&
            (original.totalsAgree || !enhanced.totalsAgree)
        // `identical` is true when the enhanced pass is ahead on no measure. Equal counts and
        // totals therefore keep the original.
        return !identical
    }

    fun result(
        originalText: String,
        enhancedText: String? = null,
        enhancementAttempted: Boolean = enhancedText != null,
        enhancementFailure: String? = null,
    ): ReceiptScanResult {
        val original = assess(originalText)
        // Without enhanced text, `enhanced` is null and the original is always selected.
        val enhanced = enhancedText?.let(::assess)
        val selectEnhanced = enhanced != null && preferEnhanced(original, enhanced)
        // `selectEnhanced` implies both `enhanced` and `enhancedText` are non-null, so these
        // checks cannot fail.
        val selected = if (selectEnhanced) checkNotNull(enhanced) else original
        val selectedText = if (selectEnhanced) checkNotNull(enhancedText) else originalText
        return ReceiptScanResult(
            text = selectedText,
            originalText = originalText,
            enhancedText = enhancedText,
            diagnostics = ReceiptScanDiagnostics(
                status = selected.status,
                selectedSource = if (selectEnhanced) ReceiptOcrSource.ENHANCED else ReceiptOcrSource.ORIGINAL,
                originalQuality = original,
                enhancedQuality = enhanced,
                enhancementAttempted = enhancementAttempted,
                enhancementFailure = enhancementFailure,
            ),
        )
    }
}
