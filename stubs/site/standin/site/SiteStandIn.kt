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
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SiteStandIn private constructor(private val server: HttpServer, private val executor: ExecutorService) :
    AutoCloseable {

    class Account internal constructor(val userId: Long, val loginCode: String, internal val username: String) {
        var balance = 0.0
            internal set
        internal var nick: String? = null
        internal val pushTokens = mutableListOf<String>()
        internal val claimDays = mutableListOf<String>()
    }

    class Sub internal constructor(val dbId: Long, val key: String, internal val userId: Long, internal val token: String) {
        internal var expiresAt = 0L
        var deviceLimit = 3
            internal set
        internal var upgradePrice = 50
        internal val devices = LinkedHashMap<String, Map<String, Any?>>()
    }

    private class Tariff(val id: Int, val months: Int, val price: Int, val displayOrder: Int?, val discount: Int?)
    private class Session(val userId: Long, var expiresAt: Long)
    private class Payment(val id: Long, val userId: Long, val amount: Int, val req: JsonObject) { var paid = false }
    private class Ticket(val id: Int, val userId: Long, val createdAt: String) {
        var status = "open"
        var updatedAt = createdAt
        val messages = mutableListOf<Pair<String, String>>()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"
    private val port = server.address.port
    private val gson = Gson()
    private val ids = AtomicLong(1)
    private val accounts = LinkedHashMap<Long, Account>()
    private val subs = LinkedHashMap<Long, Sub>()
    private val sessions = HashMap<String, Session>()
    private val tariffs = mutableListOf<Tariff>()
    private val promos = HashMap<String, Int>()
    private val usedPromos = HashSet<String>()
    private val payments = LinkedHashMap<Long, Payment>()
    private val tickets = LinkedHashMap<Int, Ticket>()
    private val notices = mutableListOf<Map<String, Any?>>()
    private val banners = mutableListOf<Map<String, Any?>>()
    private val awgLocations = mutableListOf<Map<String, Any?>>()
    private val files = java.util.concurrent.ConcurrentHashMap<String, Pair<ByteArray, Int>>()
    private var flashOffer: Map<String, Any?>? = null
    private var flashOfferEndsAt = 0L
    private var referralCampaign = emptyMap<String, Any?>()

    init {
        server.createContext("/") { ex ->
            try {
                // Files stream outside the lock: a slow one must not hold up the API.
                if (ex.requestURI.path.startsWith("/files/")) file(ex) else synchronized(this) { route(ex) }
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

    fun addTariff(months: Int, price: Int, displayOrder: Int? = null, discount: Int? = null): Int = synchronized(this) {
        (tariffs.size + 1).also { tariffs += Tariff(it, months, price, displayOrder, discount) }
    }

    fun addPromo(code: String, amount: Int) = synchronized(this) { promos[code.trim().uppercase()] = amount }

    fun addNotice(title: String, body: String): Long = synchronized(this) {
        ids.getAndIncrement().also { notices += mapOf("id" to it, "title" to title, "body" to body, "created_at" to stamp()) }
    }

    fun addBanner(
        id: String, title: String, text: String, buttonText: String? = null, buttonUrl: String? = null,
        buttonAction: String? = null, badge: String? = null,
    ) =
        synchronized(this) {
            banners += mapOf(
                "enabled" to true, "id" to id, "title" to title, "text" to text, "button_text" to buttonText,
                "button_action" to (buttonAction ?: if (buttonUrl != null) "url" else "close"), "button_url" to buttonUrl,
                "badge" to badge,
            )
        }

    /** A flash offer sent with the tariffs until endsAt (epoch ms); its remaining_seconds count down to it on each request. */
    fun setFlashOffer(title: String, description: String, endsAt: Long, offerType: String = "discount") = synchronized(this) {
        flashOffer = mapOf("title" to title, "description" to description, "offer_type" to offerType)
        flashOfferEndsAt = endsAt
    }

    /** A referral campaign sent with the profile, as its referral_* fields. */
    fun setReferralCampaign(inviteBonusRub: Int, percent: Int, bonusTitle: String, bonusLine: String, termsText: String) =
        synchronized(this) {
            referralCampaign = mapOf(
                "referral_campaign_enabled" to true, "referral_promo_enabled" to true, "referral_invite_bonus_rub" to inviteBonusRub,
                "referral_percent" to percent, "referral_bonus_title" to bonusTitle, "referral_bonus_line" to bonusLine,
                "referral_terms_text" to termsText,
            )
        }

    /** Serves bytes at the returned URL (files/<name>), with its length; bytesPerSecond > 0 trickles it out that slowly. */
    fun addFile(name: String, bytes: ByteArray, bytesPerSecond: Int = 0): String {
        files[name] = bytes to bytesPerSecond
        return baseUrl + "files/" + name
    }

    fun addAwgLocation(code: String, title: String, available: Boolean = true) = synchronized(this) {
        awgLocations += mapOf("code" to code, "title" to title, "host" to "127.0.0.1", "available" to available)
    }

    fun pushTokens(userId: Long): List<String> = synchronized(this) { accounts[userId]?.pushTokens?.toList().orEmpty() }

    fun expireSessions() = synchronized(this) { sessions.values.forEach { it.expiresAt = 0L } }

    /** For tests only: the payment behind [paymentUrl] is paid; the money lands and a subscription payment is spent. */
    fun markPaid(paymentUrl: String) = synchronized(this) {
        val payment = payments[paymentUrl.trimEnd('/').substringAfterLast('/').toLong()] ?: error("no payment $paymentUrl")
        if (payment.paid) return@synchronized
        payment.paid = true
        val account = accounts.getValue(payment.userId)
        account.balance += payment.amount
        if (payment.req.str("type") == "subscription") {
            val tariff = tariffs.first { it.id == payment.req.int("tariff_id") }
            val subId = payment.req.long("subscription_db_id")
            if (payment.req.str("mode") == "extend" && subId != null) extend(account, subId, tariff) else buy(account, tariff)
        }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        when {
            path.startsWith("sub/") -> subscription(ex, path.removePrefix("sub/"))
            path.startsWith("pay/") -> payPage(ex, path.removePrefix("pay/"))
            path.startsWith("api/mobile/") -> api(ex, path.removePrefix("api/mobile/"))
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

    // ---- site API ----

    private fun api(ex: HttpExchange, path: String) {
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .takeIf { it.isNotBlank() }?.let { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()
        val query = queryOf(ex)
        if (path == "auth" && method == "POST") return json(ex, auth(body.str("code").orEmpty()))
        if (path == "banners") return json(ex, mapOf("awg_banner" to true, "zapret_banner" to true, "banners" to banners))
        val token = query["token"] ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = sessions[token.orEmpty()]
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            return json(ex, mapOf("success" to false, "error" to "Сессия истекла, войдите снова"), 401)
        }
        val account = accounts.getValue(session.userId)
        val parts = path.split("/")
        val answer: Map<String, Any?> = when {
            path == "profile" -> profile(account)
            path == "devices" -> ownSub(account, query["subscription_db_id"]?.toLongOrNull()).let { sub ->
                if (sub == null) fail("Подписка не найдена") else ok(
                    "devices" to sub.devices.values.toList(), "limit" to sub.deviceLimit,
                    "count" to sub.devices.size, "upgrade_price" to sub.upgradePrice,
                )
            }
            path == "devices/upgrade" -> upgrade(account, ownSub(account, body.long("subscription_db_id")))
            path == "devices/reset" -> ownSub(account, body.long("subscription_db_id")).let { sub ->
                if (sub == null) fail("Подписка не найдена") else { sub.devices.clear(); ok() }
            }
            path == "tariffs" -> ok("tariffs" to tariffs.map {
                mapOf("id" to it.id, "months" to it.months, "price" to it.price, "discount" to it.discount, "display_order" to it.displayOrder)
            }, "flash_offer" to flashOffer?.let { offer ->
                val left = maxOf(0L, (flashOfferEndsAt - System.currentTimeMillis()) / 1000)
                offer + mapOf("active" to (left > 0), "remaining_seconds" to left)
            })
            path == "subscriptions/buy" -> tariffs.firstOrNull { it.id == body.int("tariff_id") }
                ?.let { if (account.balance < it.price) short(account, it.price) else { buy(account, it); ok() } }
                ?: fail("Тариф не найден")
            path == "subscriptions/extend" -> {
                val tariff = tariffs.firstOrNull { it.id == body.int("tariff_id") }
                val sub = ownSub(account, body.long("subscription_db_id"))
                when {
                    tariff == null -> fail("Тариф не найден")
                    sub == null -> fail("Подписка не найдена")
                    account.balance < tariff.price -> short(account, tariff.price)
                    else -> ok("message" to "Подписка продлена", "new_expiry_date" to date(extend(account, sub.dbId, tariff).expiresAt))
                }
            }
            path == "payments" -> payment(account, body)
            path == "promo" -> promo(account, query["code"].orEmpty())
            path == "referral" && method == "POST" -> referral(account, body.str("nick"))
            path == "referral" -> referral(account, null)
            path == "support" -> ok("items" to tickets.values.filter { it.userId == account.userId }.reversed().map { t ->
                mapOf(
                    "id" to t.id, "status" to t.status, "status_hint" to hint(t.status), "created_at" to t.createdAt,
                    "updated_at" to t.updatedAt, "media_count" to 0,
                    "problem_summary" to t.messages.first().second.lineSequence().first().take(80),
                    "message_preview" to t.messages.last().second.take(120),
                )
            })
            parts[0] == "support" -> ticket(account, parts[1].toIntOrNull(), parts.getOrNull(2), body)
            path == "diagnostic" -> {
                val text = body.str("text").orEmpty()
                if (text.isBlank()) fail("Пустой отчёт") else ok("request_id" to newTicket(account, "[${body.str("source")}] $text").id)
            }
            path == "notices" -> ok("notices" to notices)
            path == "awg-locations" -> ok("locations" to awgLocations)
            path == "reward-ad" -> reward(account)
            path == "push-token" -> { query["push_token"]?.takeIf { it.isNotBlank() }?.let { account.pushTokens += it }; ok() }
            else -> return json(ex, fail("Неизвестный метод"), 404)
        }
        json(ex, answer)
    }

    private fun auth(code: String): Map<String, Any?> {
        val clean = code.trim()
        val userId = accounts.values.firstOrNull { it.loginCode == clean }?.userId
            ?: subs.values.firstOrNull { clean.isNotEmpty() && clean.contains(it.token) }?.userId
            ?: return fail("Код недействителен или истек")
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(userId, System.currentTimeMillis() + 30 * DAY_MS)
        return ok("user_id" to userId, "session_token" to token)
    }

    private fun profile(account: Account) = ok(
        *referralCampaign.toList().toTypedArray(),
        "user_id" to account.userId, "username" to account.username, "balance" to account.balance,
        "referrals" to 0, "ref_earned" to 0.0, "ref_link" to refLink(account.userId.toString()),
        "subscriptions" to subs.values.filter { it.userId == account.userId }.map {
            mapOf(
                "subscription_db_id" to it.dbId, "sub_id" to it.token, "expiry" to stamp(it.expiresAt),
                "expiry_date" to date(it.expiresAt), "subscription_key" to it.key, "device_limit" to it.deviceLimit,
                "device_used" to it.devices.size, "device_used_known" to true, "device_limit_upgrade_price" to it.upgradePrice,
            )
        },
    )

    private fun upgrade(account: Account, sub: Sub?): Map<String, Any?> {
        if (sub == null) return fail("Подписка не найдена")
        val price = sub.upgradePrice.toDouble()
        if (account.balance < price) {
            return fail("Недостаточно средств на балансе: нужно ${sub.upgradePrice} ₽", "code" to "insufficient_balance",
                "price" to price, "balance" to account.balance, "required" to price - account.balance)
        }
        account.balance -= price
        sub.deviceLimit += 1
        return ok("price" to price, "balance" to account.balance, "old_limit" to sub.deviceLimit - 1,
            "new_limit" to sub.deviceLimit, "increment" to 1)
    }

    private fun buy(account: Account, tariff: Tariff): Sub {
        account.balance -= tariff.price
        return addSubscription(account.userId, days = tariff.months * 30)
    }

    private fun extend(account: Account, subDbId: Long, tariff: Tariff): Sub {
        val sub = subs.getValue(subDbId)
        account.balance -= tariff.price
        sub.expiresAt = maxOf(sub.expiresAt, System.currentTimeMillis()) + tariff.months * 30 * DAY_MS
        return sub
    }

    private fun short(account: Account, price: Int) =
        fail("Недостаточно средств на балансе: нужно $price ₽, на балансе ${account.balance.toInt()} ₽", "need_payment" to true)

    private fun payment(account: Account, req: JsonObject): Map<String, Any?> {
        val amount = when (req.str("type")) {
            "topup" -> req.int("amount") ?: 0
            "subscription" -> {
                val tariff = tariffs.firstOrNull { it.id == req.int("tariff_id") } ?: return fail("Тариф не найден")
                if (req.get("pay_shortfall_only")?.asBoolean == true) {
                    Math.ceil(tariff.price - account.balance).toInt()
                } else {
                    tariff.price
                }
            }
            else -> return fail("Неизвестный тип платежа")
        }
        if (amount <= 0) return fail("Укажите сумму")
        val id = ids.getAndIncrement()
        payments[id] = Payment(id, account.userId, amount, req)
        return ok("payment_url" to baseUrl + "pay/" + id, "payment_method" to req.int("payment_method"))
    }

    private fun payPage(ex: HttpExchange, id: String) {
        val payment = id.toLongOrNull()?.let(payments::get) ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        val state = if (payment.paid) "оплачен" else "ожидает оплаты"
        send(ex, 200, "text/html; charset=utf-8", "<html><body>Счёт №$id на ${payment.amount} ₽: $state</body></html>".toByteArray())
    }

    private fun promo(account: Account, raw: String): Map<String, Any?> {
        val code = raw.trim().uppercase()
        val amount = promos[code] ?: return fail("Промокод не найден")
        if (!usedPromos.add(code)) return fail("Промокод уже использован")
        account.balance += amount
        return ok("amount" to amount, "balance" to account.balance, "message" to "Начислено $amount ₽")
    }

    private fun referral(account: Account, nick: String?): Map<String, Any?> {
        var nickError: String? = null
        if (nick != null) {
            when {
                !Regex("[A-Za-z0-9_]{3,32}").matches(nick) -> nickError = "Ник: от 3 до 32 латинских букв, цифр или _"
                accounts.values.any { it !== account && it.nick.equals(nick, ignoreCase = true) } -> nickError = "Этот ник уже занят"
                else -> account.nick = nick
            }
        }
        return ok(
            "link" to refLink(account.userId.toString()), "nick" to account.nick,
            "nick_link" to account.nick?.let(::refLink), "nick_error" to nickError,
            "clicks" to 0, "invited" to 0, "paid" to 0, "earnings" to 0.0,
        )
    }

    private fun ticket(account: Account, id: Int?, action: String?, body: JsonObject): Map<String, Any?> {
        val t = id?.let(tickets::get)?.takeIf { it.userId == account.userId } ?: return fail("Обращение не найдено")
        when (action) {
            null -> return ok("request" to mapOf(
                "id" to t.id, "status" to t.status, "created_at" to t.createdAt, "updated_at" to t.updatedAt,
                "message_text" to t.messages.joinToString("\n\n") { it.second },
                "message_pretty" to t.messages.joinToString("\n\n") { "${it.first}: ${it.second}" }, "media_total" to 0,
            ))
            "reply" -> {
                val text = body.str("message").orEmpty().trim()
                if (t.status == "closed") return fail("Обращение закрыто")
                if (text.isEmpty()) return fail("Пустое сообщение")
                t.messages += "Вы (${body.str("device")})" to text
                t.status = "open"
                t.updatedAt = stamp()
                return ok("request_id" to t.id, "message" to "Сообщение отправлено")
            }
            "close" -> {
                t.status = "closed"
                t.updatedAt = stamp()
                return ok("request_id" to t.id, "message" to "Обращение закрыто")
            }
        }
        return fail("Неизвестный метод")
    }

    private fun newTicket(account: Account, text: String): Ticket =
        Ticket(tickets.size + 1, account.userId, stamp()).also {
            it.messages += "Вы" to text
            tickets[it.id] = it
        }

    private fun hint(status: String) = when (status) {
        "answered" -> "Есть ответ поддержки"
        "closed" -> "Обращение закрыто"
        else -> "Ждёт ответа поддержки"
    }

    private fun reward(account: Account): Map<String, Any?> {
        val today = date(System.currentTimeMillis())
        val claims = account.claimDays.count { it == today }
        if (claims >= REWARD_DAILY_LIMIT) {
            return fail("Лимит наград на сегодня исчерпан", "code" to "daily_limit",
                "claims_today" to claims, "daily_limit" to REWARD_DAILY_LIMIT, "claims_remaining" to 0)
        }
        val sub = subs.values.filter { it.userId == account.userId }.maxByOrNull { it.expiresAt }
            ?: return fail("Нет подписки для продления", "code" to "no_subscription")
        account.claimDays += today
        sub.expiresAt = maxOf(sub.expiresAt, System.currentTimeMillis()) + REWARD_MINUTES * 60_000L
        return ok("minutes_added" to REWARD_MINUTES, "new_expiry" to stamp(sub.expiresAt), "claims_today" to claims + 1,
            "daily_limit" to REWARD_DAILY_LIMIT, "claims_remaining" to REWARD_DAILY_LIMIT - claims - 1)
    }

    private fun ownSub(account: Account, dbId: Long?) = dbId?.let(subs::get)?.takeIf { it.userId == account.userId }

    private fun refLink(ref: String) = baseUrl + "r/" + ref

    private fun ok(vararg pairs: Pair<String, Any?>) = mapOf("success" to true, *pairs)

    private fun fail(error: String, vararg pairs: Pair<String, Any?>) = mapOf("success" to false, "error" to error, *pairs)

    private fun stamp(at: Long = System.currentTimeMillis()) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(at))

    private fun date(at: Long) = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(at))

    private fun JsonObject.str(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.int(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asInt

    private fun JsonObject.long(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asLong

    private fun json(ex: HttpExchange, answer: Map<String, Any?>, code: Int = 200) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())

    private fun file(ex: HttpExchange) {
        val (bytes, rate) = files[ex.requestURI.path.removePrefix("/files/")]
            ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        if (rate <= 0) return send(ex, 200, "application/octet-stream", bytes)
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        val chunk = maxOf(1, rate / 4)
        ex.responseBody.use { out ->
            for (at in bytes.indices step chunk) {
                out.write(bytes, at, minOf(chunk, bytes.size - at))
                out.flush()
                Thread.sleep(250)
            }
        }
    }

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
        private const val REWARD_MINUTES = 10
        private const val REWARD_DAILY_LIMIT = 3

        fun start(): SiteStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "site-standin").apply { isDaemon = true } }
            server.executor = executor
            return SiteStandIn(server, executor)
        }
    }
}
