package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Structural reader for explicit invoice item tables ("Menge VPE VP Inhalt
 * Bezeichnung Preis Poswert M").
 *
 * This is intentionally not a generic invoice heuristic.  A preview is created
 * only when every expected table cell is matched and the row arithmetic holds.
 */
object InvoiceTable {

    /**
     * A dotted value such as 1.250 matches the thousands branch first. Dot decimals are limited to
     * one or two digits.
     */
    private const val number = """(?:(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+)(?:,[0-9]{1,3})?|[0-9]+\.[0-9]{1,2})"""
    private const val integer = """(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+)"""
    /**
     * Row totals need exactly two decimals, while unit prices may carry a third.
     */
    private const val amount = """(?:(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+),[0-9]{2}|[0-9]+\.[0-9]{2})"""
    private const val price = """(?:(?:[0-9]{1,3}(?:\.[0-9]{3})+|[0-9]+),[0-9]{2,3}|[0-9]+\.[0-9]{2,3})"""

    private val header = Regex(
        """^(?:(?:Art(?:ikel)?\.?[- ]*Nr\.?|Artikelnummer|[lI|])\s+)?Menge\s+VPE\s+VP\s+Inhalt\s+Bezeichnung\s+Preis\s+Poswert\s+M$""",
        RegexOption.IGNORE_CASE,
    )
    private val row = Regex(
        "^(?:[0-9]{1,13}\\s+)?($number)\\s+($number)\\s+[A-Z]{1,5}\\s+($number)\\s*(kg|g|ml|cl|l|stk\\.?|stück)\\s+(.+?)\\s+($price)\\s+($amount)(?:\\s+([A-Z0-9]{1,2}))?$",
        RegexOption.IGNORE_CASE,
    )
    private val footer = Regex(
        """^(?:Netto(?:betrag|wert)?|MwSt|USt|Umsatzsteuer|Mehrwertsteuer|Brutto(?:betrag)?|Endbetrag|Rechnungsbetrag|Gesamt(?:betrag|summe)?|Summe|Zu\s+zahlen|Steuer)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * This rejoins a decimal comma split by spacing, so "12, 50" becomes "12,50".
     */
    private val decimalSpacing = Regex("""(?<=\d),[ \t\u00a0\u202f]+(?=\d)""")
    private val separator = Regex("""^[ \t*#_=+|\-─━═]{3,}$""")
    // Information, TSE and fiscal sections end the item table even when their
    // lines resemble item rows.
    private val informationSection = Regex(
        """^(?:Information(?:en)?(?=$|[ :*#=\-])|TSE(?=$|[ :/#=\-])|Fiskal(?:daten|informationen)\b)""",
        RegexOption.IGNORE_CASE,
    )
    private val terminalHeading = Regex(
        """^[ \t*#=._-]*(?:Termina[lI1]\s*beleg|Kartenzahlungs\s*beleg|Zahlungs\s*beleg)[ \t*#=._-]*$""",
        RegexOption.IGNORE_CASE,
    )

    private val netBasis = Regex(
        """\bNettopreise\b|\bPreise(?:\s+(?:sind|verstehen\s+sich))?\s*:?\s*(?:netto\b|(?:zzgl\.?|zuzüglich|zuzueglich|exkl\.?|exklusive|ohne)\s+(?:der\s+)?(?:MwSt|USt|Mehrwertsteuer|Umsatzsteuer)\b)""",
        RegexOption.IGNORE_CASE,
    )
    private val grossBasis = Regex(
        """\bBruttopreise\b|\bPreise(?:\s+(?:sind|verstehen\s+sich))?\s*:?\s*(?:brutto\b|(?:inkl\.?|incl\.?|inklusive|inclusive|einschließlich|einschliesslich)\s+(?:der\s+)?(?:MwSt|USt|Mehrwertsteuer|Umsatzsteuer)\b)""",
        RegexOption.IGNORE_CASE,
    )

    fun read(text: String): InvoiceTablePreview? {
        // Everything from a payment terminal receipt on is no longer part of the
        // item table and must not make a real invoice fail.
        val shoppingText = text.lineSequence()
            .takeWhile { !terminalHeading.matches(it) }
            .joinToString("\n")
        val lines = shoppingText.lineSequence()
            .map { it.replace(decimalSpacing, ",").replace('\u00a0', ' ').replace('\u202f', ' ').trim().replace(Regex("[ \\t]+"), " ") }
            .filter { it.isNotBlank() }
            .toList()
        val headerIndices = lines.indices.filter { header.matches(lines[it]) }
        // Zero headers or more than one header make the table ambiguous, so no preview is created.
        val headerIndex = headerIndices.singleOrNull() ?: return null

        val parsed = mutableListOf<ReceiptLine>()
        val taxCodes = mutableListOf<String?>()
        for (candidate in lines.drop(headerIndex + 1)) {
            if (separator.matches(candidate)) continue
            if (footer.containsMatchIn(candidate) || informationSection.containsMatchIn(candidate)) break
            // Price-basis notes inside the table are skipped; the basis is detected
            // over the whole shopping text below.
            if (netBasis.containsMatchIn(candidate)) continue
            if (grossBasis.containsMatchIn(candidate)) continue

            // Any unrecognised line before a footer rejects the whole table, not just that row.
            val match = row.matchEntire(candidate) ?: return null
            val quantity = decimal(match.groupValues[1])?.takeIf { it > BigDecimal.ZERO } ?: return null
            val vpe = decimal(match.groupValues[2])
            // A missing VPE also fails here, because the safe call yields null, which is not 0.
            if (vpe?.compareTo(BigDecimal.ONE) != 0) return null
            val packSize = decimal(match.groupValues[3])?.takeIf { it > BigDecimal.ZERO } ?: return null
            val productName = match.groupValues[5].takeIf { value -> value.any { it.isLetter() } } ?: return null
            val unitPrice = decimal(match.groupValues[6], priceLike = true)?.takeIf { it > BigDecimal.ZERO } ?: return null
            val total = Money.parse(match.groupValues[7])?.takeIf { it > 0 } ?: return null

            // The row total must equal quantity times unit price in cents, rounded half up. For
            // example, 3 × 1,999 = 5.997, which gives 599.7 and then 600, so only 6,00 is
            // accepted.
            val expectedTotal = quantity
                .multiply(unitPrice)
                .movePointRight(2)
                .setScale(0, RoundingMode.HALF_UP)
            if (expectedTotal.compareTo(BigDecimal.valueOf(total)) != 0) return null

            val unitCents = runCatching {
                // A third price decimal is rounded half up, so 1,995 becomes 200 cents.
                unitPrice.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
            }.getOrNull() ?: return null
            if (!quantity.toDouble().isFinite() || !packSize.toDouble().isFinite()) return null
            // "Stk.", "stk" and "Stück" all become "stk".
            val rawUnit = match.groupValues[4].lowercase().trimEnd('.').let { if (it == "stück") "stk" else it }
            parsed += ReceiptLine(
                name = productName,
                quantity = quantity.toDouble(),
                unitPriceCents = unitCents,
                totalCents = total,
                packageAmount = packSize.toDouble(),
                packageUnit = rawUnit,
            )
            // The VAT code stays outside ReceiptLine; this parallel list is used
            // during adoption.
            taxCodes += match.groupValues[8].uppercase().takeIf { it.isNotBlank() }
        }
        // A row sum that overflows rejects the preview.
        if (parsed.isEmpty() || sum(parsed.map { it.totalCents }) == null) return null
        // The basis markers are searched only in the shopping part of this text.
        val hasNetBasis = netBasis.containsMatchIn(shoppingText)
        val hasGrossBasis = grossBasis.containsMatchIn(shoppingText)
        val priceBasis = when {
            hasNetBasis && !hasGrossBasis -> InvoicePriceBasis.NET
            hasGrossBasis && !hasNetBasis -> InvoicePriceBasis.GROSS
            else -> InvoicePriceBasis.UNKNOWN
        }
        return InvoiceTablePreview(parsed, taxCodes, priceBasis)
    }

    /**
     * Converts an already parsed row preview only when its basis and VAT facts are
     * known from several independently parsed totals.  A net preview never guesses
     * a tax split; the caller must use the recognized VAT total.
     */
    fun adopt(
        preview: InvoiceTablePreview,
        basis: InvoicePriceBasis,
        netTotalCents: Long? = null,
        vatTotalCents: Long? = null,
        grossTotalCents: Long? = null,
    ): List<ReceiptLine>? {
        // The tax codes form a parallel list and must line up with the rows index by index.
        if (basis == InvoicePriceBasis.UNKNOWN || preview.lines.isEmpty() || preview.taxCodes.size != preview.lines.size) return null
        // Only plain, positive item rows are adopted.
        if (preview.lines.any { it.name.isBlank() || !it.quantity.isFinite() || it.quantity <= 0.0 ||
                it.totalCents <= 0 || it.unitPriceCents < 0 ||
                it.kind != LineKind.ITEM || it.isFuel }) return null
        val sum = sum(preview.lines.map { it.totalCents }) ?: return null

        if (basis == InvoicePriceBasis.GROSS) {
            // A gross preview is returned as a copy, unchanged, when no gross total is given or
            // when the sums match.
            return preview.lines.toList().takeIf { grossTotalCents == null || grossTotalCents == sum }
        }

        val net = netTotalCents ?: return null
        val vat = vatTotalCents ?: return null
        val gross = grossTotalCents ?: return null
        // net + vat must equal gross, and an overflow also counts as a mismatch.
        if (net != sum || net <= 0L || vat < 0L || sum(listOf(net, vat)) != gross) return null

        // A single explicit row tax code is required, and rounding differences are
        // distributed with the deterministic largest-remainder method instead of
        // per-row rounding.
        if (preview.taxCodes.any { it.isNullOrBlank() } || preview.taxCodes.distinct().size != 1) return null
        // Each share is vat × rowNet divided by net, split into a quotient and a remainder. With
        // vat 19, net 100 and rows 60 and 40, the quotients are 11 and 7 and the remainders 40 and
        // 60.
        val shares = preview.lines.map { line ->
            BigDecimal.valueOf(vat)
                .multiply(BigDecimal.valueOf(line.totalCents))
                .divideAndRemainder(BigDecimal.valueOf(net))
        }
        val allocation = shares.map { it[0].longValueExact() }.toMutableList()
        val remainder = vat - (sum(allocation) ?: return null)
        // Each remainder is below net, so the missing cents can never exceed the row count.
        if (remainder < 0 || remainder > preview.lines.size) return null
        // The leftover cents go to the largest remainders, and ties go to the lower index. In the
        // example, the single leftover cent goes to the second row, giving 11 and 8.
        shares.indices.sortedWith(
            compareByDescending<Int> { shares[it][1] }.thenBy { it },
        ).take(remainder.toInt()).forEach { allocation[it] += 1L }

        return preview.lines.mapIndexed { index, line ->
            val rowGross = sum(listOf(line.totalCents, allocation[index])) ?: return null
            val gross = runCatching {
                // The gross unit price is the row gross divided by quantity, rounded half up. For
                // example, 119 / 3 = 39.67, which becomes 40, so unit × quantity need not equal
                // the row total.
                BigDecimal.valueOf(rowGross)
                    .divide(BigDecimal.valueOf(line.quantity), 0, RoundingMode.HALF_UP)
                    .longValueExact()
            }.getOrNull() ?: return null
            line.copy(unitPriceCents = gross, totalCents = rowGross)
        }.takeIf { sum(it.map(ReceiptLine::totalCents)) == gross }
    }

    private fun decimal(value: String, priceLike: Boolean = false): BigDecimal? =
        runCatching {
            val normalized = when {
                // When a comma is present, dots are thousands separators, so 1.234,5 becomes
                // 1234.5.
                value.contains(',') -> value.replace(".", "").replace(',', '.')
                // Outside prices, 1.250 is read as 1250.
                !priceLike && value.matches(Regex("[0-9]{1,3}(?:\\.[0-9]{3})+")) -> value.replace(".", "")
                // A price such as 269.000 stays a decimal, not a thousands group.
                else -> value
            }
            BigDecimal(normalized)
        }.getOrNull()

    /**
     * addExact turns overflow into null instead of wrapping around.
     */
    private fun sum(values: List<Long>): Long? = runCatching {
        values.fold(0L) { accumulator, value -> Math.addExact(accumulator, value) }
    }.getOrNull()
}
