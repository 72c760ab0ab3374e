/*
 * Net and VAT totals in cents, with a count of how many receipts carried each figure.
 */
package de.lorsadex.app.analytics

data class TaxTotals(
    val netTotalCents: Long? = null,
    val vatTotalCents: Long? = null,
    val netReceiptCount: Int = 0,
    val vatReceiptCount: Int = 0,
    val receiptCount: Int = 0,
) {
    /**
     * Zero receipts is never complete; otherwise every receipt must have had both a net and a VAT
     * figure.
     */
    val isComplete: Boolean
        get() = receiptCount > 0 && netReceiptCount == receiptCount && vatReceiptCount == receiptCount
}
