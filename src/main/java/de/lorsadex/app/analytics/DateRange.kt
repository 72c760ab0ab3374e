/*
 * Holds a labelled date span whose end date is included in the range.
 */
package de.lorsadex.app.analytics

import java.time.LocalDate

data class DateRange(val start: LocalDate, val endInclusive: LocalDate, val label: String)
