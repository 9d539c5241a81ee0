/*
 * Names the simplified UI states: idle, connecting, checking, ready, active, degraded, stopping
 * and error.
 */
package com.briravan.sub.up

// -----------------------------------------------------------------------------
// Упрощённая модель состояния UI.
// -----------------------------------------------------------------------------

internal enum class Phase {
    IDLE, CONNECTING, CHECKING, READY, ACTIVE, DEGRADED, STOPPING, ERROR,
}
