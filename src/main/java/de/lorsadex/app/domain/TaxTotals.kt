/*
 * Pairs a net amount with its VAT amount, both in cents.
 */
package de.lorsadex.app.domain

data class TaxTotals(val netCents: Long, val vatCents: Long)
