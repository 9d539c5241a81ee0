/*
 * Pairs a DNS mode key and its display label with primary and secondary server strings.
 */
package com.briravan.sub.navigation

internal data class VpnDnsOption(
    val mode: String,
    val label: String,
    val primary: String,
    val secondary: String
)
