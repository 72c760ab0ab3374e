/*
 * Pairs a date string with the amount in cents summed for that day.
 */
package de.lorsadex.app.analytics

data class DailyTotal(
    val date: String,
    val totalCents: Long
)
