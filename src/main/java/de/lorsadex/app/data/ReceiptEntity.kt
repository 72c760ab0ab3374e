package de.lorsadex.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Money fields hold whole cents as Long; net and VAT totals default to null when not given.
 */
@Entity(tableName = "receipts")
data class ReceiptEntity(
    @PrimaryKey val id: String,
    val market: String,
    @ColumnInfo(name = "purchaseDate") val date: String,
    val declaredTotalCents: Long?,
    val imagePath: String?,
    val rawText: String,
    val createdAt: Long,
    val confirmed: Boolean,
    val netTotalCents: Long? = null,
    val vatTotalCents: Long? = null,
    // Zusätzliche Bon-Fotos; Standard ist die leere Liste „[]".
    val additionalImagePaths: String = "[]",
    // Demo receipts carry ids starting with "legacy-"; ReceiptDao.deleteDemo removes them by this key.
    val importKey: String? = id.takeIf { it.startsWith("legacy-") }
)
