/*
 * Describes one row of the Room table receipt_lines: a line item's name, quantity, prices and
 * kind, stored with the receiptId it belongs to.
 */
package de.lorsadex.app.data

import androidx.room.Entity

/**
 * With this composite key, a line id only has to be unique within one receiptId, so different
 * receipts may reuse the same id.
 */
@Entity(
    tableName = "receipt_lines",
    primaryKeys = ["receiptId", "id"]
)
data class ReceiptLineEntity(
    val receiptId: String,
    val id: String,
    val position: Int,
    val name: String,
    val quantity: Double,
    val unitPriceCents: Long,
    val totalCents: Long,
    val kind: String,
    val packageAmount: Double?,
    val packageUnit: String?,
    val isFuel: Boolean = false,
    val unitPriceMillis: Long? = null,
    val categoryId: String? = null,
    // Ob Betrag, Menge bzw. Stückpreis der Position bekannt sind.
    val amountKnown: Boolean = true,
    val quantityKnown: Boolean = true,
    val unitPriceKnown: Boolean = true
)
