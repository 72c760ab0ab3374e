/*
 * Returns the content URI of a PDF shared or opened via an intent. Any other type, action or URI
 * scheme gives null.
 */
package de.lorsadex.app

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

object PdfShareIntent {
    fun uri(intent: Intent?): Uri? {
        // The comparison ignores case and parameters, so "application/PDF; x=1" is accepted.
        if (intent?.type?.substringBefore(';')?.trim()?.equals("application/pdf", true) != true) return null
        val candidate = when (intent.action) {
            // If reading the extra throws, the result is null.
            Intent.ACTION_SEND -> runCatching {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }.getOrNull()
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        return candidate?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
    }
}
