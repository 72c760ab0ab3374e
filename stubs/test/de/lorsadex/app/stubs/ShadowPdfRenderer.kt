// Stand-in for Android's PdfRenderer, which Robolectric cannot construct: Robolectric shadows of
// PdfRenderer and PdfRenderer.Page (registered in robolectric.properties) that open the PDF with
// Apache PDFBox and render its pages into the caller's bitmap.
package de.lorsadex.app.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The caller owns the descriptor: it is read from its start and left open.
        val channel = FileInputStream(input.fileDescriptor).channel.position(0)
        val bytes = ByteArrayOutputStream()
        val buffer = ByteBuffer.allocate(64 * 1024)
        while (channel.read(buffer.clear()) > 0) bytes.write(buffer.array(), 0, buffer.position())
        document = try {
            Loader.loadPDF(bytes.toByteArray())
        } catch (error: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", error)
        } catch (error: IOException) {
            throw IOException("file not in PDF format or corrupted", error)
        }
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page =
        PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(real, index)

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var pageIndex = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        pageIndex = index
    }

    @Implementation
    fun getIndex(): Int = pageIndex

    /** Width in points, as Android reports it. */
    @Implementation
    fun getWidth(): Int = owner.document.getPage(pageIndex).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = owner.document.getPage(pageIndex).mediaBox.height.toInt()

    /** Draws the page scaled to the whole bitmap, over what the bitmap already holds. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val scale = destination.width.toFloat() / getWidth()
        // PDFBox's own background would hide the bitmap's: render onto a transparent layer.
        val image = PDFRenderer(owner.document).renderImage(pageIndex, scale, ImageType.ARGB)
        val width = minOf(image.width, destination.width)
        val height = minOf(image.height, destination.height)
        val row = IntArray(width)
        val below = IntArray(width)
        for (y in 0 until height) {
            image.getRGB(0, y, width, 1, row, 0, width)
            destination.getPixels(below, 0, width, 0, y, width, 1)
            for (x in 0 until width) row[x] = over(row[x], below[x])
            destination.setPixels(row, 0, width, 0, y, width, 1)
        }
    }

    @Implementation
    fun close() = Unit

    private fun over(top: Int, bottom: Int): Int {
        val alpha = top ushr 24
        fun channel(shift: Int) = ((top shr shift and 0xFF) * alpha + (bottom shr shift and 0xFF) * (255 - alpha)) / 255
        return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
