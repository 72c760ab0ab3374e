/*
 * Tests the analysis screen on seeded data: two REWE receipts from today and one fuel receipt from
 * a year ago. The first test checks the current period's totals, net and VAT, market, day and
 * category lines, and the milk price history. It then switches to the previous year. The second
 * test prints the analysis and reads the PDF's text with PDFBox.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalysisTest : AppTest() {
    private val today = LocalDate.now()

    /**
     * Today's lines add up to 119 + 149 + 258 = 526 cents from 1 + 1 + 2 = 4 articles. Only the
     * first receipt records net and VAT, which gives "1 von 2". The fuel receipt of 7196 cents
     * falls in the previous year.
     */
    private fun seed() = runBlocking {
        val repository = viewModel.repository
        repository.save(Receipt(market = "REWE", date = today.toString(), netTotalCents = 250, vatTotalCents = 18, lines = listOf(
            ReceiptLine(name = "Milch 1l", totalCents = 119, unitPriceCents = 119, packageAmount = 1.0, packageUnit = "l", categoryId = "food"),
            ReceiptLine(name = "Schokolade", totalCents = 149, unitPriceCents = 149, packageAmount = 100.0, packageUnit = "g", categoryId = "sweets"),
        )))
        repository.save(Receipt(market = "REWE", date = today.toString(), lines = listOf(
            ReceiptLine(name = "Milch 1 l", quantity = 2.0, totalCents = 258, unitPriceCents = 129, packageAmount = 1.0, packageUnit = "l", categoryId = "food"),
        )))
        repository.save(Receipt(market = "Aral", date = today.minusYears(1).toString(), lines = listOf(
            ReceiptLine(name = "Diesel", quantity = 40.0, totalCents = 7196, unitPriceCents = 180, kind = LineKind.ITEM, packageAmount = 1.0, packageUnit = "l", isFuel = true, unitPriceMillis = 1799, categoryId = "fuel"),
        )))
    }

    @Test
    fun periodAnalysis() {
        waitIdle()
        seed()
        click("Auswertung")
        // 526 cents formatted in German style.
        waitFor("Gesamt 5,26 €")
        node("2 Belege · 4 Artikel · 0 l Kraftstoff").assertExists()
        node("Netto 2,50 € · MwSt. 0,18 € (erfasst auf 1 von 2 Belegen)").assertExists()
        node("REWE: 5,26 € · 2 Belege").assertExists()
        node("${today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}: 5,26 €").assertExists()
        node("Lebensmittel: 5,26 € · 100 %").assertExists()
        // 149 / 526 ≈ 28.3 %, shown as 28 %. The sweets category sits under Lebensmittel, as the
        // printed path shows, so Lebensmittel reaches 100 %.
        node("Süßigkeiten und Kalorienbomben: 1,49 € · 28 %").assertExists()
        node("71,96 € · 1 Belege").assertExists()
        click("Milch")
        waitFor("Deine Preishistorie")
        // The chart heading names the base unit of the milk lines, litres.
        node("Grundpreisverlauf je l").assertExists()

        click("Vorjahr")
        waitFor("Gesamt 71,96 €")
        // The previous year's receipt count must include the fuel receipt.
        node("0 Belege · 0 Artikel · 40 l Kraftstoff").assertDoesNotExist()
        node("1 Belege · 0 Artikel · 40 l Kraftstoff").assertExists()
    }

    @Test
    fun analysisIsPrinted() {
        waitIdle()
        seed()
        click("Auswertung")
        click("Auswertung drucken")
        waitIdle()
        // The print output is expected at this fixed path in the cache directory.
        val printed = File(compose.activity.cacheDir, "print/BelegBox-Auswertung.pdf")
        val text = Loader.loadPDF(printed).use { PDFTextStripper().getText(it) }
        // Each expected string is checked on its own, and the failure message names the missing
        // one.
        listOf("BelegBox · Auswertung deiner Einkäufe", "2 Belege · Gesamt 5,26 €", "Kategorie: Lebensmittel › Süßigkeiten und Kalorienbomben", "BelegBox · Seite 1 / 1")
            .forEach { assertTrue(it, text.contains(it)) }
    }
}
