/*
 * Enters receipts by hand through the editor and checks what the repository stores. One test fills
 * in the market, picks a date, adds two lines, enters the totals and remembers the market, then
 * reads back the saved receipt. The other test shows that an invalid date blocks saving.
 */
package de.lorsadex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ManualReceiptTest : AppTest() {
    /**
     * Adds one line; a new line starts in category Sonstiges, and the chip for that category opens
     * the picker.
     */
    private fun addLine(name: String, amount: String, category: String) {
        click("Position hinzufügen")
        type("Artikel", name)
        type("Betrag", amount)
        click("Kategorie: Sonstiges")
        pick(category)
        click("Übernehmen")
    }

    @Test
    fun manualReceiptIsSavedAndListed() {
        waitIdle()
        click("Neuer Beleg von Hand")
        type("Markt", "Wochenmarkt")
        compose.onNodeWithContentDescription("Datum wählen").performClick()
        // Picks day 15 of the month the picker opens on; the date assertion below expects the
        // current month.
        compose.onNodeWithText(" 15, ", substring = true).performClick()
        compose.onNodeWithText("Übernehmen").performClick()
        addLine("Äpfel", "3,20", "Lebensmittel")
        addLine("Strom Abschlag", "10,00", "Haus › Energie › Strom")
        type("Bonsumme / Zahlungsbetrag", "13,20")
        type("Nettobetrag", "11,72")
        type("Umsatzsteuerbetrag", "1,48")
        click("Markt merken")
        click("Speichern")
        waitFor("Einkauf gespeichert")
        node("Wochenmarkt").assertExists()
        node("13,20 €").assertExists()
        val saved = runBlocking { viewModel.receiptsForExport(null) }.single()
        assertEquals(LocalDate.now().withDayOfMonth(15).toString(), saved.date)
        assertEquals(listOf("food", "electricity"), saved.lines.map { it.categoryId })
        // Amounts are in cents: 11,72 net plus 1,48 VAT make the 13,20 declared total.
        assertEquals(listOf(1172L, 148L, 1320L), listOf(saved.netTotalCents, saved.vatTotalCents, saved.declaredTotalCents))

        // A remembered market is offered in the market dropdown of the next new receipt.
        click("Neuer Beleg von Hand")
        compose.onNodeWithTag("market_dropdown").performClick()
        compose.onNodeWithText("Wochenmarkt").assertExists()
    }

    @Test
    fun invalidDateIsRefused() {
        waitIdle()
        click("Neuer Beleg von Hand")
        type("Markt", "Kiosk")
        // The entry is neither in the form given by the label nor a real day, and nothing may be
        // saved.
        type("Kaufdatum (JJJJ-MM-TT)", "31.02.2024")
        click("Speichern")
        waitFor("Ungültiges Belegdatum", substring = true)
        assertTrue(runBlocking { viewModel.receiptsForExport(null) }.isEmpty())
    }
}
