/*
 * Checks the empty first screen and saves it as a PNG image.
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Test

class StartTest : AppTest() {
    /** Also the README's start command, which writes the first screen to app/target/start-screen.png. */
    @Test
    fun opensOnTheReceiptList() {
        compose.onNodeWithText("Noch keine Belege gespeichert.").assertExists()
        compose.onNodeWithText("Belege").assertExists()
        // Draws the whole window into a bitmap of the same size; the output path is relative to
        // the working directory of the test run.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
