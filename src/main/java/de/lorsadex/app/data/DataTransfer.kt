/*
 * Moves receipt data between the app and user-chosen document URIs: CSV and XLSX exports, ZIP
 * backups holding a data.json plus photo entries, and restores from such ZIPs. All writing goes
 * through writeDocument, which fills a cache temp file first and only then copies it to the
 * destination. Backup gives each distinct photo a random entry name under photos/ and hands the
 * path-to-entry map to BackupJson.encode. Restore expects the decoded photo references to equal
 * those entry names, copies the photos into the repository image directory under new names,
 * rewrites the references and imports the snapshot. The companion's size, count and name limits
 * are shared by both directions.
 */
package de.lorsadex.app.data

import android.content.Context
import android.net.Uri
import de.lorsadex.app.domain.Receipt
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DataTransfer(
    private val repository: ReceiptRepository,
    context: Context,
) {
    private val appContext = context.applicationContext

    /**
     * A null selection exports every receipt in the current repository snapshot. Categories always
     * come from the repository, whatever the selection.
     */
    suspend fun exportCsv(uri: Uri, selection: List<Receipt>? = null) = withContext(Dispatchers.IO) {
        val receipts = selection ?: repository.snapshot().receipts
        val categories = repository.categoriesSnapshot()
        writeDocument(uri) {
            TabularExport.csv(it, receipts, categories)
        }
    }

    suspend fun exportXlsx(uri: Uri, selection: List<Receipt>? = null) = withContext(Dispatchers.IO) {
        val receipts = selection ?: repository.snapshot().receipts
        val categories = repository.categoriesSnapshot()
        writeDocument(uri) {
            TabularExport.xlsx(it, receipts, categories)
        }
    }

    suspend fun backup(uri: Uri) = withContext(Dispatchers.IO) {
        val snapshot = repository.snapshot()
        // These limits are checked before any photo is read or anything is written.
        require(snapshot.receipts.size <= 20_000 && snapshot.markets.size <= 10_000) {
            "Zu viele Einkäufe oder Märkte für eine Sicherung."
        }
        val imageFiles = linkedMapOf<String, File>()
        val mapping = linkedMapOf<String, String>()
        // distinct() stores a photo shared by several receipts only once, and both maps stay keyed
        // so every reference resolves to the same entry.
        snapshot.receipts.flatMap { it.allImagePaths }.distinct().forEach { absolutePath ->
            val file = repository.managedImage(absolutePath)
            // Each photo must hold between 1 and MAX_IMAGE_BYTES bytes, the same per-photo bound
            // that restore enforces.
            require(file.length() in 1..ReceiptRepository.MAX_IMAGE_BYTES) {
                "Ein Bonfoto ist leer oder größer als 25 MB."
            }
            // Unknown extensions fall back to "bin", so the entry name always matches PHOTO_NAME.
            // For example, "scan.JPEG" lowercases to "jpeg", which is not in the set, so the entry
            // becomes "bin". A UUID string is 36 characters of hex digits and hyphens, which fits
            // the regex.
            val extension = file.extension.lowercase(Locale.ROOT).takeIf { it in PHOTO_EXTENSIONS } ?: "bin"
            val entryName = "photos/${UUID.randomUUID()}.$extension"
            imageFiles[entryName] = file
            mapping[absolutePath] = entryName
        }
        val json = BackupJson.encode(snapshot, mapping).toString().toByteArray(Charsets.UTF_8)
        require(json.size <= MAX_JSON_BYTES) { "Die Sicherungsdaten sind zu groß." }
        // The +1 counts data.json, so MAX_ENTRIES of 20,001 allows 20,000 photos.
        require(imageFiles.size + 1 <= MAX_ENTRIES) { "Zu viele Fotos für eine Sicherung." }
        // Counts uncompressed bytes, which is what restore's running total measures.
        require(json.size + imageFiles.values.sumOf { it.length() } <= MAX_ARCHIVE_BYTES) {
            "Die Sicherung ist größer als 512 MB."
        }
        writeDocument(uri) { output ->
            ZipOutputStream(output).use { archive ->
                archive.putNextEntry(ZipEntry("data.json"))
                archive.write(json)
                archive.closeEntry()
                imageFiles.forEach { (entryName, file) ->
                    archive.putNextEntry(ZipEntry(entryName))
                    FileInputStream(file).use { input -> input.copyTo(archive) }
                    archive.closeEntry()
                }
            }
        }
    }

    /**
     * Returns the number of receipts imported.
     */
    suspend fun restore(uri: Uri): Int = withContext(Dispatchers.IO) {
        // A random directory name keeps concurrent restores apart. check() fails if mkdirs could
        // not create the directory.
        val staging = File(appContext.cacheDir, "restore-${UUID.randomUUID()}").apply {
            check(mkdirs()) { "Die Wiederherstellung konnte nicht vorbereitet werden." }
        }
        val importedImages = mutableListOf<File>()
        // Once the database import has begun, copied photos are kept because rows may already reference them.
        var databaseMutationStarted = false
        try {
            var jsonText: String? = null
            val extractedImages = mutableMapOf<String, File>()
            var totalExtracted = 0L
            var entryCount = 0
            appContext.contentResolver.openInputStream(uri)?.use { raw ->
                ZipInputStream(raw).use { archive ->
                    while (true) {
                        val entry = archive.nextEntry ?: break
                        entryCount++
                        require(entryCount <= MAX_ENTRIES) { "Die Sicherung enthält zu viele Dateien." }
                        require(!entry.isDirectory) { "Ungültige Verzeichnisse in der Sicherung." }
                        val known = entry.name == "data.json" || PHOTO_NAME.matches(entry.name)
                        require(known) { "Ungültiger Dateipfad in der Sicherung." }
                        // A second data.json is detected by jsonText already being set. That works
                        // because jsonText is only assigned after the non-empty check.
                        require(entry.name !in extractedImages && !(entry.name == "data.json" && jsonText != null)) {
                            "Doppelte Dateien in der Sicherung."
                        }
                        // Every entry is staged to a temp file before it is interpreted, so the
                        // ZIP stream is read only once.
                        val target = File.createTempFile("incoming-", ".tmp", staging)
                        val limit = if (entry.name == "data.json") MAX_JSON_BYTES.toLong() else ReceiptRepository.MAX_IMAGE_BYTES
                        // copyLimited throws as soon as the entry passes its limit: 32 MiB for
                        // data.json, MAX_IMAGE_BYTES for a photo.
                        val written = target.outputStream().use { copyLimited(archive, it, limit) }
                        totalExtracted += written
                        // The running total over all entries bounds the decompressed size,
                        // whatever the compressed size.
                        require(totalExtracted <= MAX_ARCHIVE_BYTES) {
                            "Die Sicherung ist größer als 512 MB."
                        }
                        require(written > 0) { "Eine Datei in der Sicherung ist leer." }
                        if (entry.name == "data.json") {
                            // The REPORT actions make invalid UTF-8 throw instead of being
                            // replaced with substitute characters.
                            jsonText = Charsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(target.readBytes()))
                                .toString()
                        } else {
                            extractedImages[entry.name] = target
                        }
                        archive.closeEntry()
                    }
                }
            } ?: error("Die Sicherung konnte nicht geöffnet werden.")
            val decodedSnapshot = BackupJson.decode(
                JSONObject(jsonText ?: error("Die Sicherung enthält keine Einkaufsdaten.")),
            )
            val referenced = decodedSnapshot.receipts.flatMap { it.allImagePaths }.toSet()
            // Exact set equality rejects both unreferenced photo entries and references that lack
            // a photo.
            require(referenced == extractedImages.keys) {
                "Die Fotodateien und Fotoreferenzen der Sicherung stimmen nicht überein."
            }
            repository.imageDirectory.mkdirs()
            val pathMapping = extractedImages.mapValues { (entryName, temporaryFile) ->
                val extension = entryName.substringAfterLast('.')
                File(repository.imageDirectory, "${UUID.randomUUID()}.$extension").also { destination ->
                    importedImages += destination
                    // Kotlin's copyTo without overwrite throws if the destination already exists.
                    temporaryFile.copyTo(destination)
                }.absolutePath
            }
            val restored = decodedSnapshot.copy(
                receipts = decodedSnapshot.receipts.map { receipt ->
                    receipt.copy(
                        imagePath = receipt.imagePath?.let(pathMapping::getValue),
                        additionalImagePaths = receipt.additionalImagePaths.map(pathMapping::getValue),
                    )
                },
            )
            // The flag is set before the import, so the copied photos are kept if importSnapshot
            // throws partway through.
            databaseMutationStarted = true
            repository.importSnapshot(restored)
            restored.receipts.size
        } finally {
            // Before the import starts, the photos already copied into the image directory are
            // removed. The staging files are always removed.
            if (!databaseMutationStarted) importedImages.forEach { it.delete() }
            staging.deleteRecursively()
        }
    }

    /**
     * The writer runs completely before the destination is opened. An exception in the writer
     * therefore leaves the target untouched, while the "wt" mode truncates it only once copying
     * begins.
     */
    private fun writeDocument(destination: Uri, writer: (OutputStream) -> Unit) {
        val temporary = File.createTempFile("lorsadex-export-", ".tmp", appContext.cacheDir)
        try {
            BufferedOutputStream(temporary.outputStream()).use(writer)
            appContext.contentResolver.openOutputStream(destination, "wt")?.use { output ->
                temporary.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Die Zieldatei konnte nicht geöffnet werden.")
        } finally {
            temporary.delete()
        }
    }

    companion object {
        /**
         * Matches exactly the entry names that backup produces. Because of the fixed prefix and
         * the character class, a name cannot contain further slashes or dot segments.
         */
        internal val PHOTO_NAME = Regex("photos/[a-zA-Z0-9_-]{1,100}\\.(jpg|png|webp|heic|bin)")
        private val PHOTO_EXTENSIONS = setOf("jpg", "png", "webp", "heic", "bin")
        internal const val MAX_JSON_BYTES = 32 * 1024 * 1024
        internal const val MAX_ARCHIVE_BYTES = 512L * 1024 * 1024
        /**
         * One data.json plus up to 20,000 photos.
         */
        internal const val MAX_ENTRIES = 20_001

        @Throws(IOException::class)
        private fun copyLimited(input: InputStream, output: OutputStream, limit: Long): Long {
            var copied = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) return copied
                copied += read
                require(copied <= limit) { "Eine Datei in der Sicherung ist zu groß." }
                output.write(buffer, 0, read)
            }
        }
    }
}
