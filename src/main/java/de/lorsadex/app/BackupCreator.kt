/*
 * Re-inspects the chosen candidate's file and, only if it still counts as newer with an unchanged
 * SHA-256, asks the owner to create a verified backup.
 */
package de.lorsadex.app

import kotlinx.coroutines.CoroutineScope

internal class BackupCreator(
    private val owner: AppUpdater,
    private val ready: AppUpdater.Candidate
) : suspend (CoroutineScope) -> AppUpdater.BackupFiles? {
    override suspend fun invoke(scope: CoroutineScope): AppUpdater.BackupFiles? {
        val checkedFile = owner.inspect(ready.file)
        // A failed check throws IllegalArgumentException, so no backup is attempted.
        require(checkedFile.newer && checkedFile.sha256 == ready.sha256) { "Die Update-Datei wurde verändert. Bitte erneut nach Updates suchen." }
        return owner.createVerifiedBackup()
    }
}
