/*
 * Turns the OCR text of a shopping receipt into a Receipt with merchant, date, item lines,
 * declared total and tax split. parse first reduces the text through ReceiptDocuments and offers
 * it to InvoiceParser; only when that returns null does it make one top-to-bottom pass over the
 * normalized lines. Before the pass, findMarket reads the header rows and findFuelPurchases claims
 * fuel blocks. During the pass a pending article name, a pending quantity detail and a pending
 * total label carry state from one line to the next line or two. After the pass it applies the
 * date, the payment-only check, taxes and categorization, in that order.
 */
package de.lorsadex.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlin.math.abs

object ReceiptParser {
    /**
     * Matches the price at the end of a line: either a thousands-grouped amount such as "1.234,56"
     * or a plain "12,99"/"12.99". It allows a leading or trailing minus, an optional euro sign, a
     * tax class letter A–D or 1/2, and a final star. Group 1 is the text handed to Money.parse. A
     * start-of-line or a blank must come before the amount, so digits glued to a word are not read
     * as a price.
     */
    private val trailingPrice = Regex(
        "(?:^|\\s)(-?\\d{1,3}(?:\\.\\d{3})+,\\d{2}-?|-?\\d+[.,]\\d{2}-?)\\s*(?:€|EUR)?\\s*(?:[A-D]|[12])?\\s*\\*?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Anchored at the line start, so a keyword inside an article name does not count. Rows such as
     * "SUMME RABATT" also match ignoredLabel, and every caller rejects a line that matches both
     * patterns.
     */
    private val totalLabel = Regex("^(?:SUMME|GESAMT(?:SUMME|BETRAG)?|TOTAL|ENDSUMME|ZU\\s+ZAHLEN)\\b", RegexOption.IGNORE_CASE)
    /**
     * Lines that start with subtotal, payment method, change, receipt number, tax heading or
     * savings summary words. In parse these clear the pending name and quantity, and no item is
     * built from them.
     */
    private val ignoredLabel = Regex(
        "^(?:ZWISCHENSUMME|BAR(?:ZAHLUNG)?|EC(?:[- ]?KARTE)?|KARTEN?ZAHLUNG|KARTE|KREDITKARTE|GIROCARD|VISA|MASTERCARD|MAESTRO|PAYPAL|GEGEBEN|RÜCKGELD|RUECKGELD|WECHSELGELD|ZAHLBETRAG|BEZAHLT|BON[- ]?(?:NR|NUMMER)|BELEG[- ]?(?:NR|NUMMER)|KASSENBON|KAUFBELEG|KUNDENBELEG|DUPLIKAT|KOPIE|KASSE|BEDIENER|TRANSAKTION|TSE|UST|U\\.ST|MWST|NETTO|BRUTTO|STEUER|ENTHALTENE|GESPART|SIE\\s+SPAREN|IHR\\s+VORTEIL|RABATTSUMME|RABATT\\s+GESAMT|SUMME\\s+(?:RABATT|PFAND)|POSTEN)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Unlike the labels above, this and the next two patterns may match anywhere in the
     * description.
     */
    private val discountLabel = Regex("RABATT|COUPON|GUTSCHEIN|NACHLASS|SPARVORTEIL", RegexOption.IGNORE_CASE)
    private val depositLabel = Regex("PFAND|LEERGUT", RegexOption.IGNORE_CASE)
    /**
     * Accepts a zero for the letter O and a subscript two, so common OCR variants of the levy
     * label are still recognised.
     */
    private val chargeLabel = Regex("C[O0][2₂]\\s*[- ]?Abgabe|Energiekostenzuschlag", RegexOption.IGNORE_CASE)
    /**
     * Used with matches() together with the trailing ".*", so the whole line must begin with one
     * of the scale words.
     */
    private val scaleRecord = Regex("^(?:Waage|Tara|Gewicht|Handeingabe)\\b.*", RegexOption.IGNORE_CASE)
    /**
     * A VAT summary row: an optional tax class, a percentage, then one to three amounts. Used with
     * matches(), so the entire row must fit this shape.
     */
    private val taxTableRow = Regex(
        "^(?:[A-D12]\\s*[:=]?\\s*)?\\d{1,2}(?:[,.]\\d{1,2})?\\s*%(?:\\s+-?\\d[\\d.,]*[,.]\\d{2}){1,3}\\s*(?:EUR|€)?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Count-times-unit-price forms such as "3 x 1,29" or "2 Stk x 0,99". The lookarounds stop both
     * numbers from being cut out of longer numbers.
     */
    private val quantityPrice = Regex(
        "(?<![\\d.,])(\\d{1,3})\\s*(?:(?:Stk|St|Stück)\\.?\\s*)?[x×*]\\s*(\\d+[.,]\\d{2})(?![\\d.,])(?:\\s*(?:€|EUR))?",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Unit-price-times-count forms such as "1,29 x 3" or "2,99 x 0,5". The form is rejected when
     * the count is followed by a weight or volume unit.
     */
    private val priceThenQuantity = Regex(
        "(?<![\\d.,])(\\d+[.,]\\d{2})\\s*(?:€|EUR)?\\s*[x×*]\\s*(\\d+(?:[.,]\\d{1,3})?)(?![\\d.,]|\\s*(?:kg|g|l|ml)\\b)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Always used with matches(), so it only identifies a line that holds nothing but a currency
     * word.
     */
    private val currencyColumn = Regex("(?:EUR|€|Euro)", RegexOption.IGNORE_CASE)
    // Bullets, table borders and blanks that OCR leaves around a receipt line's text.
    private val decorationChars = charArrayOf('*', '#', '|', '•', '·', '>', '_', ':', ' ', '\t')
    /**
     * Item-count rows beginning with "Posten". The lookahead stops words that merely begin with
     * those letters from matching.
     */
    private val postenMetadata = Regex("^Posten(?=$|[\\s:\\d])", RegexOption.IGNORE_CASE)

    /**
     * Used with matchEntire, so only a line that is entirely a quantity detail counts, e.g. "2 x
     * 1,29" or "0,5 kg x 2,99 €/kg". Group 1 is the amount and group 2 is the unit price.
     */
    private val quantityDetail = Regex(
        "(\\d+(?:[.,]\\d{1,3})?)\\s*(?:(?:Stk|St|Stück|kg|g|l)\\.?\\s*)?[x×*]\\s*" +
            "(-?\\d+[.,]\\d{2})\\s*(?:€|EUR)?(?:\\s*/\\s*(?:Stk|St|kg|l)\\.?)?",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Used with matchEntire on a description: a decimal weight or volume such as "0,456 kg"
     * standing alone.
     */
    private val measuredAmount = Regex(
        "(\\d+[.,]\\d{1,3})\\s*(kg|g|l|ml)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Weight-times-price-per-unit forms such as "0,5 kg x 2,99 €/kg". Group 1 is the amount, group
     * 2 the unit and group 3 the unit price.
     */
    private val weightedPrice = Regex(
        "(\\d+(?:[.,]\\d{1,3})?)\\s*(kg|g|l)\\s*[x×*]\\s*" +
            "(\\d+[.,]\\d{2})\\s*(?:€|EUR)?(?:\\s*/\\s*(?:kg|g|l))?",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A count at the start of the description such as "2 x Milch" or "3 Stk Brot". A letter must
     * follow, so "2 x 3" is not taken as a count.
     */
    private val leadingQuantity = Regex(
        "^(\\d{1,3})\\s*(?:[x×*]|Stk\\.?|St\\.?)\\s+(?=\\p{L})",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Pack-times-content sizes such as "6 x 1,5 l" or "4x125g". The letter lookarounds keep it
     * from matching inside longer words.
     */
    private val multipackSize = Regex(
        "(?<![\\p{L}\\d])(\\d+)\\s*[x×]\\s*(\\d+(?:[.,]\\d+)?)\\s*(l|ml|cl|g|kg)(?![\\p{L}])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A single package size such as "500 g", "1,5 l" or "10 Stk.". It is only used when no
     * multipack or weighted size has set the base amount.
     */
    private val packageSize = Regex(
        "(?<![\\p{L}\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(kg|g|mg|ml|cl|l|stk\\.?|stück)(?![\\p{L}])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The two date patterns are only used to reject header or name candidates in
     * isPossibleArticleName.
     */
    private val germanDate = Regex("(?<!\\d)\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}(?!\\d)")
    private val isoDate = Regex("(?<!\\d)\\d{4}-\\d{1,2}-\\d{1,2}(?!\\d)")

    /**
     * A quantity detail waiting to be applied: amount times unit price in cents.
     */
    private data class Quantity(val amount: Double, val unitPrice: Long) {
        // Allows one cent of rounding. For example 3 × 129 = 387 matches a total of 387 or 388,
        // but not 389.
        fun matches(total: Long): Boolean = abs(amount * unitPrice - total) <= 1.0
    }

    /**
     * Returns the receipt with rawText always set to the unmodified input, whether InvoiceParser
     * or the line pass produced it.
     */
    fun parse(text: String, imagePath: String? = null): Receipt {
        val shoppingText = ReceiptDocuments.shoppingText(text)
        InvoiceParser.parse(shoppingText, imagePath)?.let {
            return it.copy(rawText = text)
        }
        // Normalizing before filtering means lines that hold only non-breaking spaces are dropped
        // as blank.
        val lines = shoppingText.lineSequence().map(::normalize).filter(String::isNotBlank).toList()
        val parsedItems = mutableListOf<ReceiptLine>()
        val merchantName = findMarket(lines)
        // Computed before the loop, so fuel rows are already claimed when the loop reaches them.
        val fuelPurchases = findFuelPurchases(lines)
        // Once a total has been found, sawProducts sends every later line into the clearing
        // branch. Only later total labels can still replace the value.
        var totalCents: Long? = null
        var sawProducts = false
        var pendingName: String? = null
        var pendingQuantity: Quantity? = null
        // Row of the last quantity detail. A pending quantity may be applied only one or two rows
        // later.
        var pendingQuantityIndex = -1
        // Both start at -2, so index - 1 or pendingTotalIndex + 1 can never equal a real row index
        // before they are set.
        var lastItemIndex = -2
        var pendingTotalIndex = -2
        lines.forEachIndexed { index, raw ->
            val line = raw.trimStart(*decorationChars)
            val match = trailingPrice.find(line)
            val amount = match?.groupValues?.get(1)?.let(Money::parse)
            // Handles a total whose amount was printed on the row after the "SUMME" label. It only
            // applies on the row directly after that label and only when that row has a price.
            val totalPrefix = if (index == pendingTotalIndex + 1 && amount != null) {
                line.substring(0, match!!.range.first)
            } else {
                null
            }
            // The continuation row is taken as the total only when nothing but decoration stood
            // before the price.
            if (totalPrefix != null && totalPrefix.isBlank()) {
                totalCents = amount
                sawProducts = true
            } else {
                val totalMatch = totalLabel.find(line)
                when {
                    totalMatch != null && !ignoredLabel.containsMatchIn(line) -> {
                // The text between the total keyword and the price must reduce to nothing, a
                // currency word or a gross marker. Otherwise the line is skipped as something like
                // "Summe Artikel".
                val pricePosition = match?.range?.first ?: line.length
                val remainder = line.substring(totalMatch.range.last + 1, pricePosition)
                    .replace(Regex("[\\s:=.€]"), "")
                    .uppercase()
                if (remainder !in setOf("", "EUR", "INEUR", "BRUTTO", "EURBRUTTO")) {
                    // Returns from the lambda only, so this acts as a continue and leaves the
                    // pending name and quantity untouched.
                    return@forEachIndexed
                }
                if (amount != null) {
                    totalCents = amount
                    sawProducts = true
                } else {
                    // No amount on this row, so the next row is checked for a bare amount.
                    pendingTotalIndex = index
                }
                pendingName = null
                pendingQuantity = null
                    }
                    // Subtotals, payment rows, item counts, tax rows, scale records and anything
                    // after the total all drop the pending state without producing an item.
                    ignoredLabel.containsMatchIn(line) || postenMetadata.containsMatchIn(line) ||
                        taxTableRow.matches(line) || scaleRecord.matches(line) || sawProducts ->
                run {
                pendingName = null
                pendingQuantity = null
                    }
                    // A row holding only a currency word leaves the pending name and quantity in
                    // place, so a price column header between a name and its price does not break
                    // the link.
                    currencyColumn.matches(line) -> Unit
                    // Only the grade row has an entry in linesByRow. The other rows of a fuel
                    // block, including blocks that were rejected, are consumed and add nothing.
                    index in fuelPurchases.consumedRows -> {
                fuelPurchases.linesByRow[index]?.let(parsedItems::add)
                pendingName = null
                pendingQuantity = null
                    }
                    else -> {
                // A standalone quantity detail may belong to the item above it or to the item
                // below it. It is attached to whichever neighbour's price it reproduces.
                val quantityDetailMatch = quantityDetail.matchEntire(line)
                if (quantityDetailMatch != null) {
                    val detailAmount = number(quantityDetailMatch.groupValues[1])
                    val detailUnitPrice = Money.parse(quantityDetailMatch.groupValues[2])
                    if (detailAmount != null && detailAmount > 0.0 && detailUnitPrice != null) {
                        val detail = Quantity(detailAmount, detailUnitPrice)
                        val previous = parsedItems.lastOrNull()
                        // The next line's price is only considered when that line is not a total,
                        // ignored or tax row.
                        val nextTotal = lines.getOrNull(index + 1)
                            ?.takeUnless { totalLabel.containsMatchIn(it) || ignoredLabel.containsMatchIn(it) || taxTableRow.matches(it) }
                            ?.let { trailingPrice.find(it)?.groupValues?.get(1)?.let(Money::parse) }
                        // The previous item must have been parsed on the line directly above this
                        // one, and fuel lines are never rewritten.
                        val matchesPrevious = previous != null && !previous.isFuel &&
                            lastItemIndex == index - 1 && detail.matches(previous.totalCents)
                        val matchesNext = nextTotal != null && detail.matches(nextTotal)
                        when {
                            // For example, "Milch 2,58" followed by "2 x 1,29": 2 × 129 = 258, so
                            // the item above gets quantity 2 and unit price 129 in place.
                            matchesPrevious && !matchesNext -> {
                                parsedItems[parsedItems.lastIndex] =
                                    previous!!.copy(quantity = detailAmount, unitPriceCents = detailUnitPrice)
                                pendingQuantity = null
                            }
                            matchesNext && !matchesPrevious -> pendingQuantity = detail
                            // If neither neighbour matches, the detail is still kept pending and
                            // will only be used if a price within two rows matches it. If both
                            // neighbours match, the detail is dropped as ambiguous.
                            !matchesPrevious && !matchesNext -> pendingQuantity = detail
                            else -> pendingQuantity = null
                        }
                        pendingQuantityIndex = index
                    }
                } else {
                val price = amount
                if (price != null && match != null) {
                    // Everything before the trailing price, trimmed of decoration, is the raw
                    // description.
                    var description = line.substring(0, match.range.first).trim(*decorationChars)
                    var quantity = 1.0
                    var unitPrice: Long? = null
                    var baseAmount: Double? = null
                    var baseUnit: String? = null

                    // A row that is only a weight, following a name-only row, becomes a weighted
                    // item. For example "Bananen" then "0,456 kg 1,23" gives quantity 0.456 and
                    // package 1 kg under that name. A measurement that does not parse gives
                    // quantity 0 and the line is dropped later.
                    measuredAmount.matchEntire(description)?.takeIf { pendingName != null }?.let { measurement ->
                        val value = measurement.groupValues[1]
                        quantity = number(value) ?: 0.0
                        baseAmount = 1.0
                        baseUnit = measurement.groupValues[2].lowercase()
                        description = pendingName!!
                    }

                    multipackSize.find(description)?.let { multipack ->
                        val packs = number(multipack.groupValues[1]) ?: return@let
                        val content = number(multipack.groupValues[2]) ?: return@let
                        // For example, "6 x 1,5 l" gives a base amount of 9.0 l. Overflowing or
                        // non-positive products leave the base unset.
                        val contentWithoutUnit = packs * content
                        if (packs > 0.0 && content > 0.0 && !contentWithoutUnit.isInfinite() && !contentWithoutUnit.isNaN()) {
                            baseAmount = packs * content
                            baseUnit = multipack.groupValues[3].lowercase()
                        }
                    }

                    // The multipack text is removed before the quantity patterns run, so its "x"
                    // is not read as a count times a price.
                    val quantityText = multipackSize.find(description)
                        ?.let { description.removeRange(it.range) }
                        ?: description
                    val weightedMatch = weightedPrice.find(quantityText)
                    val multiplicationMatch = quantityPrice.find(quantityText)
                    val alternateMultiplicationMatch = priceThenQuantity.find(quantityText)
                    val alternateQuantity = alternateMultiplicationMatch?.let { candidate ->
                        val candidateUnitPrice = Money.parse(candidate.groupValues[1]) ?: return@let null
                        val candidateQuantity = number(candidate.groupValues[2]) ?: return@let null
                        if (candidateQuantity <= 0.0) return@let null
                        // The candidate is accepted only if unit price × count, rounded half up,
                        // lies within one cent of the line price. For example "1,29 x 3 3,87"
                        // gives 387 against 387 and passes, while a stray "x" with unrelated
                        // numbers fails.
                        val calculatedTotal = BigDecimal.valueOf(candidateUnitPrice)
                            .multiply(BigDecimal.valueOf(candidateQuantity))
                            .setScale(0, RoundingMode.HALF_UP)
                            .abs()
                        val impliedReceiptTotal = BigDecimal.valueOf(price).abs()
                        if (calculatedTotal.subtract(impliedReceiptTotal).abs() > BigDecimal.ONE) return@let null
                        Triple(candidate, candidateQuantity, candidateUnitPrice)
                    }

                    // Precedence is: price-then-count, weighted price, count-then-price, leading
                    // count, and finally a pending quantity detail from one or two rows above.
                    if (alternateQuantity != null) {
                        alternateQuantity.let { (candidate, candidateQuantity, candidateUnitPrice) ->
                            quantity = candidateQuantity
                            unitPrice = candidateUnitPrice
                            description = description.replace(candidate.value, "").trim()
                        }
                    } else if (weightedMatch != null) {
                        quantity = number(weightedMatch.groupValues[1]) ?: 1.0
                        unitPrice = Money.parse(weightedMatch.groupValues[3])
                        baseAmount = 1.0
                        baseUnit = weightedMatch.groupValues[2].lowercase()
                        description = description.replace(weightedMatch.value, "").trim()
                    } else if (multiplicationMatch != null) {
                        multiplicationMatch.groupValues[1].let { quantity = number(it) ?: 1.0 }
                        unitPrice = Money.parse(multiplicationMatch.groupValues[2])
                        description = description.replace(multiplicationMatch.value, "").trim()
                    } else if (leadingQuantity.containsMatchIn(quantityText)) {
                        // The leading count carries no unit price, so the unit price is derived
                        // from the total further down.
                        val quantityMatch = leadingQuantity.find(quantityText)!!
                        quantity = quantityMatch.groupValues[1].let { number(it) ?: 1.0 }
                        description = description.replaceFirst(quantityMatch.value, "").trim()
                    } else {
                        val followingQuantity = pendingQuantity
                        val nearQuantity = index - pendingQuantityIndex in 1..2
                        // The pending detail is used only when its amount times unit price
                        // reproduces this line's price within one cent.
                        if (nearQuantity && followingQuantity != null && followingQuantity.matches(price)) {
                            quantity = followingQuantity.amount
                            unitPrice = followingQuantity.unitPrice
                        }
                    }
                    // Any priced line uses up the pending quantity, whether or not it was applied.
                    pendingQuantity = null

                    // A price-only row takes its name from the preceding name-only row. The name
                    // is consumed in either case.
                    if (description.isBlank()) description = pendingName.orEmpty()
                    pendingName = null
                    val normalizedDescription = description
                    // Rows whose description has no letters, such as bare numbers or leftovers of
                    // a quantity pattern, are dropped. Zero, negative or non-finite quantities are
                    // dropped too.
                    if (normalizedDescription.isBlank() || normalizedDescription.none(Char::isLetter)) {
                        return@forEachIndexed
                    }
                    if (quantity.isInfinite() || quantity.isNaN() || quantity <= 0.0) {
                        return@forEachIndexed
                    }

                    if (baseAmount == null) {
                        packageSize.find(normalizedDescription)?.let { size ->
                            val amount = number(size.groupValues[1])
                            if (amount != null && amount > 0.0) {
                                baseAmount = amount
                                // Unit is lowercased and stripped of a trailing dot, and "stück"
                                // is unified to "stk". For example "10 Stück" gives base 10.0
                                // "stk".
                                baseUnit = size.groupValues[2].lowercase().trimEnd('.').let { if (it == "stück") "stk" else it }
                            }
                        }
                    }
                    // Deposit is checked first, so a negative empties return stays a DEPOSIT with
                    // its negative total. Any other negative price becomes a DISCOUNT.
                    val kind = when {
                        depositLabel.containsMatchIn(normalizedDescription) -> LineKind.DEPOSIT
                        discountLabel.containsMatchIn(normalizedDescription) || price < 0 -> LineKind.DISCOUNT
                        chargeLabel.containsMatchIn(normalizedDescription) -> LineKind.CHARGE
                        else -> LineKind.ITEM
                    }
                    // A discount label with a positive printed price is stored as a negative
                    // total.
                    val totalCents = if (kind == LineKind.DISCOUNT && price > 0L) -price else price
                    // Without a parsed unit price, it is the total divided by the quantity,
                    // rounded half up; for example 399 / 3 gives 133. If the result does not fit a
                    // Long, runCatching falls back to the total.
                    val normalizedUnitPrice = unitPrice ?: runCatching {
                        BigDecimal.valueOf(totalCents)
                            .divide(BigDecimal.valueOf(quantity), 0, RoundingMode.HALF_UP)
                            .longValueExact()
                    }.getOrDefault(totalCents)
                    // Strips a leading 4–14 digit article number followed by a blank and collapses
                    // runs of whitespace.
                    val cleanName = normalizedDescription
                        .replace(Regex("^\\d{4,14}\\s+"), "")
                        .replace(Regex("\\s+"), " ")
                    if (kind == LineKind.DISCOUNT) {
                        // Discount lines always end up with a non-positive unit price, to match
                        // their negative total.
                        val signedUnitPrice = if (normalizedUnitPrice > 0L) -normalizedUnitPrice else normalizedUnitPrice
                        parsedItems.add(
                            ReceiptLine(
                                name = cleanName,
                                quantity = quantity,
                                unitPriceCents = signedUnitPrice,
                                totalCents = totalCents,
                                kind = kind,
                                packageAmount = baseAmount,
                                packageUnit = baseUnit,
                            ),
                        )
                        // Records the row so a quantity detail on the very next row can rewrite
                        // this item.
                        lastItemIndex = index
                    } else {
                        parsedItems.add(
                            ReceiptLine(
                                name = cleanName,
                                quantity = quantity,
                                unitPriceCents = normalizedUnitPrice,
                                totalCents = totalCents,
                                kind = kind,
                                packageAmount = baseAmount,
                                packageUnit = baseUnit,
                            ),
                        )
                        lastItemIndex = index
                    }
                } else {
                    // A line without a price may be the name for a following price-only or weight
                    // row, unless it looks like an address, date, label or the merchant name.
                    pendingName = line.takeIf { isPossibleArticleName(it, merchantName) }
                }
                }
                    }
                }
            }
        }
        // Falls back to today's date as an ISO string when ReceiptDates finds none.
        val receiptDate = ReceiptDates.find(shoppingText).date?.toString() ?: LocalDate.now().toString()
        val baseReceipt = Receipt(
            market = merchantName,
            date = receiptDate,
            lines = parsedItems,
            declaredTotalCents = totalCents,
            imagePath = imagePath,
            rawText = text,
        )
        // Payment-only documents keep merchant and date but report no lines and no declared total.
        if (ReceiptDocuments.isPaymentOnly(text)) {
            return baseReceipt.copy(lines = emptyList(), declaredTotalCents = null)
        }
        // The computed total of the receipt is used for the tax lookup only when no total was
        // declared and at least one line was parsed.
        val totalForTax = totalCents ?: baseReceipt.totalCents.takeIf { parsedItems.isNotEmpty() }
        val tax = ReceiptTaxes.find(shoppingText, totalForTax)
        return Categorization.apply(baseReceipt.copy(netTotalCents = tax?.netCents, vatTotalCents = tax?.vatCents))
    }

    /**
     * Maps non-breaking and narrow spaces to plain spaces, and en dashes and minus signs to
     * hyphens, so the regexes see ordinary blanks and "-" for negative amounts.
     */
    private fun normalize(value: String): String = value.trim()
        .replace('\u00A0', ' ')
        .replace('\u202F', ' ')
        .replace('–', '-')
        .replace('−', '-')

    /**
     * The flag records that a "1", "I" or "|" after a number was read as a litre sign.
     */
    private data class NormalizedFuelDetail(val text: String, val ambiguousVolumeUnit: Boolean)
    /**
     * A number found in a fuel detail row, with its row and character range, so later passes can
     * tell whether a price or total overlaps it.
     */
    private data class FuelNumber(val row: Int, val range: IntRange, val value: BigDecimal)
    /**
     * linesByRow is keyed by the grade row. consumedRows holds every row of every fuel block
     * found, including blocks that produced no line.
     */
    private data class FuelPurchases(val linesByRow: Map<Int, ReceiptLine>, val consumedRows: Set<Int>)

    // Collects fuel purchases: a fuel grade row followed by detail rows with volume, price per litre and total.
    private fun findFuelPurchases(lines: List<String>): FuelPurchases {
        // Matches a fuel grade name at the line start. The final lookahead stops it from matching
        // a longer word or number that begins with a grade.
        val fuelGrade = Regex("^(Super\\s*Plus|Super(?:\\s*E\\s*(?:5|10)|\\s*95|\\s*98)?|Diesel(?:\\s*Premium)?|Premium\\s*Diesel|Ultimate\\s*(?:Diesel|102)?|V-Power\\s*(?:Diesel|Racing)?|Excellium\\s*(?:Diesel|Super)?|Normal(?:benzin)?|E\\s*10|E\\s*5|LPG|Autogas)(?![\\p{L}\\d])", RegexOption.IGNORE_CASE)
        val fuelVolume = Regex("(?<![\\d.,])(\\d+(?:[,.]\\d{1,3})?)\\s*(?:l|ltr\\.?|liter)(?![\\p{L}])", RegexOption.IGNORE_CASE)
        // Labelled volumes such as "Menge: 40,00" without a unit sign.
        val fuelVolumeLabel = Regex("^(?:Menge(?:\\s+(?:in\\s+)?(?:Liter|l))?|Litermenge|Liter)\\s*[:=]?\\s*(\\d+(?:[,.]\\d{1,3})?)(?![\\d.,])", RegexOption.IGNORE_CASE)
        // Price per litre in four forms: with a "/l" suffix, after a multiplier or "je"/"pro",
        // after a litre price label, or as a three-decimal amount with a currency but no slash.
        val fuelPricePatterns = listOf(
            "(\\d+[,.]\\d{2,3})\\s*(?:EUR|€)?\\s*/\\s*(?:l|ltr|liter)\\b",
            "(?:[x×*]|\\bà|\\bá|\\bje|\\bpro)\\s*(\\d+[,.]\\d{2,3})(?![\\d.,])(?!\\s*(?:l|ltr|liter)\\b)",
            "(?:Literpreis|Preis\\s*/\\s*(?:Liter|l)|Preis\\s+je\\s+(?:Liter|l))\\s*[:=]?\\s*(?:EUR|€)?\\s*(\\d+[,.]\\d{2,3})",
            "(\\d+[,.]\\d{3})\\s*(?:EUR|€)(?!\\s*/)",
        ).map { Regex(it, RegexOption.IGNORE_CASE) }
        val threeDecimalPrice = Regex("(?<![\\d.,])(\\d+[,.]\\d{3})(?![\\d.,])")
        // Pump number prefixes are removed so the pump number is not read as a volume or price.
        val pumpPrefix = Regex("^(?:Zapfs(?:ä|ae|a)ule|S(?:ä|ae|a)ule|Zapfpunkt|Pumpe)\\s*(?:Nr\\.?)?\\s*:?\\s*\\d{1,2}(?!\\d)", RegexOption.IGNORE_CASE)
        // A two- or three-decimal number followed by "1", "I" or "|" standing alone, which is then
        // read as litres.
        val ambiguousVolumeUnit = Regex("(\\d+[,.]\\d{2,3})\\s*[1I|](?![\\p{L}\\d.,])")
        val ambiguousPriceUnit = Regex(
            "(\\d+[,.]\\d{2,3}\\s*(?:EUR|€)?\\s*/\\s*)[1I|](?![\\p{L}\\d])",
            RegexOption.IGNORE_CASE,
        )
        val explicitLitrePrice = Regex("(?:EUR|€)\\s*/\\s*(?:Liter|l)\\b|\\bLiterpreis\\b|\\bPreis\\s*/\\s*(?:Liter|l)\\b", RegexOption.IGNORE_CASE)
        // Words allowed in a fuel detail row. isFuelDetail deletes them and accepts the row only
        // if nothing meaningful remains.
        val fuelMetadata = Regex("\\b(?:Literpreis|Litermenge|Einzelpreis|Menge|Betrag|Preis|Zapfsäule|Zapfsaeule|Zapfpunkt|Säule|Saeule|Pumpe|Nr|EUR|Euro|Liter|ltr|l|x|a|à|á|je|pro|in)\\b", RegexOption.IGNORE_CASE)

        // Inclusive ranges intersect when each one starts no later than the other ends.
        fun overlaps(first: IntRange, second: IntRange): Boolean = first.first <= second.last && second.first <= first.last
        fun BigDecimal.isPositiveReceiptVolume(): Boolean = signum() > 0
        fun decimal(value: String): BigDecimal? = runCatching { BigDecimal(value.replace(',', '.')) }.getOrNull()
        fun normalizeFuelDetail(value: String): NormalizedFuelDetail {
            var detail = value.trimStart(*decorationChars).trimEnd(*decorationChars)
            pumpPrefix.find(detail)?.let { detail = detail.substring(it.range.last + 1).trimStart() }
            // A "/1", "/I" or "/|" after a price becomes "/l" without setting the ambiguity flag.
            // Only the volume replacement below sets it.
            detail = ambiguousPriceUnit.replace(detail) { match -> match.groupValues[1] + "l" }
            var ambiguous = false
            detail = ambiguousVolumeUnit.replace(detail) { match ->
                ambiguous = true
                match.groupValues[1] + " l"
            }
            return NormalizedFuelDetail(detail, ambiguous)
        }
        // Splits digits from letters and separators, then removes the allowed words, numbers and
        // punctuation. For example "40,00 l x 1,799 EUR/l" leaves nothing and passes. An empty
        // string also passes, so a grade with nothing after it still starts a block.
        fun isFuelDetail(value: String): Boolean = value
            .replace(Regex("(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)|[/*:=|]"), " ")
            .replace(fuelMetadata, "")
            .replace(Regex("\\d+(?:[.,]\\d+)*"), "")
            .replace(Regex("[\\s€%.,;()-]"), "")
            .isBlank()

        val detailRowsByLine = mutableMapOf<Int, ReceiptLine>()
        val consumedRows = mutableSetOf<Int>()
        for (index in lines.indices) {
            if (index in consumedRows) continue
            val line = lines[index].trimStart(*decorationChars)
            // Fuel blocks are only looked for above the first accepted total line.
            if (totalLabel.containsMatchIn(line) && !ignoredLabel.containsMatchIn(line)) break
            val gradeMatch = fuelGrade.find(line) ?: continue
            val firstDetail = normalizeFuelDetail(line.substring(gradeMatch.range.last + 1).trim(*decorationChars))
            if (!isFuelDetail(firstDetail.text)) continue

            val details = mutableListOf(index to firstDetail.text)
            var ambiguousVolumeUnit = firstDetail.ambiguousVolumeUnit
            var position = index + 1
            // Collects at most six rows after the grade row, stopping at another grade, a total,
            // an ignored or tax row, or the first row that is not a fuel detail.
            while (position < lines.size && position < index + 7) {
                val detailLine = lines[position].trimStart(*decorationChars)
                if (
                    fuelGrade.containsMatchIn(detailLine) ||
                    totalLabel.containsMatchIn(detailLine) ||
                    ignoredLabel.containsMatchIn(detailLine) ||
                    taxTableRow.matches(detailLine)
                ) {
                    break
                }
                val normalized = normalizeFuelDetail(detailLine)
                if (!isFuelDetail(normalized.text)) break
                details += position to normalized.text
                ambiguousVolumeUnit = ambiguousVolumeUnit || normalized.ambiguousVolumeUnit
                position += 1
            }
            // The rows are claimed before any validation, so a block rejected below still keeps
            // its rows out of normal item parsing.
            consumedRows += details.map(Pair<Int, String>::first)
            // A minus before a digit or after a number marks a negative or cancelled row, and the
            // whole block is then skipped.
            if (details.any { Regex("-\\s*\\d|\\d-(?!\\d)").containsMatchIn(it.second) }) continue

            val volumes = mutableListOf<FuelNumber>()
            val prices = mutableListOf<FuelNumber>()
            details.forEach { (detailIndex, detailText) ->
                fuelVolume.findAll(detailText).plus(fuelVolumeLabel.findAll(detailText)).forEach {
                    val range = it.groups[1]!!.range
                    decimal(it.groups[1]!!.value)
                        ?.takeIf(BigDecimal::isPositiveReceiptVolume)
                        ?.let { volume -> volumes += FuelNumber(detailIndex, range, volume) }
                }
                fuelPricePatterns.forEachIndexed { patternIndex, pattern ->
                    pattern.findAll(detailText).forEach { priceMatch ->
                        if (
                            patternIndex == 1 &&
                            Regex("(?:^|\\s)\\d+$").containsMatchIn(detailText.substring(0, priceMatch.range.first).trimEnd())
                        ) {
                            return@forEach
                        }
                        val range = priceMatch.groups[1]!!.range
                        // The value returned by FuelPrice.parse is read as thousandths, e.g. 1799
                        // becomes 1.799.
                        FuelPrice.parse(priceMatch.groups[1]!!.value)?.let { pricePerLitre ->
                            prices += FuelNumber(detailIndex, range, BigDecimal.valueOf(pricePerLitre, 3))
                        }
                    }
                }
            }

            // Volumes are compared after stripping trailing zeros, so "40,00 l" and "40 l" agree.
            // Any disagreement or lack of a volume skips the block.
            val distinctVolumes = volumes.map { it.value.stripTrailingZeros() }.distinct()
            if (distinctVolumes.size != 1) continue
            val volume = distinctVolumes.single()
            val litres = volume.toDouble().takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 } ?: continue

            // Three-decimal numbers that are not already read as a volume count as prices per litre.
            details.forEach { (detailIndex, detailText) ->
                threeDecimalPrice.findAll(detailText).forEach { priceMatch ->
                    val range = priceMatch.groups[1]!!.range
                    val alreadyRepresented = volumes.any { it.row == detailIndex && overlaps(it.range, range) }
                    if (!alreadyRepresented) {
                        FuelPrice.parse(priceMatch.groups[1]!!.value)?.let { pricePerLitre ->
                            prices += FuelNumber(detailIndex, range, BigDecimal.valueOf(pricePerLitre, 3))
                        }
                    }
                }
            }

            // A price per litre is used only when every price found in the block agrees.
            val distinctPrices = prices.map { it.value.stripTrailingZeros() }.distinct()
            val sharedPrice = distinctPrices.singleOrNull()
            val sharedPriceMillicents = sharedPrice?.movePointRight(3)?.longValueExact()
            // Candidate totals are trailing amounts that do not overlap an already identified
            // volume or price. Exactly one distinct positive amount must remain.
            val totalCandidates = details.mapNotNull { (detailIndex, detailText) ->
                val match = trailingPrice.find(detailText) ?: return@mapNotNull null
                val range = match.groups[1]!!.range
                val reserved = volumes.any { it.row == detailIndex && overlaps(it.range, range) } ||
                    prices.any { it.row == detailIndex && overlaps(it.range, range) }
                if (reserved) return@mapNotNull null
                Money.parse(match.groups[1]!!.value)?.takeIf { it > 0 }
            }.distinct()
            if (totalCandidates.size != 1) continue
            val total = totalCandidates.single()

            // The shared price is kept only if volume × price reproduces the total within two
            // cents. For example 40 l × 1.799 = 71.96, giving 7196 cents.
            val priceMillicents = sharedPriceMillicents?.takeIf { priceMillicents ->
                val impliedTotal = volume.multiply(BigDecimal.valueOf(priceMillicents, 3))
                    .movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP)
                impliedTotal.subtract(BigDecimal.valueOf(total)).abs() <= BigDecimal.valueOf(2)
            }
            // When the litre unit was guessed from a "1", "I" or "|", the block needs both a
            // validated price and an explicit litre price label.
            if (ambiguousVolumeUnit && (priceMillicents == null || details.none { explicitLitrePrice.containsMatchIn(it.second) })) continue

            // Without a validated price, the unit price is total / volume rounded half up. For
            // example 7196 / 40 gives 180. If that result does not fit a Long, it falls back to 0.
            val unitCents = priceMillicents?.let(FuelPrice::toCents) ?: runCatching {
                BigDecimal.valueOf(total).divide(volume, 0, RoundingMode.HALF_UP).longValueExact()
            }.getOrDefault(0L)
            val description = gradeMatch.groupValues[1].replace(Regex("\\s+"), " ")
            detailRowsByLine[index] = ReceiptLine(
                name = description,
                quantity = litres,
                unitPriceCents = unitCents,
                totalCents = total,
                kind = LineKind.ITEM,
                packageAmount = 1.0,
                packageUnit = "l",
                isFuel = true,
                unitPriceMillis = priceMillicents,
            )
        }
        return FuelPurchases(detailRowsByLine, consumedRows)
    }

    /**
     * The header is at most the first twelve rows and stops at the first row with a price or a
     * total keyword.
     */
    private fun findMarket(lines: List<String>): String {
        val header = lines.take(12).takeWhile { trailingPrice.find(it) == null && !totalLabel.containsMatchIn(it) }
        val headerText = header.joinToString(" ")
        // One merchant name is checked across the whole header first, with a separate result when
        // a garden-centre suffix is also present.
        if (Regex("\\bHerkules\\b", RegexOption.IGNORE_CASE).containsMatchIn(headerText)) {
            return if (Regex("Bau\\s*(?:&|und|\\+)\\s*Garten", RegexOption.IGNORE_CASE).containsMatchIn(headerText)) {
                "Herkules Bau & Garten"
            } else {
                "Herkules"
            }
        }
        // Rows are scanned in order, and within a row the first pattern in list order wins,
        // returning its canonical spelling.
        header.forEach { row ->
            markets.firstOrNull { (pattern, _) -> pattern.containsMatchIn(row) }?.let { return it.second }
        }
        // Falls back to the first header row that could be a name, or an empty string if there is
        // none.
        return header.firstOrNull { isPossibleArticleName(it, "") }.orEmpty()
    }

    /**
     * Shared by the merchant fallback and the pending-name logic. It rejects label rows,
     * currency-only rows, rows with address, phone, web, date, time, branch or greeting words, and
     * any row that contains a date.
     */
    private fun isPossibleArticleName(value: String, market: String): Boolean = value.any(Char::isLetter) &&
        value.length >= 2 &&
        value != market &&
        !ignoredLabel.containsMatchIn(value) &&
        !postenMetadata.containsMatchIn(value) &&
        !totalLabel.containsMatchIn(value) &&
        !currencyColumn.matches(value) &&
        !Regex("(?i)\\b(?:str(?:aße|asse|\\.)|straße|strasse|telefon|tel|www|http|datum|uhr|filiale|willkommen|vielen\\s+dank)\\b").containsMatchIn(value) &&
        germanDate.find(value) == null &&
        isoDate.find(value) == null

    /**
     * Accepts a decimal comma. Numbers with thousands separators fail to parse and give null.
     */
    private fun number(value: String): Double? = value.replace(',', '.').toDoubleOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() }

    /**
     * Each pattern is wrapped in letter lookarounds so it only matches as a whole word,
     * case-insensitively. Each is paired with the display name that findMarket returns.
     */
    private val markets = listOf(
        "REWE" to "REWE",
        "LIDL" to "Lidl",
        "ALDI(?:\\s+(?:NORD|SÜD|SUED))?" to "ALDI",
        "EDEKA" to "EDEKA",
        "KAUFLAND" to "Kaufland",
        "NETTO" to "Netto",
        "PENNY" to "Penny",
        "ROSSMANN" to "Rossmann",
        "TEGUT" to "tegut",
        "GLOBUS" to "Globus",
        "NORMA" to "Norma",
        "MÜLLER|MUELLER" to "Müller",
        "ARAL" to "Aral",
    ).map { (pattern, canonical) -> Regex("(?<![\\p{L}])(?:" + pattern + ")(?![\\p{L}])", RegexOption.IGNORE_CASE) to canonical }
}
