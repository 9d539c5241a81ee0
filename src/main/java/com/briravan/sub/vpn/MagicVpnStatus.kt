/*
 * Connection phases MagicVpnState publishes for the UI to display.
 */
package com.briravan.sub.vpn

enum class MagicVpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
