/*
 * Detects card-terminal payment slips in receipt text and cuts such a slip off a combined receipt.
 * Both public functions split the text at the first terminal heading and judge only the part
 * before it for a retail total or an article price row. hasArticlePrice makes that judgment and
 * skips payment and tax lines.
 */
package de.lorsadex.app.domain

import kotlin.text.Regex

object ReceiptDocuments {
    const val PAYMENT_ONLY_NOTE =
        "Dies ist ein separater Zahlungsbeleg ohne Artikel. Bitte erfasse den Kassenbon, damit derselbe Einkauf nicht doppelt gezählt wird."

    private val terminalHeading = Regex(
        """(?im)^[\s*#=._-]*(?:Termina[lI1]\s*beleg|Kartenzahlungs\s*beleg|Zahlungs\s*beleg)[\s*#=._-]*$"""
    )
    private val retailTotal = Regex("""(?im)^\s*(?:SUMME|GESAMT(?:SUMME|BETRAG)?|ENDSUMME|ENDBETRAG|RECHNUNGSBETRAG|ZU\s+ZAHLEN)\b""")
    private val retailCount = Regex("""(?im)^\s*(?:Posten|Artikelanzahl)\s*:\s*\d+\s*$""")
    private val paymentMarker = Regex(
        """(?i)\b(?:Kundenbeleg|Kartenzahlung|Girocard|Contactless|Kreditkarte|Terminal[- ]?ID|Trace[- ]?(?:Nr|Nummer))\b"""
    )
    /**
     * A letter, then an amount with two decimals, an optional currency, tax letter and asterisk,
     * for example "Milch 1,29 A".
     */
    private val priceRow = Regex(
        """(?i)^.*\p{L}.*?\s+[-+]?\d[\d.,]*[,.]\s*\d{2}\s*-?\s*(?:€|EUR)?\s*(?:[A-D12])?\s*\*?\s*$"""
    )
    private val financialRow = Regex(
        """(?i)^\s*(?:EC(?:[- ]?(?:Cash|Karte|Chip))?|Karten?(?:zahlung|nummer|art)?|Kreditkarte|Girocard|Contactless|Betrag|Zahlbetrag|Zahlung|Autorisierung(?:sbetrag)?|Trace[- ]?(?:Nr|Nummer)?|Beleg[- ]?(?:Nr|Nummer)|Terminal(?:[- ]?ID)?|Datum|Uhrzeit|MwSt|USt|Netto|Brutto|Summe|Gesamt(?:betrag|summe)?|Gegeben|Rückgeld|EUR)\b|^\s*€"""
    )

    fun isPaymentOnly(text: String): Boolean {
        val heading = terminalHeading.find(text) ?: return false
        if (!paymentMarker.containsMatchIn(text)) return false

        val beforeTerminal = text.substring(0, heading.range.first)
        if (retailTotal.containsMatchIn(beforeTerminal) || beforeTerminal.hasArticlePrice()) return false

        // Rejected only when the text has both a Posten/Artikelanzahl line and an article price
        // anywhere.
        return !retailCount.containsMatchIn(text) || !text.hasArticlePrice()
    }

    fun shoppingText(text: String): String {
        val heading = terminalHeading.find(text) ?: return text
        // Unlike isPaymentOnly, payment markers count only from the heading onward.
        if (!paymentMarker.containsMatchIn(text.substring(heading.range.first))) return text

        val beforeTerminal = text.substring(0, heading.range.first)
        val isMixed = retailTotal.containsMatchIn(beforeTerminal) || beforeTerminal.hasArticlePrice()
        // Der Zahlungsanhang wird nur entfernt, wenn vor ihm ein echter Kassenteil erkennbar ist.
        // Andernfalls bleibt der gesamte Text erhalten.
        return if (isMixed) beforeTerminal else text
    }

    private fun String.hasArticlePrice(): Boolean = lineSequence().any { line ->
        val row = line.trim()
        !financialRow.containsMatchIn(row) && priceRow.matches(row)
    }
}
