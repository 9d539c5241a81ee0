package com.briravan.sub.data.api

// ============================================================
// AWG LOCATIONS
// ============================================================

data class AwgLocation(
    val code: String = "",
    val title: String = "",
    val host: String? = null,
    val available: Boolean = false
)
