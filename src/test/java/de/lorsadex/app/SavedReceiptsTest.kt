/*
 * Works on the list of saved receipts. Two receipts stored through the repository are searched,
 * then one is edited and saved again, and the other is deleted from its row.
 */
package de.lorsadex.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SavedReceiptsTest : AppTest() {
    @Test
    fun openEditDeleteAndSearch() {
        waitIdle()
        runBlocking {
            viewModel.repository.save(Receipt(market = "REWE", date = "2024-03-05", lines = listOf(
                ReceiptLine(name = "Milch", unitPriceCents = 119, totalCents = 119),
                ReceiptLine(name = "Brot", unitPriceCents = 250, totalCents = 250),
            )))
            viewModel.repository.save(Receipt(market = "Lidl", date = "2024-03-06", lines = listOf(
                ReceiptLine(name = "Butter", unitPriceCents = 199, totalCents = 199),
            )))
        }
        waitFor("Lidl")
        // The search ignores case and also looks in line names: the lower-case market hides the
        // other receipt, and Milch finds the receipt containing that line.
        type("Belege durchsuchen", "lidl")
        waitGone("REWE")
        type("Belege durchsuchen", "Milch")
        waitGone("Lidl")
        node("REWE").assertExists()
        // An empty search shows all receipts again.
        type("Belege durchsuchen", "")

        click("REWE")
        click("Milch")
        type("Betrag", "1,49")
        click("Übernehmen")
        click("Speichern")
        waitFor("Einkauf gespeichert")
        // The edited line at 1,49 plus the 2,50 line give 3,99.
        waitFor("3,99 €")
        assertEquals(399L, runBlocking { viewModel.receiptsForExport(null) }.single { it.market == "REWE" }.totalCents)

        // Every row has a delete button; the one inside the second receipt's row is chosen.
        compose.onNode(hasContentDescription("Beleg löschen") and hasAnyAncestor(hasText("Lidl"))).performClick()
        waitFor("Beleg gelöscht")
        waitGone("Lidl")
        assertEquals(listOf("REWE"), runBlocking { viewModel.receiptsForExport(null) }.map { it.market })
    }
}
