/*
 * Names an imported PDF file together with its page count.
 */
package de.lorsadex.app

data class PdfDocumentInfo(val filePath: String, val pageCount: Int)
