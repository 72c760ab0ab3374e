/*
 * Runs on-device text recognition over a receipt image and returns its text with diagnostics. The
 * scanner decodes the bitmap and recognizes it once. If ReceiptOcrQualityEvaluator says the result
 * needs enhancement, it recognizes an enhanced copy and lets the evaluator build the result from
 * both texts. Each recognition is regrouped into visual rows by receiptRows. The recognizer and
 * bitmaps are released in finally blocks, and cancellation is rethrown instead of becoming a
 * fallback result.
 */
package de.lorsadex.app

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class ReceiptScanner(
    @Suppress("UNUSED_PARAMETER") context: Context
) {

    suspend fun recognize(path: String): String = recognizeWithDiagnostics(path).text

    suspend fun recognizeWithDiagnostics(path: String): ReceiptScanResult = withContext(Dispatchers.IO) {
        val source = decodeReceiptOcrBitmap(path)
        // Nullable and declared outside the try so the finally closes it only if getClient
        // returned a client.
        var recognizer: TextRecognizer? = null
        try {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            val firstText = recognizeBitmap(recognizer, source)
            val firstQuality = ReceiptOcrQualityEvaluator.assess(firstText)
            if (firstQuality.needsEnhancement) {
                try {
                    coroutineContext.ensureActive()
                    val improvedText = improveReceiptOcrBitmap(source).let { improved ->
                        try {
                            recognizeBitmap(recognizer, improved)
                        } finally {
                            improved.recycle()
                        }
                    }
                    ReceiptOcrQualityEvaluator.result(firstText, improvedText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other enhancement failure keeps the first text and records only the
                    // exception's class name.
                    ReceiptOcrQualityEvaluator.result(
                        originalText = firstText,
                        enhancementAttempted = true,
                        enhancementFailure = e::class.java.simpleName
                    )
                }
            } else {
                ReceiptOcrQualityEvaluator.result(firstText)
            }
        } finally {
            // The nested finally still recycles the source bitmap if close throws.
            try {
                recognizer?.close()
            } finally {
                source.recycle()
            }
        }
    }

    private suspend fun recognizeBitmap(recognizer: TextRecognizer, bitmap: Bitmap): String {
        currentCoroutineContext().ensureActive()
        val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
        val result = try {
            task.await()
        } catch (e: CancellationException) {
            // Let the running task settle before passing the cancellation on.
            withContext(NonCancellable) {
                runCatching { task.await() }
            }
            throw e
        }
        // Checked again after await, so a cancellation that lands just as the task completes
        // discards the result.
        currentCoroutineContext().ensureActive()
        return result.receiptRows()
    }
}

/**
 * Lines are sorted by vertical centre, and a line with no bounds is sorted at 0. A line joins the
 * current row when its centre is closer than 0.55 of the smaller height. For heights 20 and 24 the
 * limit is 11, so centres 100 and 108 share a row. A blank join falls back to the recognizer's
 * whole text.
 */
private fun Text.receiptRows(): String {
    val lines = textBlocks
        .flatMap { it.lines }
        .sortedBy { it.boundingBox?.centerY() ?: 0 }
    val rows = mutableListOf<MutableList<Text.Line>>()
    lines.forEach { line ->
        val bounds = line.boundingBox
        val current = rows.lastOrNull()
        // Rows are compared with their first line, not their last, so a row cannot creep downward
        // line by line.
        val currentBounds = current?.firstOrNull()?.boundingBox
        if (
            current != null &&
            bounds != null &&
            currentBounds != null &&
            abs(bounds.centerY() - currentBounds.centerY()) < min(bounds.height(), currentBounds.height()) * 0.55f
        ) {
            current += line
        } else {
            rows += mutableListOf(line)
        }
    }
    return rows.joinToString("\n") { row ->
        row.sortedBy { it.boundingBox?.left ?: 0 }.joinToString(" ") { it.text }
    }.ifBlank { text }
}
