// Stand-in for Google ML Kit's on-device text recognition, which runs only on a device: the
// client writes the bitmap to a PNG, reads it with Debian's tesseract (German,
// `tesseract <png> - -l deu tsv`) and returns tesseract's blocks and lines with their boxes in a
// real play-services-tasks Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer()

    private class TesseractRecognizer : TextRecognizer {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        override fun process(image: InputImage): Task<Text> {
            // The PNG is written before the task starts, so the caller may recycle the bitmap.
            val png = File.createTempFile("ocr-", ".png")
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return Tasks.call(executor) {
                try { read(png) } finally { png.delete() }
            }
        }

        override fun close() = executor.shutdown()

        private fun read(png: File): Text {
            val process = ProcessBuilder("tesseract", png.absolutePath, "-", "-l", "deu", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val rows = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IOException("tesseract ist fehlgeschlagen.")
            // Columns: level page block paragraph line word left top width height conf text.
            val words = rows.drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { blockWords ->
                Text.TextBlock(blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                    val boxes = lineWords.map { word ->
                        val (left, top, width, height) = word.subList(6, 10).map(String::toInt)
                        Rect(left, top, left + width, top + height)
                    }
                    val box = Rect(boxes.first()).apply { boxes.forEach(::union) }
                    Text.Line(lineWords.joinToString(" ") { it[11] }, box)
                })
            }
            return Text(blocks.flatMap { it.lines }.joinToString("\n") { it.text }, blocks)
        }
    }
}
