/*
 * Module-internal result of one check, whose nullable ok defaults to null, giving three states.
 */
package com.briravan.sub.navigation

internal data class DiagnosticLine(
    val title: String,
    val message: String,
    val ok: Boolean? = null
)
