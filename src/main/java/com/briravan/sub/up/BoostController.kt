package com.briravan.sub.up

/**
 * UI-facing handle for the boost connection: current phase, last ping and
 * start/stop actions.
 */
private class BoostController(
    val phase: Phase,
    val pingMs: Int?,
    val start: () -> Unit,
    val stop: () -> Unit,
)
