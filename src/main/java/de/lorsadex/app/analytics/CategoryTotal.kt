package de.lorsadex.app.analytics

/**
 * share may be null, and children default to empty for leaf categories.
 */
data class CategoryTotal(
    val categoryId: String,
    val name: String,
    val totalCents: Long,
    val directTotalCents: Long,
    val share: Double?,
    val children: List<CategoryTotal> = emptyList()
)
