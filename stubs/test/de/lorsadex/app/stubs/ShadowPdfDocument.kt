// Stand-in for Android's PdfDocument, which has no native document under Robolectric: a Robolectric
// shadow, registered in robolectric.properties, whose pages record the text drawn on their canvas
// and whose writeTo hands that text on to Apache PDFBox at the same places on pages of the same size.
package de.lorsadex.app.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Drawn(val text: String, val x: Float, val y: Float, val size: Float)
    private class RecordedPage(val info: PdfDocument.PageInfo, val texts: MutableList<Drawn> = mutableListOf())

    private val pages = mutableListOf<RecordedPage>()

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val recorded = RecordedPage(pageInfo).also(pages::add)
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                recorded.texts += Drawn(text, x, y, paint.textSize)
            }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            val font = PDType0Font.load(document, PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
            pages.forEach { recorded ->
                val height = recorded.info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(recorded.info.pageWidth.toFloat(), height)).also(document::addPage)
                PDPageContentStream(document, page).use { stream ->
                    recorded.texts.forEach { drawn ->
                        stream.beginText()
                        stream.setFont(font, drawn.size)
                        // Android counts from the top, PDF from the bottom.
                        stream.newLineAtOffset(drawn.x, height - drawn.y)
                        stream.showText(drawn.text)
                        stream.endText()
                    }
                }
            }
            document.save(out)
        }
    }

    @Implementation
    fun close() = pages.clear()
}
