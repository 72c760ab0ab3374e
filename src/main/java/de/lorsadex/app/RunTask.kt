package de.lorsadex.app

import java.util.concurrent.CancellationException

/** Runs a worker action with localized feedback, then clears the busy state and checkpoints local data. */
suspend fun AppViewModel.runTask(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: Exception) {
        // Cancellation must propagate so the coroutine actually stops; it is never reported as a
        // failure.
        if (error is CancellationException) throw error
        // Fehler dürfen niemals still verschwinden: Sichtbar melden, ohne interne Details zu dramatisieren.
        messages.emit(error.message?.let { "Das hat nicht geklappt: $it" } ?: "Das hat nicht geklappt. Bitte erneut versuchen.")
    } finally {
        // Cleared in finally, so the busy state also ends after an error or cancellation.
        busy.value = null
        // Auch nach einem Fehler die letzte bekannte Datenstufe möglichst vollständig sichern.
        runCatching { checkpoint() }
    }
}
