package de.lorsadex.app.analytics

/**
 * shareOfTotal may be null, and children default to empty for leaf categories.
 */
data class CategoryTotal(
    val categoryId: String,
    val name: String,
    val totalCents: Long,
    val directTotalCents: Long,
    val shareOfTotal: Double?,
    val children: List<CategoryTotal> = emptyList()
)
