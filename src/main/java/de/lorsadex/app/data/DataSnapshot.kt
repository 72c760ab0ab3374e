/*
 * Immutable bundle of receipts, markets, categories and two string-to-string maps. Categories
 * default to CategoryDefaults.all and both maps default to empty.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Receipt

data class DataSnapshot(
    val receipts: List<Receipt>,
    val markets: List<String>,
    val categories: List<Category> = CategoryDefaults.all,
    val categoryRules: Map<String, String> = emptyMap(),
    val productAliases: Map<String, String> = emptyMap(),
)
