/*
 * Immutable node description, where server and serverPort default to an empty string and 0.
 */
package com.briravan.sub.vpn

data class MagicVpnNodeInfo(
    val name: String,
    val protocol: String,
    val transport: String,
    val server: String = "",
    val serverPort: Int = 0
)
