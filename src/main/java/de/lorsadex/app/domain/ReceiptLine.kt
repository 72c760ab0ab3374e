/*
 * Holds one receipt position: its name, quantity and prices in cents, with optional package size,
 * fuel flag and category, plus flags for which values were known. Each instance built without an
 * id gets a fresh random UUID string.
 */
package de.lorsadex.app.domain

import java.util.UUID

data class ReceiptLine(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0L,
    val totalCents: Long = 0L,
    val kind: LineKind = LineKind.ITEM,
    val packageAmount: Double? = null,
    val packageUnit: String? = null,
    val isFuel: Boolean = false,
    val unitPriceMillis: Long? = null,
    val categoryId: String? = null,
    val amountKnown: Boolean = true,
    val quantityKnown: Boolean = true,
    val unitPriceKnown: Boolean = true,
)
