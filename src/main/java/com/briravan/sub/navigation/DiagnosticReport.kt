/*
 * Module-internal report bundling summary, recommendation and ordered lines, with suggestedMode
 * defaulting to null.
 */
package com.briravan.sub.navigation

internal data class DiagnosticReport(
    val summary: String,
    val recommendation: String,
    val lines: List<DiagnosticLine>,
    val suggestedMode: String? = null
)
