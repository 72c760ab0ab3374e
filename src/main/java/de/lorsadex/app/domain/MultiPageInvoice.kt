/*
 * Parses text whose pages are separated by form feeds, both page by page and as one joined text,
 * and merges the results. The page parses supply the market, the lines and the last-found totals.
 * The joined parse supplies the remaining fields.
 */
package de.lorsadex.app.domain

object MultiPageInvoice {
    const val PAGE_BREAK = "\n\u000C\n"

    fun parse(text: String, imagePaths: List<String>): Receipt {
        // Text without a break yields a single page.
        val pageTexts = text.split(PAGE_BREAK)
        val pages = pageTexts.map(ReceiptParser::parse)
        val completeText = pageTexts.joinToString("\n")
        // Only this whole-text parse receives the first image path.
        val complete = ReceiptParser.parse(completeText, imagePaths.firstOrNull())
        val localLines = pages.flatMap(Receipt::lines)
        // A date is kept only when all unambiguous page dates agree; no dates or conflicting dates
        // leave it empty.
        val dates = pageTexts.mapNotNull { page ->
            val result = InvoiceParser.dateResult(page) ?: ReceiptDates.find(page)
            result.date?.takeIf { !result.ambiguous }?.toString()
        }.distinct()

        // Positional arguments keep the first and eighth fields of the complete receipt.
        return complete.copy(
            complete.component1(),
            market = pages.firstNotNullOfOrNull { parsed ->
                parsed.market.takeIf(String::isNotBlank)
            } ?: "",
            date = dates.singleOrNull() ?: "",
            lines = localLines.ifEmpty { complete.lines },
            declaredTotalCents = pages.lastOrNull { it.declaredTotalCents != null }?.declaredTotalCents,
            imagePath = imagePaths.firstOrNull(),
            rawText = completeText,
            complete.component8(),
            false,
            netTotalCents = pages.lastOrNull { it.netTotalCents != null }?.netTotalCents,
            vatTotalCents = pages.lastOrNull { it.vatTotalCents != null }?.vatTotalCents,
            additionalImagePaths = imagePaths.drop(1)
        )
    }
}
