/*
 * Carries a user-facing message for a failed PDF import.
 */
package de.lorsadex.app

import java.io.IOException

internal class PdfImportException(message: String, cause: Throwable? = null) : IOException(message, cause)
