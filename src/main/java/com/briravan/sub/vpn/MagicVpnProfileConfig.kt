/*
 * Engine config from MagicVpnConfigBuilder, with key counts; probeCount defaults to nodesCount.
 */
package com.briravan.sub.vpn

data class MagicVpnProfileConfig(
    val name: String,
    val configJson: String,
    val nodesCount: Int,
    val probeCount: Int = nodesCount,
)
