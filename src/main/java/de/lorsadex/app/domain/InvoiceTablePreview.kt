/*
 * Holds parsed invoice lines with per-line tax codes and a price basis, and sums the line totals
 * in cents on every read.
 */
package de.lorsadex.app.domain

data class InvoiceTablePreview(
    val lines: List<ReceiptLine>,
    val taxCodes: List<String?>,
    val priceBasis: InvoicePriceBasis = InvoicePriceBasis.UNKNOWN
) {
    val totalCents: Long get() = lines.sumOf(ReceiptLine::totalCents)
}
