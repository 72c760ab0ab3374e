/*
 * Records which OCR pass, original or enhanced, supplied the selected receipt text.
 */
package de.lorsadex.app

enum class ReceiptOcrSource {
    ORIGINAL,
    ENHANCED,
}
