/*
 * Computes spending statistics over receipts: calendar date ranges with German labels, totals by
 * market and day, recorded tax sums, nested category totals, and per-product price histories. The
 * `range` method yields a DateRange. `summarize`, `taxTotals` and `categoryTotals` then keep only
 * receipts whose date string parses and falls inside that range, via `selectedReceipts`.
 * `products` groups item lines from every dated receipt by a normalized name, and `basePrice` and
 * the package-size regex support it. The only shared state is the immutable locale, formatter and
 * regex values, so calls can happen in any order.
 */
package de.lorsadex.app.analytics

import de.lorsadex.app.ProductAliases
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object Analytics {
    private val german: Locale = Locale.GERMANY
    /**
     * Medium-style German date format, used for day labels and for both ends of `labeledRange`
     * labels.
     */
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(german)

    /**
     * Only CUSTOM reads `customStart` and `customEnd`; every other period is derived from `today`
     * alone.
     */
    fun range(
        period: Period,
        today: LocalDate = LocalDate.now(),
        customStart: LocalDate? = null,
        customEnd: LocalDate? = null,
    ): DateRange = when (period) {
        Period.DAY -> {
            val label = today.format(dateFormat)
            DateRange(today, today, label)
        }
        Period.WEEK -> {
            // `previousOrSame` keeps a Monday as it is and moves a Sunday back six days, so weeks
            // always run Monday to Sunday.
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            labeledRange(monday, monday.plusDays(6))
        }
        Period.MONTH -> {
            DateRange(
                start = today.withDayOfMonth(1),
                endInclusive = today.with(TemporalAdjusters.lastDayOfMonth()),
                label = today.format(DateTimeFormatter.ofPattern("LLLL yyyy", german)),
            )
        }
        Period.QUARTER -> {
            // Zero-based quarter index. For example, August (month 8) gives 7 / 3 = 2, so the
            // quarter starts on 1 July, ends on 30 September (three months minus one day) and is
            // labelled "3. Quartal".
            val quarter = (today.monthValue - 1) / 3
            val start = LocalDate.of(today.year, quarter * 3 + 1, 1)
            DateRange(start, start.plusMonths(3).minusDays(1), "${quarter + 1}. Quartal ${today.year}")
        }
        Period.HALF_YEAR -> {
            // June and earlier is half 1 (January to June); July onward is half 2 (July to
            // December).
            val half = if (today.monthValue <= 6) 1 else 2
            val start = LocalDate.of(today.year, if (half == 1) 1 else 7, 1)
            DateRange(start, start.plusMonths(6).minusDays(1), "$half. Halbjahr ${today.year}")
        }
        Period.YEAR -> calendarYear(today.year)
        Period.PREVIOUS_YEAR -> calendarYear(today.year - 1)
        // The MIN and MAX bounds mean no receipt date is excluded. `correspondingPreviousYear`
        // treats these bounds as unbounded and returns null.
        Period.ALL -> DateRange(LocalDate.MIN, LocalDate.MAX, "Gesamter Zeitraum")
        Period.CUSTOM -> {
            // A missing start defaults to the first of the month and a missing end to today.
            // Swapped bounds are reordered, so start is never after end.
            val start = customStart ?: today.withDayOfMonth(1)
            val end = customEnd ?: today
            labeledRange(minOf(start, end), maxOf(start, end))
        }
    }

    /** The same dates one year earlier, or null when the range is unbounded or cannot be shifted. */
    fun correspondingPreviousYear(range: DateRange): DateRange? {
        // An unbounded range has no meaningful previous year, so null is returned before any
        // shifting is tried.
        if (range.start == LocalDate.MIN || range.endInclusive == LocalDate.MAX) return null
        // `minusYears` turns 29 February into 28 February. A year pushed below the supported range
        // throws, and runCatching turns that into null.
        return runCatching {
            labeledRange(range.start.minusYears(1), range.endInclusive.minusYears(1))
        }.getOrNull()
    }

    fun summarize(receipts: List<Receipt>, range: DateRange): Summary {
        // Newest first, so the first receipt in each market group below is the newest one for that
        // market.
        val selected = selectedReceipts(receipts, range).sortedByDescending { it.date }
        // Markets are grouped by trimmed, lower-cased name, so " Markt A" and "markt a" merge. The
        // shown name comes from the group's newest receipt, and blank names become "Unbekannter
        // Markt". Results are sorted by total descending, with ties broken by name.
        val markets = selected
            .groupBy { it.market.marketKey() }
            .map { (_, group) ->
                MarketTotal(
                    market = group.first().market.trim().ifBlank { "Unbekannter Markt" },
                    totalCents = group.sumOf { it.totalCents },
                    count = group.size,
                )
            }
            .sortedWith(compareByDescending<MarketTotal> { it.totalCents }.thenBy { it.market })
        // Grouped by the raw date string. `selectedReceipts` accepts only ISO dates, and those
        // sort chronologically as strings, so days come out oldest first.
        val days = selected
            .groupBy { it.date }
            .toSortedMap()
            .map { (date, group) -> DailyTotal(date, group.sumOf { it.totalCents }) }
        // Item quantity counts non-fuel item lines and fuel liters counts fuel item lines. In
        // both, `positiveQuantity` turns NaN, infinite, zero or negative quantities into 0.
        return Summary(
            range = range,
            receipts = selected,
            totalCents = selected.sumOf { it.totalCents },
            receiptCount = selected.size,
            itemQuantity = selected.sumOf { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM && !it.isFuel }
                    .sumOf { positiveQuantity(it.quantity) }
            },
            fuelLiters = selected.sumOf { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM && it.isFuel }
                    .sumOf { positiveQuantity(it.quantity) }
            },
            taxTotals = recordedTaxes(selected),
            byMarket = markets,
            byDay = days,
        )
    }

    fun taxTotals(receipts: List<Receipt>, range: DateRange): TaxTotals =
        recordedTaxes(selectedReceipts(receipts, range))

    fun categoryTotals(
        receipts: List<Receipt>,
        range: DateRange,
        categories: List<Category> = CategoryDefaults.all,
    ): List<CategoryTotal> {
        val selected = selectedReceipts(receipts, range)
        // Categories with a blank id are dropped, and for a duplicate id only the first one is
        // kept.
        val knownCategories = categories
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .associateBy { it.id }
        // The synthetic id starts as "__uncategorized__" and gains a leading underscore until it
        // clashes with no real category id.
        val uncategorizedId = generateSequence("__uncategorized__") { "_$it" }
            .first { it !in knownCategories }
        // Lines with no category or an unknown one go to the "other" category when it exists.
        // Otherwise they go to the synthetic id.
        val categoryForLine = uncategorizedId.takeIf { "other" !in knownCategories } ?: "other"

        // Per-category sums of line totals, keyed only by the line's own category; parents are
        // added later in `build`.
        val directTotals = selected
            .flatMap { it.lines }
            .groupBy { line ->
                line.categoryId
                    ?.takeIf { it in knownCategories }
                    ?: categoryForLine
            }
            .mapValues { (_, lines) -> lines.sumOf { it.totalCents } }
        // No lines in range means no categories to report.
        if (directTotals.isEmpty()) return emptyList()

        // Shares are measured against receipt totals, not against the sum of line totals.
        val grandTotal = selected.sumOf { it.totalCents }
        // Each category walks up its parent chain. If the walk revisits an id, the category
        // becomes top-level. For A→B→A, both A and B end up top-level, as does any category whose
        // chain runs into that cycle. A parent id that is not known also makes the category
        // top-level.
        val parentById: Map<String, String?> = knownCategories.mapValues { (categoryId, category) ->
            val visited = mutableSetOf(categoryId)
            var parent = category.parentId
            var reachesRoot = true
            while (parent != null) {
                if (!visited.add(parent)) {
                    reachesRoot = false
                    break
                }
                parent = knownCategories[parent]?.parentId
            }
            category.parentId?.takeIf { reachesRoot && it in knownCategories }
        }
        // The null key collects the top-level categories. Resolved parents contain no cycles, so
        // recursion through this map always ends.
        val childrenByParent = knownCategories.values.groupBy { parentById[it.id] }

        // Builds children first and returns null for a subtree with no spending at all. The total
        // is the category's own sum plus its children's totals; for example, 300 direct plus
        // children of 200 and 100 gives 600.
        fun build(category: Category): CategoryTotal? {
            val children = childrenByParent[category.id].orEmpty()
                .mapNotNull(::build)
                .sortedWith(compareByDescending<CategoryTotal> { it.totalCents }.thenBy { it.name })
            if (category.id !in directTotals && children.isEmpty()) return null
            val direct = directTotals[category.id] ?: 0L
            val total = direct + children.sumOf { it.totalCents }
            return CategoryTotal(
                categoryId = category.id,
                name = category.name,
                totalCents = total,
                directTotalCents = direct,
                shareOfTotal = if (grandTotal > 0L) total.toDouble() / grandTotal else null,
                children = children,
            )
        }

        // "other" is a real category, so it enters through the tree. Only the synthetic bucket is
        // added by hand below.
        val topLevel = childrenByParent[null].orEmpty().mapNotNull(::build).toMutableList()
        directTotals[uncategorizedId]?.let { total ->
            topLevel += CategoryTotal(
                categoryId = uncategorizedId,
                name = "Nicht zugeordnet",
                totalCents = total,
                directTotalCents = total,
                shareOfTotal = if (grandTotal > 0L) total.toDouble() / grandTotal else null,
            )
        }
        return topLevel.sortedWith(compareByDescending<CategoryTotal> { it.totalCents }.thenBy { it.name })
    }

    /**
     * Both range ends are inclusive. Receipts whose date does not parse are dropped.
     */
    private fun selectedReceipts(receipts: List<Receipt>, range: DateRange): List<Receipt> =
        receipts.filter { receipt ->
            val date = validDate(receipt.date)
            date != null && date >= range.start && date <= range.endInclusive
        }

    /**
     * Each sum stays null when no receipt recorded that value. The counts let callers see how many
     * receipts contributed, out of `receiptCount`.
     */
    private fun recordedTaxes(receipts: List<Receipt>): TaxTotals {
        val net = receipts.mapNotNull { it.netTotalCents }
        val tax = receipts.mapNotNull { it.vatTotalCents }
        return TaxTotals(
            netTotalCents = net.takeIf { it.isNotEmpty() }?.sum(),
            vatTotalCents = tax.takeIf { it.isNotEmpty() }?.sum(),
            netReceiptCount = net.size,
            vatReceiptCount = tax.size,
            receiptCount = receipts.size,
        )
    }

    /**
     * Unlike the other statistics, this one has no date range: every receipt with a parseable date
     * contributes.
     */
    fun products(
        receipts: List<Receipt>,
        aliases: Map<String, String> = emptyMap(),
    ): List<ProductComparison> {
        // Keeps the whole receipt and line, so price points can be built after grouping.
        data class Entry(val receipt: Receipt, val line: ReceiptLine, val displayName: String)
        // Only item lines with a known amount and known quantity are used. Each group's name comes
        // from its first entry in input order. Its purchase count is the number of distinct
        // receipt ids. Its points are ordered newest date first, then newest `createdAt` first.
        return receipts
            .filter { validDate(it.date) != null }
            .flatMap { receipt ->
                receipt.lines
                    .filter { it.kind == LineKind.ITEM && it.amountKnown && it.quantityKnown }
                    .mapNotNull { line ->
                        val displayName = ProductAliases.resolve(line.name, aliases).let {
                            // Fuel names are only trimmed. Other names lose package sizes, so
                            // "Milch 1,5 l" and "Milch 1 l" share a key.
                            if (line.isFuel) it.trim() else withoutPackageSize(it)
                        }
                        val normalized = normalizeName(displayName)
                        // The prefix keeps a fuel line and a non-fuel line with the same
                        // normalized name in separate groups.
                        val key = if (line.isFuel) "kraftstoff:$normalized" else normalized
                        // Lines whose normalized name is blank are skipped.
                        key.takeIf { normalized.isNotBlank() }?.let { it to Entry(receipt, line, displayName) }
                    }
            }
            .groupBy({ it.first }, { it.second })
            .map { (key, entries) ->
                ProductComparison(
                    key = key,
                    name = entries.first().displayName,
                    totalQuantity = entries.sumOf { positiveQuantity(it.line.quantity) },
                    purchaseCount = entries.map { it.receipt.id }.distinct().size,
                    points = entries
                        .sortedWith(compareByDescending<Entry> { it.receipt.date }.thenByDescending { it.receipt.createdAt })
                        .map { entry ->
                            PricePoint(
                                receiptId = entry.receipt.id,
                                market = entry.receipt.market,
                                date = entry.receipt.date,
                                unitPriceCents = entry.line.unitPriceCents,
                                basePriceCents = basePrice(entry.line)?.first,
                                baseUnit = basePrice(entry.line)?.second,
                                quantity = entry.line.quantity,
                                packageAmount = entry.line.packageAmount,
                                packageUnit = entry.line.packageUnit,
                                isFuel = entry.line.isFuel,
                                unitPriceMillis = if (entry.line.isFuel) entry.line.unitPriceMillis else null,
                                totalCents = entry.line.totalCents,
                            )
                        },
                    isFuel = entries.first().line.isFuel,
                )
            }
            .sortedBy { it.name.lowercase(german) }
    }

    /**
     * Each market is represented only by its first point, ordered by market key.
     * The points are newest first, so this is the latest known price per market.
     */
    fun latestPricesByMarket(product: ProductComparison): List<PricePoint> =
        product.points.groupBy { it.market.marketKey() }.toSortedMap().values.map { it.first() }

    /**
     * Covers 1 January to 31 December, labelled with the bare year.
     */
    private fun calendarYear(year: Int): DateRange =
        DateRange(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), year.toString())

    /**
     * The label joins both formatted dates with an en dash.
     */
    private fun labeledRange(start: LocalDate, end: LocalDate): DateRange =
        DateRange(start, end, "${start.format(dateFormat)} – ${end.format(dateFormat)}")

    /**
     * Same key as in `summarize`, so market grouping matches in both places.
     */
    private fun String.marketKey(): String = trim().lowercase(german)

    /**
     * Only ISO yyyy-MM-dd strings parse; anything else gives null, and such receipts are ignored
     * everywhere.
     */
    private fun validDate(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()

    private fun positiveQuantity(value: Double): Double =
        if (value.isFinite() && value > 0) value else 0.0

    /**
     * Returns a price in cents per kg or per liter, plus that unit, or null when no positive
     * quantity or usable package data exists.
     */
    private fun basePrice(line: ReceiptLine): Pair<Double, String>? {
        val quantity = line.quantity.takeIf { it.isFinite() && it > 0 } ?: return null
        if (line.isFuel) {
            // `unitPriceMillis` divided by 10 gives cents per liter; for example, 1789 gives
            // 178.9. Without it, the total is divided by the quantity.
            val parsedPerLiter = line.unitPriceMillis?.takeIf { it > 0 }?.toDouble()?.div(10.0)
            val unitCents = parsedPerLiter ?: line.totalCents.toDouble() / quantity
            return unitCents.takeIf { it.isFinite() && it > 0 }?.let { it to "l" }
        }
        // Needs a positive, finite package amount and a recognised unit; any other unit returns
        // null.
        val amount = line.packageAmount?.takeIf { it.isFinite() && it > 0 } ?: return null
        val unit = line.packageUnit?.trim()?.lowercase(german) ?: return null
        val (multiplier, baseUnit) = when (unit) {
            "g", "gramm" -> 0.001 to "kg"
            "kg", "kilogramm" -> 1.0 to "kg"
            "mg", "milligramm" -> 0.000001 to "kg"
            "ml", "milliliter" -> 0.001 to "l"
            "cl", "zentiliter" -> 0.01 to "l"
            "dl", "deziliter" -> 0.1 to "l"
            "l", "liter" -> 1.0 to "l"
            else -> return null
        }
        // For example, 2 packs of 500 g costing 398 cents gives 398 / 2 = 199 per pack, divided by
        // 0.5 kg, so 398 cents per kg.
        val result = (line.totalCents.toDouble() / quantity) / (amount * multiplier)
        return result.takeIf { it.isFinite() }?.let { it to baseUnit }
    }

    /**
     * Matches a number with a weight or volume unit, such as "4x150g" or "1,5 l", with an optional
     * multipack prefix, and only when it is not inside a word.
     */
    private val packageSize = Regex(
        """(?i)(?<![\p{L}\p{N}])(?:\d+\s*[x×]\s*)?\d+(?:[.,]\d+)?\s*(?:kilogramm|milligramm|milliliter|zentiliter|deziliter|gramm|liter|kg|mg|ml|cl|dl|g|l)(?![\p{L}\p{N}])"""
    )
    /**
     * After removing sizes, empty brackets left behind are dropped, whitespace is collapsed and
     * separators at the edges are trimmed. If nothing remains, the original trimmed name is used.
     */
    private fun withoutPackageSize(name: String): String = name
        .replace(packageSize, " ")
        .replace(Regex("""\(\s*\)|\[\s*]"""), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '–', ',', ';')
        .ifBlank { name.trim() }

    /** Lower-cased key with punctuation collapsed, used to group product lines. */
    private fun normalizeName(name: String): String = Normalizer.normalize(name, Normalizer.Form.NFKC)
        .lowercase(german)
        .replace(Regex("""(?<=\d),(?=\d)"""), ".")
        .replace(Regex("""[^\p{L}\p{N}%.,]+"""), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '.', ',')
}
