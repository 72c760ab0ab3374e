/*
 * Finds the single receipt or invoice date in free text, such as scanned receipt lines, and
 * reports ambiguity when several dates compete. `find` splits the text into rows and collects ISO
 * and German date matches as candidates. It also classifies German and English labels into four
 * kinds and ties dates to labels in three row-based passes that fill the shared `assigned` and
 * `unresolved` maps. Each kind has a priority that depends on the `invoice` flag, and the single
 * highest-priority distinct date wins. A tie with an unresolved date gives an ambiguous result
 * instead.
 */
package de.lorsadex.app.domain

import java.time.LocalDate

object ReceiptDates {
    /**
     * Both fields at their defaults mean no date was found; `ambiguous` is true only when
     * competing dates could not be told apart.
     */
    data class Result(
        val date: LocalDate? = null,
        val ambiguous: Boolean = false
    )

    /**
     * `firstRow` and `lastRow` differ when the match wraps across a line break; `date` is null
     * when the numbers do not form a valid calendar date.
     */
    private data class Candidate(
        val range: IntRange,
        val firstRow: Int,
        val lastRow: Int,
        val date: LocalDate?
    )

    /**
     * `start` and `end` are offsets into the full text, with `end` exclusive and the newline left
     * out.
     */
    private data class Row(
        val start: Int,
        val end: Int,
        val value: String
    )

    fun find(text: String, invoice: Boolean = false): Result {
        if (text.isBlank()) return Result()
        val rows = rows(text)
        /**
         * ISO matches come first, so a German match overlapping an ISO one is later skipped as a
         * duplicate.
         */
        val matches =
            iso.findAll(text).map { it to true }
                .plus(german.findAll(text).map { it to false })
        val allFields = labels.findAll(text).map { match ->
            val kind = when {
                match.groups[1] != null -> Kind.EXCLUDED
                match.groups[2] != null -> Kind.INVOICE
                match.groups[3] != null -> Kind.PURCHASE
                else -> Kind.GENERIC
            }
            Field(match.range, rowAt(rows, match.range.first), kind)
        }.toList()
        val candidates = mutableListOf<Candidate>()
        /**
         * Candidates with an invalid date are still kept, so they block overlapping matches.
         */
        matches.forEach { (match, iso) ->
            if (candidates.any { overlaps(it.range, match.range) }) return@forEach
            val start = rowAt(rows, match.range.first)
            val end = rowAt(rows, match.range.last)
            // A date spread over several rows is only kept when `safeSplit` accepts the break.
            if (end > start && !safeSplit(text, match, rows, allFields, start, end)) {
                return@forEach
            }
            // The year is group 1 for ISO (yyyy-m-d) and group 3 for German (d.m.yy or d.m.yyyy).
            val yearText = match.groupValues[if (iso) 1 else 3]
            // A two-digit year followed by another lone two-digit number is likely a cut-off four-digit year
            if (!iso && yearText.length == 2 &&
                text.substring(match.range.last + 1, rows[end].end).matches(Regex("[ \\t\\u00a0\\u202f]+\\d{2}[ \\t\\u00a0\\u202f]*"))
            ) {
                return@forEach
            }
            val numbers = (1..3).map { match.groupValues[it].filter(Char::isDigit).toIntOrNull() }
            val date = if (numbers.any { it == null }) {
                null
            } else {
                runCatching {
                    // Two-digit years are placed in 2000–2099, so "24" becomes 2024;
                    // `LocalDate.of` throws on days like 31.02, and `runCatching` turns that into
                    // a null date.
                    val year = if (iso) numbers[0]!! else numbers[2]!!.let { if (it < 100) 2000 + it else it }
                    require(year > 0)
                    LocalDate.of(
                        year,
                        numbers[1]!!,
                        if (iso) numbers[2]!! else numbers[0]!!
                    )
                }.getOrNull()
            }
            candidates += Candidate(match.range, start, end, date)
        }
        /**
         * Text whose only matches are invalid dates yields an empty result.
         */
        if (candidates.all { it.date == null }) return Result()
        val accepted = candidates.sortedBy { it.range.first }
        val fields = allFields
        val assigned = mutableMapOf<Candidate, Kind>()
        val unresolved = mutableMapOf<Candidate, Int>()

        // An excluded label alone on a row without dates excludes the dates on the next row
        for (row in rows.indices) {
            // Despite its name, this holds every label on the row, and the rule applies only when
            // there is exactly one label, of kind EXCLUDED.
            val firstField = fields.filter { it.row == row }
            if (firstField.size != 1 || firstField.single().kind != Kind.EXCLUDED) {
                continue
            }
            if (accepted.any { it.firstRow == row }) continue
            // Only dates before the next row's first label are excluded, so a date introduced by
            // its own label there stays free.
            val nextFieldStart = fields.firstOrNull { it.row == row + 1 }?.range?.first ?: Int.MAX_VALUE
            accepted
                .filter { it.firstRow == row + 1 && it.range.last < nextFieldStart }
                .forEach { assigned[it] = Kind.EXCLUDED }
        }
        // Labels and dates sharing a row
        for (row in rows.indices) {
            val rowFields = fields.filter { it.row == row }
            val rowDates = accepted.filter { it.firstRow == row && it !in assigned }
            if (rowFields.isEmpty() || rowDates.isEmpty()) continue
            // A single label standing between dates cannot be attributed to either side. For
            // example, "01.02.24 Datum 03.04.24" marks both dates unresolved with priority 10, and
            // an excluded label gives 0.
            if (rowFields.size == 1 &&
                rowDates.any { it.range.last < rowFields.single().range.first } &&
                rowDates.any { it.range.first > rowFields.single().range.last }
            ) {
                val priority = priority(rowFields.single().kind, invoice).coerceAtLeast(0)
                rowDates.forEach { unresolved[it] = priority }
                continue
            }
            if (rowFields.size > 1 && rowFields.all { it.range.last < rowDates.first().range.first }) {
                assignColumns(rows[row], rowFields, rowDates, assigned, unresolved, invoice)
                continue
            }
            // If a date comes before the first label, labels are taken to follow their dates, so
            // the label after a date is preferred. Otherwise the nearest label before it is. A
            // following label counts only if it starts before the next date.
            val separatedFromFirst = rowDates.first().range.first <
                rowFields.first().range.first
            rowDates.forEachIndexed { index, date ->
                val before = rowFields.lastOrNull { it.range.last < date.range.first }
                val after = rowFields.firstOrNull { field ->
                    field.range.first > date.range.last &&
                        (rowDates.getOrNull(index + 1)?.range?.first ?: Int.MAX_VALUE) >
                        field.range.first
                }
                val field = if (separatedFromFirst) after ?: before else before ?: after
                field?.let { assigned[date] = it.kind }
            }
        }
        // Label rows without dates: use the dates on the next row, or on the previous row for a bare label
        for (row in rows.indices) {
            val rowFields = fields.filter { it.row == row }
            if (rowFields.isEmpty()) continue
            if (accepted.any { it.firstRow == row }) continue
            val nextDates = accepted.filter { it.firstRow == row + 1 && it !in assigned }
            if (nextDates.isNotEmpty()) {
                if (rowFields.size == 1) {
                    nextDates.forEach { assigned[it] = rowFields.single().kind }
                } else {
                    assignColumns(
                        rows[row + 1],
                        rowFields,
                        nextDates,
                        assigned,
                        unresolved,
                        invoice
                    )
                }
                continue
            }
            if (rowFields.size == 1 && labelsOnly(rows[row].value)) {
                accepted.filter { it.lastRow == row - 1 && it !in assigned }
                    .forEach { assigned[it] = rowFields.single().kind }
            }
        }
        /**
         * A date with no label gets priority 0, so any valid date that is neither excluded nor
         * unresolved keeps `resolvedBest` at 0 or above.
         */
        val resolved = accepted
            .filter { it.date != null && assigned[it] != Kind.EXCLUDED && it !in unresolved }
        val resolvedBest = resolved
            .maxOfOrNull { priority(assigned[it], invoice) }
            ?: -1
        val unresolvedBest = unresolved.filterKeys { it.date != null }.values.maxOrNull() ?: -1
        /**
         * A tie favours ambiguity: an unresolved date at the same priority as the best resolved
         * one blocks a result.
         */
        if (unresolvedBest >= resolvedBest && unresolvedBest >= 0) return Result(ambiguous = true)
        val best = resolvedBest
        if (best < 0) return Result()
        val selected = resolved
            .filter { priority(assigned[it], invoice) == best }
            .mapNotNull { it.date }
            .distinct()
        /**
         * Several different dates at the top priority count as ambiguous; equal dates found twice
         * count once.
         */
        return if (selected.size == 1) Result(selected.single()) else Result(ambiguous = true)
    }

    /**
     * Matches several labels with the dates of one row, writing into the caller's `assigned` and
     * `unresolved` maps.
     */
    private fun assignColumns(
        row: Row,
        fields: List<Field>,
        dates: List<Candidate>,
        assigned: MutableMap<Candidate, Kind>,
        unresolved: MutableMap<Candidate, Int>,
        invoice: Boolean
    ) {
        val regionStart = dates.first().range.first.coerceAtLeast(row.start)
        // `remainder` is the row text from the first date onward; single-row dates are cut out of
        // it in reverse order, so earlier offsets stay valid after each removal.
        var remainder = row.value.substring(regionStart - row.start)
        dates.asReversed().forEach { date ->
            if (date.firstRow == date.lastRow) {
                val start = date.range.first - regionStart
                val end = date.range.last - regionStart + 1
                if (start >= 0 && end <= remainder.length) {
                    remainder = remainder.removeRange(start, end)
                }
            }
        }
        // The layout counts as columns only when nothing but separators is left between the dates;
        // then the n-th date is paired with the n-th label.
        val clearlyColumns = dates.all { it.firstRow == it.lastRow } &&
            remainder.matches(Regex("[\\s|;,:]*"))
        if (fields.size == dates.size && clearlyColumns) {
            dates.zip(fields).forEach { (date, field) -> assigned[date] = field.kind }
            return
        }
        if (fields.map { it.kind }.distinct().size == 1) {
            dates.forEach { assigned[it] = fields.first().kind }
            return
        }
        // Mixed label kinds make the pairing unclear, so every date is left unresolved at the
        // highest non-excluded priority.
        val priority = fields
            .filter { it.kind != Kind.EXCLUDED }
            .maxOfOrNull { priority(it.kind, invoice) }
        if (priority == null) dates.forEach { assigned[it] = Kind.EXCLUDED }
        else dates.forEach { unresolved[it] = priority }
    }

    /**
     * Decides whether a date match spanning rows `start` to `end` is a real wrapped date rather
     * than numbers from separate lines.
     */
    private fun safeSplit(
        text: String,
        match: MatchResult,
        rows: List<Row>,
        fields: List<Field>,
        start: Int,
        end: Int
    ): Boolean {
        // More than three rows is always rejected; a label on the first row, or a labels-only row
        // just above it, accepts any split of up to three rows.
        if (end - start > 2) return false
        if (fields.any { it.row == start || (it.row == start - 1 && labelsOnly(rows[it.row].value)) }) {
            return true
        }
        if (end != start + 1) return false
        val first = text.substring(match.range.first, rows[start].end).trim()
        val second = text.substring(rows[end].start, match.range.last + 1).trim()
        // Without a label, only a two-row split of the form "01.02." followed by a lone "2024" or
        // "24" line is accepted.
        return first.matches(Regex("\\d{1,2}[ \\t\\u00a0\\u202f]*[./-][ \\t\\u00a0\\u202f]*\\d{1,2}[ \\t\\u00a0\\u202f]*[./-]")) &&
            second.matches(Regex("\\d{4}|\\d{2}"))
    }

    /**
     * True when the row holds nothing but labels and punctuation or spaces, for example "Datum:".
     */
    private fun labelsOnly(value: String): Boolean =
        labels.replace(value, "").matches(Regex("[\\s:|;.,-]*"))

    /**
     * The caller's `invoice` flag swaps the ranking of invoice and purchase labels. A date without
     * a label (null kind) still beats nothing but loses to any generic label.
     */
    private fun priority(kind: Kind?, invoice: Boolean): Int =
        when (kind) {
            Kind.EXCLUDED -> -1
            Kind.INVOICE -> if (invoice) 30 else 20
            Kind.PURCHASE -> if (invoice) 20 else 30
            Kind.GENERIC -> 10
            null -> 0
        }

    /**
     * Splits only on '\n', so a '\r' stays at the end of `value`; the +1 skips the newline when
     * computing the next row's start.
     */
    private fun rows(text: String): List<Row> {
        var offset = 0
        return text.split('\n').map { value ->
            Row(offset, offset + value.length, value).also { offset += value.length + 1 }
        }
    }

    /**
     * Picks the last row starting at or before `offset`; `coerceAtLeast(0)` maps an offset before
     * every row to row 0.
     */
    private fun rowAt(rows: List<Row>, offset: Int): Int =
        rows.indexOfLast { it.start <= offset }.coerceAtLeast(0)

    private fun overlaps(a: IntRange, b: IntRange): Boolean =
        a.first <= b.last && b.first <= a.last

    private data class Field(
        val range: IntRange,
        val row: Int,
        val kind: Kind
    )

    private enum class Kind {
        EXCLUDED,
        INVOICE,
        PURCHASE,
        GENERIC
    }

    private const val longYear = "\\d{4}"
    private const val shortYear = "\\d{2}"
    private const val shortNumber = "\\d{1,2}"
    private const val horizontal = "[ \\t\\u00a0\\u202f]"
    /**
     * Allows spaces and at most one line break around each separator, which lets a date wrap
     * across rows.
     */
    private const val dateSpace = "$horizontal*(?:\\r?\\n$horizontal*)?"
    /**
     * The lookarounds stop a match inside a longer digit run, and the year must be exactly two or
     * four digits.
     */
    private val german =
        Regex("(?<!\\d)($shortNumber)$dateSpace[./-]$dateSpace($shortNumber)$dateSpace[./-]$dateSpace((?>${longYear}|${shortYear}))(?!\\d)")
    private val iso =
        Regex("(?<!\\d)($longYear)$dateSpace-$dateSpace($shortNumber)$dateSpace-$dateSpace($shortNumber)(?!\\d)")
    /**
     * Group 1 holds labels whose dates are excluded, group 2 invoice labels and group 3 purchase
     * labels; the bare "Datum" or "Date" is generic. The letter lookarounds keep "datum" inside
     * "Rechnungsdatum" from matching on its own.
     */
    private val labels =
        Regex(
            "(?<![\\p{L}])(?:" +
                "(MHD|Mindesthaltbarkeitsdatum|Mindesthaltbarkeit|" +
                "mindestens(?:[ \\t]+|[ \\t]*\\r?\\n[ \\t]*)haltbar(?:[ \\t]+bis)?|" +
                "Verbrauchsdatum|verbrauchen[ \\t]+bis|" +
                "Verfallsdatum|Verfall|Lieferdatum|Liefertag|Lieferung(?:[ \\t]+vom)?|Leistungsdatum|Leistungstag|" +
                "Leistungszeitraum|Leistung(?:[ \\t]+(?:am|vom))?|" +
                "Fälligkeitsdatum|Fälligkeit|fällig(?:[ \\t-]+(?:am|bis))?|" +
                "zahlbar(?:[ \\t]+(?:am|bis))?|Zahlungsziel|Zahlungsdatum|Skonto(?:[ \\t]+bis)?|" +
                "Valuta|gültig(?:[ \\t-]+(?:bis|ab|von))?|Gültigkeitsdatum|Aktionsende|Aktionsbeginn|Barcode|" +
                "Strichcode|EAN|GTIN)" +
                "|(Rechnungsdatum|Rechnungstag|Re[ \\t.-]*Dat(?:um)?\\.?|Ausstellungsdatum|ausgestellt[ \\t]+am)" +
                "|(Kaufdatum|Kauftag|Einkaufsdatum|Einkaufstag|Belegdatum|Bon[ \\t-]*datum|Kassendatum)" +
                "|(Datum|Date)" +
                ")(?![\\p{L}])",
            RegexOption.IGNORE_CASE
        )
}
