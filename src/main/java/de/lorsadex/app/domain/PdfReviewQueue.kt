package de.lorsadex.app.domain

/** Tracks progress through a PDF import that is reviewed one page at a time. */
data class PdfReviewQueue(
    val pageCount: Int,
    val pageIndex: Int = 0,
    val saved: Int = 0,
    val skipped: Int = 0
) {
    init {
        require(pageCount > 0 && pageIndex in 0..pageCount)
        require(saved >= 0 && skipped >= 0 && saved.toLong() + skipped == pageIndex.toLong())
    }

    val finished: Boolean get() = pageIndex == pageCount

    fun advance(wasSaved: Boolean): PdfReviewQueue {
        check(!finished)
        return copy(
            pageIndex = pageIndex + 1,
            saved = saved + if (wasSaved) 1 else 0,
            skipped = skipped + if (wasSaved) 0 else 1
        )
    }
}
