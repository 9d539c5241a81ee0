package com.briravan.sub.navigation

/**
 * Private top-level class, so it can be used only inside this file.
 */
private data class CompatibilityModeOption(
    val mode: String,
    val label: String,
    val hint: String
)
