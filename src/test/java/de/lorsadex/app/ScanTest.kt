/*
 * Reads receipt photos through OCR and checks the draft the editor shows. receiptImage draws text
 * rows as a PNG and is used by other tests as well. The tests cover a full photo saved to storage,
 * the built-in example receipt, and a blank image without text.
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanTest : AppTest() {
    @Test
    fun photoIsReadReviewedAndSaved() {
        // Three lines summing to 1,29 + 2,49 + 1,99 = 5,77, and a dotted date that the draft shows
        // in ISO form.
        val photo = receiptImage(compose.activity.cacheDir, "REWE", "Milch 1,29 B", "Brot 2,49 B", "Butter 1,99 B", "SUMME EUR 5,77", "Datum 05.03.2024")
        waitIdle()
        click("Bonfoto lesen")
        answerPicker(Uri.fromFile(photo))
        waitIdle()
        listOf("Milch", "Brot", "Butter").forEach { node(it).assertExists() }
        node("5,77 €").assertExists()
        node("2024-03-05").assertExists()
        click("Speichern")
        waitFor("Einkauf gespeichert")
        val saved = runBlocking { viewModel.receiptsForExport(null) }.single()
        assertEquals(577L, saved.declaredTotalCents)
        // Saving copies the photo into the app's receipt_images storage.
        assertTrue(File(saved.imagePath!!).isFile && saved.imagePath!!.contains("receipt_images"))
    }

    @Test
    fun exampleReceiptIsRead() {
        waitIdle()
        click("Beispielbon lesen")
        waitIdle()
        listOf("Vollmilch", "Bananen", "Butter", "11,16 €", "2024-11-14").forEach { node(it).assertExists() }
        assertEquals("EDEKA", viewModel.draft.value!!.market)
    }

    @Test
    fun blankImageHasNoText() {
        val blank = File(compose.activity.cacheDir, "blank.png")
        // A plain white 400×400 PNG: OCR finds nothing, and the draft opens with no lines.
        blank.outputStream().use { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        waitIdle()
        click("Bonfoto lesen")
        answerPicker(Uri.fromFile(blank))
        waitFor("Kein Text erkannt", substring = true)
        assertTrue(viewModel.draft.value!!.lines.isEmpty())
    }
}

/** A receipt photo: the rows as black text on white, saved as PNG. */
fun receiptImage(directory: File, vararg rows: String): File {
    // The height grows by 70 pixels per row plus 120 pixels of margin; six rows give 120 + 420 =
    // 540.
    val bitmap = Bitmap.createBitmap(900, 120 + rows.size * 70, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f; color = Color.BLACK; typeface = Typeface.MONOSPACE }
    // Baselines start at y = 100 and step by 70, which leaves room above the first row for the
    // 44-pixel text.
    rows.forEachIndexed { index, row -> canvas.drawText(row, 40f, 100f + index * 70f, paint) }
    // Named by row count, so two images with the same count in one directory overwrite each other.
    return File(directory, "photo-${rows.size}.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
