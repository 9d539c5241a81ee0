/*
 * Holds VPN status, live speed, per-key delays and the device-limit value as StateFlows that the
 * service writes and the UI reads. Most status changes copy the previous state so profile details
 * survive; connected replaces it entirely.
 */
package com.briravan.sub.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MagicVpnState {
    private val mutableState = MutableStateFlow(MagicVpnUiState())
    /**
     * Read-only views; only this object can change the values.
     */
    val state: StateFlow<MagicVpnUiState> = mutableState.asStateFlow()

    private val mutableSpeed = MutableStateFlow(MagicVpnSpeed())
    val speed: StateFlow<MagicVpnSpeed> = mutableSpeed.asStateFlow()

    // Задержка по каждому ключу
    private val mutableKeyHealth = MutableStateFlow<Map<String, Int>>(emptyMap())
    val keyHealth: StateFlow<Map<String, Int>> = mutableKeyHealth.asStateFlow()

    // Достигнутый лимит устройств; null — лимит не достигнут
    private val mutableDeviceLimit = MutableStateFlow<Int?>(null)
    val deviceLimit: StateFlow<Int?> = mutableDeviceLimit.asStateFlow()

    /**
     * Sets both the limit and an ERROR status. clearDeviceLimit later clears only the limit and
     * leaves the status as it is.
     */
    fun deviceLimitReached(limit: Int) {
        mutableDeviceLimit.value = limit
        mutableState.value = mutableState.value.copy(
            status = MagicVpnStatus.ERROR,
            title = "Лимит устройств",
            message = "Достигнут лимит устройств. Поднимите лимит или отвяжите лишние устройства.",
        )
    }

    fun clearDeviceLimit() {
        mutableDeviceLimit.value = null
    }

    fun updateSpeed(uplink: Long, downlink: Long, uplinkTotal: Long, downlinkTotal: Long) {
        mutableSpeed.value = MagicVpnSpeed(uplink, downlink, uplinkTotal, downlinkTotal)
    }

    fun resetSpeed() {
        mutableSpeed.value = MagicVpnSpeed()
    }

    // Пустая карта не затирает уже полученные значения
    fun updateKeyHealth(delays: Map<String, Int>) {
        // An empty report keeps the last delays, so a momentary empty group list does not look
        // like all keys dead.
        if (delays.isNotEmpty()) mutableKeyHealth.value = delays
    }

    fun resetKeyHealth() {
        mutableKeyHealth.value = emptyMap()
    }

    fun connecting(message: String = "Готовим защищенное подключение") {
        mutableState.value = mutableState.value.copy(
            status = MagicVpnStatus.CONNECTING,
            title = "Подключение",
            message = message,
        )
    }

    /**
     * Builds a fresh state, so fields from any earlier state are dropped.
     */
    fun connected(profileName: String, nodesCount: Int) {
        mutableState.value = MagicVpnUiState(
            status = MagicVpnStatus.CONNECTED,
            title = "Подключено",
            message = "Трафик идет через встроенный VPN-движок",
            profileName = profileName,
            nodesCount = nodesCount,
        )
    }

    fun disconnected(message: String = "VPN остановлен") {
        // Key health is not touched here; the service's cleanupVpn clears it.
        mutableState.value = mutableState.value.copy(
            status = MagicVpnStatus.DISCONNECTED,
            title = "Отключено",
            message = message,
        )
        // Speed goes back to zero, so the UI shows no traffic while disconnected.
        resetSpeed()
    }

    fun error(message: String) {
        // Copying keeps profileName and nodesCount from the last state.
        mutableState.value = mutableState.value.copy(
            status = MagicVpnStatus.ERROR,
            title = "Ошибка",
            message = message,
        )
    }
}
