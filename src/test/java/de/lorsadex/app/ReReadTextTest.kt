/*
 * Checks that editing the recognised text and reading it again replaces the draft's parsed data. A
 * manual draft gets one text and then a changed one. The second parse must drop the old lines and
 * take the new date and total.
 */
package de.lorsadex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ReReadTextTest : AppTest() {
    private fun readAgain(text: String) {
        type("Erkannter Bontext", text)
        click("Text neu auslesen")
    }

    @Test
    fun changedTextIsParsedAgain() {
        waitIdle()
        click("Neuer Beleg von Hand")
        readAgain("EDEKA\nMilch 1,29 B\nBrot 2,49 B\nSUMME EUR 3,78\n05.03.2024")
        waitFor("Brot")
        node("Kaufdatum (JJJJ-MM-TT)").assertExists()
        assertEquals("2024-03-05", viewModel.draft.value!!.date)
        assertEquals(378L, viewModel.draft.value!!.declaredTotalCents)

        // Brot is replaced by Käse, and 1,29 + 3,10 = 4,39 becomes the total.
        readAgain("EDEKA\nMilch 1,29 B\nKäse 3,10 B\nSUMME EUR 4,39\n06.03.2024")
        waitFor("Käse")
        waitGone("Brot")
        node("4,39 €").assertExists()
        node("2024-03-06").assertExists()
        assertEquals(listOf("Milch", "Käse"), viewModel.draft.value!!.lines.map { it.name })
    }
}
