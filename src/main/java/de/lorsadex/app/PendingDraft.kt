/*
 * Holds a draft's receipt, PDF, review queue and combined-page progress, which DraftStateStore
 * persists.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.PdfReviewQueue
import de.lorsadex.app.domain.Receipt

data class PendingDraft(
    val receipt: Receipt?,
    val document: PdfDocumentInfo? = null,
    val queue: PdfReviewQueue? = null,
    val combined: Boolean = false,
    val nextCombinedPage: Int = 0,
    val combinedFinalized: Boolean = false,
)
