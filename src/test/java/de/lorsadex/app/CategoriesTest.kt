/*
 * Tests the category UI: adding a child category and renaming it. It also checks that a duplicate
 * name is refused even with different case and a trailing space, and that a parent choice forming
 * a cycle is refused. A second test checks that a category confirmed on a receipt line is used for
 * the same product later.
 */
package de.lorsadex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CategoriesTest : AppTest() {
    /**
     * The parent is picked inside the popup, because the same paths also appear as list rows.
     */
    private fun chooseParent(label: String) {
        click("Übergeordnet:", substring = true)
        pick(label)
    }

    @Test
    fun categoriesAreAddedAndRenamed() {
        waitIdle()
        click("Einstellungen")
        node("Haus › Energie › Heizöl").assertExists()
        type("Neue Kategorie", "Getränke")
        chooseParent("Lebensmittel")
        click("Kategorie speichern")
        waitFor("Kategorie gespeichert")
        waitFor("Lebensmittel › Getränke")

        compose.onNodeWithContentDescription("Lebensmittel › Getränke umbenennen").performClick()
        type("Neuer Name", "Getränke und Säfte")
        click("Kategorie speichern")
        waitFor("Lebensmittel › Getränke und Säfte")

        // This name differs from the existing one only in case and a trailing space, and must be
        // refused.
        type("Neue Kategorie", "getränke und säfte ")
        chooseParent("Lebensmittel")
        click("Kategorie speichern")
        waitFor("Dieser Kategoriename ist an dieser Stelle bereits vorhanden.", substring = true)

        // Giving Lebensmittel its own child as parent would close a cycle.
        compose.onNodeWithContentDescription("Lebensmittel umbenennen").performClick()
        chooseParent("Lebensmittel › Getränke und Säfte")
        click("Kategorie speichern")
        waitFor("Kategorien dürfen keinen Kreis bilden.", substring = true)
        // After the refusal, the id food must still have no parent.
        assertEquals(null, viewModel.categories.value.single { it.id == "food" }.parentId)
    }

    @Test
    fun confirmedReceiptsTeachTheirCategories() {
        waitIdle()
        click("Neuer Beleg von Hand")
        type("Erkannter Bontext", "REWE\nMilch 1,29\nSprudel 0,99\nSUMME EUR 2,28")
        click("Text neu auslesen")
        waitFor("Sprudel")
        // Before anything is learned, the second line falls back to the id other.
        assertEquals(listOf("food", "other"), viewModel.draft.value!!.lines.map { it.categoryId })
        click("Sprudel")
        click("Kategorie: Sonstiges")
        pick("Lebensmittel")
        click("Übernehmen")
        click("Speichern")
        waitFor("Einkauf gespeichert")

        // This line is saved directly in upper case and without a category. The test expects it to
        // end up as food as well.
        runBlocking { viewModel.repository.save(Receipt(market = "Lidl", lines = listOf(ReceiptLine(name = "SPRUDEL", totalCents = 89)))) }
        click("Neuer Beleg von Hand")
        type("Erkannter Bontext", "Lidl\nSprudel 0,89\nSUMME EUR 0,89")
        click("Text neu auslesen")
        waitFor("Sprudel")
        assertEquals(listOf("food"), viewModel.draft.value!!.lines.map { it.categoryId })
        assertEquals("food", viewModel.receipts.value.single { it.market == "Lidl" }.lines.single().categoryId)
    }
}
