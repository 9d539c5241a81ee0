/*
 * Reports whether a diagnostic submission succeeded; request_id and error stay null unless
 * supplied.
 */
package com.briravan.sub.data.api

data class AppDiagnosticResponse(
    val success: Boolean,
    val request_id: Int? = null,
    val error: String? = null
)
