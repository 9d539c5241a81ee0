package com.briravan.sub.navigation

import androidx.compose.ui.graphics.Color
import com.briravan.sub.ui.theme.BlueAccent
import com.briravan.sub.ui.theme.GreenSuccess
import com.briravan.sub.ui.theme.Orange
import com.briravan.sub.vpn.MagicVpnNodeInfo

/**
 * Data-class equality compares all four fields, including color.
 */
internal data class KeyMeta(val code: String, val color: Color, val title: String, val hint: String)

// The key types the node list shows, under the codes keyCodeOf gives; the key-type help lists them.
internal val keyMetas = listOf(
    KeyMeta("AUTO", MagicBlue, "Обход белых списков", "Приложение само выбирает рабочий ключ и переключается, если он перестал отвечать. Начните с него."),
    KeyMeta("TCP", GreenSuccess, "VLESS · TCP / REALITY", "Самый быстрый прямой ключ: подходит для игр, звонков и видео."),
    KeyMeta("WS", BlueAccent, "VLESS · WebSocket", "Идёт через CDN. Выручает, когда прямые ключи блокируют, но задержка выше."),
    KeyMeta("GRPC", Color(0xFF7C8CF8), "VLESS · gRPC", "Похож на обычный HTTP/2-трафик. Запасной вариант при блокировках."),
    KeyMeta("HTTPUPGRADE", Color(0xFF60A5FA), "VLESS · HTTPUpgrade", "Как WebSocket, через CDN — для сетей, где WebSocket режут."),
    KeyMeta("HY2", Orange, "Hysteria 2", "Работает по UDP (QUIC): быстрый на мобильных и плохих сетях, но в части сетей UDP закрыт."),
    KeyMeta("TUIC", Color(0xFF2DD4BF), "TUIC", "Тоже QUIC: держится при потерях пакетов."),
    KeyMeta("TROJAN", Color(0xFFE879F9), "Trojan", "Выглядит как обычный HTTPS-сайт. Универсальный запасной ключ."),
    KeyMeta("SS", TextSoft, "Shadowsocks", "Простой и лёгкий протокол. Пробуйте, если остальные не подключаются."),
)

// A node's key-type code: the transport for VLESS, short names for Hysteria 2 and Shadowsocks.
internal fun keyCodeOf(node: MagicVpnNodeInfo): String = when (node.protocol) {
    "VLESS" -> node.transport.substringBefore(" /")
    "HYSTERIA2" -> "HY2"
    "SHADOWSOCKS" -> "SS"
    else -> node.protocol
}
