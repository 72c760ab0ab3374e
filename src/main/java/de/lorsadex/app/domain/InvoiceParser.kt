/*
 * Recognizes German invoices in OCR text and builds a Receipt from them. Every entry point first
 * normalizes the text into rows and requires an invoice title plus a four-column item table
 * header. It then tries to turn a heating-oil invoice with net row prices into gross lines,
 * cross-checked against the labeled net, tax and gross totals and any printed VAT rate. If that
 * fails, the lines stay empty and only the labeled gross total is kept. reviewMessage repeats this
 * conversion and the InvoiceTable adoption on the stored raw text to pick the notice shown for a
 * receipt.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.Locale

/**
 * Erkennt komplette Rechnungen mit deterministischer Tabellenanker-Erkennung.
 */
object InvoiceParser {

    /**
     * A number must start with a digit; money additionally needs exactly two digits after its last
     * comma or dot.
     */
    private val number = "[0-9][0-9.,]*"
    private val money = "[0-9][0-9.,]*[,.][0-9]{2}"
    /**
     * Pattern fragment shared by heatingOilStart and oilRow; it accepts the umlaut, circumflex and
     * "oe" spellings.
     */
    private const val heatingOil = "Heiz(?:[öô]l|oel)"
    private val heatingOilStart = Regex("^$heatingOil\\b", RegexOption.IGNORE_CASE)
    /**
     * Drops whitespace after a comma between digits, so "12, 50" becomes "12,50" and stays a
     * single money token.
     */
    private val decimalSpacing = Regex("(?<=\\d),[ \\t\\u00a0\\u202f]+(?=\\d)")
    private val oilRow = Regex(
        "^($heatingOil\\b.*?)\\s+($number)\\s*(?:Liter|ltr\\.?|l|1|I|\\|)\\s+($money)\\s+($money)(?:\\s+([A-Z0-9]{1,2}))?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A candidate row whose name matches this is treated as a surcharge rather than as the oil
     * itself.
     */
    private val quality = Regex("Qualit(?:[äá]t|aet)|Zuschlag|Zusatz|Additiv", RegexOption.IGNORE_CASE)
    private val netLabel = Regex(
        "\\b(?:Netto[-. ]*(?:betrag|betr))\\b",
        RegexOption.IGNORE_CASE,
    )
    private val taxLabel = Regex(
        "\\b(?:(?:MwSt|USt|MS)[-. ]*(?:Betrag|Betr)|Mehrwertsteuer|Umsatzsteuer(?:betrag)?)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val grossLabel = Regex(
        "\\b(?:Endbetrag|Rechnungsbetrag|Gesamtbetrag|Bruttobetrag|Zu\\s+zahlen)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The lookarounds stop a match inside a longer number such as "1.234,567".
     */
    private val moneyToken = Regex("(?<![\\d.,])$money(?![\\d.,])")
    /**
     * Group 1 captures the rate after a VAT keyword, for example "19" in "MwSt 19 %" or "19,00" in
     * "USt-Satz: 19,00%".
     */
    private val percentage = Regex(
        "(?:MwSt|USt|MS|Mehrwertsteuer|Umsatzsteuer)\\.?" +
            "(?:[-. ]*(?:Satz|Betrag|Betr))?\\s*:?\\s*(\\d{1,2}(?:[,.]\\d{1,2})?)\\s*%",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches a tax summary row that starts with a rate; group 2 holds the rest of the row, which
     * printedRates scans for amounts.
     */
    private val rateTableRow = Regex("^(\\d{1,2}(?:[,.]\\d{1,2})?)\\s*%?\\s+(.+)$")

    private const val convertedMessage =
        "Nettozeilen wurden mit der ausgewiesenen Umsatzsteuer in Bruttobeträge umgerechnet. " +
            "Der Qualitätszuschlag gehört zur selben Lieferung und wird separat ausgewiesen."

    private const val reviewMessage =
        "Rechnung unvollständig oder Preisbasis unklar. Endbetrag und Bruttobeträge " +
            "bitte am vollständigen Original prüfen und von Hand ergänzen."

    /**
     * Returns null for any text that is not an invoice. When no date is recognized, today's date
     * is used. The labeled gross total stands in for the total when conversion fails.
     */
    fun parse(text: String, imagePath: String?): Receipt? {
        val rows = rows(text)
        if (!isInvoice(rows)) return null
        val converted = convertHeatingOil(rows)
        val declaredTotal = converted?.grossCents ?: labeledAmount(rows, grossLabel)
        val taxes = ReceiptTaxes.find(text, declaredTotal)
        return Receipt(
            market = seller(rows),
            date = ReceiptDates.find(text, true).date?.toString()
                ?: LocalDate.now().toString(),
            lines = converted?.lines ?: emptyList(),
            declaredTotalCents = declaredTotal,
            imagePath = imagePath,
            rawText = text,
            netTotalCents = taxes?.netCents,
            vatTotalCents = taxes?.vatCents,
        ).let(Categorization::apply)
    }

    /**
     * Null means the text is not an invoice; otherwise the result says whether a date was found.
     */
    fun hasRecognizedDate(text: String): Boolean? =
        dateResult(text)?.let { it.date != null }

    fun dateResult(text: String): ReceiptDates.Result? {
        val rows = rows(text)
        return if (isInvoice(rows)) ReceiptDates.find(text, true) else null
    }

    /**
     * Returns null for non-invoices. It returns convertedMessage only if the stored receipt still
     * equals a fresh conversion field by field and has no fuel line. It returns the adoption
     * notice if the lines equal either the net or the gross InvoiceTable adoption. Otherwise it
     * returns the generic review request.
     */
    fun reviewMessage(receipt: Receipt): String? {
        val rows = rows(receipt.rawText)
        if (!isInvoice(rows)) return null
        val expected = convertHeatingOil(rows)
        if (expected != null &&
            receipt.declaredTotalCents == expected.grossCents &&
            receipt.lines.size == expected.lines.size &&
            receipt.lines.zip(expected.lines).all { (actual, source) ->
                actual.kind == source.kind &&
                    actual.quantity == source.quantity &&
                    actual.totalCents == source.totalCents &&
                    actual.packageAmount == source.packageAmount &&
                    actual.packageUnit == source.packageUnit &&
                    !actual.isFuel
            }
        ) return convertedMessage
        val preview = InvoiceTable.read(receipt.rawText)
        if (preview != null && receipt.lines.isNotEmpty()) {
            val net = InvoiceTable.adopt(
                preview,
                InvoicePriceBasis.NET,
                receipt.netTotalCents,
                receipt.vatTotalCents,
                receipt.declaredTotalCents,
            )
            // The gross adoption is attempted only when a declared total exists.
            val gross = receipt.declaredTotalCents
                ?.let { InvoiceTable.adopt(preview, InvoicePriceBasis.GROSS, grossTotalCents = it) }
            if (listOfNotNull(net, gross).any { expected ->
                    receipt.lines.size == expected.size &&
                        receipt.lines.zip(expected).all { (actual, line) ->
                            actual.name == line.name &&
                                actual.kind == line.kind &&
                                actual.quantity == line.quantity &&
                                actual.unitPriceCents == line.unitPriceCents &&
                                actual.totalCents == line.totalCents &&
                                actual.packageAmount == line.packageAmount &&
                                actual.packageUnit == line.packageUnit &&
                                actual.isFuel == line.isFuel &&
                                actual.unitPriceMillis == line.unitPriceMillis
                        }
                }
            ) return "Rechnungspositionen nach bestätigter Preisbasis übernommen. " +
                "Bitte mit dem vollständigen Original abgleichen."
        }
        return reviewMessage
    }

    /**
     * Blank rows are removed, so index + 1 in convertHeatingOil always refers to the next
     * non-blank row.
     */
    private fun rows(text: String): List<String> = text.lineSequence()
        .map { row ->
            row.replace(decimalSpacing, ",")
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .trim()
                .replace(Regex("[ \\t]+"), " ")
        }
        .filter { it.isNotBlank() }
        .toList()

    /**
     * The title test accepts a row that reads "Rechnung" once whitespace and colons are removed,
     * or a row that starts with "Rechnung Nr.", "Rechnung:" and similar. The header may span any
     * window of up to three consecutive rows.
     */
    private fun isInvoice(rows: List<String>): Boolean {
        val invoiceTitle = rows.any {
            it.replace(Regex("[\\s:]"), "").equals("Rechnung", ignoreCase = true) ||
                it.contains(Regex("^Rechnung\\s*(?:Nr\\.?|Nummer|[:#])", RegexOption.IGNORE_CASE))
        }
        if (!invoiceTitle) return false
        return rows.indices.any { start ->
            val header = rows.drop(start).take(3).joinToString(" ")
            header.contains(Regex("\\bMenge\\b", RegexOption.IGNORE_CASE)) &&
                header.contains(Regex("\\b(?:Bezeichnung|Artikeltext|Artikel)\\b", RegexOption.IGNORE_CASE)) &&
                header.contains(Regex("\\b(?:E[. -]*Preis|Einzelpreis|Preis)\\b", RegexOption.IGNORE_CASE)) &&
                header.contains(Regex("\\b(?:G[. -]*Preis|Poswert|Positionswert|Gesamtpreis)\\b", RegexOption.IGNORE_CASE))
        }
    }

    /**
     * Only the first 14 rows before the "Rechnung" title row are searched. If several distinct
     * legal names are found, the shortest one that the first name ends with (after a space) is
     * chosen. For example, "Nord Brennstoffe Muster GmbH" followed by "Muster GmbH" yields "Muster
     * GmbH". Without a legal form, the first row with letters and no digits, web or email text is
     * used, or an empty string.
     */
    private fun seller(rows: List<String>): String {
        val header = rows.take(14).takeWhile { !it.replace(Regex("[\\s:]"), "").equals("Rechnung", true) }
        val legalName = Regex(
            "^(.+?\\b(?:GmbH(?:\\s*&\\s*Co\\.?\\s*KG)?|OHG|AG|KG|e\\.?\\s*K\\.?))\\b",
            RegexOption.IGNORE_CASE,
        )
        val companyRows = header.mapNotNull { row -> legalName.find(row)?.groupValues?.get(1)?.trim() }.distinct()
        companyRows.firstOrNull()?.let { longest ->
            return companyRows.filter { subsidiary -> longest.endsWith(" $subsidiary", ignoreCase = true) }
                .minByOrNull { it.length } ?: longest
        }
        return header.firstOrNull { row ->
            row.any(Char::isLetter) && row.none(Char::isDigit) &&
                !row.contains(Regex("@|www\\.|https?://|RECHNUNG|Großhandlung|Grosshandlung", RegexOption.IGNORE_CASE))
        }.orEmpty()
    }

    /**
     * Uses the last label occurrence in each row, and the remainder of the row may hold only a
     * separator, a currency sign and one amount. Repeated equal amounts collapse into one. Two
     * different amounts, no amount, or a non-positive amount give null.
     */
    private fun labeledAmount(rows: List<String>, label: Regex): Long? {
        val amounts = rows.mapNotNull { row ->
            val matches = label.findAll(row).toList()
            val token = matches.lastOrNull() ?: return@mapNotNull null
            val rest = row.substring(token.range.last + 1)
            val direct = Regex(
                "^\\s*[:=]?\\s*(?:EUR|€)?\\s*($money)\\s*(?:EUR|€)?\\s*$",
                RegexOption.IGNORE_CASE,
            ).matchEntire(rest) ?: return@mapNotNull null
            Money.parse(direct.groupValues[1])
        }.distinct()
        return amounts.singleOrNull()?.takeIf { it > 0L }
    }

    /**
     * Every VAT percentage anywhere in the text is collected. A rate-table row counts only if the
     * three rows above it mention Netto and a tax column, the rate is labeled either there or by a
     * nearby %, and the row contains both the net and the tax amount. Stripping trailing zeros
     * makes "19,00" and "19" one rate.
     */
    private fun printedRates(rows: List<String>, net: Long, tax: Long): List<BigDecimal> {
        val rates = mutableListOf<BigDecimal>()
        rows.forEachIndexed { index, row ->
            percentage.findAll(row).forEach { match -> decimal(match.groupValues[1])?.let(rates::add) }
            val match = rateTableRow.matchEntire(row) ?: return@forEachIndexed
            val headerContext = rows.subList(maxOf(0, index - 3), index).joinToString(" ")
            val taxColumn = headerContext.contains(Regex("Netto", RegexOption.IGNORE_CASE)) &&
                headerContext.contains(Regex("MwSt|USt|MS[-. ]*(?:Betr|%)|Umsatzsteuer", RegexOption.IGNORE_CASE))
            if (!taxColumn) return@forEachIndexed
            val labeledHeader = headerContext.contains(Regex("\\b(?:Satz|Steuersatz)\\b|(?:MwSt|USt|MS)\\s*[-.]?\\s*%", RegexOption.IGNORE_CASE))
            // Looks for a % within two characters after the rate, as in "19 %".
            val labeledRate = row.take(match.groupValues[1].length + 2).contains('%')
            if (!labeledHeader && !labeledRate) return@forEachIndexed
            val amounts = moneyToken.findAll(match.groupValues[2]).mapNotNull { Money.parse(it.value) }.toList()
            if (net in amounts && tax in amounts) decimal(match.groupValues[1])?.let(rates::add)
        }
        return rates.map(BigDecimal::stripTrailingZeros).distinct()
    }

    /**
     * All or nothing: because forEachIndexed is inline, each return null leaves the whole
     * function. As a result, a single heating-oil row that cannot be parsed or fails the
     * arithmetic cancels the conversion.
     */
    private fun convertHeatingOil(rows: List<String>): Conversion? {
        val candidates = mutableListOf<OilRow>()
        rows.forEachIndexed { index, row ->
            if (!row.contains(heatingOilStart)) return@forEachIndexed
            // A row that does not match on its own is retried joined with the following row,
            // covering a description that wraps onto a second row.
            val match = oilRow.matchEntire(row) ?: rows.getOrNull(index + 1)?.let { continuation ->
                oilRow.matchEntire("$row $continuation")
            } ?: return null
            val quantity = decimal(match.groupValues[2]) ?: return null
            val unitNet = Money.parse(match.groupValues[3])?.takeIf { it > 0L } ?: return null
            val rowNet = Money.parse(match.groupValues[4])?.takeIf { it > 0L } ?: return null
            // The quantity times the unit price, shifted two places and rounded half up, must
            // equal the row price: 2000 × 98,50 / 100 = 1.970,00.
            if (quantity <= BigDecimal.ZERO || !quantity.toDouble().isFinite() ||
                quantity.multiply(BigDecimal.valueOf(unitNet)).movePointLeft(2)
                    .setScale(0, RoundingMode.HALF_UP) != BigDecimal.valueOf(rowNet)
            ) return null
            candidates += OilRow(
                match.groupValues[1].trim(),
                quantity,
                rowNet,
                match.groupValues[5].uppercase(Locale.ROOT).ifBlank { null },
            )
        }
        // Exactly one non-surcharge row is required, plus at least one surcharge, and every
        // surcharge must have the same quantity as that row.
        val main = candidates.singleOrNull { !quality.containsMatchIn(it.name) } ?: return null
        val charges = candidates.filter { quality.containsMatchIn(it.name) }
        if (charges.isEmpty() || charges.any { it.quantity.compareTo(main.quantity) != 0 }) return null
        // All candidates need the same non-null tax code.
        if (candidates.any { it.taxCode == null } || candidates.map { it.taxCode }.distinct().size != 1) return null
        val net = labeledAmount(rows, netLabel) ?: return null
        val tax = labeledAmount(rows, taxLabel) ?: return null
        val gross = labeledAmount(rows, grossLabel) ?: return null
        // The row nets must sum to the labeled net, and net + tax must equal gross; the
        // Long.MAX_VALUE test keeps the addition from overflowing.
        if (candidates.fold(BigDecimal.ZERO) { total, row -> total + BigDecimal.valueOf(row.netCents) } !=
            BigDecimal.valueOf(net) || net > Long.MAX_VALUE - tax || net + tax != gross
        ) return null
        val printedRates = printedRates(rows, net, tax)
        // At most one distinct printed rate is allowed. If there is one, it must lie in (0, 100]
        // and reproduce the tax: a net of 1.000,00 at 19 gives 190,00.
        if (printedRates.size > 1 || printedRates.singleOrNull()?.let { rate ->
                rate <= BigDecimal.ZERO || rate > BigDecimal("100") ||
                    BigDecimal.valueOf(net).multiply(rate).movePointLeft(2)
                        .setScale(0, RoundingMode.HALF_UP) != BigDecimal.valueOf(tax)
            } == true
        ) return null

        // The oil row comes first and the surcharges follow in document order; the tax list from
        // allocateTax uses the same indices.
        val ordered = listOf(main) + charges
        val taxes = allocateTax(ordered, net, tax)
        val lines = ordered.mapIndexed { index, row ->
            val grossLine = row.netCents + taxes[index]
            val isOil = row === main
            // Surcharges get quantity 1, so their unit price equals their gross total. The oil
            // unit price is the gross amount divided by the quantity, rounded to whole cents, and
            // a value that does not fit in a Long cancels the conversion.
            val quantity = if (isOil) row.quantity else BigDecimal.ONE
            ReceiptLine(
                name = row.name,
                quantity = quantity.toDouble(),
                unitPriceCents = runCatching {
                    BigDecimal.valueOf(grossLine).divide(quantity, 0, RoundingMode.HALF_UP).longValueExact()
                }.getOrElse { return null },
                totalCents = grossLine,
                kind = if (isOil) LineKind.ITEM else LineKind.CHARGE,
                packageAmount = if (isOil) 1.0 else null,
                packageUnit = if (isOil) "l" else null,
            )
        }
        // Because the allocated taxes add up to the labeled tax, this sum should always equal
        // gross; the check is kept as a final guard.
        if (lines.sumOf { it.totalCents } != gross) return null
        return Conversion(lines, gross)
    }

    // Verteilt die Steuer anteilig nach Nettobetrag; Restcents gehen an die größten Divisionsreste.
    private fun allocateTax(lines: List<OilRow>, net: Long, tax: Long): List<Long> {
        // Example: a tax of 10 over three rows of net 1 each gives quotients of 3 with remainders
        // of 1. The single leftover cent goes to index 0, because equal remainders are ordered by
        // index.
        val totalNet = BigDecimal.valueOf(net)
        val allocations = lines.map { row ->
            BigDecimal.valueOf(tax).multiply(BigDecimal.valueOf(row.netCents)).divideAndRemainder(totalNet)
        }
        val taxes = allocations.map { it[0].longValueExact() }.toMutableList()
        // Each remainder is below one cent per row, so this leftover is smaller than the number of
        // rows.
        val remainder = tax - taxes.sum()
        allocations.indices
            .sortedWith(compareByDescending<Int> { allocations[it][1] }.thenBy { it })
            .take(remainder.toInt())
            .forEach { taxes[it] += 1L }
        return taxes
    }

    /**
     * A comma marks the decimal part, with optional dot thousands ("1.234,5"). Dot groups of three
     * without a comma are read as thousands, so "2.000" gives 2000, not 2.0. Any other dot is a
     * decimal point with up to three digits. Anything else gives null.
     */
    private fun decimal(value: String): BigDecimal? = runCatching {
        when {
            value.contains(',') && value.matches(Regex("(?:\\d+|\\d{1,3}(?:\\.\\d{3})+),\\d{1,3}")) ->
                BigDecimal(value.replace(".", "").replace(',', '.'))
            value.matches(Regex("\\d{1,3}(?:\\.\\d{3})+")) -> BigDecimal(value.replace(".", ""))
            value.matches(Regex("\\d+(?:\\.\\d{1,3})?")) -> BigDecimal(value)
            else -> null
        }
    }.getOrNull()

    private data class Conversion(val lines: List<ReceiptLine>, val grossCents: Long)

    /**
     * The taxCode is upper-cased and is null when the row prints none.
     */
    private data class OilRow(val name: String, val quantity: BigDecimal, val netCents: Long, val taxCode: String?)
}
