/*
 * Measures how quickly each node answers by timing a TCP connect on the IO dispatcher, and sorts
 * nodes by route and origin using their host, name and transport. measureAll clears the shared
 * lookup cache, drops nodes with a blank host or an out-of-range port, and keeps one node per
 * host:port id. It then probes those nodes in parallel through measure, which for Hysteria nodes
 * tries several fixed ports and keeps the fastest. Results are in milliseconds, and -1 means no
 * answer.
 */
package com.briravan.sub.vpn

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Замер задержки узлов через обычное TCP-подключение к серверу.
 *
 * Для Hysteria2/QUIC пробуем типовые UDP-порты через TCP-connect
 * и берём минимальный отклик. Это приблизительное измерение.
 */
object KeyProbe {

    const val DEFAULT_TIMEOUT_MS = 3500

    /** Порты, которые пробуем для Hysteria-узлов. */
    private val UDP_HOST_PORTS = intArrayOf(443, 8443, 8444, 2087)

    /**
     * Failed lookups are stored as null, so a host that cannot be resolved is not tried again
     * until clearResolvedHosts runs.
     */
    private val resolved = mutableMapOf<String, InetAddress?>()

    /**
     * Nodes that share a server and port get the same id, so measureAll probes only the first one
     * and returns one result for them.
     */
    fun idOf(node: MagicVpnNodeInfo): String = "${node.server}:${node.serverPort}"

    /**
     * Классифицируем узел по маршруту, через который его канал уходит.
     * Признаки: префикс адреса сервера, имя узла и транспорт.
     */
    enum class Route { RELAY, DIRECT, CDN, AUTO }

    /**
     * The checks run in order and the first match wins, so host "msk.a" with "CDN" in its name is
     * RELAY. The regex needs a dot after the code, so "de.a" is CDN but "dev.a" is not.
     */
    fun routeOf(node: MagicVpnNodeInfo): Route {
        val host = node.server.lowercase()
        val name = node.name.uppercase()
        return when {
            // auto.* — умный выбор маршрута
            host.startsWith("auto.") -> Route.AUTO
            // msk.* / ru.* — через релей
            host.startsWith("msk.") || host.startsWith("ru.") -> Route.RELAY
            // (de|fi|lv).* — через CDN
            Regex("^(de|fi|lv)\\.").containsMatchIn(host) -> Route.CDN
            name.contains("CDN") || node.transport.contains("WS", ignoreCase = true) -> Route.CDN
            else -> Route.DIRECT
        }
    }

    fun routeTitle(route: Route): String = when (route) {
        Route.RELAY -> "через Москву"
        Route.DIRECT -> "напрямую"
        Route.CDN -> "через Cloudflare"
        Route.AUTO -> "умный выбор"
    }

    /** Для игр годятся только маршруты RELAY и DIRECT. */
    fun goodForGames(route: Route): Boolean = route == Route.RELAY || route == Route.DIRECT

    /** Внешний узел: адрес не BriraVan либо соответствующая метка в имени. */
    fun isExternal(node: MagicVpnNodeInfo): Boolean {
        val host = node.server.lowercase()
        // && binds tighter than ||, so any non-blank host without either substring counts as
        // external even without a label. A blank host counts only through a marker in the name.
        return host.isNotBlank() && !host.contains("magicvpssub") && !host.contains("24magic-up")
            || node.name.uppercase().let {
                it.contains("ОБХОД") || it.contains("EXTERNAL") || it.contains("ВНЕШН")
            }
    }

    suspend fun measure(node: MagicVpnNodeInfo, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Int {
        val rawHost = node.server
        if (rawHost.isBlank()) return -1
        // Hysteria nodes ignore serverPort. Failed ports give -1 and are dropped, and the minimum
        // is kept: 443→-1, 8443→40, 8444→55 gives 40. The result is -1 if every port fails.
        return if (node.protocol.contains("HYSTERIA", ignoreCase = true) || node.transport.contains("HYSTERIA", ignoreCase = true)) {
            coroutineScope {
                UDP_HOST_PORTS
                    .map { port -> async(Dispatchers.IO) { tcpLatency(rawHost, port, timeoutMs) } }
                    .awaitAll()
                    .filter { it >= 0 }
                    .minOrNull() ?: -1
            }
        } else {
            tcpLatency(rawHost, node.serverPort, timeoutMs)
        }
    }

    suspend fun measureAll(nodes: List<MagicVpnNodeInfo>, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Map<String, Int> = coroutineScope {
        // Clearing first makes each batch resolve its hosts again instead of reusing old
        // addresses.
        clearResolvedHosts()
        nodes
            .filter { it.server.isNotBlank() && it.serverPort in 1..65535 }
            .distinctBy { idOf(it) }
            .map { node ->
                async(Dispatchers.IO) { idOf(node) to measure(node, timeoutMs) }
            }
            .awaitAll()
            .toMap()
    }

    private suspend fun addressOf(host: String): InetAddress? {
        return withContext(Dispatchers.IO) {
            synchronized(resolved) {
                // The lock is released before the lookup, so probes of different hosts never wait
                // on each other's DNS.
                if (resolved.containsKey(host)) return@withContext resolved[host]
            }
            val value = runCatching { InetAddress.getByName(host) }.getOrNull()
            synchronized(resolved) { resolved[host] = value }
            value
        }
    }

    fun clearResolvedHosts() {
        synchronized(resolved) { resolved.clear() }
    }

    private suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int = withContext(Dispatchers.IO) {
        if (port !in 1..65535) return@withContext -1
        val address = addressOf(host) ?: return@withContext -1
        // Timing starts after resolution, so DNS time is not counted.
        val started = System.nanoTime()
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(address, port), timeoutMs)
            }
            val elapsed = ((System.nanoTime() - started) / 1_000_000L).toInt()
            // A sub-millisecond connect becomes 1, not 0, so every success stays at least 1. A
            // timeout or refused connect throws, which gives -1.
            elapsed.coerceAtLeast(1)
        }.getOrDefault(-1)
    }
}
