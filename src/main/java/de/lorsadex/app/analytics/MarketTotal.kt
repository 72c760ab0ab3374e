/*
 * Holds one market's summed amount in cents and the number of entries counted.
 */
package de.lorsadex.app.analytics

data class MarketTotal(
    val market: String,
    val totalCents: Long,
    val count: Int
)
