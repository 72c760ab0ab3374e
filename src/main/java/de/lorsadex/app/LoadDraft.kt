/*
 * Returns the pending draft from draftStore, or null when load yields none.
 */
package de.lorsadex.app

suspend fun AppViewModel.loadDraft(): PendingDraft? = draftStore.load()
