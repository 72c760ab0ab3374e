package de.lorsadex.app

/** OCR text of a receipt scan plus its diagnostics. */
data class ReceiptScanResult(
    val text: String,
    val originalText: String,
    val enhancedText: String? = null,
    val diagnostics: ReceiptScanDiagnostics,
)
