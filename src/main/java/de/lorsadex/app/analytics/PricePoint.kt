package de.lorsadex.app.analytics

/** One purchase of a product. */
data class PricePoint(
    val receiptId: String,
    val market: String,
    val date: String,
    val unitPriceCents: Long,
    val basePriceCents: Double?, // normalized per base unit, null if unknown
    val baseUnit: String?,       // null if unknown
    val quantity: Double,
    val packageAmount: Double?,
    val packageUnit: String?,
    val isFuel: Boolean = false,
    /** Unit price in thousandths of a cent. */
    val unitPriceMillis: Long? = null,
    /** Total line price in cents. */
    val totalCents: Long = 0,
)
