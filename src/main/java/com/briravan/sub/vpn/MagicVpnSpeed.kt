/*
 * Engine traffic snapshot: current up/down rates and session totals.
 */
package com.briravan.sub.vpn

data class MagicVpnSpeed(
    val uplink: Long = 0L,
    val downlink: Long = 0L,
    val uplinkTotal: Long = 0L,
    val downlinkTotal: Long = 0L,
)
