// Stand-in for Android's print spooler, which Robolectric lacks (PrintManager.print returns null
// there and never calls the adapter): a Robolectric shadow, registered in robolectric.properties,
// that drives the adapter as the spooler would (start, layout, write of all pages, finish) and
// keeps the written PDF as <cache>/print/<job name>.pdf.
package de.lorsadex.app.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "print/$printJobName.pdf")
        target.parentFile!!.mkdirs()
        val signal = CancellationSignal()
        documentAdapter.onStart()
        var layout: PrintDocumentInfo? = null
        documentAdapter.onLayout(null, attributes, signal, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { layout = info }
            override fun onLayoutFailed(error: CharSequence?) = throw IllegalStateException(error.toString())
        }, null)
        checkNotNull(layout) { "Das Druckdokument wurde nicht angelegt." }
        ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use { output ->
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, signal, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFailed(error: CharSequence?) = throw IllegalStateException(error.toString())
            })
        }
        documentAdapter.onFinish()
        println("Druckauftrag $printJobName: $target")
        return null
    }
}
