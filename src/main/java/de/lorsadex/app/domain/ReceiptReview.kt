/*
 * Builds a list of German review notes for a receipt. It first compares the net and VAT amounts
 * with the printed and computed totals. Then, if raw text is present, it checks only the shopping
 * part of that text for a payment-only slip, invoice issues, the date, a missing printed total and
 * leftover price-times-quantity names. Notes are added in a fixed order, and an empty list means
 * nothing was flagged.
 */
package de.lorsadex.app.domain

object ReceiptReview {
    /**
     * Matches a two-decimal price followed by € or EUR, then x or × and a digit, such as "1,99 € x
     * 2", ignoring case.
     */
    private val unresolvedPriceQuantity = Regex(
        pattern = """(?i)\d+[,.]\s*\d{2}\s*(?:€|EUR)\s*[x×]\s*\d""",
    )

    fun notes(receipt: Receipt): List<String> {
        val notes = mutableListOf<String>()
        val components = receipt.netTotalCents to receipt.vatTotalCents
        // True when exactly one of net and VAT is null, because != on the two booleans acts as an
        // exclusive or.
        if (components.first == null != (components.second == null)) {
            notes += "Netto und Mehrwertsteuer sind nur teilweise eingetragen. Bitte beide Beträge am Original prüfen und ergänzen."
        } else if (components.first != null && components.second != null) {
            val net = components.first!!
            val vat = components.second!!
            // Summe nur bei nicht-negativen Beträgen ohne Überlauf bilden
            val expectedTotal = if (net >= 0L && vat >= 0L && net <= Long.MAX_VALUE - vat) net + vat else null
            // Since && binds tighter than ||, the note fires when the sum could not be formed,
            // when a printed total differs from it, or when lines exist and their total differs;
            // net 1000 and VAT 190 against a printed 1200 triggers it.
            if (
                expectedTotal == null ||
                receipt.declaredTotalCents?.let { it != expectedTotal } == true ||
                receipt.lines.isNotEmpty() && receipt.totalCents != expectedTotal
            ) {
                notes += "Netto und Mehrwertsteuer stimmen nicht mit der Bruttosumme oder den Positionsbeträgen überein. Bitte die Beträge am Original prüfen."
            }
        }
        if (receipt.rawText.isNotBlank()) {
            // A payment-only slip skips every other text check.
            if (ReceiptDocuments.isPaymentOnly(receipt.rawText)) {
                notes += "Dies ist ein separater Zahlungsbeleg ohne Artikel. Bitte erfasse den Kassenbon, damit derselbe Einkauf nicht doppelt gezählt wird."
            } else {
                // Das Datum wird aus dem Text gelesen, mit Hinweis wenn es
                // nicht eindeutig ist oder fehlt.
                val shoppingText = ReceiptDocuments.shoppingText(receipt.rawText)
                // The invoice check gets a copy whose raw text is cut down to the shopping part,
                // so it reads the same text as the date checks.
                val invoiceReview = InvoiceParser.reviewMessage(receipt.copy(rawText = shoppingText))
                invoiceReview?.let { notes += it }
                // The invoice parser's date wins, and ReceiptDates is asked only when it returns
                // null; an ambiguous result gives only the ambiguity note, because when stops at
                // the first matching branch.
                val detected = InvoiceParser.dateResult(shoppingText)
                    ?: ReceiptDates.find(shoppingText)
                when {
                    detected.ambiguous -> notes += "Das Kauf- oder Rechnungsdatum ist im Bontext nicht eindeutig. Bitte das vorgeschlagene Datum am Original prüfen und bei Bedarf ändern."
                    detected.date == null -> notes += "Im Bontext wurde kein gültiges Datum erkannt. Das vorgeschlagene Datum bitte am Original prüfen und bei Bedarf ändern."
                }
                // No missing-total note is added when the invoice review already gave a message.
                if (receipt.declaredTotalCents == null && invoiceReview == null) {
                    notes += "Keine vollständige Bonsumme erkannt. Prüfe, ob das Foto den ganzen Beleg zeigt, und ergänze die gedruckte Summe."
                }
                // Positionen, deren Name noch einen unaufgelösten Ausdruck "Preis x Menge" enthält.
                if (receipt.lines.any { unresolvedPriceQuantity.containsMatchIn(it.name) }) {
                    notes += "Einzelpreis und Menge konnten bei mindestens einer Position nicht mit dem Positionsbetrag abgeglichen werden. Bitte diese Position korrigieren."
                }
            }
        }
        return notes
    }
}
