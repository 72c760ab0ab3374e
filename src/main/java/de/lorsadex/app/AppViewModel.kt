/*
 * Holds the app's UI state for stored receipts, categories and the open receipt draft, and runs
 * the scan, PDF import and save steps against ReceiptRepository. Stored receipts are
 * re-categorized whenever receipts, categories or rules change. Each draft change captures an
 * immutable, generation-numbered snapshot. That snapshot is written to DraftStateStore either by a
 * conflated background loop or durably before a step goes on. A draft found in storage at startup
 * blocks new drafts until it is resumed or discarded. A PDF is read either page by page as
 * separate receipts tracked by PdfReviewQueue, or as one multi-page invoice whose pages are OCR'd,
 * appended and parsed once.
 */
package de.lorsadex.app

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.lorsadex.app.data.DataTransfer
import de.lorsadex.app.data.ReceiptRepository
import de.lorsadex.app.domain.Categorization
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.InvoiceParser
import de.lorsadex.app.domain.MultiPageInvoice
import de.lorsadex.app.domain.PdfReviewQueue
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptDates
import de.lorsadex.app.domain.ReceiptParser
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val repository = ReceiptRepository(application)
    val transfer = DataTransfer(repository, application)
    val productAliases = repository.productAliases
    /**
     * Starts with CategoryDefaults.all, so the UI and enrichment have groups before the repository
     * emits; the upstream stops 5 s after the last subscriber leaves.
     */
    val categories: StateFlow<List<Category>> = repository.categories
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CategoryDefaults.all)
    /**
     * Started eagerly so that categoryRules.value, the default used by enriched(), stays current
     * even when no UI collects it.
     */
    private val categoryRules = repository.categoryRules
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Any change to receipts, categories or rules re-enriches every stored receipt; editing a rule
     * re-categorizes the list without rewriting receipts.
     */
    val receipts: StateFlow<List<Receipt>> = combine(
        repository.receipts,
        repository.categories,
        repository.categoryRules
    ) { saved, groups, rules ->
        saved.map { it.enriched(rules, groups) }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val markets: StateFlow<List<String>> = repository.markets
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no editor is open; the gating checks below compare against it.
     */
    val draft = MutableStateFlow<Receipt?>(null)
    /**
     * Holds the label of the running task; null means idle, and runTask ignores new tasks while it
     * is set.
     */
    val busy = MutableStateFlow<String?>(null)
    /**
     * Has no replay, so a message emitted while nothing collects is not kept; the buffer of 4 lets
     * emit return without waiting for a slow collector.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val pdfProgress = MutableStateFlow<String?>(null)
    /**
     * Non-null only while a PDF import is open; resumeDraft, saveReceipt and closeEditor branch on
     * it.
     */
    private var pdfDocument: PdfDocumentInfo? = null
    /**
     * Set only in separate-page mode; in one-invoice mode it stays null and progress is tracked by
     * nextCombinedPage.
     */
    private var pdfQueue: PdfReviewQueue? = null
    /**
     * The currently rendered page image, kept so advancePdf can delete it once the page is done.
     */
    private var pdfPageFile: File? = null
    private var combinedPdf = false
    /**
     * Index of the next page to OCR in one-invoice mode; it is persisted, so a resumed import
     * continues from here.
     */
    private var nextCombinedPage = 0
    /**
     * True once all pages of the one-invoice PDF have been parsed into the draft.
     */
    private var combinedFinalized = false
    private val pdfImporter = PdfReceiptImporter(application)
    internal val draftStore = DraftStateStore(application)
    /**
     * The draft loaded at startup, held until resumeDraft or discardDraft consumes it.
     */
    private var pendingDraft: PendingDraft? = null
    /**
     * While true, newManual, edit, importPdf and scans are refused, and captureSnapshot leaves the
     * stored draft alone.
     */
    val resumableDraft = MutableStateFlow(false)
    /** True once the stored draft has been looked at; actions that open a draft wait for it. */
    val draftLoaded = MutableStateFlow(false)
    /**
     * Delegates to draftLoaded.value, so assigning it publishes readiness to observers.
     */
    private var draftReady by draftLoaded::value
    /**
     * Gives the updater a way to write the current draft synchronously.
     */
    val updater = AppUpdater(application, viewModelScope, repository) { persistDraftNow() }

    /**
     * Generation orders snapshots; state is null when nothing is open, and groups is a copy of the
     * category list taken with it.
     */
    private data class DraftWrite(
        val generation: Long,
        val state: PendingDraft?,
        val groups: List<Category>
    )

    // Save requests can be conflated, but each request captures an immutable
    // snapshot; an older write cannot overtake a newer one while still
    // allowing rapid receipt field updates to be coalesced.
    private val checkpointRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Raised under the lock on every snapshot and every clear, so each DraftWrite has a higher
     * number than the one before.
     */
    private var persistenceGeneration = 0L
    @Volatile
    private var persistenceSnapshot: DraftWrite? = null

    init {
        // Single consumer of the conflated channel; runCatching keeps one failed write from ending
        // the loop, and the next request writes the newest snapshot again.
        viewModelScope.launch(Dispatchers.IO) {
            for (request in checkpointRequests) {
                runCatching { persistDraftNow() }
            }
        }
        viewModelScope.launch {
            try {
                pendingDraft = withContext(Dispatchers.IO) { loadDraft() }
                resumableDraft.value = pendingDraft != null
            } catch (exception: Exception) {
                // Keep the stored draft marked as resumable so that no empty
                // snapshot overwrites it.
                resumableDraft.value = true
                messages.emit("Der Zwischenentwurf konnte nicht geöffnet werden: ${exception.message}")
            } finally {
                // Set in finally, so the gated actions unblock even when loading failed.
                draftReady = true
            }
        }
    }

    @Synchronized
    private fun captureSnapshot() {
        // Example: a stored draft awaits a decision and the editor is empty, so no snapshot is
        // taken and the file survives; once a draft or PDF is open, or resumableDraft is false,
        // snapshots resume.
        if (draftReady && (!resumableDraft.value || draft.value != null || pdfDocument != null)) {
            val snapshot = PendingDraft(
                receipt = draft.value,
                document = pdfDocument,
                queue = pdfQueue,
                combined = combinedPdf,
                nextCombinedPage = nextCombinedPage,
                combinedFinalized = combinedFinalized
            )
            persistenceGeneration += 1
            persistenceSnapshot = DraftWrite(
                persistenceGeneration,
                snapshot.takeIf { it.receipt != null || it.document != null },
                categories.value.toList()
            )
        }
    }

    /** Writes the most recent draft snapshot synchronously; [checkpoint]
     * writes it in the background instead. */
    @Synchronized
    fun persistDraftNow() {
        // A main-thread caller first captures the live fields; a background caller writes the
        // snapshot captured last.
        if (Looper.myLooper() == Looper.getMainLooper()) captureSnapshot()
        // Repeat until the newest snapshot has been written.
        while (true) {
            val snapshot = persistenceSnapshot ?: return
            draftStore.save(snapshot.state, snapshot.groups)
            if (snapshot.generation == persistenceSnapshot?.generation) return
        }
    }

    @Synchronized
    private fun clearPersistence() {
        // Synchronized with persistDraftNow, so clearing cannot interleave with a write in
        // progress.
        persistenceGeneration += 1
        // Publish an updated empty snapshot before deleting the old file. This
        // prevents a concurrent background write from recreating stale PDF state.
        persistenceSnapshot = DraftWrite(persistenceGeneration, null, categories.value.toList())
        draftStore.clear()
    }

    /** Captures the current state synchronously and leaves the file write to a
     * background thread; rapid edits are conflated to the latest state. */
    internal fun checkpoint() {
        captureSnapshot()
        // trySend on a conflated channel does not wait; several pending requests collapse into one
        // write of the latest snapshot.
        checkpointRequests.trySend(Unit)
    }

    /** Captures the current state and writes it before returning. */
    private suspend fun checkpointDurably() {
        captureSnapshot()
        // Unlike checkpoint, the caller suspends until the file write on the IO dispatcher has
        // finished.
        withContext(Dispatchers.IO) { persistDraftNow() }
    }

    fun resumeDraft() = runTask("Entwurf wird fortgesetzt …") {
        // Nothing pending makes this a no-op.
        val pending = pendingDraft ?: return@runTask
        // The importer reopens the stored document; a plain receipt draft leaves pdfDocument null
        // and the editor just shows the restored receipt.
        pdfDocument = pending.document?.let { pdfImporter.resume(it) }
        pdfQueue = pending.queue
        combinedPdf = pending.combined
        nextCombinedPage = pending.nextCombinedPage
        combinedFinalized = pending.combinedFinalized
        draft.value = pending.receipt
        pendingDraft = null
        resumableDraft.value = false
        if (pdfDocument == null) return@runTask
        // Every page was already handled, so the import is closed instead of reopened.
        if (pdfQueue?.finished == true) {
            closePdf()
            draft.value = null
            return@runTask
        }
        // An unfinished one-invoice import continues OCR at nextCombinedPage; a separate page
        // whose draft has no image is rendered again; otherwise only the progress label is
        // restored.
        if (combinedPdf && !combinedFinalized) loadCombinedPdf()
        else if (!combinedPdf && draft.value?.imagePath == null) loadPdfPage()
        else pdfProgress.value = if (combinedPdf) {
            "Eine mehrseitige Rechnung · ${pdfDocument!!.pageCount} Originalseiten"
        } else queueLabel()
    }

    fun discardDraft() = runTask("Entwurf wird verworfen …") {
        // The document is reopened only so the importer can close it.
        pendingDraft?.document?.let {
            pdfImporter.resume(it)
            pdfImporter.close(it)
        }
        pendingDraft = null
        resumableDraft.value = false
        draft.value = null
        // resumableDraft is now false, so later snapshots may replace the cleared file.
        clearPersistence()
    }

    fun newManual() {
        // Ignored until the stored draft has been checked and any pending one is resolved; edit
        // has the same gate.
        if (draftReady && !resumableDraft.value) {
            draft.value = Receipt(date = "")
            checkpoint()
        }
    }
    fun edit(receipt: Receipt) {
        if (draftReady && !resumableDraft.value) {
            draft.value = receipt.enriched()
            checkpoint()
        }
    }

    fun closeEditor() {
        // During a PDF import, closing the editor ends the whole import.
        if (pdfDocument != null) cancelPdfImport()
        else {
            draft.value = null
            clearPersistence()
        }
    }
    fun update(receipt: Receipt) {
        // Not gated, so editor changes always reach the conflated background write.
        draft.value = receipt
        checkpoint()
    }

    fun scan(uri: Uri) = runTask("Bon wird auf diesem Gerät gelesen …") {
        scanImage(uri)
    }
    fun importPdf(uri: Uri, asOneInvoice: Boolean = false) = runTask("PDF wird auf diesem Gerät geöffnet …") {
        // Only one draft or PDF may be open at a time; a failed check is thrown inside the task
        // block.
        check(draftReady && !resumableDraft.value && pdfDocument == null && draft.value == null) {
            "Bitte zuerst den offenen Entwurf fortsetzen oder verwerfen."
        }
        pdfDocument = pdfImporter.open(uri)
        combinedPdf = asOneInvoice
        combinedFinalized = false
        nextCombinedPage = 0
        // Separate-page mode gets a queue sized to the page count; one-invoice mode tracks pages
        // with nextCombinedPage.
        pdfQueue = if (asOneInvoice) null else PdfReviewQueue(pdfDocument!!.pageCount)
        // The PDF and its review metadata must survive even if the very first
        // page render is interrupted or fails.
        checkpointDurably()
        if (asOneInvoice) loadCombinedPdf() else loadPdfPage()
    }

    private fun queueLabel(): String {
        val queue = checkNotNull(pdfQueue)
        // pageIndex is zero-based: pageIndex 2 of 5 with 1 saved and 1 skipped shows "Seite 3 / 5
        // · 1 gespeichert · 1 übersprungen".
        return "Mehrere einzelne Belege · Seite ${queue.pageIndex + 1} / ${queue.pageCount} · ${queue.saved} gespeichert · ${queue.skipped} übersprungen"
    }

    private suspend fun loadCombinedPdf() {
        val document = checkNotNull(pdfDocument)
        // On resume the draft already holds the text and images of earlier pages, so reading
        // continues from it.
        var accumulated = draft.value ?: Receipt(date = "")
        while (nextCombinedPage < document.pageCount) {
            val page = nextCombinedPage
            busy.value = "Rechnungsseite ${page + 1} / ${document.pageCount} wird gelesen …"
            pdfProgress.value = "Eine mehrseitige Rechnung · Seite ${page + 1} / ${document.pageCount}"
            val imageFile = pdfImporter.renderPage(document, page)
            val scan = ReceiptScanner(getApplication()).recognizeWithDiagnostics(imageFile.absolutePath)
            // Page images keep page order: after pages a and b, imagePath is a and
            // additionalImagePaths is [b]; page c makes it [b, c].
            val paths = accumulated.allImagePaths + imageFile.absolutePath
            // Read only the current page and append its text.
            accumulated = accumulated.copy(
                imagePath = paths.firstOrNull(),
                rawText = listOf(accumulated.rawText, scan.text).filter(String::isNotBlank).joinToString(MultiPageInvoice.PAGE_BREAK),
                additionalImagePaths = paths.drop(1)
            )
            draft.value = accumulated
            // Persist progress after every page.
            nextCombinedPage = page + 1
            // nextCombinedPage is advanced before the durable save, so a restart goes on with the
            // following page instead of appending this one twice.
            checkpointDurably()
        }
        // Parse the combined text of all pages as one invoice.
        val parsed = MultiPageInvoice.parse(accumulated.rawText, accumulated.allImagePaths)
        // The copy puts back the draft id, the parsed date and the accumulated page list over
        // whatever parsing and enrichment produced.
        draft.value = parsed.enriched(preserveExisting = false).copy(
            // Keep the identifier of the accumulated draft.
            id = accumulated.id,
            date = parsed.date,
            additionalImagePaths = accumulated.additionalImagePaths
        )
        combinedFinalized = true
        pdfProgress.value = "Eine mehrseitige Rechnung · ${document.pageCount} Originalseiten · einmal speichern"
        // Durable, so a restart sees combinedFinalized and only restores the label.
        checkpointDurably()
    }

    private fun recognizedDate(text: String, fallback: String): String {
        val dateResult = InvoiceParser.dateResult(text) ?: ReceiptDates.find(text)
        // Returns the fallback only when a date is found and is unambiguous; no date or an
        // ambiguous one gives "", leaving the date to the user.
        return if (dateResult.date != null && !dateResult.ambiguous) fallback else ""
    }

    fun skipPdfPage() = runTask("Nächste PDF-Seite wird vorbereitet …") { advancePdf(false) }
    fun cancelPdfImport() = runTask("PDF-Import wird beendet …") {
        // Read before closePdf nulls the queue; it is 0 in one-invoice mode.
        val saved = pdfQueue?.saved ?: 0
        closePdf()
        draft.value = null
        messages.emit("PDF-Import beendet. $saved Einkäufe bleiben gespeichert.")
    }

    private suspend fun loadPdfPage() {
        val document = checkNotNull(pdfDocument)
        val queue = checkNotNull(pdfQueue)
        check(!queue.finished)
        pdfProgress.value = queueLabel()
        busy.value = "PDF-Seite ${queue.pageIndex + 1} / ${queue.pageCount} wird gelesen …"
        // The form is reset and persisted before rendering, so the stored draft never carries the
        // previous page's data.
        draft.value = Receipt(date = "")
        checkpoint()
        val imageFile = pdfImporter.renderPage(document, queue.pageIndex)
        pdfPageFile = imageFile
        readImage(imageFile.absolutePath)
    }

    private suspend fun advancePdf(wasSaved: Boolean) {
        // One-invoice mode has no queue, so this returns at once.
        val previousQueue = pdfQueue ?: return
        val nextQueue = previousQueue.advance(wasSaved)
        val oldPdfPage = pdfPageFile
        pdfQueue = nextQueue
        // Clear the completed form and the pointer before file cleanup.
        draft.value = null
        pdfPageFile = null
        // Written durably before the delete, so the stored draft never points at a removed page
        // file.
        checkpointDurably()
        oldPdfPage?.let { withContext(Dispatchers.IO) { deletePage(it) } }
        if (!nextQueue.finished) { loadPdfPage(); return }
        closePdf()
        messages.emit("PDF abgeschlossen: ${nextQueue.saved} Einkäufe gespeichert, ${nextQueue.skipped} Seiten übersprungen.")
    }

    private suspend fun closePdf() {
        val document = pdfDocument
        // Fields are nulled and the stored draft cleared before the importer closes the document,
        // so no stored draft refers to a closed document.
        pdfDocument = null
        pdfQueue = null
        pdfPageFile = null
        pdfProgress.value = null
        clearPersistence()
        document?.let { pdfImporter.close(it) }
        combinedPdf = false
        nextCombinedPage = 0
        combinedFinalized = false
    }

    fun scanExample() = runTask("Beispielbon wird auf diesem Gerät gelesen …") {
        val sample = copyExampleFile()
        try { scanImage(Uri.fromFile(sample)) } finally {
            // Runs even when the scan fails, prefixing the id, e.g. "abc" becomes "demo-scan-abc";
            // a null draft stays null.
            draft.value = draft.value?.copy(id = "demo-scan-${draft.value!!.id}")
        }
    }

    private suspend fun scanImage(uri: Uri) {
        check(draftReady && !resumableDraft.value) { "Bitte zuerst den offenen Entwurf fortsetzen oder verwerfen." }
        // The image is copied into repository storage first, and OCR reads the copy.
        val path = repository.copyImage(uri)
        readImage(path)
    }

    private suspend fun readImage(path: String) {
        draft.value = Receipt(date = "", imagePath = path)
        // Save the copied image before OCR starts.
        checkpoint()
        val scan = ReceiptScanner(getApplication()).recognizeWithDiagnostics(path)
        val parsed = ReceiptParser.parse(
            text = scan.text,
            imagePath = path
        )
        // The parsed receipt replaces the placeholder; only its date is overridden by the
        // ambiguity check.
        draft.value = parsed.enriched(preserveExisting = false).copy(
            date = recognizedDate(scan.text, parsed.date)
        )
        checkpoint()
        // Each OCR outcome gets its own hint; a normal result is reported only when an enhanced
        // copy was compared.
        when (scan.diagnostics.status) {
            ReceiptOcrStatus.NO_TEXT -> messages.emit("Kein Text erkannt, auch nach Bildverbesserung. Angaben bleiben unbekannt und lassen sich ergänzen oder speichern.")
            ReceiptOcrStatus.TEXT_NOT_IMPORTED -> messages.emit("Bontext erkannt, aber keine sicheren Artikel oder Summen übernommen. Bitte Original und Bontext prüfen.")
            else -> if (scan.diagnostics.enhancementAttempted) {
                messages.emit("Original und verbesserte Bildkopie wurden verglichen. Bitte die übernommenen Angaben prüfen.")
            }
        }
    }
    fun parseText(text: String) {
        val previous = draft.value
        // Reparses edited text while keeping the previous image.
        val parsed = ReceiptParser.parse(text, previous?.imagePath).enriched(preserveExisting = false)
        // Identity fields come from the open draft; a fresh UUID and the current time are used
        // only when no draft exists.
        draft.value = parsed.copy(
            id = previous?.id ?: UUID.randomUUID().toString(),
            date = recognizedDate(text, ReceiptParser.parse(text).date),
            createdAt = previous?.createdAt ?: System.currentTimeMillis(),
            confirmed = previous?.confirmed ?: false,
            additionalImagePaths = previous?.additionalImagePaths ?: emptyList()
        )
    }
    fun save(receipt: Receipt, addMarket: Boolean) {
        viewModelScope.launch {
            // Waits on busy first, since runTask ignores a task while another one has busy set.
            FilterNullFlow(busy).first()
            runTask("Einkauf wird gespeichert …") { saveWithReceipt(receipt, addMarket) }
        }
    }

    internal suspend fun saveReceipt(receipt: Receipt, addMarket: Boolean) {
        // Copy the rendered page images into storage before saving.
        val saved = if (pdfDocument == null) receipt else {
            // Only during a PDF import: each rendered page image is copied into repository
            // storage, keeping page order.
            val paths = receipt.allImagePaths.map { path ->
                repository.copyImage(Uri.fromFile(File(path)))
            }
            receipt.copy(imagePath = paths.firstOrNull(), additionalImagePaths = paths.drop(1))
        }
        // The market list and the saved receipt both use the trimmed name.
        if (addMarket && receipt.market.isNotBlank()) repository.addMarket(receipt.market.trim())
        repository.save(saved.copy(market = saved.market.trim(), confirmed = true).enriched())
        // Separate-page imports move on to the next page; one-invoice imports and normal drafts
        // end here.
        if (pdfDocument != null && !combinedPdf) advancePdf(true)
        else {
            if (pdfDocument != null) closePdf()
            draft.value = null
            clearPersistence()
            messages.emit("Einkauf gespeichert")
        }
    }

    fun delete(receipt: Receipt) = runTask("Beleg wird gelöscht …") {
        repository.delete(receipt.id)
        if (draft.value?.id == receipt.id) draft.value = null
        messages.emit("Beleg gelöscht")
    }
    fun demo() = runTask("Beispiele werden angelegt …") {
        repository.seedDemo()
        messages.emit("Beispieldaten sind bereit")
    }
    fun clearDemo() = runTask("Beispiele werden entfernt …") {
        repository.clearDemo()
        messages.emit("Beispieldaten entfernt")
    }
    fun saveCategory(category: Category) = runTask("Kategorie wird gespeichert …") {
        repository.saveCategory(category)
        messages.emit("Kategorie gespeichert")
    }

    suspend fun receiptsForExport(ids: List<String>?): List<Receipt> {
        val currentCategories = repository.categoriesSnapshot()
        val currentRules = repository.categoryRules.first()
        // Uses freshly read categories and rules rather than the StateFlow values.
        val all = repository.receipts.first().map { it.enriched(currentRules, currentCategories) }
        if (ids == null) return all
        // The result keeps the stored order, not the order of ids.
        val selected = all.filter { it.id in ids }
        // A missing id or a duplicate fails: ids [a, a] select one receipt, 1 ≠ 2, and an
        // IllegalArgumentException is thrown.
        require(selected.size == ids.size) {
            "Die ausgewählten Belege sind nicht mehr vollständig vorhanden. Bitte die Auswertung erneut öffnen."
        }
        return selected
    }

    /**
     * Defaults use the current StateFlow values; passing preserveExisting = false lets
     * Categorization.apply treat the receipt as newly parsed.
     */
    private fun Receipt.enriched(
        categoryRules: Map<String, String> = this@AppViewModel.categoryRules.value,
        groups: List<Category> = categories.value,
        preserveExisting: Boolean = true
    ): Receipt = Categorization.apply(this, categoryRules, groups, preserveExisting)

    fun runTask(label: String, block: suspend () -> Unit) {
        // Ignore new tasks while another one is running.
        if (busy.value != null) return
        busy.value = label
        // Hands the block to the suspending runTask overload.
        viewModelScope.launch { runTask(block) }
    }
}
