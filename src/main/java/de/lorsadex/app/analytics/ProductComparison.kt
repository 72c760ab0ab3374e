package de.lorsadex.app.analytics

/** A product comparison across markets. */
data class ProductComparison(
    val key: String,
    val name: String,
    val totalQuantity: Double,
    val purchaseCount: Int,
    val points: List<PricePoint>,
    val isFuel: Boolean = false,
)
