/*
 * Runs one import pass: new categories are validated together with the stored ones before any
 * write, then categories, rules, markets and receipts are saved in that order.
 */
package de.lorsadex.app.data

// Merges a snapshot into the database, keeping categories and rules that already exist.
private class ImportSnapshotStep(
    private val repository: ReceiptRepository,
    private val snapshot: DataSnapshot,
) {
    suspend fun run() {
        val existingCategories = repository.database.categories().all().map { it.toDomain() }
        val existingIds = existingCategories.mapTo(mutableSetOf()) { it.id }
        // A snapshot category whose id is already stored is dropped, so the stored name and parent
        // stay.
        val additions = snapshot.categories.filter { it.id !in existingIds }
        val mergedCategories = existingCategories + additions

        // If validation throws, nothing has been saved yet.
        ReceiptRepository.validateCategories(mergedCategories)
        // Keys are read before saving, so a snapshot rule with a stored key is skipped, not
        // overwritten.
        val existingRuleKeys = repository.database.categories().rules().mapTo(mutableSetOf()) { it.key }
        repository.database.categories().save(additions.map { CategoryEntity(it.id, it.name, it.parentId) })
        repository.database.categories().saveRules(
            snapshot.categoryRules
                .filterKeys { it !in existingRuleKeys }
                .map { (key, categoryId) -> CategoryRuleEntity(key, categoryId) },
        )
        snapshot.markets.forEach { repository.addMarket(it) }
        snapshot.receipts.forEach { repository.saveWithinTransaction(it, false) }
    }
}
