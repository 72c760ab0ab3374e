/*
 * Re-inspects the chosen candidate's file and throws IllegalArgumentException unless it still
 * counts as newer and its SHA-256 matches the hash recorded at selection.
 */
package de.lorsadex.app

import kotlinx.coroutines.CoroutineScope

internal class ReadyCandidateVerifier(
    private val owner: AppUpdater,
    private val ready: AppUpdater.Candidate
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val checkedFile = owner.inspect(ready.file)
        require(checkedFile.newer && checkedFile.sha256 == ready.sha256) { "Die Update-Datei wurde verändert. Bitte erneut nach Updates suchen." }
    }
}
