package de.lorsadex.app.data

import androidx.room.Embedded
import androidx.room.Relation
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import org.json.JSONArray

/** A receipt row with its lines, as Room reads them together. */
data class StoredReceipt(
    @Embedded val receipt: ReceiptEntity,
    @Relation(parentColumn = "id", entityColumn = "receiptId")
    val lines: List<ReceiptLineEntity>,
) {
    /** The lines come back in their stored order. */
    fun toDomain(): Receipt = Receipt(
        id = receipt.id,
        market = receipt.market,
        date = receipt.date,
        lines = lines.sortedBy { it.position }.map { line ->
            ReceiptLine(
                id = line.id,
                name = line.name,
                quantity = line.quantity,
                unitPriceCents = line.unitPriceCents,
                totalCents = line.totalCents,
                kind = LineKind.valueOf(line.kind),
                packageAmount = line.packageAmount,
                packageUnit = line.packageUnit,
                isFuel = line.isFuel,
                unitPriceMillis = line.unitPriceMillis,
                categoryId = line.categoryId,
                amountKnown = line.amountKnown,
                quantityKnown = line.quantityKnown,
                unitPriceKnown = line.unitPriceKnown,
            )
        },
        declaredTotalCents = receipt.declaredTotalCents,
        imagePath = receipt.imagePath,
        rawText = receipt.rawText,
        createdAt = receipt.createdAt,
        confirmed = receipt.confirmed,
        netTotalCents = receipt.netTotalCents,
        vatTotalCents = receipt.vatTotalCents,
        additionalImagePaths = JSONArray(receipt.additionalImagePaths).let { paths ->
            List(paths.length()) { paths.getString(it) }
        },
    )
}

internal fun Receipt.toEntity() = ReceiptEntity(
    id, market, date, declaredTotalCents, imagePath, rawText, createdAt, confirmed,
    netTotalCents, vatTotalCents, JSONArray(additionalImagePaths).toString(),
)

internal fun ReceiptLine.toEntity(receiptId: String, index: Int) = ReceiptLineEntity(
    receiptId, id, index, name, quantity, unitPriceCents, totalCents, kind.name, packageAmount,
    packageUnit, isFuel, unitPriceMillis, categoryId, amountKnown, quantityKnown, unitPriceKnown,
)
