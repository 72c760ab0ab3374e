/*
 * Renders the PDF receipt check step inside a column: a title, the progress text, a hint picked by
 * whether that progress describes a multi-page invoice, and optional skip and cancel buttons. The
 * callbacks only decide whether a button appears. A pressed button writes "skip" or "cancel" into
 * the shared pdfAction state for its holder to read.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * pdfAction is owned by the caller; this section only writes into it.
 */
internal class PdfCheckSection(
    private val pdfProgress: String,
    private val onSkipPdfPage: (() -> Unit)?,
    private val onCancelPdf: (() -> Unit)?,
    private val pdfAction: MutableState<String?>
) {
    @Composable
    fun ColumnScope.PdfCheckSection() {
        Text("PDF-Belege prüfen", style = MaterialTheme.typography.titleMedium)
        Text(pdfProgress, style = MaterialTheme.typography.titleSmall, color = Pine)
        Text(
            if (pdfProgress.startsWith("Eine mehrseitige")) {
                "Alle Originalseiten gehören zu einer Rechnung. Einmal speichern übernimmt einen Einkauf."
            } else {
                "Jede PDF-Seite wird als eigener Beleg geprüft. Bereits gespeicherte Einkäufe bleiben erhalten."
            },
            style = MaterialTheme.typography.bodySmall,
            color = Muted
        )
        // A multi-page invoice is saved as one purchase, so single pages cannot be skipped there
        onSkipPdfPage?.takeIf { !pdfProgress.startsWith("Eine mehrseitige") }?.let { onSkip ->
            OutlinedButton({ pdfAction.value = "skip" }, Modifier.fillMaxWidth()) { Text("Diese Seite überspringen") }
        }
        // Cancel appears whenever a callback is given, including for multi-page invoices.
        onCancelPdf?.let { onCancel ->
            TextButton({ pdfAction.value = "cancel" }) { Text("Prüfung beenden") }
        }
    }
}
