/*
 * Holds an immutable snapshot of the update status: the phase, a user-facing message, the update
 * URL, optional progress and version, and recovery paths.
 */
package de.lorsadex.app

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val message: String = "Noch nicht nach Updates gesucht.",
    val automaticEnabled: Boolean = true,
    val updateUrl: String = "https://updates.example/releases/update.json",
    val progress: Int? = null,
    val versionName: String? = null,
    val lastSuccess: Long = 0L,
    val receiptsPath: String? = null,
    val privateRecoveryPath: String? = null
) {
    /**
     * True only for CHECKING or BACKING_UP; every other phase, INSTALLER_STARTED included, counts
     * as not busy.
     */
    val busy: Boolean get() = phase == UpdatePhase.CHECKING || phase == UpdatePhase.BACKING_UP
}
