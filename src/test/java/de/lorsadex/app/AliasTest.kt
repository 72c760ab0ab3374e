/*
 * Saves two milk receipts under different names and maps one name onto the other in settings. It
 * then checks that the price comparison merges them, and splits them again once the mapping is
 * removed.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import kotlinx.coroutines.runBlocking
import org.junit.Test

class AliasTest : AppTest() {
    @Test
    fun aliasJoinsProductsInThePriceComparison() {
        waitIdle()
        runBlocking {
            viewModel.repository.save(Receipt(market = "REWE", lines = listOf(ReceiptLine(name = "H-Milch 3,5%", totalCents = 119))))
            viewModel.repository.save(Receipt(market = "Lidl", lines = listOf(ReceiptLine(name = "Milch", totalCents = 109))))
        }
        click("Einstellungen")
        type("Gedruckter Produktname", "H-Milch 3,5%")
        type("Gleiche Artikel unter", "H-Milch 3,5%")
        click("Zuordnung speichern")
        // A mapping whose variant equals its target is refused.
        waitFor("Variante und Zielname müssen verschieden sein.")
        type("Gleiche Artikel unter", "Milch")
        click("Zuordnung speichern")
        // The stored mapping is listed with the variant in its normalized form.
        waitFor("h milch 3 5 → Milch")

        click("Auswertung")
        // Merged, the two purchases count as one product with quantity 2.
        waitFor("2 Einkäufe · Menge 2")
        click("Einstellungen")
        click("Entfernen")
        waitGone("h milch 3 5 → Milch")
        click("Auswertung")
        waitFor("H-Milch 3,5%")
        // substring false demands an exact text match.
        node("1 Einkäufe · Menge 1", substring = false)
    }
}
