/*
 * Lists the stages an update can be in: idle, checking, backing up, installer launch, cancelled or
 * error.
 */
package de.lorsadex.app

enum class UpdatePhase {
    IDLE,
    NOT_CONFIGURED,
    CHECKING,
    AVAILABLE,
    CURRENT,
    BACKING_UP,
    INSTALL_PERMISSION,
    INSTALLER_STARTED,
    CANCELLED,
    ERROR
}
