/*
 * A suspending no-op: invoking it does nothing and returns Unit.
 */
package de.lorsadex.app

internal class AppUpdaterUnitBlock : suspend () -> Unit {
    override suspend fun invoke() { }
}
