// Stand-in for the provider's site: its subscription server (/sub/<token>) and its mobile site API
// (api/mobile/...), both served in memory on 127.0.0.1 for tests and the local start. The app reaches
// it through data/api/ApiFactory when the JVM system property magic.api.url points here.
package standin.site

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SiteStandIn private constructor(private val server: HttpServer, private val executor: ExecutorService) :
    AutoCloseable {

    class Account internal constructor(val userId: Long, val loginCode: String, internal val username: String) {
        internal var balance = 0.0
    }

    class Sub internal constructor(val dbId: Long, val key: String, internal val userId: Long, internal val token: String) {
        internal var expiresAt = 0L
        internal var deviceLimit = 3
        internal var upgradePrice = 50
        internal val devices = LinkedHashMap<String, Map<String, Any?>>()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"
    private val port = server.address.port
    private val gson = Gson()
    private val ids = AtomicLong(1)
    private val accounts = LinkedHashMap<Long, Account>()
    private val subs = LinkedHashMap<Long, Sub>()

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (t: Throwable) {
                send(ex, 500, "text/plain", (t.message ?: t.toString()).toByteArray())
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    fun createAccount(username: String, balance: Double = 0.0): Account = synchronized(this) {
        val id = ids.getAndIncrement()
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        Account(id, code, username).also {
            it.balance = balance
            accounts[id] = it
        }
    }

    fun addSubscription(userId: Long, days: Int = 30, deviceLimit: Int = 3, upgradePrice: Int = 50): Sub =
        synchronized(this) {
            val token = UUID.randomUUID().toString().replace("-", "")
            Sub(ids.getAndIncrement(), baseUrl + "sub/" + token, userId, token).also {
                it.expiresAt = System.currentTimeMillis() + days * DAY_MS
                it.deviceLimit = deviceLimit
                it.upgradePrice = upgradePrice
                subs[it.dbId] = it
            }
        }

    fun devices(subDbId: Long): List<String> = synchronized(this) { subs[subDbId]?.devices?.keys?.toList().orEmpty() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        when {
            path.startsWith("sub/") -> subscription(ex, path.removePrefix("sub/"))
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    // ---- subscription server ----

    private fun subscription(ex: HttpExchange, token: String) {
        val sub = subs.values.firstOrNull { it.token == token }
            ?: return send(ex, 404, "text/plain", "unknown subscription".toByteArray())
        val hwid = ex.requestHeaders.getFirst("x-hwid").orEmpty()
        if (hwid.isNotBlank()) {
            val known = sub.devices[hwid]
            if (known == null && sub.devices.size >= sub.deviceLimit) {
                ex.responseHeaders.add("X-Hwid-Max-Devices-Reached", "true")
                ex.responseHeaders.add("X-Hwid-Limit", sub.deviceLimit.toString())
                return send(ex, 200, "text/plain", ByteArray(0))
            }
            val now = System.currentTimeMillis() / 1000
            val h = ex.requestHeaders
            sub.devices[hwid] = mapOf(
                "hwid" to hwid,
                "first_seen" to ((known?.get("first_seen") as Long?) ?: now),
                "last_seen" to now,
                "device_os" to h.getFirst("x-device-os"),
                "os_version" to h.getFirst("x-ver-os"),
                "device_model" to h.getFirst("x-device-model"),
                "user_agent" to h.getFirst("User-Agent"),
            )
        }
        val body = if (sub.expiresAt < System.currentTimeMillis()) "" else links(sub).joinToString("\n")
        val base64 = queryOf(ex)["format"] == "base64"
        val out = if (base64) Base64.getEncoder().encodeToString(body.toByteArray()) else body
        ex.responseHeaders.add("Subscription-Userinfo", "upload=0; download=0; total=0; expire=${sub.expiresAt / 1000}")
        send(ex, 200, "text/plain; charset=utf-8", out.toByteArray())
    }

    private fun links(sub: Sub): List<String> {
        val id = UUID.nameUUIDFromBytes(sub.token.toByteArray()).toString()
        val pass = sub.token.take(16)
        val at = "127.0.0.1:$port"
        val ssUser = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:$pass".toByteArray())
        return listOf(
            "vless://$id@$at?security=reality&type=tcp&flow=xtls-rprx-vision&sni=www.example.com&fp=chrome" +
                "&pbk=${pass}pbk&sid=ab12#" + label("🇩🇪 Germany, Frankfurt VLESS"),
            "hysteria2://$pass@$at?sni=www.example.com&insecure=1#" + label("🇫🇮 Finland, Helsinki HY2"),
            "trojan://$pass@$at?security=tls&type=ws&path=%2Fws&sni=www.example.com#" +
                label("🇩🇪 Germany, Frankfurt Trojan"),
            "tuic://$id:$pass@$at?congestion_control=bbr&sni=www.example.com#" + label("🇱🇻 Latvia, Riga TUIC"),
            "ss://$ssUser@$at#" + label("🇳🇱 Netherlands, Haarlem SS"),
        )
    }

    private fun label(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    // ---- plumbing ----

    private fun queryOf(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000

        fun start(): SiteStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "site-standin").apply { isDaemon = true } }
            server.executor = executor
            return SiteStandIn(server, executor)
        }
    }
}
