package com.briravan.sub.vpn

/**
 * The default value is the disconnected state.
 */
data class MagicVpnUiState(
    val status: MagicVpnStatus = MagicVpnStatus.DISCONNECTED,
    val title: String = "Отключено",
    val message: String = "VPN остановлен",
    val profileName: String = "",
    val nodesCount: Int = 0,
)
