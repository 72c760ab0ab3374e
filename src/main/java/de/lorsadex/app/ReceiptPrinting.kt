/*
 * Turns a list of receipts into a German text report and prints it as an A4 PDF. receiptPrintRows
 * builds the report as display rows, and each row is at most 83 characters. printReceipts splits
 * those rows into pages of 44 and passes them to a PrintDocumentAdapter. The print framework calls
 * onLayout to learn the page count. It then calls onWrite, which draws only the requested pages as
 * text onto PdfDocument pages.
 */
package de.lorsadex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.FuelPrice
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import java.io.FileOutputStream
import java.math.BigDecimal

/**
 * Starts with a header and a grand total. Then, for each receipt in date order, it adds the
 * position sum, net, VAT, gross, every line with its category, and a blank row. It ends with a
 * closing note.
 */
internal fun receiptPrintRows(
    receipts: List<Receipt>,
    categories: List<Category> = CategoryDefaults.all,
): List<String> {
    val rows = mutableListOf<String>()
    rows += "BelegBox · Auswertung deiner Einkäufe"
    // Adds up totalCents over every receipt, including those where hasKnownTotal is false.
    rows += "${receipts.size} Belege · Gesamt ${Money.format(receipts.sumOf { it.totalCents })}"
    rows += ""
    receipts.sortedBy { it.date }.forEach { receipt ->
        rows += "${receipt.date}  |  ${receipt.market}  |  Positionssumme ${if (receipt.hasKnownTotal) Money.format(receipt.totalCents) else "nicht erkannt"}"
        rows += "  Bon-Netto: ${receipt.netTotalCents?.let(Money::format) ?: "nicht erkannt"}"
        rows += "  MwSt.: ${receipt.vatTotalCents?.let(Money::format) ?: "nicht erkannt"}"
        rows += "  Bon-Brutto: ${receipt.declaredTotalCents?.let(Money::format) ?: "nicht erkannt"}"
        receipt.lines.forEach { line ->
            val quantityText = if (line.quantityKnown) {
                // Drops trailing zeros and uses a decimal comma, so a quantity of 2.50 prints as
                // 2,5.
                BigDecimal.valueOf(line.quantity).stripTrailingZeros().toPlainString().replace('.', ',')
            } else "Menge unbekannt"
            if (line.isFuel) {
                rows += "  Kraftstoff: ${line.name}"
                val priceText = line.unitPriceMillis?.let { " × ${FuelPrice.format(it)}" } ?: " · Literpreis nicht erfasst"
                rows += "  $quantityText l$priceText · Gesamt ${if (line.amountKnown) Money.format(line.totalCents) else "nicht erkannt"}"
            } else {
                val displayName = if (line.kind == LineKind.CHARGE) "Zuschlag: ${line.name}" else line.name
                rows += "  $quantityText × $displayName  ·  ${if (line.amountKnown) Money.format(line.totalCents) else "nicht erkannt"}"
            }
            rows += "    Kategorie: ${CategoryDefaults.label(line.categoryId, categories)}"
        }
        rows += ""
    }
    rows += "Ausgaben einschließlich Pfand, Rabatten und Zuschlägen. Eigene erfasste Einkaufspreise."
    // Splits overlong rows at fixed 83-character cuts, even mid-word. A 170-character row becomes
    // three rows of 83, 83 and 4 characters.
    return rows.flatMap { if (it.length <= 83) listOf(it) else it.chunked(83) }
}

/** Prints the receipts as an A4 PDF through Android's print framework. */
internal fun printReceipts(context: Context, receipts: List<Receipt>, categories: List<Category> = CategoryDefaults.all) {
    val rows = receiptPrintRows(receipts, categories)
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val adapter = object : PrintDocumentAdapter() {
        // With 16-point spacing from y=48, the 44th row sits at 48+43×16=736. That keeps it above
        // the footer at 808.
        private val pages = rows.chunked(44)

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            // A cancelled layout reports nothing and returns before any page count is given.
            if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
            // Reports the fixed page count. The true flag marks the layout as changed, so the
            // framework asks for a write.
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder("BelegBox-Auswertung.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages.size)
                    .build(),
                true,
            )
        }

        override fun onWrite(
            pageRanges: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback,
        ) {
            val document = PdfDocument()
            try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(23, 47, 40)
                    textSize = 11f
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }
                val writtenRanges = mutableListOf<PageRange>()
                pages.forEachIndexed { pageIndex, pageRows ->
                    if (cancellationSignal.isCanceled) { callback.onWriteCancelled(); return }
                    val currentPage = pageIndex + 1
                    // Page ranges are zero-based.
                    val shouldWrite = pageRanges.any { pageIndex in it.start..it.end }
                    // Skips pages outside the requested ranges. A written page keeps its absolute
                    // number, so a request for only the second page still gets page number 2.
                    if (!shouldWrite) return@forEachIndexed
                    // 595×842 points is A4 at 72 points per inch.
                    val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, currentPage).create())
                    pageRows.forEachIndexed { rowIndex, row ->
                        page.canvas.drawText(row, 38f, 48f + rowIndex * 16f, paint)
                    }
                    page.canvas.drawText("BelegBox · Seite $currentPage / ${pages.size}", 38f, 808f, paint)
                    document.finishPage(page)
                    // Records each written page as its own single-page range, and these ranges are
                    // reported back to the framework.
                    writtenRanges += PageRange(pageIndex, pageIndex)
                }
                // The PDF goes to the destination only after all pages are finished.
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                callback.onWriteFinished(writtenRanges.toTypedArray())
            } catch (exception: Exception) {
                // Uses a fixed German message when the exception has no message of its own.
                callback.onWriteFailed(exception.message ?: "Druckdatei konnte nicht erstellt werden.")
            } finally {
                document.close()
            }
        }
    }
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    // Starts the print job, and the system then drives onLayout and onWrite.
    manager.print("BelegBox-Auswertung", adapter, attributes)
}
