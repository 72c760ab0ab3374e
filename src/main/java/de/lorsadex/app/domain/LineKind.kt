/*
 * Classifies a receipt line as an item, a deposit, a discount or an extra charge.
 */
package de.lorsadex.app.domain

enum class LineKind {
    ITEM,
    DEPOSIT,   // Pfand
    DISCOUNT,
    CHARGE
}
