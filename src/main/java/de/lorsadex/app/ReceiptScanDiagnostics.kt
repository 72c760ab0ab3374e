package de.lorsadex.app

/** Diagnostics of an OCR pass over a receipt image. */
data class ReceiptScanDiagnostics(
    val status: ReceiptOcrStatus,
    val selectedSource: ReceiptOcrSource,
    val originalQuality: ReceiptOcrQuality,
    val enhancedQuality: ReceiptOcrQuality? = null,
    val enhancementAttempted: Boolean = false,
    val enhancementFailure: String? = null,
)
