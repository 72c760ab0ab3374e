/*
 * Deletes a page file; false means File.delete failed, for example because the file was missing.
 */
package de.lorsadex.app

import java.io.File

suspend fun AppViewModel.deletePage(page: File): Boolean = page.delete()
