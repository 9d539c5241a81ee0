package com.briravan.sub.data.api

// ============================================================
// DIAGNOSTIC
// ============================================================

data class AppDiagnosticRequest(
    val text: String,
    val source: String,
    val app_version: String? = null
)
