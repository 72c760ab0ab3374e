/*
 * Deletes the file held in the shared reference, returning delete's result, or null if none was
 * recorded.
 */
package de.lorsadex.app

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DownloadedFileDeleter(private val downloaded: Ref.ObjectRef<File>) : suspend (CoroutineScope) -> Boolean? {
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        return downloaded.element?.delete()
    }
}
