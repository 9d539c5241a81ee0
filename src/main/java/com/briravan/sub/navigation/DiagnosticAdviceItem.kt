/*
 * Module-internal advice entry with title and text, where important defaults to false when
 * omitted.
 */
package com.briravan.sub.navigation

internal data class DiagnosticAdviceItem(
    val title: String,
    val text: String,
    val important: Boolean = false
)
