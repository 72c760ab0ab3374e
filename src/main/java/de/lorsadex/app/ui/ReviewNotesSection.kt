/*
 * Shows a heading followed by one small muted line per review note. An empty list leaves only the
 * heading.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ReviewNotesSection(reviewNotes: List<String>) {
    Text("Bitte am Original prüfen", color = Pine, style = MaterialTheme.typography.titleSmall)
    reviewNotes.forEach { Text(text = it, color = Muted, style = MaterialTheme.typography.bodySmall) }
}
