/*
 * Converts a DataSnapshot to and from a versioned JSON backup. encode always writes format version
 * 5 and swaps local photo paths for references supplied by the caller. decode accepts versions 1
 * to 5 and fills fields missing from older versions with defaults. It caps every array size, reads
 * each field through strict type-checking readers and runs the ReceiptRepository validators before
 * returning the snapshot. Any failure throws an exception with a German message, and no partial
 * snapshot is returned.
 */
package de.lorsadex.app.data

import de.lorsadex.app.ProductAliases
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object BackupJson {
    /**
     * photoReferences must contain every main and additional image path of every receipt, because
     * Map.getValue throws NoSuchElementException for a missing path and aborts the whole encode.
     */
    fun encode(snapshot: DataSnapshot, photoReferences: Map<String, String>): JSONObject =
        JSONObject().apply {
            put("format", "de.lorsadex.backup")
            // Must stay in step with decode, which reads categories, rules, category IDs and
            // net/VAT totals only from version 4, and the three known flags, additional images and
            // aliases only from version 5.
            put("version", 5)
            put("createdAt", Instant.now().toString())
            put("productAliases", JSONObject(snapshot.productAliases))
            put("markets", JSONArray(snapshot.markets))
            put("categories", JSONArray().apply {
                snapshot.categories.forEach { category ->
                    put(JSONObject().apply {
                        put("id", category.id)
                        put("name", category.name)
                        // Absent values are written as JSONObject.NULL rather than omitted,
                        // because decode's nullable readers still call get, which throws when the
                        // key is missing.
                        put("parentId", category.parentId ?: JSONObject.NULL)
                    })
                }
            })
            put("categoryRules", JSONArray().apply {
                // Sorting by key keeps the rule order stable across backups of the same data,
                // whatever the iteration order of the source map.
                snapshot.categoryRules.toSortedMap().forEach { (key, categoryId) ->
                    put(JSONObject().apply {
                        put("key", key)
                        put("categoryId", categoryId)
                    })
                }
            })
            put("receipts", JSONArray().apply {
                snapshot.receipts.forEach { receipt ->
                put(JSONObject().apply {
                    put("id", receipt.id)
                    put("market", receipt.market)
                    put("date", receipt.date)
                    put("declaredTotalCents", receipt.declaredTotalCents ?: JSONObject.NULL)
                    put("netTotalCents", receipt.netTotalCents ?: JSONObject.NULL)
                    put("vatTotalCents", receipt.vatTotalCents ?: JSONObject.NULL)
                    // The stored path is replaced by its reference name, and decode accepts only
                    // references that match DataTransfer.PHOTO_NAME.
                    put("image", receipt.imagePath?.let { path ->
                        photoReferences.getValue(path)
                    } ?: JSONObject.NULL)
                    put("additionalImages", JSONArray(receipt.additionalImagePaths.map { path ->
                        photoReferences.getValue(path)
                    }))
                    put("rawText", receipt.rawText)
                    put("createdAt", receipt.createdAt)
                    put("confirmed", receipt.confirmed)
                    put("lines", JSONArray().apply {
                        receipt.lines.forEach { line ->
                            put(JSONObject().apply {
                                put("id", line.id)
                                put("name", line.name)
                                put("quantity", line.quantity)
                                put("unitPriceCents", line.unitPriceCents)
                                put("totalCents", line.totalCents)
                                // The enum is stored by name, so renaming a LineKind constant
                                // breaks restoring older backups: LineKind.valueOf throws for
                                // unknown names.
                                put("kind", line.kind.name)
                                put("packageAmount", line.packageAmount ?: JSONObject.NULL)
                                put("packageUnit", line.packageUnit ?: JSONObject.NULL)
                                put("isFuel", line.isFuel)
                                put("unitPriceMillis", line.unitPriceMillis ?: JSONObject.NULL)
                                put("categoryId", line.categoryId ?: JSONObject.NULL)
                                put("amountKnown", line.amountKnown)
                                put("quantityKnown", line.quantityKnown)
                                put("unitPriceKnown", line.unitPriceKnown)
                            })
                        }
                    })
                })
                }
            })
        }

    fun decode(json: JSONObject): DataSnapshot {
        // The format marker is checked before anything else, so an unrelated JSON file fails with
        // a clear message instead of a missing-field error.
        require(json.strictString("format") == "de.lorsadex.backup") { "Dies ist keine Lorsadex-Sicherung." }
        val version = json.strictLong("version")
        // strictLong means a version given as a string or fraction, such as "5" or 4.5, is
        // rejected rather than coerced.
        require(version in 1..5) { "Diese Sicherungsversion wird noch nicht unterstützt." }

        // Backups before version 4 carry no category list, so the built-in defaults are used, and
        // those are validated like imported ones.
        val categories = if (version >= 4) {
            val array = json.getJSONArray("categories")
            require(array.length() <= 10_000) { "Zu viele Kategorien in der Sicherung." }
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Category(
                    id = item.strictString("id"),
                    name = item.strictString("name"),
                    parentId = item.nullableString("parentId")
                )
            }
        } else {
            CategoryDefaults.all
        }
        ReceiptRepository.validateCategories(categories)

        // A linked map keeps the file's order, and a duplicate key is rejected instead of silently
        // overwriting the first mapping. For versions 1 to 3 the map stays empty.
        val rules = linkedMapOf<String, String>()
        if (version >= 4) {
            val array = json.getJSONArray("categoryRules")
            require(array.length() <= 100_000) { "Zu viele Kategoriezuordnungen in der Sicherung." }
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                val key = item.strictString("key")
                require(key !in rules) { "Doppelte Artikelschlüssel in den Kategoriezuordnungen." }
                rules[key] = item.strictString("categoryId")
            }
        }
        ReceiptRepository.validateCategoryRules(rules, categories)

        val markets = json.getJSONArray("markets").let { array ->
            require(array.length() <= 10_000) { "Zu viele Märkte in der Sicherung." }
            List(array.length()) { index ->
                val value = array.get(index)
                // Each market must be a real JSON string that is non-blank and at most 500
                // characters long. A number or null entry fails here instead of being turned into
                // text.
                require(value is String && value.isNotBlank() && value.length <= 500) { "Ungültiger Markt in der Sicherung." }
                value
            }
        }
        val receiptArray = json.getJSONArray("receipts")
        require(receiptArray.length() <= 20_000) { "Zu viele Belege in der Sicherung." }
        // Each receipt is built, validated and photo-checked as soon as it is read, so the first
        // bad receipt stops the import.
        val receipts = List(receiptArray.length()) { index ->
            val item = receiptArray.getJSONObject(index)
            val lineArray = item.getJSONArray("lines")
            require(lineArray.length() <= 5_000) { "Zu viele Positionen auf einem Beleg." }
            val receipt = Receipt(
                id = item.strictString("id"),
                market = item.strictString("market"),
                date = item.strictString("date"),
                lines = List(lineArray.length()) { lineIndex ->
                    val line = lineArray.getJSONObject(lineIndex)
                    ReceiptLine(
                        id = line.strictString("id"),
                        name = line.strictString("name"),
                        quantity = line.strictDouble("quantity"),
                        unitPriceCents = line.strictLong("unitPriceCents"),
                        totalCents = line.strictLong("totalCents"),
                        kind = LineKind.valueOf(line.strictString("kind")),
                        packageAmount = line.nullableDouble("packageAmount"),
                        packageUnit = line.nullableString("packageUnit"),
                        isFuel = if (line.has("isFuel")) line.strictBoolean("isFuel") else false,
                        unitPriceMillis = if (line.has("unitPriceMillis")) line.nullableLong("unitPriceMillis") else null,
                        categoryId = if (version >= 4 && line.has("categoryId")) line.nullableString("categoryId") else null,
                        amountKnown = if (version >= 5) line.strictBoolean("amountKnown") else true,
                        quantityKnown = if (version >= 5) line.strictBoolean("quantityKnown") else true,
                        unitPriceKnown = if (version >= 5) line.strictBoolean("unitPriceKnown") else true,
                    )
                },
                declaredTotalCents = item.nullableLong("declaredTotalCents"),
                imagePath = item.nullableString("image"),
                rawText = item.strictString("rawText"),
                createdAt = item.strictLong("createdAt"),
                confirmed = item.strictBoolean("confirmed"),
                netTotalCents = if (version >= 4 && item.has("netTotalCents")) item.nullableLong("netTotalCents") else null,
                vatTotalCents = if (version >= 4 && item.has("vatTotalCents")) item.nullableLong("vatTotalCents") else null,
                additionalImagePaths = if (version >= 5) {
                    // The additional image list is capped at 5000 entries. Exceeding the cap
                    // throws IllegalArgumentException with the default require message.
                    item.getJSONArray("additionalImages").let { refs -> require(refs.length()<=5000); List(refs.length()){ refs.getString(it) } }
                } else emptyList()
            )
            ReceiptRepository.validateReceipt(receipt)
            // Every path in allImagePaths must match the photo naming pattern, so no reference
            // from the file is used as an arbitrary path.
            require(receipt.allImagePaths.all { it.matches(DataTransfer.PHOTO_NAME) }) { "Ungültige Fotoreferenz in der Sicherung." }
            receipt
        }
        // Duplicate receipt IDs are rejected: for example, three receipts with only two distinct
        // IDs give 2 != 3.
        require(receipts.map { it.id }.distinct().size == receipts.size) { "Doppelte Beleg-IDs in der Sicherung." }
        if (version >= 4) {
            val categoryIds = categories.map { it.id }.toSet()
            // A line's categoryId must be null or one of the restored category IDs. A line
            // pointing at "x" when no category has ID "x" rejects the whole backup. Before version
            // 4 every line's categoryId is null, so the check is skipped.
            require(receipts.all { receipt -> receipt.lines.all { line -> line.categoryId == null || line.categoryId in categoryIds } }) {
                "Unbekannte Kategorie in einer Belegposition."
            }
        }
        // Aliases are optional even in version 5. Every value must be a JSON string, and the
        // resulting map is passed to ProductAliases.validated before it enters the snapshot.
        val aliases = if (version >= 5 && json.has("productAliases")) {
            json.getJSONObject("productAliases").let { aliases -> aliases.keys().asSequence().associateWith { aliases.strictString(it) } }
        } else emptyMap()
        return DataSnapshot(receipts, markets, categories, rules, ProductAliases.validated(aliases))
    }

    // Strict readers: the key must exist and hold exactly the expected JSON type.
    private fun JSONObject.strictString(key: String): String = get(key) as? String ?: throw IllegalArgumentException("Ungültiges Textfeld: $key")
    /**
     * Only Int or Long values pass. A fractional value such as 12.5 is rejected instead of being
     * truncated to 12.
     */
    private fun JSONObject.strictLong(key: String): Long = get(key).let { value -> if (value is Long || value is Int) (value as Number).toLong() else throw IllegalArgumentException("Ungültige Ganzzahl: $key") }
    /**
     * Any JSON number is accepted and widened to Double, but NaN and infinite results are
     * rejected.
     */
    private fun JSONObject.strictDouble(key: String): Double = (get(key) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("Ungültige Zahl: $key")
    private fun JSONObject.strictBoolean(key: String): Boolean = get(key) as? Boolean ?: throw IllegalArgumentException("Ungültiger Wahrheitswert: $key")
    /**
     * These readers map an explicit JSON null to Kotlin null, but the key must still exist,
     * because get throws when it is missing.
     */
    private fun JSONObject.nullableString(key: String): String? = if (get(key) === JSONObject.NULL) null else strictString(key)
    private fun JSONObject.nullableLong(key: String): Long? = if (get(key) === JSONObject.NULL) null else strictLong(key)
    private fun JSONObject.nullableDouble(key: String): Double? = if (get(key) === JSONObject.NULL) null else strictDouble(key)
}
