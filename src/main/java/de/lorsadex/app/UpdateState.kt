package de.lorsadex.app

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val message: String = "Noch nicht nach Updates gesucht.",
    val automaticEnabled: Boolean = true,
    val updateUrl: String = "https://updates.example/releases/update.json",
    val progressPercent: Int? = null,
    val availableVersion: String? = null,
    val lastCheckedAtMillis: Long = 0L,
    val backupPath: String? = null,
    val privateRecoveryPath: String? = null
) {
    /**
     * Only checking and backing up count as busy; waiting for install permission or a started
     * installer does not.
     */
    val busy: Boolean get() = phase == UpdatePhase.CHECKING || phase == UpdatePhase.BACKING_UP
}
