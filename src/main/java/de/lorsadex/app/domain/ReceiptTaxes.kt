/*
 * Works out a receipt's net and VAT totals and accepts them only when they add up exactly to the
 * given gross amount. `find` first tidies each line and reads labelled Netto, MwSt. and Brutto
 * amounts from it. The labelled part of each line is cut off, and the rest is kept for table
 * parsing. Each header row that names both a net and a VAT column starts a table, and the rows
 * under it are summed through `tableAmounts`. Every labelled and table result must agree on one
 * single pair; any conflict or unreadable amount returns null.
 */
package de.lorsadex.app.domain

/**
 * Extracts the Netto and MwSt. totals from receipt text, either from labelled
 * amount fields or from a tax table, and checks them against the gross total.
 */
object ReceiptTaxes {

    private val money = "[0-9][0-9.,]*[,.][0-9]{2}"
    /**
     * Joins a decimal comma split by spaces, so "12, 50" becomes "12,50".
     */
    private val decimalSpacing = Regex("""(?<=\d),[ \t\u00a0\u202f]+(?=\d)""")

    /**
     * Group 1 is a net label, group 2 a VAT label and group 3 a gross label, and `kind` maps a
     * match by whichever group took part.
     */
    private val fields = Regex(
        """\b(?:(Netto(?:[-. ]*(?:betrag|betr|wert))?)|((?:MwSt|USt|MS)(?:[-. ]*(?:Betrag|Betr))?|Mehrwertsteuer|Umsatzsteuer(?:betrag)?|Steuer(?:betrag)?)|(Brutto(?:betrag)?|Umsatz|Endbetrag|Rechnungsbetrag|Gesamtbetrag))\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The text after a label must be exactly one amount, with optional ":", "=" or "." and an EUR
     * or € on either side; ": 19,00 €" captures "19,00".
     */
    private val singleAmount = Regex(
        """^\s*[:=.]?\s*(?:EUR|€)?\s*([0-9][0-9.,]*[,.][0-9]{2})\s*(?:EUR|€)?\s*$""",
        RegexOption.IGNORE_CASE,
    )

    private val amountToken = Regex("^$money$")
    private val currency = Regex("""\bEUR\b|€""", RegexOption.IGNORE_CASE)

    /**
     * Text after a label that is only a rate, such as "- 19 %", is skipped instead of rejecting
     * the receipt.
     */
    private val rateOnly = Regex("""^\s*[-.:]?\s*\d{1,2}(?:[,.]\d{1,2})?\s*%\s*$""")
    private val ratePrefix = Regex("""^\d{1,2}(?:[,.]\d{1,2})?\s*%\s*""")
    private val unlabeledRatePrefix = Regex("""^\d{1,2}(?:[,.]\d{1,2})?\s+""")
    /**
     * A tax code is one letter with an optional colon before a sign or digit, or a bare "1" or "2"
     * followed by whitespace.
     */
    private val codePrefix = Regex("""^(?:[A-Za-z]\s*:?\s*(?=[+\-0-9])|[12]\s+)""")
    /**
     * Rows that look like table data; if such a row cannot be parsed, the whole result is rejected
     * instead of just ending the table.
     */
    private val numericRow = Regex(
        """^(?:[A-Za-z]\s*:?\s*(?=[+\-0-9])|[A-D12](?=$|[\s:])|[+\-]?\d)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches "inkl." or similar right before a VAT label, so "Summe inkl. MwSt" is not read as a
     * VAT amount.
     */
    private val inclusiveMetadata = Regex(
        """(?:\b(?:incl|inkl|inclusive|inklusive|einschl)\.?)[ \t]*$""",
        RegexOption.IGNORE_CASE,
    )

    fun find(text: String, grossCents: Long?): TaxTotals? {
        if (grossCents == null || grossCents < 0 || text.isBlank()) return null

        val rows = text.lineSequence()
            .map { it.replace(decimalSpacing, ",").replace('\u00a0', ' ').replace('\u202f', ' ').trim().replace(Regex("""[ \t]+"""), " ") }
            .filter { it.isNotBlank() }
            .toList()

        val net = LinkedHashSet<Long>()
        val vat = LinkedHashSet<Long>()
        val tableRows = mutableListOf<String>()

        rows.forEachIndexed { index, row ->
            val labels = fields.findAll(row).filterNot { isMetadata(row, it) }.toList()
            // Start of the earliest label that had an amount; only the text before it goes into
            // `tableRows`.
            var rowAmountMayBegin = row.length
            labels.forEachIndexed { labelIndex, match ->
                val kind = kind(match)
                val valueStart = match.range.last + 1
                val valueEnd = labels.getOrNull(labelIndex + 1)?.range?.first ?: row.length
                val value = row.substring(valueStart, valueEnd)
                val amount = singleAmount.matchEntire(value)
                    ?: if (labels.size == 1 && value.matches(Regex("""[ :.=]*"""))) {
                        rows.getOrNull(index + 1)?.let(singleAmount::matchEntire)
                    } else {
                        null
                    }
                if (amount == null) {
                    // Digits that are neither one amount nor a lone rate make the value unclear,
                    // so the whole receipt is rejected.
                    if (value.any { it.isDigit() } && !value.matches(rateOnly)) return null
                    return@forEachIndexed
                }
                val parsed = Money.parse(amount.groupValues[1]) ?: return null
                if (parsed < 0) return null
                when (kind) {
                    Column.NET -> net.add(parsed)
                    Column.VAT -> vat.add(parsed)
                    Column.GROSS -> if (parsed != grossCents) return null
                }
                rowAmountMayBegin = minOf(rowAmountMayBegin, match.range.first)
            }
            tableRows += row.substring(0, rowAmountMayBegin).trim()
        }

        if (net.size > 1 || vat.size > 1) return null
        val candidates = mutableListOf<TaxTotals>()
        if (net.size == 1 && vat.size == 1) {
            candidates += TaxTotals(net.single(), vat.single())
        }

        for (headerIndex in tableRows.indices) {
            val layout = header(tableRows[headerIndex]) ?: continue
            if (!layout.valid) return null

            val rowNets = mutableListOf<Long>()
            val rowVats = mutableListOf<Long>()
            val rowTexts = LinkedHashSet<String>()
            val itemCodes = LinkedHashSet<String>()
            var index = headerIndex + 1
            while (index < tableRows.size) {
                val candidate = tableRows[index]
                // A blank remainder (a fully labelled row) or a second header ends this table.
                if (candidate.isBlank() || header(candidate) != null) break
                val amounts = tableAmounts(candidate, layout)
                if (amounts == null) {
                    if (numericRow.containsMatchIn(candidate)) return null
                    break
                }
                // A repeated row or tax code would be counted twice, so it rejects the result.
                if (!rowTexts.add(candidate)) return null
                val itemCode = codePrefix.find(candidate)?.value?.trim(' ', ':')?.uppercase()
                if (itemCode != null && !itemCodes.add(itemCode)) return null
                rowNets += amounts.netCents
                rowVats += amounts.vatCents
                index += 1
            }
            if (rowNets.isEmpty()) return null
            candidates += TaxTotals(sum(rowNets) ?: return null, sum(rowVats) ?: return null)
        }

        // Equal candidates collapse, so a labelled pair (1000, 190) matching a table sum counts
        // once; any other mix fails.
        val result = candidates.distinct().singleOrNull() ?: return null
        // Labelled values that formed no pair, such as a lone Netto, must still match the chosen
        // result.
        if (net.any { it != result.netCents } || vat.any { it != result.vatCents }) return null
        // For example, net 1000 plus VAT 190 is accepted only when `grossCents` is 1190; an
        // overflowing sum yields null.
        return if (sum(listOf(result.netCents, result.vatCents)) == grossCents) result else null
    }

    private enum class Column { NET, VAT, GROSS }

    private data class Layout(
        val columns: List<Column>,
        val rateColumn: Boolean,
        val valid: Boolean,
    )

    /** Parses a Netto/MwSt. table header row into its column layout. */
    private fun header(row: String): Layout? {
        val matches = fields.findAll(row).filterNot { isMetadata(row, it) }.toMutableList()
        if (!matches.any { kind(it) == Column.NET } || !matches.any { kind(it) == Column.VAT }) {
            return null
        }
        /**
         * Once the labels are removed, a header row must hold no amount; otherwise it is a data
         * row.
         */
        if (Regex(money).containsMatchIn(fields.replace(row, ""))) return null
        var rateColumn = false
        /**
         * A VAT label followed by "%" or "Satz" names a rate column, not an amount column.
         */
        matches.removeAll { match ->
            val rateAfterVat = kind(match) == Column.VAT &&
                Regex("""^\s*[-.]?\s*%|^\s*[-.]?\s*(?:Satz|Steuersatz)\b""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(row.substring(match.range.last + 1))
            if (rateAfterVat) rateColumn = true
            rateAfterVat
        }
        /**
         * With several VAT labels and the first one before Netto, as in "MwSt Netto MwSt", the
         * first label is the rate column.
         */
        if (matches.count { kind(it) == Column.VAT } > 1 &&
            kind(matches.first()) == Column.VAT &&
            matches.first().range.first < matches.first { kind(it) == Column.NET }.range.first
        ) {
            matches.removeAt(0)
            rateColumn = true
        }

        val columns = matches.map(::kind)
        val valid = columns.count { it == Column.NET } == 1 &&
            columns.count { it == Column.VAT } == 1 &&
            columns.count { it == Column.GROSS } <= 1
        return Layout(columns, rateColumn, valid)
    }

    private fun tableAmounts(row: String, layout: Layout): TaxTotals? {
        // Removes the tax code and then the rate, so that only the amount tokens are left.
        var data = row.replaceFirst(codePrefix, "")
        val rate = ratePrefix.find(data)
        if (rate != null) {
            data = data.substring(rate.range.last + 1)
        } else if (layout.rateColumn) {
            val unlabeled = unlabeledRatePrefix.find(data) ?: return null
            data = data.substring(unlabeled.range.last + 1)
        }
        val tokens = data.replace(currency, " ").trim().split(Regex("""\s+"""))
        // The number of tokens must equal the number of columns; "10,00 1,90 11,90" fits NET, VAT
        // and GROSS.
        if (tokens.size != layout.columns.size || tokens.any { !amountToken.matches(it) }) return null
        val amounts = tokens.map { Money.parse(it)?.takeIf { cents -> cents >= 0 } ?: return null }
        val netCents = amounts[layout.columns.indexOf(Column.NET)]
        val vatCents = amounts[layout.columns.indexOf(Column.VAT)]
        val netPlusVat = sum(listOf(netCents, vatCents)) ?: return null
        val grossIndex = layout.columns.indexOf(Column.GROSS)
        // The gross cell must equal net plus VAT, for example 1000 + 190 = 1190.
        if (grossIndex >= 0 && amounts[grossIndex] != netPlusVat) return null
        return TaxTotals(netCents, vatCents)
    }

    private fun kind(match: MatchResult): Column = when {
        match.groups[1] != null -> Column.NET
        match.groups[2] != null -> Column.VAT
        else -> Column.GROSS
    }

    /**
     * Only VAT labels can be marked as inclusive notes and skipped.
     */
    private fun isMetadata(row: String, match: MatchResult): Boolean =
        kind(match) == Column.VAT && inclusiveMetadata.containsMatchIn(row.substring(0, match.range.first))

    /**
     * `Math.addExact` throws on overflow, and `runCatching` turns that into null.
     */
    private fun sum(values: List<Long>): Long? = runCatching {
        values.fold(0L) { total, value -> Math.addExact(total, value) }
    }.getOrNull()
}
