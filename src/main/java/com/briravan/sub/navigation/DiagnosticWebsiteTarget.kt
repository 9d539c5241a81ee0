/*
 * Holds one diagnostic website: label, host, URL list, optional host set, and two flags that
 * default to false.
 */
package com.briravan.sub.navigation

internal data class DiagnosticWebsiteTarget(
    val label: String,
    val host: String,
    val urls: List<String>,
    val allowedHosts: Set<String> = emptySet(),
    val acceptSiteHttpErrorAsReachable: Boolean = false,
    val appVpnBypassCanFalseNegative: Boolean = false
)
