/*
 * Module-internal immutable pairing of a mode string with its display label and hint text.
 */
package com.briravan.sub.navigation

internal data class CompatibilityModeOption(
    val mode: String,
    val label: String,
    val hint: String
)
