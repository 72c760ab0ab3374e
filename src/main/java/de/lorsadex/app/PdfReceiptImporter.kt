package de.lorsadex.app

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

const val PDF_IMPORT_MAX_BYTES = 64L * 1024 * 1024

/**
 * Scales to at most 3000 px on the long side and 6,000,000 px in area, upscaling small pages:
 * 612×792 gives 2153×2786.
 */
fun pdfPageDimensions(width: Int, height: Int): Pair<Int, Int> {
    require(width > 0 && height > 0) { "Die PDF-Seite hat keine gültige Größe." }
    val scale = min(
        3_000.0 / maxOf(width, height),
        sqrt(6_000_000.0 / (width.toDouble() * height)),
    )
    // max(1) keeps a very thin page at least one pixel wide.
    return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
}

fun createPdfPageBitmap(width: Int, height: Int): Bitmap {
    val (scaledWidth, scaledHeight) = pdfPageDimensions(width, height)
    return Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888).apply {
        // New ARGB bitmaps start transparent; white keeps pages without a background readable.
        eraseColor(Color.WHITE)
    }
}
