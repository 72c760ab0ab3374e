/*
 * Lists the selectable reporting spans, from a single day up to all data, plus a CUSTOM span.
 */
package de.lorsadex.app.analytics

enum class Period {
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    HALF_YEAR,
    YEAR,
    PREVIOUS_YEAR,
    ALL,
    CUSTOM
}
