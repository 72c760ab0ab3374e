/*
 * Exercises the data features end to end: loading and removing sample receipts, exporting every
 * receipt as CSV and XLSX, and restoring a ZIP backup after the data has been wiped. Each test
 * stores one receipt of its own through the repository and acts through the UI with click and
 * answerPicker. It then reads the result back through receiptsForExport or the repository
 * snapshot. The receipt's line name contains a semicolon, so both the CSV quoting and the XLSX
 * text cell are tested.
 */
package de.lorsadex.app

import android.net.Uri
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest : AppTest() {
    /**
     * Returns every stored receipt as the export path sees it, with null passed as the filter; the
     * tests compare markets, lines or whole receipts from this list.
     */
    private fun saved() = runBlocking { viewModel.receiptsForExport(null) }

    /**
     * Saves one confirmed receipt with a single 349-cent line in category food. The semicolon in
     * the line name is the CSV separator, which the export test expects inside quotes. photo
     * becomes imagePath and stays null when no image is given.
     */
    private fun ownReceipt(photo: String? = null) = runBlocking {
        viewModel.repository.save(
            Receipt(
                market = "Hofladen", date = "2024-04-02", imagePath = photo, confirmed = true,
                lines = listOf(ReceiptLine(name = "Kartoffeln; festkochend", unitPriceCents = 349, totalCents = 349, categoryId = "food")),
            ),
        )
    }

    @Test
    fun demoDataIsAddedAndRemoved() {
        waitIdle()
        ownReceipt()
        click("Beispieldaten anlegen")
        waitFor("Beispieldaten sind bereit")
        waitFor("Aral")
        // The test's own receipt must survive loading the samples, so the set holds the three
        // sample markets plus that one.
        assertEquals(setOf("REWE", "Lidl", "Aral", "Hofladen"), saved().map { it.market }.toSet())
        assertTrue(saved().single { it.market == "Aral" }.lines.single().isFuel)
        click("Beispieldaten entfernen")
        waitFor("Beispieldaten entfernt")
        waitGone("Aral")
        // Removing the samples deletes only them; the test's own receipt stays as the single
        // entry.
        assertEquals(listOf("Hofladen"), saved().map { it.market })
    }

    @Test
    fun allReceiptsAreExportedAsCsvAndXlsx() {
        waitIdle()
        ownReceipt()
        click("Einstellungen")
        val csv = File(compose.activity.cacheDir, "export.csv")
        click("Alle Belege als CSV")
        answerPicker(Uri.fromFile(csv))
        waitFor("CSV-Datei gespeichert")
        // The file may start with a byte order mark, which is stripped before comparing. Trimming
        // drops the final newline, so no empty last row is left.
        val rows = csv.readText().removePrefix("\uFEFF").trim().lines()
        assertEquals("Datum;Markt;Positionssumme;Bonsumme;Netto;MwSt.;Artikel;Menge;Einzelpreis;Gesamtpreis;Art;Kategorie;Literpreis", rows[0])
        // 349 cents are written as 3,49 with a decimal comma. The three empty fields after the
        // line sum are the unset declared, net and VAT totals, and the last field is the empty
        // fuel price. The id food appears under its display name.
        assertEquals("2024-04-02;Hofladen;3,49;;;;\"Kartoffeln; festkochend\";1;3,49;3,49;Artikel;Lebensmittel;", rows[1])

        val xlsx = File(compose.activity.cacheDir, "export.xlsx")
        click("Alle Belege als XLSX")
        answerPicker(Uri.fromFile(xlsx))
        waitFor("XLSX-Datei gespeichert")
        ZipFile(xlsx).use { zip ->
            assertTrue(zip.getEntry("[Content_Types].xml") != null && zip.getEntry("xl/workbook.xml") != null)
            val sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText()
            // In the sheet the same amount is a numeric cell with a decimal point and style 1, in
            // column C of row 2 under the header row.
            assertTrue(sheet.contains("""<c r="C2" s="1"><v>3.49</v></c>"""))
            assertTrue(sheet.contains("<t>Kartoffeln; festkochend</t>"))
        }
    }

    @Test
    fun backupIsRestoredIntoAnEmptiedApp() {
        waitIdle()
        // The image is first copied into app storage; the returned path is what the receipt stores
        // and what the backup must carry.
        val photo = runBlocking { viewModel.repository.copyImage(Uri.fromFile(receiptImage(compose.activity.cacheDir, "Hofladen"))) }
        ownReceipt(photo)
        viewModel.saveCategory(Category("bio", "Bio", "food"))
        waitIdle()
        val before = saved()
        val rules = runBlocking { viewModel.repository.snapshot() }.categoryRules
        // Saving the receipt has learned a rule: the line name, lower-cased and without the
        // semicolon, maps to food.
        assertEquals(mapOf("kartoffeln festkochend" to "food"), rules)

        click("Einstellungen")
        val zip = File(compose.activity.cacheDir, "sicherung.zip")
        click("Sicherung als ZIP")
        answerPicker(Uri.fromFile(zip))
        waitFor("Sicherung gespeichert")

        // Deletes the receipt, the rules and the categories directly, so only the restore can
        // bring them back.
        runBlocking {
            viewModel.repository.delete(before.single().id)
            viewModel.repository.database.categories().replaceRules(emptyList())
            viewModel.repository.database.categories().replaceAll(emptyList())
        }
        // The copied photo is deleted too, so the restored image can only come from the ZIP.
        File(photo).delete()
        click("Sicherung wiederherstellen")
        answerPicker(Uri.fromFile(zip))
        waitFor("Sicherung wiederhergestellt: 1 Einkäufe")

        val after = saved().single()
        // Apart from imagePath, which the restore may set anew, the receipt equals the one before,
        // its id included.
        assertEquals(before.single().copy(imagePath = after.imagePath), after)
        assertTrue(File(after.imagePath!!).readBytes().isNotEmpty())
        val snapshot = runBlocking { viewModel.repository.snapshot() }
        assertEquals(rules, snapshot.categoryRules)
        assertTrue(snapshot.categories.any { it.id == "bio" && it.parentId == "food" })
    }
}
