/*
 * Persists a single in-progress draft as one JSON file in app-private storage, written through
 * AtomicFile. The draft can hold a receipt, an imported PDF and the review progress for that PDF.
 * save passes the receipt to BackupJson, replacing each image path with a placeholder name, and
 * stores a placeholder-to-path map beside it. load reverses this and runs every restored file path
 * through privatePath before building the PendingDraft. save, load and clear are synchronized on
 * the instance, so they never interleave.
 */
package de.lorsadex.app

import android.content.Context
import android.util.AtomicFile
import de.lorsadex.app.data.BackupJson
import de.lorsadex.app.data.DataSnapshot
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.PdfReviewQueue
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

class DraftStateStore(context: Context) {

    /**
     * The root is canonical so that privatePath can compare it by prefix with the canonical path
     * of each candidate.
     */
    private val root: File = context.applicationContext.filesDir.canonicalFile
    private val file = AtomicFile(File(root, "belegbox-draft.json"))

    @Synchronized
    fun save(state: PendingDraft?, categories: List<Category> = CategoryDefaults.all) {
        // A draft with neither a receipt nor a document is not worth keeping, so any stored file
        // is deleted instead of written.
        if (state == null || (state.receipt == null && state.document == null)) {
            file.delete()
            return
        }
        val receipt = state.receipt
        // Each image gets a placeholder name from its position; for example, two images become
        // photos/draft-0.bin and photos/draft-1.bin. load resolves these names back through the
        // images object.
        val references = (receipt?.allImagePaths.orEmpty()).mapIndexed { index, path ->
            path to "photos/draft-$index.bin"
        }.toMap()

        val root = JSONObject()
            .put("format", FORMAT)
            .put("combined", state.combined)
            .put("nextCombinedPage", state.nextCombinedPage)
            .put("combinedFinalized", state.combinedFinalized)
            .put("images", JSONObject(references.entries.associate { it.value to it.key }))
        if (receipt != null) {
            // The receipt is wrapped in a snapshot of exactly one receipt, which load's single()
            // relies on.
            root.put("data", BackupJson.encode(DataSnapshot(listOf(receipt), emptyList(), categories), references))
            root.put("editorFields", JSONObject(receipt.editorFields))
        }
        state.document?.let {
            root.put("pdfPath", it.filePath).put("pdfPageCount", it.pageCount)
        }
        state.queue?.let {
            root.put("pageIndex", it.pageIndex).put("saved", it.saved).put("skipped", it.skipped)
        }
        // Kotlin's toByteArray defaults to UTF-8, matching the decoding in load.
        val bytes = root.toString().toByteArray()
        // The 32 MiB check runs before any write starts, so an oversized draft throws
        // IllegalArgumentException and the previous file stays untouched.
        require(bytes.size <= MAX_STATE_BYTES) { "Der Entwurf ist zu groß." }
        // AtomicFile writes to a separate file that finishWrite swaps in. failWrite discards it,
        // so a failed write leaves the last good draft in place.
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun load(): PendingDraft? {
        // A missing file simply means there is no draft.
        val input = try {
            file.openRead()
        } catch (_: FileNotFoundException) {
            return null
        }
        val bytes = input.use { it.readBytes() }
        // The bound matches the one in save, so anything larger is treated as damaged rather than
        // parsed.
        require(bytes.size <= MAX_STATE_BYTES) { "Der Entwurf ist beschädigt." }
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        // Only the exact format tag is accepted; any other value makes load throw.
        require(root.getString("format") == FORMAT)
        val paths = root.getJSONObject("images")
        val receipt = if (root.has("data")) {
            // single() throws unless the snapshot holds exactly one receipt.
            val decoded = BackupJson.decode(root.getJSONObject("data")).receipts.single()
            val fields = root.optJSONObject("editorFields")
            // Placeholder names are mapped back to real paths and each one is checked by
            // privatePath. One missing image therefore makes the whole load throw.
            decoded.copy(
                imagePath = decoded.imagePath?.let { privatePath(paths.getString(it)) },
                additionalImagePaths = decoded.additionalImagePaths.map { privatePath(paths.getString(it)) },
                editorFields = fields?.keys()?.asSequence()?.associateWith(fields::getString).orEmpty(),
            )
        } else null
        // The PDF's path goes through the same private-storage check as the images.
        val document = root.takeIf { it.has("pdfPath") }?.let {
            PdfDocumentInfo(privatePath(it.getString("pdfPath")), it.getInt("pdfPageCount"))
        }
        // A queue is restored only together with a document, and it takes its page count from that
        // document.
        val queue = if (document != null && root.has("pageIndex")) {
            PdfReviewQueue(document.pageCount, root.getInt("pageIndex"), root.getInt("saved"), root.getInt("skipped"))
        } else null
        // Missing flags fall back to false and a missing page number falls back to 0.
        return PendingDraft(
            receipt,
            document,
            queue,
            root.optBoolean("combined"),
            root.optInt("nextCombinedPage"),
            root.optBoolean("combinedFinalized"),
        )
    }

    // Accepts only existing regular files inside the app's private storage, reached without symlinks.
    private fun privatePath(path: String): String {
        val candidate = File(path)
        // If the canonical and absolute forms differ, the path went through a symlink or a ".."
        // segment. The separator suffix makes a sibling such as "files2/x" fail the prefix test,
        // just as the root itself does.
        require(
            candidate.canonicalFile == candidate.absoluteFile &&
                candidate.canonicalPath.startsWith(root.path + File.separator) &&
                candidate.isFile
        ) { "Eine Originalseite des Entwurfs fehlt. Der gespeicherte Einkauf bleibt unverändert." }
        return candidate.canonicalPath
    }

    /**
     * Deletes the stored draft whatever it contains.
     */
    @Synchronized fun clear() = file.delete()

    companion object {
        private const val FORMAT = "belegbox.private.draft.1"
        // 32 × 1024 × 1024 = 33,554,432 bytes, and both save and load enforce it.
        internal const val MAX_STATE_BYTES = 32 * 1024 * 1024
    }
}
