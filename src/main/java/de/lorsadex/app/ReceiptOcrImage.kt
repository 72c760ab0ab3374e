/*
 * Prepares receipt photos for text recognition in two stages. decodeReceiptOcrBitmap downsamples
 * by a power of two, so that no edge exceeds 4096 pixels and the pixel count stays within six
 * million, and then applies the EXIF orientation. improveReceiptOcrBitmap builds a luminance
 * histogram from every fourth pixel of every fourth row, turns it into a 256-entry tone curve and
 * writes an opaque grayscale copy. Both check for coroutine cancellation between steps and recycle
 * the bitmaps they created when they fail.
 */
package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.IOException
import java.util.NoSuchElementException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

internal const val RECEIPT_OCR_MAX_EDGE = 4_096
internal const val RECEIPT_OCR_MAX_PIXELS = 6_000_000L

/** Decodes a receipt scan without first allocating its full native size and applies its EXIF orientation. */
suspend fun decodeReceiptOcrBitmap(path: String): Bitmap {
    currentCoroutineContext().ensureActive()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This bounds-only pass allocates no pixels and only fills outWidth and outHeight. If the file
    // cannot be read, those stay non-positive and receiptOcrSampleSize throws.
    BitmapFactory.decodeFile(path, bounds)
    val sampleSize = receiptOcrSampleSize(bounds.outWidth, bounds.outHeight)
    var decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }) ?: throw IOException("Das Belegbild konnte nicht geöffnet werden.")
    try {
        currentCoroutineContext().ensureActive()
        // A missing or unreadable EXIF block counts as normal orientation.
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        // Values not listed, including normal, leave the identity matrix. Transpose and transverse
        // combine a rotation with a horizontal mirror.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        }
        // An identity matrix skips the copy entirely.
        if (!matrix.isIdentity) {
            val oriented = Bitmap.createBitmap(
                decoded,
                0,
                0,
                decoded.width,
                decoded.height,
                matrix,
                true
            )
            // createBitmap may hand back the same instance; recycling it in that case would
            // destroy the result.
            if (oriented !== decoded) decoded.recycle()
            decoded = oriented
        }
        currentCoroutineContext().ensureActive()
        return decoded
    } catch (error: Throwable) {
        // At this point decoded may already be the oriented copy, which is then released instead.
        decoded.recycle()
        throw error
    }
}

/**
 * Doubles the sample size until every limit holds. For example, 8000×6000 at 1 has an edge over
 * 4096; at 2 it is 4000×3000, which is 12M pixels and too many; at 4 it is 2000×1500, so 4 is
 * returned.
 */
internal fun receiptOcrSampleSize(width: Int, height: Int): Int {
    require(width > 0 && height > 0) { "Das Belegbild hat keine gültige Größe." }
    var sampleSize = 1
    while (
        sampledDimension(sampleSize, width) > RECEIPT_OCR_MAX_EDGE ||
        sampledDimension(sampleSize, height) > RECEIPT_OCR_MAX_EDGE ||
        sampledDimension(sampleSize, width) * sampledDimension(sampleSize, height) >
        RECEIPT_OCR_MAX_PIXELS
    ) {
        sampleSize *= 2
    }
    return sampleSize
}

/**
 * Ceiling division, so an edge of 4097 at sample size 2 counts as 2049. Long arithmetic keeps the
 * width × height product from overflowing.
 */
private fun sampledDimension(sampleSize: Int, dimension: Int): Long =
    (dimension.toLong() + sampleSize - 1L) / sampleSize

/**
 * Converts the scan to grayscale and stretches its luminance between percentile-clipped black
 * and white points. The source bitmap is left untouched.
 */
suspend fun improveReceiptOcrBitmap(source: Bitmap): Bitmap {
    val row = IntArray(source.width)
    val histogram = IntArray(256)
    // Samples about one pixel in sixteen, which is enough for the percentiles and cheaper than a
    // full pass.
    for (y in 0 until source.height step 4) {
        currentCoroutineContext().ensureActive()
        source.getPixels(row, 0, source.width, 0, y, source.width, 1)
        for (x in row.indices step 4) histogram[receiptPixelLuminance(row[x])]++
    }
    val toneCurve = receiptOcrToneCurve(histogram)
    currentCoroutineContext().ensureActive()
    val improved = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    try {
        for (y in 0 until source.height) {
            currentCoroutineContext().ensureActive()
            source.getPixels(row, 0, source.width, 0, y, source.width, 1)
            for (x in row.indices) {
                val shade = toneCurve[receiptPixelLuminance(row[x])]
                // Opaque alpha, with the curve value copied into red, green and blue.
                row[x] = (0xFF shl 24) or (shade shl 16) or (shade shl 8) or shade
            }
            improved.setPixels(row, 0, source.width, 0, y, source.width, 1)
        }
        return improved
    } catch (error: Throwable) {
        improved.recycle()
        throw error
    }
}

/**
 * Weights 77, 150 and 29 sum to 256, so the shift by 8 gives 0–255. The result is then blended
 * toward white by transparency: alpha 0 gives 255, and alpha 255 keeps the luminance.
 */
internal fun receiptPixelLuminance(pixel: Int): Int {
    val alpha = pixel ushr 24 and 0xFF
    val luminance =
        ((pixel ushr 16 and 0xFF) * 77 + (pixel ushr 8 and 0xFF) * 150 + (pixel and 0xFF) * 29) ushr 8
    return ((luminance * alpha) + (255 - alpha) * 255 + 127) / 255
}

internal fun receiptOcrToneCurve(histogram: IntArray): IntArray {
    require(histogram.size == 256 && histogram.all { it >= 0 })
    val total = histogram.sumOf { it.toLong() }
    // An empty histogram gets the identity curve.
    if (total == 0L) return IntArray(256) { it }
    val lowPoint = receiptHistogramPercentile(total, histogram, numerator = 1)
    val highPoint = receiptHistogramPercentile(total, histogram, numerator = 99)
    // A 1st-to-99th percentile spread under 12 levels is left as the identity curve.
    if (highPoint - lowPoint < 12) return IntArray(256) { it }
    // The range is at least 64 and anchored at the high point. For example, low 200 and high 230
    // give range 64 and adjustedLow 166. Luminance 166 and below maps to 0, 230 and above to 255,
    // and 182 maps to 255·0.25^0.86 ≈ 77, so the exponent under 1 lifts midtones.
    val range = max(64, highPoint - lowPoint)
    val adjustedLow = max(0, highPoint - range)
    return IntArray(256) { luminance ->
        val value = ((luminance - adjustedLow).toDouble() / range).coerceIn(0.0, 1.0)
        (255.0 * value.pow(0.86)).roundToInt().coerceIn(0, 255)
    }
}

private fun receiptHistogramPercentile(total: Long, histogram: IntArray, numerator: Int): Int {
    // The target is the ceiling of numerator percent of total, with a minimum of 1. The first
    // luminance whose running count reaches it is returned; for a total of 1000 the targets are 10
    // and 990.
    val target = maxOf(1L, (numerator * total + 99L) / 100L)
    var cumulative = 0L
    for (luminance in histogram.indices) {
        cumulative += histogram[luminance]
        if (cumulative >= target) return luminance
    }
    // Reached only if the target exceeds the total, which numerators 1 and 99 rule out for a
    // positive total.
    throw NoSuchElementException("Collection contains no element matching the predicate.")
}
