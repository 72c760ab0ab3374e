package de.lorsadex.app.data

import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.time.LocalDate

/**
 * Example purchases of the last weeks. Their ids start with "legacy-", so ReceiptDao.deleteDemo
 * removes exactly them again.
 */
fun demoReceipts(today: LocalDate = LocalDate.now()): List<Receipt> = listOf(
    Receipt(
        id = "legacy-demo-1",
        market = "REWE",
        date = today.minusDays(2).toString(),
        lines = listOf(
            ReceiptLine(name = "Vollmilch", quantity = 2.0, unitPriceCents = 119, totalCents = 238, packageAmount = 1.0, packageUnit = "l", categoryId = "food"),
            ReceiptLine(name = "Bananen", quantity = 1.0, unitPriceCents = 189, totalCents = 189, categoryId = "food"),
            ReceiptLine(name = "Schokolade", quantity = 1.0, unitPriceCents = 149, totalCents = 149, packageAmount = 100.0, packageUnit = "g", categoryId = "sweets"),
            ReceiptLine(name = "Pfand", quantity = 1.0, unitPriceCents = 25, totalCents = 25, kind = LineKind.DEPOSIT, categoryId = "food"),
        ),
        declaredTotalCents = 601,
    ),
    Receipt(
        id = "legacy-demo-2",
        market = "Lidl",
        date = today.minusDays(9).toString(),
        lines = listOf(
            ReceiptLine(name = "Vollmilch", quantity = 1.0, unitPriceCents = 109, totalCents = 109, packageAmount = 1.0, packageUnit = "l", categoryId = "food"),
            ReceiptLine(name = "Spülmittel", quantity = 1.0, unitPriceCents = 95, totalCents = 95, packageAmount = 500.0, packageUnit = "ml", categoryId = "cleaning"),
            ReceiptLine(name = "Rabatt", quantity = 1.0, unitPriceCents = -20, totalCents = -20, kind = LineKind.DISCOUNT, categoryId = "cleaning"),
        ),
        declaredTotalCents = 184,
        netTotalCents = 163,
        vatTotalCents = 21,
    ),
    Receipt(
        id = "legacy-demo-3",
        market = "Aral",
        date = today.minusDays(16).toString(),
        lines = listOf(
            ReceiptLine(name = "Super E10", quantity = 40.0, unitPriceCents = 180, totalCents = 7196, packageAmount = 1.0, packageUnit = "l", isFuel = true, unitPriceMillis = 1799, categoryId = "fuel"),
        ),
        declaredTotalCents = 7196,
        netTotalCents = 6047,
        vatTotalCents = 1149,
    ),
)
