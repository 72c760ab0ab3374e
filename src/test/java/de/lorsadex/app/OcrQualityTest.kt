/*
 * Checks how OCR text is judged: which of an original and an enhanced reading is kept, and which
 * status a text gets. These are plain unit tests without app or UI.
 */
package de.lorsadex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class OcrQualityTest {
    /**
     * A full reading with a market, two lines, a total equal to their sum, and a date.
     */
    private val complete = "REWE\nMilch 1,29 B\nBrot 2,49 B\nSUMME EUR 3,78\n05.03.2024"

    private fun source(original: String, enhanced: String) =
        ReceiptOcrQualityEvaluator.result(original, enhanced).diagnostics.selectedSource

    @Test
    fun enhancedTextIsTakenOnlyWhenItAddsSomething() {
        // The enhanced text wins only when it adds something, here the missing total or any text
        // at all. Equal text, a dropped line, or a total that no longer matches 3,78 keeps the
        // original.
        assertEquals(ReceiptOcrSource.ORIGINAL, source(complete, complete))
        assertEquals(ReceiptOcrSource.ENHANCED, source("REWE\nMilch 1,29 B\nBrot 2,49 B", complete))
        assertEquals(ReceiptOcrSource.ORIGINAL, source(complete, "REWE\nMilch 1,29 B\nSUMME EUR 3,78"))
        assertEquals(ReceiptOcrSource.ORIGINAL, source(complete, "REWE\nMilch 1,29 B\nBrot 2,49 B\nSUMME EUR 3,87"))
        assertEquals(ReceiptOcrSource.ENHANCED, source("", "REWE"))
    }

    @Test
    fun statusFollowsTheText() {
        assertEquals(ReceiptOcrStatus.NO_TEXT, ReceiptOcrQualityEvaluator.assess(" ").status)
        assertEquals(ReceiptOcrStatus.TEXT_NOT_IMPORTED, ReceiptOcrQualityEvaluator.assess("Vielen Dank").status)
        assertEquals(ReceiptOcrStatus.IMPORTABLE, ReceiptOcrQualityEvaluator.assess(complete).status)
    }
}
