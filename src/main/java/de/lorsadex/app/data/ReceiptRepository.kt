/*
 * Stores receipts, markets, categories and learned category rules in the Room database, and copies
 * receipt photos into app storage. Inputs are checked by validateReceipt and validateCategories
 * before any transaction opens. saveWithinTransaction is the write path shared by save and
 * seedDemo: it writes the receipt and its lines, records the market, and for confirmed receipts
 * learns name-to-category rules. snapshot reads every table inside one transaction, and
 * importSnapshot replaces every table inside one transaction. Observers get Flow views of each
 * table as domain types.
 */
package de.lorsadex.app.data

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import de.lorsadex.app.ProductAliases
import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.json.JSONArray

class ReceiptRepository(context: Context) {
    private val appContext = context.applicationContext
    internal val database = ReceiptDatabase.get(appContext)
    val productAliases = ProductAliases(appContext)
    /**
     * This is recomputed from filesDir on every access. copyImage writes into this folder, and
     * managedImage rejects any path outside it.
     */
    internal val imageDirectory: File
        get() = File(appContext.filesDir, "receipt_images")

    val receipts: Flow<List<Receipt>> = ReceiptListFlow(database.receipts().observe())
    val markets: Flow<List<String>> = database.markets().observe()
    val categories: Flow<List<Category>> = CategoryListFlow(database.categories().observe())
    val categoryRules: Flow<Map<String, String>> = CategoryRuleMapFlow(database.categories().observeRules())

    suspend fun save(receipt: Receipt) {
        validateReceipt(receipt)
        database.withTransaction {
            // The known ids are read inside the transaction, so the check and the write see the
            // same category table. A line with a null categoryId always passes.
            val validCategoryIds = database.categories().all().map { it.id }.toSet()
            require(receipt.lines.all { it.categoryId == null || it.categoryId in validCategoryIds }) {
                "Eine zugewiesene Kategorie ist unbekannt."
            }
            saveWithinTransaction(receipt)
        }
    }

    suspend fun delete(id: String) {
        database.receipts().delete(id)
    }

    suspend fun addMarket(name: String) {
        val normalized = normalizeMarket(name)
        require(normalized.isNotEmpty()) { "Bitte einen Marktnamen eingeben." }
        require(normalized.length <= 500) { "Der Marktname ist zu lang." }
        // The key is the lowercased normalized name, so "Rewe  Markt" and "rewe markt" share the
        // key "rewe markt".
        database.markets().insert(MarketEntity(normalized.lowercase(Locale.ROOT), normalized))
    }

    suspend fun saveCategory(category: Category) {
        // normalizeMarket is reused here to trim category names and collapse their whitespace.
        val normalized = category.copy(name = normalizeMarket(category.name))
        database.withTransaction {
            // Any stored category with the same id is replaced by the edited one before
            // validation. The whole resulting tree is checked, so an edit whose parent chain leads
            // back to itself fails as a cycle.
            val proposed = (database.categories().all().map { it.toDomain() }
                .filterNot { it.id == normalized.id }) + normalized
            validateCategories(proposed)
            database.categories().save(
                listOf(CategoryEntity(normalized.id, normalized.name, normalized.parentId))
            )
        }
    }

    /**
     * An empty table yields CategoryDefaults.all instead of an empty list. The defaults are not
     * written to the database here.
     */
    suspend fun categoriesSnapshot(): List<Category> = database.categories().all().map { it.toDomain() }
        .ifEmpty { CategoryDefaults.all }

    suspend fun copyImage(uri: Uri): String = withContext(Dispatchers.IO) {
        imageDirectory.mkdirs()
        // Only the reported MIME type picks the extension, and the bytes are not inspected. A null
        // or unknown type falls back to "jpg".
        val extension = when (appContext.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"
            else -> "jpg"
        }
        val destination = File(imageDirectory, "${UUID.randomUUID()}.$extension")
        // Copy into a hidden staging file first so a failed copy never leaves a partial image behind.
        val staging = File(imageDirectory, ".${UUID.randomUUID()}.pending")
        try {
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                staging.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val bytes = input.read(buffer)
                        if (bytes < 0) break
                        copied += bytes
                        // The limit is checked before each write, so the chunk that crosses
                        // MAX_IMAGE_BYTES is never written. The finally block then removes the
                        // partial staging file.
                        require(copied <= MAX_IMAGE_BYTES) { "Das Bonfoto ist größer als 25 MB." }
                        output.write(buffer, 0, bytes)
                    }
                    require(copied > 0L) { "Das Bonfoto ist leer." }
                }
            } ?: throw IllegalStateException("Das Bonfoto konnte nicht geöffnet werden.")
            // After a successful rename the staging file no longer exists, so the delete in
            // finally only matters when a step above threw.
            check(staging.renameTo(destination)) { "Das Bonfoto konnte nicht gespeichert werden." }
        } finally {
            staging.delete()
        }
        // Callers receive an absolute path inside imageDirectory, which is the form managedImage
        // accepts.
        destination.absolutePath
    }


    /**
     * Receipts whose id already exists are skipped, so repeated calls never overwrite them.
     * Because learnRules keeps its default of true, confirmed demo receipts also add category
     * rules.
     */
    suspend fun seedDemo() {
        database.withTransaction {
            demoReceipts().forEach { receipt ->
                if (!database.receipts().exists(receipt.id)) saveWithinTransaction(receipt)
            }
        }
    }

    suspend fun clearDemo() { database.receipts().deleteDemo() }

    /**
     * Reading all tables in one transaction keeps them mutually consistent. Product aliases come
     * from the in-memory value, not from the database.
     */
    internal suspend fun snapshot(): DataSnapshot = database.withTransaction {
        DataSnapshot(
            receipts = database.receipts().all().map { it.toDomain() },
            markets = database.markets().all(),
            categories = database.categories().all().map { it.toDomain() },
            categoryRules = database.categories().rules().associate { it.key to it.categoryId },
            productAliases = productAliases.aliases.value
        )
    }

    /**
     * Every check runs before the transaction opens, so an invalid backup throws before any
     * existing data is cleared.
     */
    internal suspend fun importSnapshot(snapshot: DataSnapshot) {
        snapshot.receipts.forEach(::validateReceipt)
        // With Kotlin's map plus, the right operand wins on duplicate keys. The current aliases
        // therefore override the backup's for the same key. Alias validation failures also abort
        // before any write.
        val mergedAliases = ProductAliases.validated(snapshot.productAliases + productAliases.aliases.value)
        require(snapshot.receipts.map { it.id }.distinct().size == snapshot.receipts.size) {
            "Doppelte Beleg-IDs in der Sicherung."
        }
        validateCategories(snapshot.categories)
        validateCategoryRules(snapshot.categoryRules, snapshot.categories)
        val categoryIds = snapshot.categories.map { it.id }.toSet()
        require(snapshot.receipts.all { receipt ->
            receipt.lines.all { it.categoryId == null || it.categoryId in categoryIds }
        }) { "Eine zugewiesene Kategorie ist unbekannt." }
        database.withTransaction {
            // All three tables are emptied first, so rows absent from the backup do not survive
            // the import.
            database.categories().replaceAll(emptyList())
            database.markets().replaceAll(emptyList())
            database.receipts().replaceAll(emptyList(), emptyList())
            database.categories().save(snapshot.categories.map {
                CategoryEntity(it.id, it.name, it.parentId)
            })
            // Markets are normalized the same way as in addMarket. Blank names are dropped, and
            // distinctBy keeps the first name for each lowercase key.
            database.markets().insert(
                snapshot.markets.map { MarketEntity(normalizeMarket(it).lowercase(Locale.ROOT), normalizeMarket(it)) }
                    .filter { it.key.isNotBlank() && it.name.isNotBlank() }
                    .distinctBy { it.key }
            )
            // Lines are written directly with their list index as position, not through
            // saveWithinTransaction. No rules are learned here; rules come only from
            // snapshot.categoryRules.
            database.receipts().replaceAll(
                snapshot.receipts.map(Receipt::toEntity),
                snapshot.receipts.flatMap { receipt -> receipt.lines.mapIndexed { index, line ->
                    line.toEntity(receipt.id, index)
                } }
            )
            database.categories().replaceRules(snapshot.categoryRules.map {
                CategoryRuleEntity(it.key, it.value)
            })
        }
        // Aliases are replaced only after the transaction commits and are not part of it. A
        // failure here leaves the database already replaced.
        productAliases.replace(mergedAliases)
    }

    internal fun managedImage(path: String): File {
        val image = File(path).canonicalFile
        val root = imageDirectory.canonicalFile
        // Both paths are canonicalized, which resolves ".." before the prefix test. For example,
        // "receipt_images/../x.jpg" resolves outside the root and fails. The appended separator
        // stops a sibling folder such as "receipt_images2" from matching.
        require(image.path.startsWith(root.path + File.separator)) { "Ungültiger Fotopfad." }
        require(image.isFile) { "Ein Bonfoto fehlt. Die Sicherung wurde abgebrochen." }
        return image
    }

    /**
     * Callers must already be inside a transaction. All lines are deleted and reinserted, so lines
     * removed from the receipt disappear and positions follow list order.
     */
    internal suspend fun saveWithinTransaction(receipt: Receipt, learnRules: Boolean = true) {
        val market = normalizeMarket(receipt.market)
        database.receipts().insert(ReceiptEntity(
            receipt.id, market, receipt.date, receipt.declaredTotalCents, receipt.imagePath,
            receipt.rawText, receipt.createdAt, receipt.confirmed, receipt.netTotalCents,
            receipt.vatTotalCents, JSONArray(receipt.additionalImagePaths).toString()
        ))
        database.receipts().deleteLines(receipt.id)
        database.receipts().insertLines(receipt.lines.mapIndexed { index, line ->
            ReceiptLineEntity(
                receipt.id, line.id, index, line.name, line.quantity, line.unitPriceCents,
                line.totalCents, line.kind.name, line.packageAmount, line.packageUnit,
                line.isFuel, line.unitPriceMillis, line.categoryId, line.amountKnown,
                line.quantityKnown, line.unitPriceKnown
            )
        })
        // A receipt with an empty market adds no market entry.
        if (market.isNotEmpty()) database.markets().insert(MarketEntity(market.lowercase(Locale.ROOT), market))
        // Rules are learned only when learnRules is true and the receipt is confirmed.
        if (!learnRules || !receipt.confirmed) return
        val validCategoryIds = database.categories().all().map { it.id }.toSet()
        // A rule is produced only for a line whose category still exists and whose name yields a
        // non-blank key.
        database.categories().saveRules(receipt.lines.mapNotNull { line ->
            val categoryId = line.categoryId?.takeIf { it in validCategoryIds } ?: return@mapNotNull null
            val key = Categorization.key(line.name).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CategoryRuleEntity(key, categoryId)
        })
    }

    companion object {
        /**
         * 26,214,400 is 25 × 1024 × 1024, which matches the "25 MB" error text.
         */
        const val MAX_IMAGE_BYTES = 26_214_400L

        internal fun validateCategories(categories: List<Category>) {
            require(categories.size <= 10_000) { "Zu viele Kategorien." }
            require(categories.map { it.id }.distinct().size == categories.size) { "Doppelte Kategorie-IDs." }
            val byId = categories.associateBy { it.id }
            // The set holds (parentId, normalized lowercase name) pairs, and add returns false on
            // a repeat. So "Obst" and " obst " collide under the same parent, while the same name
            // under different parents is allowed.
            val sameParentNames = mutableSetOf<Pair<String?, String>>()
            categories.forEach { category ->
                require(category.id.isNotBlank() && category.id.length <= 500) { "Ungültige Kategorie-ID." }
                require(category.name.isNotBlank() && category.name.length <= 500) { "Ungültiger Kategoriename." }
                require(category.parentId == null || category.parentId in byId) {
                    "Eine übergeordnete Kategorie ist unbekannt."
                }
                require(sameParentNames.add(category.parentId to normalizeMarket(category.name).lowercase(Locale.ROOT))) {
                    "Dieser Kategoriename ist an dieser Stelle bereits vorhanden."
                }
            }
            // Walk each parent chain; revisiting an id on the same path means a cycle.
            val validated = mutableSetOf<String>()
            // Each chain stops at a node that is already validated, so every category is walked at
            // most once overall. Example: with A→B→A, starting at A the path becomes {A, B}, then
            // adding A again fails.
            categories.forEach { start ->
                val path = mutableSetOf<String>()
                var current: String? = start.id
                while (current != null && current !in validated) {
                    require(path.add(current)) { "Kategorien dürfen keinen Kreis bilden." }
                    // getValue cannot miss here, because every non-null parentId was required to
                    // exist in byId above.
                    current = byId.getValue(current).parentId
                }
                validated += path
            }
        }

        internal fun validateCategoryRules(rules: Map<String, String>, categories: List<Category>) {
            require(rules.size <= 100_000) { "Zu viele Kategoriezuordnungen." }
            val categoryIds = categories.map { it.id }.toSet()
            rules.forEach { (key, categoryId) ->
                require(key.isNotBlank() && key.length <= 64_000 && Categorization.key(key) == key) {
                    "Ungültiger Artikelschlüssel in der Kategoriezuordnung."
                }
                require(categoryId in categoryIds) { "Unbekannte Kategorie in einer Artikelzuordnung." }
            }
        }

        /**
         * Example: "  Aldi \t Süd " becomes "Aldi Süd".
         */
        internal fun normalizeMarket(name: String): String = name.trim().replace(Regex("\\s+"), " ")

        internal fun validateReceipt(receipt: Receipt) {
            require(receipt.id.isNotBlank() && receipt.id.length <= 500) { "Ungültige Beleg-ID." }
            require(receipt.market.length <= 500) { "Der Marktname ist zu lang." }
            // A blank date is allowed. Otherwise the string must parse as an ISO LocalDate and
            // format back to exactly the same text, which rejects unpadded forms.
            require(
                receipt.date.isBlank() || runCatching { LocalDate.parse(receipt.date).toString() == receipt.date }
                    .getOrDefault(false)
            ) { "Ungültiges Belegdatum." }
            require(receipt.rawText.length <= 2_000_000) { "Der Belegtext ist zu lang." }
            require(receipt.lines.size <= 5_000) { "Zu viele Positionen auf einem Beleg." }
            require(receipt.lines.map { it.id }.distinct().size == receipt.lines.size) { "Doppelte Positions-IDs." }
            receipt.lines.forEach { line ->
                require(line.id.isNotBlank() && line.id.length <= 500) { "Ungültige Positions-ID." }
                require(line.name.length <= 2_000) { "Eine Artikelbezeichnung ist zu lang." }
                // Quantity must be finite and positive. 0.0 is accepted only when quantityKnown is
                // false.
                require(line.quantity.isFinite() && (line.quantity > 0 || (!line.quantityKnown && line.quantity == 0.0))) {
                    "Ungültige Artikelmenge."
                }
                require(
                    line.packageAmount == null ||
                        (line.packageAmount.isFinite() && line.packageAmount > 0)
                ) { "Ungültige Packungsmenge." }
                require(line.packageUnit == null || line.packageUnit.length <= 30) { "Ungültige Einheit." }
                require(line.categoryId == null || (line.categoryId.isNotBlank() && line.categoryId.length <= 500)) {
                    "Ungültige Kategorie-ID."
                }
                // A per-litre price may only be set on fuel lines, and it must then be positive.
                require(line.unitPriceMillis == null || (line.isFuel && line.unitPriceMillis > 0)) {
                    "Ungültiger Kraftstoff-Literpreis."
                }
                if (line.isFuel) {
                    require(line.kind == LineKind.ITEM) {
                        "Kraftstoff muss eine Artikelposition sein."
                    }
                    require(!line.amountKnown || line.totalCents > 0) {
                        "Der Kraftstoffbetrag muss größer als null sein."
                    }
                    // A fuel line must carry packageAmount exactly 1.0 and unit "l".
                    require(line.packageAmount == 1.0 && line.packageUnit == "l") {
                        "Kraftstoffmengen müssen in Litern erfasst werden."
                    }
                }
            }
            // The sums are computed only to see whether Math.addExact or Math.subtractExact
            // throws, and their results are discarded. The line total, its difference from the
            // declared total, and net plus VAT must all fit in a Long.
            require(
                runCatching {
                    val itemTotal = receipt.lines.fold(0L) { sum, line ->
                        Math.addExact(sum, line.totalCents)
                    }
                    receipt.declaredTotalCents?.let { Math.subtractExact(itemTotal, it) }
                    val net = receipt.netTotalCents
                    val vat = receipt.vatTotalCents
                    if (net != null && vat != null) Math.addExact(net, vat)
                }.isSuccess
            ) { "Die Belegsumme überschreitet den unterstützten Zahlenbereich." }
        }
    }
}
