/*
 * Copies a PDF given by URI into its own "import-" directory under pdf-imports and checks that
 * PdfRenderer can open it. Individual pages are then rendered to PNG files in that same directory.
 * open creates and registers an import, and resume re-registers an existing directory after
 * validating it again. renderPage works only on registered documents, and close deletes the
 * directory and unregisters it. All four run on the IO dispatcher under one Mutex, which also
 * guards the documents map.
 */
package de.lorsadex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 64 × 1024 × 1024 = 67,108,864 bytes, enforced by copyLimited.
 */
const val PDF_IMPORT_MAX_BYTES = 64L * 1024 * 1024

/**
 * The scale is the smaller of two limits: 3,000 px on the longer side, and RECEIPT_OCR_MAX_PIXELS
 * in total. Aspect ratio is kept and small pages are scaled up. For example, a 600×800 page gets
 * at most 3000/800 = 3.75, giving 2250×3000 unless the pixel limit is lower. The area is computed
 * in Double so large pages cannot overflow Int.
 */
fun pdfPageDimensions(width: Int, height: Int): Pair<Int, Int> {
    require(width > 0 && height > 0) { "Die PDF-Seite hat keine gültige Größe." }
    val scale = min(
        3_000.0 / maxOf(width, height),
        sqrt(RECEIPT_OCR_MAX_PIXELS / (width.toDouble() * height)),
    )
    return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
}

/**
 * The bitmap is filled white so that areas the page leaves unpainted come out white rather than
 * transparent in the PNG.
 */
fun createPdfPageBitmap(width: Int, height: Int): Bitmap {
    val (scaledWidth, scaledHeight) = pdfPageDimensions(width, height)
    return Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
    }
}

internal class PdfReceiptImporter(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    /**
     * The path is canonical because resume, ownedDocument and removeDirectory compare parent
     * directories with it by equality.
     */
    private val imports = File(context.applicationContext.filesDir, "pdf-imports").canonicalFile
    /**
     * Maps a source file path to its import and is only read or changed while the lock is held.
     */
    private val documents = mutableMapOf<String, OwnedDocument>()
    private val lock = Mutex()

    suspend fun open(uri: Uri): PdfDocumentInfo {
        // Set once the import is registered, so the outer catch knows whether there is anything to
        // undo.
        var completed: PdfDocumentInfo? = null
        return try {
            withContext(Dispatchers.IO) {
                lock.withLock {
                    // A random UUID gives every import its own directory. mkdirs returns false if
                    // the directory already exists or cannot be created.
                    val directory = File(imports, "import-${UUID.randomUUID()}")
                    try {
                        if (!directory.mkdirs()) {
                            throw PdfImportException("Der PDF-Import konnte nicht vorbereitet werden.")
                        }
                        val source = File(directory, "source.pdf")
                        copyLimited(uri, source)
                        // Reads up to the first 1024 bytes in one call. ISO-8859-1 maps each byte
                        // to one char, so the signature test is a plain byte search.
                        val signature = source.inputStream().use { input ->
                            val buffer = ByteArray(1024)
                            val count = input.read(buffer)
                            if (count < 0) "" else String(buffer, 0, count, Charsets.ISO_8859_1)
                        }
                        if ("%PDF-" !in signature) {
                            throw PdfImportException("Die Datei ist keine lesbare PDF-Datei oder ist beschädigt.")
                        }
                        // Opening the renderer proves the file is readable. withRenderer maps
                        // password and parse errors, and a file with zero pages is rejected here.
                        val pages = withRenderer(source) { renderer ->
                            renderer.pageCount.takeIf { it > 0 }
                                ?: throw PdfImportException("Die PDF-Datei enthält keine lesbaren Seiten.")
                        }
                        // A cancelled import stops here, before it is registered.
                        currentCoroutineContext().ensureActive()
                        val document = PdfDocumentInfo(source.canonicalPath, pages)
                        documents[document.filePath] = OwnedDocument(document, directory)
                        completed = document
                        document
                    } catch (exception: Exception) {
                        // Every failure removes the directory. runCatching keeps a cleanup error
                        // from hiding the original exception.
                        runCatching { removeDirectory(directory) }
                        // Cancellation and import errors pass through unchanged. A
                        // SecurityException, such as a denied URI permission, gets its own
                        // message, and everything else is wrapped generically.
                        throw when (exception) {
                            is CancellationException, is PdfImportException -> exception
                            is SecurityException -> PdfImportException(
                                "Der Zugriff auf die PDF-Datei wurde verweigert. Bitte die Datei erneut auswählen.",
                                exception
                            )
                            else -> PdfImportException("Die PDF-Datei konnte nicht eingelesen werden.", exception)
                        }
                    }
                }
            }
        } catch (exception: CancellationException) {
            // The import was registered but never handed to the caller, so its files are discarded.
            val document = completed ?: throw exception
            // close runs NonCancellable, so cleanup finishes even though the caller is already
            // cancelled.
            close(document)
            throw exception
        }
    }

    /**
     * Re-registers a directory that outlived this instance, for example one referenced by a
     * restored draft.
     */
    suspend fun resume(document: PdfDocumentInfo): PdfDocumentInfo = withContext(Dispatchers.IO) {
        lock.withLock {
            val source = File(document.filePath)
            val directory = source.parentFile?.canonicalFile
            // The file must be exactly source.pdf in an "import-" directory directly under
            // imports. The canonical comparison also rejects a path reached through a symlink.
            require(
                directory != null &&
                    directory.parentFile == imports &&
                    directory.name.startsWith("import-") &&
                    source.canonicalFile == File(directory, "source.pdf") &&
                    source.isFile
            ) { "Der PDF-Entwurf ist nicht mehr vorhanden." }
            val pages = withRenderer(source) { renderer -> renderer.pageCount }
            // A page count that differs from the recorded one shows the file was replaced, so the
            // draft's page positions would no longer fit.
            require(pages == document.pageCount && pages > 0) {
                "Die PDF-Datei des Entwurfs wurde verändert."
            }
            // Registering again overwrites any existing entry for the same path.
            documents[document.filePath] = OwnedDocument(document, directory)
            document
        }
    }

    suspend fun renderPage(document: PdfDocumentInfo, pageIndex: Int): File = withContext(Dispatchers.IO) {
        lock.withLock {
            // Checked against the recorded count here and against the renderer's real count below.
            require(pageIndex in 0 until document.pageCount) { "Diese PDF-Seite ist nicht vorhanden." }
            val owned = ownedDocument(document)
            // Tracks the image file so the catch block can delete it if a later step fails.
            var output: File? = null
            try {
                withRenderer(File(document.filePath)) { renderer ->
                    require(pageIndex < renderer.pageCount) { "Diese PDF-Seite ist nicht vorhanden." }
                    renderer.openPage(pageIndex).use { page ->
                        val bitmap = createPdfPageBitmap(page.width, page.height)
                        try {
                            // Rendering and compressing do not observe cancellation, so it is
                            // checked between the steps. An image written before a cancellation is
                            // deleted in the catch.
                            currentCoroutineContext().ensureActive()
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            currentCoroutineContext().ensureActive()
                            // createTempFile adds a unique part, so a pageIndex of 2 yields
                            // something like page-3-123.png. Keeping it in the import directory
                            // means close removes it.
                            val image = File.createTempFile("page-${pageIndex + 1}-", ".png", owned.directory)
                            output = image
                            image.outputStream().use { stream ->
                                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                    throw PdfImportException("Die PDF-Seite konnte nicht als Bild gespeichert werden.")
                                }
                            }
                            currentCoroutineContext().ensureActive()
                            image
                        } finally {
                            // Frees the bitmap's pixel memory on success and on failure alike.
                            bitmap.recycle()
                        }
                    }
                }
            } catch (exception: Exception) {
                // Drop a partially written page image.
                output?.delete()
                // IllegalArgumentException passes through as well, so the page-range and ownership
                // messages reach the caller unchanged.
                throw when (exception) {
                    is CancellationException, is IllegalArgumentException, is PdfImportException -> exception
                    else -> PdfImportException("Die PDF-Seite konnte nicht dargestellt werden.", exception)
                }
            }
        }
    }

    /**
     * Closing an unknown or already closed document does nothing. A different PdfDocumentInfo with
     * the same path throws.
     */
    suspend fun close(document: PdfDocumentInfo) {
        withContext(NonCancellable + Dispatchers.IO) {
            lock.withLock {
                val owned = documents[document.filePath] ?: return@withLock
                require(owned.info == document) { "Diese PDF-Datei gehört nicht zu diesem Import." }
                // The directory is deleted before the entry is removed, so a failed deletion
                // leaves the import registered.
                removeDirectory(owned.directory)
                documents.remove(document.filePath)
            }
        }
    }

    /**
     * A null stream from the resolver is reported as a file that could not be opened.
     */
    private suspend fun copyLimited(uri: Uri, target: File) {
        resolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    // Cancellation is checked once per 64 KiB chunk.
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (count == 0) continue
                    // Limit imports to 64 MiB.
                    if (total > PDF_IMPORT_MAX_BYTES - count) {
                        throw PdfImportException("Die PDF-Datei ist zu groß. Erlaubt sind höchstens 64 MiB.")
                    }
                    output.write(buffer, 0, count)
                    total += count
                }
            }
        } ?: throw PdfImportException("Die PDF-Datei konnte nicht geöffnet werden.")
    }

    /**
     * Besides registration, this checks that the directory is not reached through a symlink, still
     * sits directly under imports, and still holds source.pdf as a file.
     */
    private fun ownedDocument(document: PdfDocumentInfo): OwnedDocument {
        val owned = documents[document.filePath]
        require(
            owned?.info == document &&
                owned.directory.canonicalFile == owned.directory.absoluteFile &&
                owned.directory.parentFile == imports &&
                File(document.filePath).canonicalFile == File(owned.directory, "source.pdf") &&
                File(document.filePath).isFile
        ) { "Diese PDF-Datei gehört nicht zu diesem Import oder ist nicht mehr vorhanden." }
        return owned
    }

    private fun removeDirectory(directory: File) {
        // Refuses to delete anything that is not an "import-" directory directly under imports.
        require(
            directory.absoluteFile.parentFile == imports &&
                directory.name.startsWith("import-") &&
                imports.canonicalFile == imports
        ) { "Dieser Ordner gehört nicht zum PDF-Import." }
        val path = directory.toPath()
        // With NOFOLLOW_LINKS, even a dangling link counts as existing, so it is still deleted.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        // By default walkFileTree does not follow symbolic links, so a link is deleted as an entry
        // and its target is left alone.
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                Files.deleteIfExists(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exception: IOException?): FileVisitResult {
                // A failure inside the directory aborts the walk instead of deleting a non-empty
                // directory.
                if (exception != null) throw exception
                Files.deleteIfExists(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * The function is inline so the action can call suspending checks such as ensureActive. The
     * descriptor and renderer are both closed by use on every path.
     */
    private inline fun <T> withRenderer(file: File, action: (PdfRenderer) -> T): T {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            val renderer = try {
                PdfRenderer(descriptor)
            } catch (exception: SecurityException) {
                throw PdfImportException(
                    "Die PDF-Datei ist passwortgeschützt. Bitte eine PDF ohne Passwort auswählen.",
                    exception
                )
            } catch (exception: IOException) {
                throw PdfImportException(
                    "Die PDF-Datei ist beschädigt oder kann nicht gelesen werden.",
                    exception
                )
            }
            renderer.use(action)
        }
    }

    /**
     * The import directory whose deletion close performs. Comparing info by equality ensures that
     * a caller's document matches exactly the one that was registered.
     */
    private data class OwnedDocument(val info: PdfDocumentInfo, val directory: File)
}
