/*
 * Imports generated PDFs through the two PDF buttons. One mode treats each page as a receipt,
 * reviewed and saved page by page; the other reads all pages as one invoice and saves it once. pdf
 * writes the test files with PDFBox, one text row per line. RECEIPT_PAGE and SECOND_PAGE are
 * shared with other tests. Each test drives the review through the UI and checks the stored
 * receipts and the draft.
 */
package de.lorsadex.app

import android.net.Uri
import de.lorsadex.app.domain.ReceiptParserTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PdfImportTest : AppTest() {
    /**
     * Opens the picker with the given button and answers it with the file, then waits until the UI
     * is idle so that the first page is shown.
     */
    private fun importPdf(button: String, file: File) {
        waitIdle()
        click(button)
        answerPicker(Uri.fromFile(file))
        waitIdle()
    }

    @Test
    fun onePagePerReceipt() {
        importPdf("PDF: ein Beleg je Seite", pdf(compose.activity.cacheDir, RECEIPT_PAGE, SECOND_PAGE))
        // The status line counts the current page and the saved and skipped pages; opening the
        // file saves nothing.
        node("Mehrere einzelne Belege · Seite 1 / 2 · 0 gespeichert · 0 übersprungen").assertExists()
        node("Milch").assertExists()
        click("Speichern")
        waitFor("Mehrere einzelne Belege · Seite 2 / 2 · 1 gespeichert · 0 übersprungen")
        waitIdle()
        node("Kaffee").assertExists()
        click("Diese Seite überspringen")
        // Skipping the last page ends the import, and the message reports both counts.
        waitFor("PDF abgeschlossen: 1 Einkäufe gespeichert, 1 Seiten übersprungen.")
        val saved = runBlocking { viewModel.receiptsForExport(null) }.single()
        // Only the first page was saved: 1,29 + 2,49 = 3,78.
        assertEquals(378L, saved.declaredTotalCents)
        assertTrue(File(saved.imagePath!!).isFile)
    }

    @Test
    fun wholePdfAsOneInvoice() {
        // The invoice text is cut at Preise zzgl. MwSt, and that phrase starts the second page, so
        // the same text spans two PDF pages.
        val invoice = ReceiptParserTest.INVOICE.split("Preise zzgl. MwSt")
        importPdf("PDF: eine mehrseitige Rechnung", pdf(compose.activity.cacheDir, invoice[0].lines(), ("Preise zzgl. MwSt" + invoice[1]).lines()))
        node("Eine mehrseitige Rechnung · 2 Originalseiten · einmal speichern").assertExists()
        node("Artikelvorschläge aus der Rechnung").assertExists()
        click("Netto")
        click("Vorschläge prüfen und übernehmen")
        waitFor("Apfelsaft")
        click("Speichern")
        waitFor("Einkauf gespeichert")
        val saved = runBlocking { viewModel.receiptsForExport(null) }.single()
        // 357 + 286 = 643 cents, the declared total. One stored image is kept per original page.
        assertEquals(listOf(357L, 286L), saved.lines.map { it.totalCents })
        assertEquals(643L, saved.declaredTotalCents)
        assertEquals(2, saved.allImagePaths.count { File(it).isFile })
    }

    @Test
    fun endingTheImportKeepsWhatWasSaved() {
        importPdf("PDF: ein Beleg je Seite", pdf(compose.activity.cacheDir, RECEIPT_PAGE, SECOND_PAGE))
        click("Speichern")
        waitFor("Mehrere einzelne Belege · Seite 2 / 2 · 1 gespeichert · 0 übersprungen")
        waitIdle()
        click("Prüfung beenden")
        waitFor("PDF-Import beendet. 1 Einkäufe bleiben gespeichert.")
        assertEquals(1, runBlocking { viewModel.receiptsForExport(null) }.size)
        // Ending the review keeps the page already saved and leaves no draft.
        assertEquals(null, viewModel.draft.value)
    }

    @Test
    fun fileThatIsNoPdfIsRefused() {
        val file = File(compose.activity.cacheDir, "kein.pdf").apply { writeText("Hallo") }
        importPdf("PDF: ein Beleg je Seite", file)
        // A text file with a .pdf name is refused, and no draft is opened.
        waitFor("Die Datei ist keine lesbare PDF-Datei oder ist beschädigt.", substring = true)
        assertEquals(null, viewModel.draft.value)
    }

    companion object {
        val RECEIPT_PAGE = listOf("EDEKA", "Milch 1,29", "Brot 2,49", "SUMME EUR 3,78", "Datum 05.03.2024")
        val SECOND_PAGE = listOf("REWE", "Kaffee 5,99", "SUMME EUR 5,99", "Datum 06.03.2024")
    }
}

/** A PDF written with PDFBox, one page a list of text rows. */
fun pdf(directory: File, vararg pages: List<String>): File {
    // The name holds only the page count, so two calls with the same count in one directory
    // overwrite each other.
    val file = File(directory, "import-${pages.size}.pdf")
    PDDocument().use { document ->
        // PDFBox's own copy of Liberation Sans, embedded so that no system font stands in.
        val font = PDType0Font.load(document, PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
        pages.forEach { rows ->
            val page = PDPage(PDRectangle.A4).also(document::addPage)
            PDPageContentStream(document, page).use { stream ->
                stream.beginText()
                stream.setFont(font, 16f)
                stream.setLeading(26f)
                // Text starts 50 points from the left and 780 points up on the A4 page; each
                // newLine moves down by the 26-point leading.
                stream.newLineAtOffset(50f, 780f)
                // Rows are trimmed, so blanks left around the split invoice text are not drawn.
                rows.forEach { stream.showText(it.trim()); stream.newLine() }
                stream.endText()
            }
        }
        document.save(file)
    }
    return file
}
