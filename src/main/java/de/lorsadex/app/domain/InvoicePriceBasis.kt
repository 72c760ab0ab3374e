/*
 * Marks whether invoice prices are net, gross, or not known.
 */
package de.lorsadex.app.domain

enum class InvoicePriceBasis {
    UNKNOWN,
    NET,
    GROSS,
}
