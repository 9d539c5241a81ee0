/*
 * Turns a VPN subscription, given as a URL or as pasted share links, into a sing-box JSON config
 * that the platform's libbox accepts. The body is fetched or taken inline, then split into vless,
 * hysteria2, trojan, tuic and ss links. Each link is parsed into a MagicOutbound, extra
 * compatibility copies are added, and tags are made unique. The list is then filtered and ordered
 * by the preferred location. buildFirstValidConfig assembles configs with buildSingBoxConfig and
 * checks each one, relaxing object-wide flags step by step until one is accepted. State is shared
 * across calls through the volatile settings set by callers and through chainHops, which
 * parseVless fills and buildSingBoxConfig reads. Links must therefore be parsed before the config
 * that uses their chain hops is built.
 */
package com.briravan.sub.vpn

import android.net.Uri
import android.util.Base64
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every field below is shared by all callers and threads. The volatile settings are
 * read at build time, not captured per call.
 */
object MagicVpnConfigBuilder {
    /**
     * isDirectNodeLink drops links to the listed direct-node hosts unless they use exactly this
     * port.
     */
    private const val DPI_BYPASS_PORT = 8880
    /**
     * Prefix of the tags given to chain hop outbounds. outboundsForUrltest and buildSingBoxConfig
     * recognise a chained node because its detour starts with this prefix.
     */
    private const val CHAIN_HOP_PREFIX = "\u26D3 "

    /**
     * When true, buildSingBoxConfig adds a route-options rule that turns on TLS fragmentation with
     * a fallback delay, for the rules after it.
     */
    @Volatile var tlsFragmentEnabled = false
    /**
     * When true, the UNBLOCK_SERVICE_DOMAINS list is routed through the auto outbound and resolved
     * through proxy-dns. When false, no rule is emitted at all, because the suffix array stays
     * empty.
     */
    @Volatile var unblockServicesEnabled = true

    /**
     * Maps a hop tag (CHAIN_HOP_PREFIX plus the chained node's display name) to a copy of the
     * hop's outbound JSON. parseVless writes it and buildSingBoxConfig copies entries into the
     * config. A later parse under the same tag replaces the earlier entry.
     */
    private val chainHops = ConcurrentHashMap<String, JSONObject>()

    // Закреплённая нода «умной локации».
    private const val SMART_LOCATION_UUID = "00000000-0000-0000-0000-000000000000"
    /**
     * Together with SMART_LOCATION_UUID, these identify the pinned smart-location node.
     * isPinnedSmartLocationLink and isPinnedSmartLocationOutbound need all three to match, and a
     * link without a port counts as 443.
     */
    private const val SMART_LOCATION_HOST = "203.0.113.10"
    private const val SMART_LOCATION_PORT = 24289

    /**
     * Paths to local binary rule-set files. Null or blank means that rule set is left out.
     */
    @Volatile var ruGeositeRuleSetPath: String? = null

    @Volatile var ruGovGeositeRuleSetPath: String? = null

    @Volatile var ruGeoipRuleSetPath: String? = null

    @Volatile var byGeoipRuleSetPath: String? = null

    @Volatile var gamesGeositeRuleSetPath: String? = null

    /**
     * Matched as domain_suffix, so every subdomain of each entry is routed through the proxy when
     * unblockServicesEnabled is on.
     */
    private val UNBLOCK_SERVICE_DOMAINS = listOf(
        "chatgpt.com", "openai.com", "oaistatic.com", "oaiusercontent.com",
        "claude.ai", "anthropic.com",
        "gemini.google.com", "aistudio.google.com", "makersuite.google.com",
        "character.ai", "perplexity.ai", "midjourney.com", "huggingface.co", "notion.so", "figma.com",
        "netflix.com", "nflxvideo.net", "nflximg.net", "nflxext.com",
        "spotify.com", "scdn.co", "spotifycdn.com",
        "paypal.com", "paypalobjects.com",
        "github.com", "githubusercontent.com", "githubassets.com",
        "disneyplus.com",
    )

    /**
     * Read only together with the adBlock flag. A non-blank path adds a local binary rule_set to
     * the route, plus a DNS rule that answers its domains from block-dns.
     */
    @Volatile var adBlockRuleSetPath: String? = null

    /**
     * Probe URL for both urltest groups. It is public, so other code can probe the same endpoint.
     */
    const val HEALTHCHECK_URL = "https://www.youtube.com/generate_204"
    /**
     * Health-check period for the urltest groups, in sing-box duration syntax.
     */
    private const val HEALTHCHECK_INTERVAL = "3m"
    /**
     * Upper bound on how many nodes outboundsForUrltest puts into the auto-selection group. Longer
     * lists are thinned by transport first.
     */
    private const val URLTEST_GROUP_MAX = 8
    /**
     * MTU used when the compatibility mode names no size, including the default "standard".
     */
    private const val DEFAULT_TUN_MTU = 1360
    private const val COMPAT_TUN_MTU = 1280
    private const val SPEED_TUN_MTU = 9000
    /**
     * Tags for the local rule sets. The rule_set references in DNS and route rules must use the
     * same strings as the definitions.
     */
    private const val RU_GEOSITE_TAG = "geosite-ru"
    private const val RU_GOV_TAG = "geosite-gov-ru"
    private const val RU_GEOIP_TAG = "geoip-ru"
    private const val BY_GEOIP_TAG = "geoip-by"
    private const val ADBLOCK_RULE_SET_TAG = "geosite-ads"
    private const val GAMES_TAG = "geosite-games"

    /**
     * Relaxation flags. buildFirstValidConfig changes them one by one while searching for an
     * accepted config, and its finally block restores these defaults. This one adds
     * interrupt_exist_connections=false to the urltest groups.
     */
    @Volatile private var keepConnectionsOnSwitch = true

    /**
     * Adds store_selected to the cache_file block in cacheFileJson.
     */
    @Volatile private var rememberSelected = false

    /**
     * Adds independent_cache to the DNS block.
     */
    @Volatile private var dnsIndependentCache = true

    @Volatile private var plainDns = false

    @Volatile var fastDnsEnabled: Boolean = false

    /**
     * Shared subscription client. Host names resolve through MagicDns. It keeps up to 6 idle
     * connections for 5 minutes, and a whole call is cut off after 45 s, even if the connect (12
     * s) and read (30 s) limits are not hit.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(MagicDns)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Runs the blocking fetch and libbox validation on the IO dispatcher. Parsing and config
     * errors, including DeviceLimitException, propagate to the caller.
     */
    suspend fun buildFromSubscriptionUrl(
        subscriptionUrl: String,
        preferredLocation: String? = null,
        adaptiveMode: Boolean = true,
        russianBypass: Boolean = true,
        adBlock: Boolean = false,
        compatibilityMode: String = "standard",
        dnsMode: String = "cloudflare",
        cachedSubscriptionBody: String = "",
        preferCachedSubscription: Boolean = false,
        onSubscriptionBodyLoaded: ((String) -> Unit)? = null,
        deviceHeaders: Map<String, String> = emptyMap(),
    ): MagicVpnProfileConfig = withContext(Dispatchers.IO) {
        buildFromSubscriptionUrlBody(
            subscriptionUrl = subscriptionUrl,
            cachedSubscriptionBody = cachedSubscriptionBody,
            preferCachedSubscription = preferCachedSubscription,
            onSubscriptionBodyLoaded = onSubscriptionBodyLoaded,
            deviceHeaders = deviceHeaders,
            preferredLocation = preferredLocation,
            adaptiveMode = adaptiveMode,
            russianBypass = russianBypass,
            adBlock = adBlock,
            compatibilityMode = compatibilityMode,
            dnsMode = dnsMode,
        )
    }

    /**
     * Lists the parsed nodes without building a config. The network call runs on the IO
     * dispatcher.
     */
    suspend fun listNodesFromSubscriptionUrl(
        subscriptionUrl: String,
        deviceHeaders: Map<String, String> = emptyMap(),
    ): List<MagicVpnNodeInfo> = withContext(Dispatchers.IO) {
        listNodesFromSubscriptionUrlBody(subscriptionUrl, deviceHeaders)
    }

    /**
     * Pipeline: body, then links, then parsed outbounds, then location filter and ordering, then
     * the first config libbox accepts. The profile is named "MAGIC Auto" when more than one node
     * survives, otherwise after that node. probeCount is the size after the urltest cap, so 12
     * nodes give nodesCount 12 and probeCount 8.
     */
    private fun buildFromSubscriptionUrlBody(
        subscriptionUrl: String,
        cachedSubscriptionBody: String,
        preferCachedSubscription: Boolean,
        onSubscriptionBodyLoaded: ((String) -> Unit)?,
        deviceHeaders: Map<String, String>,
        preferredLocation: String?,
        adaptiveMode: Boolean,
        russianBypass: Boolean,
        adBlock: Boolean,
        compatibilityMode: String,
        dnsMode: String,
    ): MagicVpnProfileConfig {
        // Pasted links skip the network. Otherwise fetchSubscription may serve or refresh the
        // cached body.
        val body = subscriptionBody(subscriptionUrl) { url ->
            fetchSubscription(url, cachedSubscriptionBody, preferCachedSubscription, onSubscriptionBodyLoaded, deviceHeaders)
        }
        val links = parseSubscriptionLinks(body)
        // Fails early with an IllegalStateException when neither plain nor Base64 parsing found a
        // link.
        check(links.isNotEmpty()) { "Подписка пуста: в ней нет ни одного ключа" }
        // Filtering runs first, so the ordering only sees nodes allowed by the preference. A
        // single node is chosen from this order as outbounds.first() below.
        val outbounds = prioritizeOutbounds(
            selectOutboundsForPreference(subscriptionOutbounds(links), preferredLocation),
            preferredLocation,
        )
        val configJson = buildFirstValidConfig(
            selectedLinks = selectLinksForPreference(links, preferredLocation),
            outbounds = outbounds,
            adaptiveMode = adaptiveMode,
            russianBypass = russianBypass,
            adBlock = adBlock,
            compatibilityMode = compatibilityMode,
            dnsMode = dnsMode,
        )
        // outbounds is never empty here: the links check passed, and the selection falls back to
        // the full list rather than returning nothing.
        return MagicVpnProfileConfig(
            name = if (outbounds.size > 1) "MAGIC Auto" else outbounds.first().tag,
            configJson = configJson,
            nodesCount = outbounds.size,
            probeCount = outboundsForUrltest(outbounds).size,
        )
    }

    /**
     * The same parsing as the build path, including compatibility copies and " #n" tags. Any
     * parser exception on one malformed link propagates and ends the whole listing.
     */
    private fun listNodesFromSubscriptionUrlBody(subscriptionUrl: String, deviceHeaders: Map<String, String>): List<MagicVpnNodeInfo> {
        val body = subscriptionBody(subscriptionUrl) { url -> fetchSubscription(url, deviceHeaders = deviceHeaders) }
        // The protocol comes out uppercased from the JSON type, and the port reads as 0 if
        // missing, which parsed outbounds never are.
        return subscriptionOutbounds(parseSubscriptionLinks(body)).map { outbound ->
            MagicVpnNodeInfo(
                name = outbound.tag,
                protocol = outbound.json.optString("type").uppercase(),
                transport = transportLabel(outbound),
                server = outbound.json.optString("server"),
                serverPort = outbound.json.optInt("server_port", 0),
            )
        }
    }

    // Ссылки, вставленные вместо URL, берутся как есть; иначе подписка загружается.
    private fun subscriptionBody(subscriptionUrl: String, fetch: (String) -> String): String =
        if (looksLikeInlineSubscription(subscriptionUrl)) {
            subscriptionUrl.trim()
        } else {
            // The input is unwrapped from deep-link forms and percent-decoded before it is used as
            // a URL.
            fetch(normalizeSubscriptionUrl(subscriptionUrl))
        }

    // Разбор ссылок по схеме, варианты совместимости и уникальные теги.
    private fun subscriptionOutbounds(links: List<String>): List<MagicOutbound> {
        // Dispatch is by scheme, case-insensitively. extractLinks only keeps six schemes, so the
        // else branch receives ss links. index is the 1-based position in the link list, used in
        // fallback labels.
        val parsed = links.mapIndexed { index, link ->
            when (link.substringBefore("://").lowercase()) {
                "vless" -> parseVless(link, index + 1)
                "hysteria2", "hy2" -> parseHysteria2(link, index + 1)
                "trojan" -> parseTrojan(link, index + 1)
                "tuic" -> parseTuic(link, index + 1)
                else -> parseShadowsocks(link, index + 1)
            }
        }
        // Each node's compatibility copies follow it directly. Tags are deduplicated only after
        // the copies exist, because copies can collide with other nodes' names.
        return uniquifyOutbounds(parsed.flatMap { withCompatibilityVariants(it) })
    }

    fun normalizeSubscriptionUrl(raw: String): String {
        var value = raw.trim()
        if (value.startsWith("happ://add/", ignoreCase = true)) {
            value = value.substringAfter("happ://add/")
        }
        // The query parameter is read through Uri, which already decodes it, so the final
        // Uri.decode only affects values still encoded after that.
        if (value.contains("/connect?url=", ignoreCase = true)) {
            val uri = Uri.parse(value)
            value = uri.getQueryParameter("url") ?: value
            if (value.startsWith("happ://add/", ignoreCase = true)) {
                value = value.substringAfter("happ://add/")
            }
        }
        return Uri.decode(value).trim()
    }

    /**
     * Returns the subscription text. A non-blank cached body wins outright when preferCached is
     * set. Otherwise the server is asked, and onBodyLoaded receives every non-blank fresh body so
     * the caller can update its cache. Any failure other than a device limit falls back to the
     * cache when it is non-blank. A successful but empty response returns "" without using the
     * cache.
     */
    fun fetchSubscription(
        url: String,
        cachedBody: String = "",
        preferCached: Boolean = false,
        onBodyLoaded: ((String) -> Unit)? = null,
        deviceHeaders: Map<String, String> = emptyMap(),
    ): String {
        val cached = cachedBody.trim()
        // Trimming first makes a cache of only whitespace count as absent, both here and in the
        // fallback.
        if (preferCached && cached.isNotBlank()) return cached
        return runCatching {
            val request = Request.Builder()
                .url(withChainParam(url))
                .header("User-Agent", "MAGIC-Android/1.0 sing-box")
                .apply {
                    // Blank header values are skipped instead of being sent empty.
                    deviceHeaders.forEach { (key, value) ->
                        if (value.isNotBlank()) header(key, value)
                    }
                }
                .build()
            // use closes the response on every path, including the throw below.
            httpClient.newCall(request).execute().use { response ->
                if (response.header("X-Hwid-Max-Devices-Reached").equals("true", ignoreCase = true) ||
                    response.header("X-Device-Limit").equals("reached", ignoreCase = true)
                ) {
                    val max = response.header("X-Hwid-Limit")
                        ?: response.header("X-Device-Limit-Max")
                    throw DeviceLimitException(max?.toIntOrNull() ?: 0)
                }
                // The device-limit check runs before the status check, so a limit signalled with
                // an error code still raises DeviceLimitException.
                check(response.isSuccessful) { "Сервер подписки вернул HTTP ${response.code}" }
                response.body?.string().orEmpty().trim().also { body ->
                    if (body.isNotBlank()) onBodyLoaded?.invoke(body)
                }
            }
        }.getOrElse {
            // DeviceLimitException is rethrown even when a cache exists, so the user sees the
            // limit instead of stale keys.
            if (it is DeviceLimitException || cached.isBlank()) throw it
            cached
        }
    }

    /**
     * Adds chain=1 to URLs whose path contains "/sub/" and that carry no chain parameter yet; a
     * path /sub/t becomes /sub/t?chain=1. Other URLs, and any that fail to parse, pass through
     * unchanged.
     */
    private fun withChainParam(url: String): String = runCatching {
        val uri = Uri.parse(url)
        if (uri.path?.contains("/sub/") == true && uri.getQueryParameter("chain") == null) {
            uri.buildUpon().appendQueryParameter("chain", "1").build().toString()
        } else {
            url
        }
    }.getOrDefault(url)

    /**
     * True when the text begins with a supported scheme or any line does, case-insensitively.
     * Pasted multi-line lists with comments or headers before the first link are treated as inline
     * too.
     */
    fun looksLikeInlineSubscription(value: String): Boolean {
        val link = value.trim()
        return link.startsWith("vless://", true) ||
            link.startsWith("trojan://", true) ||
            link.startsWith("tuic://", true) ||
            link.startsWith("hysteria2://", true) ||
            link.startsWith("hy2://", true) ||
            link.startsWith("ss://", true) ||
            link.lineSequence().any {
                val trimmed = it.trim()
                trimmed.startsWith("vless://", true) ||
                    trimmed.startsWith("hysteria2://", true) ||
                    trimmed.startsWith("hy2://", true) ||
                    trimmed.startsWith("trojan://", true) ||
                    trimmed.startsWith("tuic://", true) ||
                    trimmed.startsWith("ss://", true)
            }
    }

    /**
     * Tries plain text first. Otherwise the body, with line breaks removed, is decoded as Base64
     * and searched again. Undecodable input yields an empty list rather than an exception.
     */
    fun parseSubscriptionLinks(rawBody: String): List<String> {
        val body = rawBody.trim()
        val direct = extractLinks(body)
        if (direct.isNotEmpty()) return direct

        val decoded = runCatching {
            Base64.decode(body.replace("\n", "").replace("\r", ""), Base64.DEFAULT)
                .toString(Charsets.UTF_8)
        }.getOrNull()

        return decoded?.let { extractLinks(it) }.orEmpty()
    }

    /**
     * Combines whole lines that start with a scheme with links found anywhere in the text by the
     * regex, so links inside JSON or HTML are still picked up. Line results come first. distinct
     * keeps the first copy, and links to direct nodes are removed last.
     */
    private fun extractLinks(text: String): List<String> {
        val lines = text
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .filter {
                it.startsWith("vless://", ignoreCase = true) ||
                    it.startsWith("hysteria2://", ignoreCase = true) ||
                    it.startsWith("hy2://", ignoreCase = true) ||
                    it.startsWith("trojan://", ignoreCase = true) ||
                    it.startsWith("tuic://", ignoreCase = true) ||
                    it.startsWith("ss://", ignoreCase = true)
            }
            .toList()

        // A match stops at whitespace, quotes or angle brackets. trimEnd then strips any run of
        // trailing punctuation, so a match ending in "]," loses both characters.
        val linkRegex = Regex("""(?i)(?:vless|hysteria2|hy2|trojan|tuic|ss)://[^\s"'<>]+""")
        val regexLinks = linkRegex.findAll(text)
            .map { it.value.trim().trimEnd(',', ';', ']', '}', ')') }
            .toList()

        return (lines + regexLinks)
            .distinct()
            .filterNot { isDirectNodeLink(it) }
    }

    /**
     * Full-host, case-insensitive pattern for direct node hosts.
     */
    private val directNodeHostRegex =
        Regex(
            """^(server[a-z0-9-]*node\.service-a\.example|(de1|lv1|fi1)\.service-e\.example)$""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * A link is treated as direct when its decoded label contains the word "прямой" in any case.
     * It is also direct when its host matches the pattern and the port is not DPI_BYPASS_PORT,
     * which includes an absent port (-1). Links that fail URI parsing are kept.
     */
    private fun isDirectNodeLink(link: String): Boolean {
        if (decodeUrlSafe(link.substringAfter("#", "")).contains("прямой", ignoreCase = true)) return true
        return runCatching {
            val uri = URI(link.substringBefore("#"))
            val host = uri.host.orEmpty()
            directNodeHostRegex.matches(host) && uri.port != DPI_BYPASS_PORT
        }.getOrDefault(false)
    }

    /**
     * Builds a sing-box vless outbound from a share link. The host and percent-decoded user info
     * are required, and the port defaults to 443. TLS is added only for security=tls or reality.
     * Only ws, httpupgrade and grpc produce a transport block. The tag is replaced by the display
     * name, and an mvchain parameter turns the node into one chained through a separately parsed
     * hop.
     */
    fun parseVless(link: String, index: Int): MagicOutbound {
        val raw = link.trim()
        val withoutFragment = raw.substringBefore("#")
        val label = decodeUrlSafe(raw.substringAfter("#", ""))
            .ifBlank { "MAGIC VLESS $index" }
        // java.net.URI throws on syntax errors. It leaves host null for names it cannot parse as a
        // server authority, such as ones with underscores, and the next line then throws.
        val uri = URI(withoutFragment)
        val query = parseQuery(uri.rawQuery)

        val host = uri.host ?: throw IllegalStateException("VLESS: host не найден")
        val uuid = uri.rawUserInfo?.let(::decodeUrlSafe)
            ?: throw IllegalStateException("VLESS: UUID не найден")
        val port = if (uri.port > 0) uri.port else 443
        // Both values are lowercased, so security=REALITY and type=WS are recognised.
        val security = query["security"].orEmpty().lowercase()
        val transportType = query["type"].orEmpty().lowercase()

        val outbound = JSONObject().apply {
            put("type", "vless")
            put("tag", label)
            put("server", host)
            put("server_port", port)
            put("uuid", uuid)

            // flow is kept only for plain TCP. It is dropped when any transport type other than
            // tcp is named.
            query["flow"]
                ?.takeIf { it.isNotBlank() && (transportType.isBlank() || transportType == "tcp") }
                ?.let { put("flow", it) }

            if (security == "tls" || security == "reality") {
                // The transport type is passed so buildTls can default ALPN to h2 for grpc.
                put("tls", buildTls(query, host, reality = security == "reality", network = transportType))
            }

            when (transportType) {
                "ws" -> put(
                    "transport",
                    JSONObject().apply {
                        put("type", "ws")
                        query["path"].orEmpty().takeIf { it.isNotBlank() }?.let { put("path", it) }
                        query["host"].orEmpty().takeIf { it.isNotBlank() }?.let {
                            put("headers", JSONObject().put("Host", it))
                        }
                    },
                )
                "httpupgrade" -> put(
                    "transport",
                    JSONObject().apply {
                        put("type", "httpupgrade")
                        query["path"].orEmpty().takeIf { it.isNotBlank() }?.let { put("path", it) }
                        query["host"].orEmpty().takeIf { it.isNotBlank() }?.let { put("host", it) }
                    },
                )
                "grpc" -> put(
                    "transport",
                    JSONObject().apply {
                        put("type", "grpc")
                        // Several spellings of the key are accepted, and the first non-blank one
                        // wins. Without any of them the copy from withCompatibilityVariants
                        // supplies one.
                        firstValue(query, "serviceName", "service", "grpcServiceName")
                            .takeIf { it.isNotBlank() }
                            ?.let { put("service_name", it) }
                        // The authority falls back to the host parameter when no explicit
                        // authority key is present.
                        firstValue(query, "authority", "grpcAuthority", "host")
                            .takeIf { it.isNotBlank() }
                            ?.let { put("authority", it) }
                    },
                )
            }

        }

        // The final tag must be set before the hop is registered, because the hop tag is derived
        // from it.
        val displayName = buildDisplayName(label, index, outbound)
        outbound.put("tag", displayName)

        query["mvchain"]?.takeIf { it.isNotBlank() }?.let { mv ->
            runCatching {
                // Restores Base64 padding that share links usually omit. A 10-character value gets
                // (4 - 2) % 4 = 2 "=" and a 12-character one gets none.
                val padded = mv + "=".repeat((4 - mv.length % 4) % 4)
                val hopLink = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP).toString(Charsets.UTF_8)
                // The hop is parsed as VLESS with the same index. If the hop link has its own
                // mvchain, it registers a further hop the same way.
                val hop = parseVless(hopLink, index)
                val hopTag = CHAIN_HOP_PREFIX + displayName
                // A reserialized copy is stored under the prefixed tag, so the hop's own
                // display-name tag never appears in the config.
                chainHops[hopTag] = JSONObject(hop.json.toString()).put("tag", hopTag)
                outbound.put("detour", hopTag)
            }.onFailure {
                MagicLog.e("vpn", "Белые списки: прыжок не разобран: ${it.message}")
            }
        }

        return MagicOutbound(tag = displayName, json = outbound)
    }

    /**
     * Builds a hysteria2 outbound. The hy2 scheme is rewritten first so URI sees one form. TLS is
     * always on and never uses uTLS, and obfs is added only when both its type and its password
     * are given.
     */
    fun parseHysteria2(link: String, index: Int): MagicOutbound {
        val raw = link.trim().replaceFirst("hy2://", "hysteria2://", ignoreCase = true)
        val withoutFragment = raw.substringBefore("#")
        val label = decodeUrlSafe(raw.substringAfter("#", ""))
            .ifBlank { "MAGIC HY2 $index" }
        val uri = URI(withoutFragment)
        val query = parseQuery(uri.rawQuery)

        val host = uri.host ?: throw IllegalStateException("HY2: host не найден")
        // userInfo is the decoded form, unlike the raw user info taken for VLESS, so a
        // percent-encoded password is used decoded.
        val password = uri.userInfo
            ?: throw IllegalStateException("HY2: пароль не найден")
        val port = if (uri.port > 0) uri.port else 443

        val outbound = JSONObject().apply {
            put("type", "hysteria2")
            put("tag", label)
            put("server", host)
            put("server_port", port)
            put("password", password)
            put("tls", buildTls(query, host, reality = false, utls = false))

            val obfuscation = query["obfs"].orEmpty()
            // Both hyphen and underscore spellings of the password key are accepted.
            val obfuscationPassword = query["obfs-password"] ?: query["obfs_password"]
            if (obfuscation.isNotBlank() && !obfuscationPassword.isNullOrBlank()) {
                put(
                    "obfs",
                    JSONObject().apply {
                        put("type", obfuscation)
                        put("password", obfuscationPassword)
                    },
                )
            }
        }

        val displayName = buildDisplayName(label, index, outbound)
        outbound.put("tag", displayName)
        return MagicOutbound(tag = displayName, json = outbound)
    }

    /**
     * Builds a tuic outbound from user info of the form uuid:password. Without a colon the
     * password is empty, and only a blank uuid is rejected.
     */
    fun parseTuic(link: String, index: Int): MagicOutbound {
        val raw = link.trim()
        val withoutFragment = raw.substringBefore("#")
        val label = decodeUrlSafe(raw.substringAfter("#", ""))
            .ifBlank { "MAGIC TUIC $index" }
        val uri = URI(withoutFragment)
        val query = parseQuery(uri.rawQuery)

        val host = uri.host ?: throw IllegalStateException("TUIC: host не найден")
        val credentials = uri.userInfo.orEmpty()
        val uuid = credentials.substringBefore(":")
        val password = credentials.substringAfter(":", "")
        check(uuid.isNotBlank()) { "TUIC: uuid не найден" }

        val port = if (uri.port > 0) uri.port else 443

        // TLS never uses uTLS here, and ALPN becomes h3 when the link names none.
        val tls = buildTls(query, host, reality = false, utls = false)
        if (!tls.has("alpn")) tls.put("alpn", JSONArray().put("h3"))

        val outbound = JSONObject().apply {
            put("type", "tuic")
            put("tag", label)
            put("server", host)
            put("server_port", port)
            put("uuid", uuid)
            put("password", password)
            // Congestion control defaults to bbr and UDP relay mode to native when the link leaves
            // them blank.
            put("congestion_control", query["congestion_control"].orEmpty().ifBlank { "bbr" })
            put("udp_relay_mode", query["udp_relay_mode"].orEmpty().ifBlank { "native" })
            // Either flag spelling with the value "1" enables the zero-RTT handshake. Any other
            // value leaves the key absent.
            if (query["reduce_rtt"] == "1" || query["zero_rtt_handshake"] == "1") {
                put("zero_rtt_handshake", true)
            }
            put("tls", tls)
        }

        val displayName = buildDisplayName(label, index, outbound)
        outbound.put("tag", displayName)
        return MagicOutbound(tag = displayName, json = outbound)
    }

    /**
     * Builds a trojan outbound. TLS is added only when security is tls or reality, so a link
     * without that parameter produces a plain connection. Transports are limited to grpc (service
     * name only) and ws, and any other type value is ignored.
     */
    fun parseTrojan(link: String, index: Int): MagicOutbound {
        val raw = link.trim()
        val withoutFragment = raw.substringBefore("#")
        val label = decodeUrlSafe(raw.substringAfter("#", ""))
            .ifBlank { "MAGIC TROJAN $index" }
        val uri = URI(withoutFragment)
        val query = parseQuery(uri.rawQuery)

        val host = uri.host ?: throw IllegalStateException("Trojan: host не найден")
        val password = uri.userInfo
            ?: throw IllegalStateException("Trojan: пароль не найден")
        val port = if (uri.port > 0) uri.port else 443
        val security = query["security"].orEmpty().lowercase()
        val transportType = query["type"].orEmpty().lowercase()

        // No tag is written at first. buildDisplayName does not read it, and the display name is
        // put in afterwards.
        val outbound = JSONObject().apply {
            put("type", "trojan")
            put("server", host)
            put("server_port", port)
            put("password", password)
            if (security == "tls" || security == "reality") {
                put("tls", buildTls(query, host, reality = security == "reality", network = transportType))
            }
            if (transportType == "grpc") {
                put("transport", JSONObject().apply {
                    put("type", "grpc")
                    firstValue(query, "serviceName", "service", "grpcServiceName")
                        .takeIf { it.isNotBlank() }?.let { put("service_name", it) }
                })
            } else if (transportType == "ws") {
                put("transport", JSONObject().apply {
                    put("type", "ws")
                    query["path"].orEmpty().takeIf { it.isNotBlank() }?.let { put("path", it) }
                    query["host"].orEmpty().takeIf { it.isNotBlank() }?.let {
                        put("headers", JSONObject().put("Host", it))
                    }
                })
            }
        }

        val displayName = buildDisplayName(label, index, outbound)
        outbound.put("tag", displayName)
        return MagicOutbound(tag = displayName, json = outbound)
    }

    /**
     * Parses both ss layouts: a Base64 "method:password" before the last "@", or the same pair
     * percent-encoded. The text after the last "@" up to any "?" gives host and port; for E@h:8388
     * that is host "h" and port 8388. A missing or non-numeric port throws.
     */
    fun parseShadowsocks(link: String, index: Int): MagicOutbound {
        val raw = link.trim()
        val withoutFragment = raw.substringBefore("#")
        val label = decodeUrlSafe(raw.substringAfter("#", ""))
            .ifBlank { "MAGIC SS $index" }
        val payload = withoutFragment.substringAfter("ss://")
        // Splitting at the last "@" keeps any "@" inside an encoded password in the credential
        // part.
        val serverPart = payload.substringAfterLast("@")
        val encoded = payload.substringBeforeLast("@")
        val host = serverPart.substringBefore("?").substringBeforeLast(":")
        check(host.isNotBlank()) { "SS: host не найден" }
        val port = serverPart.substringBefore("?").substringAfterLast(":").toIntOrNull()
            ?: throw IllegalStateException("SS: порт не найден")

        // URL-safe Base64 characters are mapped to standard ones and padding is restored. The
        // decoded text is accepted only if it contains ":". Otherwise the raw part is
        // percent-decoded, with "+" escaped first so URLDecoder does not turn it into a space.
        val userInfo = runCatching {
            val b64 = encoded.replace("-", "+").replace("_", "/")
            val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
            Base64.decode(padded, Base64.DEFAULT).toString(Charsets.UTF_8)
        }.getOrNull()?.takeIf { it.contains(":") } ?: decodeUrlSafe(encoded.replace("+", "%2B"))

        // Only the first ":" separates method from password, so a password may itself contain
        // colons.
        val method = userInfo.substringBefore(":")
        val password = userInfo.substringAfter(":")
        check(method.isNotBlank() && password.isNotBlank()) { "SS: method/password не найдены" }

        val outbound = JSONObject().apply {
            put("type", "shadowsocks")
            put("tag", label)
            put("server", host)
            put("server_port", port)
            put("method", method)
            put("password", password)
        }

        val displayName = buildDisplayName(label, index, outbound)
        outbound.put("tag", displayName)
        return MagicOutbound(tag = displayName, json = outbound)
    }

    /**
     * Tags that occur more than once all get " #n" in order of appearance, including the first
     * one. Unique tags keep their object. ["A","B","A"] becomes ["A #1","B","A #2"], and renamed
     * entries get a reserialized JSON copy so the original is untouched.
     */
    fun uniquifyOutbounds(outbounds: List<MagicOutbound>): List<MagicOutbound> {
        val totals = outbounds.groupingBy { it.tag }.eachCount()
        val seen = mutableMapOf<String, Int>()
        return outbounds.map { outbound ->
            val number = (seen[outbound.tag] ?: 0) + 1
            seen[outbound.tag] = number
            val tag = if ((totals[outbound.tag] ?: 0) > 1) "${outbound.tag} #$number" else outbound.tag
            if (tag == outbound.tag) {
                outbound
            } else {
                MagicOutbound(tag, JSONObject(outbound.json.toString()).put("tag", tag))
            }
        }
    }

    /**
     * Делает имена всех ссылок подписки уникальными, дописывая к имени порядковый номер.
     */
    fun makeProviderLinksUnique(links: List<String>): List<String> {
        val seen = mutableMapOf<String, Int>()
        // The number appended is the link's 1-based position in the whole list, not a per-name
        // count. Names "X","X","Y" become "X #1","X #2","Y #3".
        return links.mapIndexed { index, link ->
            val base = linkDisplayName(link).ifBlank { "MAGIC ${index + 1}" }
                .replace(Regex("\\s+"), " ").trim()
            val n = (seen[base] ?: 0) + 1
            seen[base] = n
            val tag = "$base #${index + 1}"
            // The old fragment is dropped and the new name is written Uri-encoded, so spaces and
            // "#" inside the name do not break the link.
            link.substringBefore("#") + "#" + Uri.encode(tag)
        }
    }

    /**
     * Варианты на случай несовместимости: VLESS+gRPC без service_name дополняется копией
     * с service_name «grpc», REALITY без явного flow — копией с xtls-rprx-vision.
     * Копии добавляются как отдельные ноды.
     */
    fun withCompatibilityVariants(outbound: MagicOutbound): List<MagicOutbound> {
        // The original stays first, so ordering by original index still prefers it over its
        // copies.
        val variants = mutableListOf(outbound)
        val json = outbound.json
        val type = json.optString("type").lowercase()
        val transport = json.optJSONObject("transport")
        // Applies only to VLESS over gRPC whose transport has no service_name at all.
        if (type == "vless" && transport?.optString("type").orEmpty().lowercase() == "grpc" &&
            transport?.optString("service_name").orEmpty().isBlank()
        ) {
            // The copy's tag gets the " grpc-service" suffix. uniquifyOutbounds later numbers it
            // if the result collides.
            variants += copyWithTagSuffix(outbound, " grpc-service") { other ->
                other.optJSONObject("transport")?.put("service_name", "grpc")
            }
        }
        // The vision copy is made only for plain-TCP REALITY nodes with no flow. Nodes with any
        // transport block are skipped.
        if (type == "vless" && transport == null && json.optString("flow").isBlank() &&
            json.optJSONObject("tls")?.optJSONObject("reality") != null
        ) {
            variants += copyWithTagSuffix(outbound, " vision") { other ->
                other.put("flow", "xtls-rprx-vision")
            }
        }
        return variants
    }

    /**
     * Reserializes the JSON before mutating, so changes never reach the source outbound. A detour
     * is carried over into the copy.
     */
    private fun copyWithTagSuffix(
        outbound: MagicOutbound,
        suffix: String,
        mutate: (JSONObject) -> Unit,
    ): MagicOutbound {
        val json = JSONObject(outbound.json.toString())
        val tag = outbound.tag + suffix
        json.put("tag", tag)
        mutate(json)
        return MagicOutbound(tag, json)
    }

    /**
     * Keeps the link's own label when, after collapsing whitespace, it has a letter or digit and
     * is longer than 3 characters. Otherwise it returns "country · transport", using "MAGIC
     * профиль n" when no country is found. A flag-only label such as "🇩🇪" has no letters, so it
     * becomes "Germany, Frankfurt · TCP" for a plain VLESS node.
     */
    private fun buildDisplayName(rawTag: String, index: Int, outbound: JSONObject): String {
        val cleanRaw = rawTag.trim().replace(Regex("\\s+"), " ")
        val hasUsefulRawName = cleanRaw.any { it.isLetterOrDigit() } && cleanRaw.length > 3
        // The text is checked before the server host, so a flag or code in the label beats the
        // host name.
        val country = countryNameFromText(cleanRaw)
            ?: countryNameFromServer(outbound.optString("server"))
        val transport = friendlyTransport(outbound)

        return if (hasUsefulRawName) {
            cleanRaw
        } else {
            "${country ?: "MAGIC профиль $index"} · $transport"
        }
    }

    /**
     * VLESS without a transport shows as TCP, VLESS with one shows the transport type, and
     * hysteria2 shows as HY2. Other protocols show their type uppercased, for example TROJAN or
     * SHADOWSOCKS.
     */
    private fun friendlyTransport(outbound: JSONObject): String {
        val type = outbound.optString("type").lowercase()
        val transport = outbound.optJSONObject("transport")?.optString("type").orEmpty().lowercase()
        return when {
            type == "vless" && transport.isBlank() -> "TCP"
            type == "vless" -> transport.uppercase()
            type == "hysteria2" -> "HY2"
            else -> type.uppercase()
        }
    }

    /**
     * The first matching branch wins, so the order of these lines decides between several matches.
     * The two-letter codes are case-insensitive substring checks.
     */
    private fun countryNameFromText(text: String): String? = when {
        text.contains("🇩🇪") || text.contains("DE", ignoreCase = true) -> "Germany, Frankfurt"
        text.contains("🇱🇻") || text.contains("LV", ignoreCase = true) -> "Latvia, Riga"
        text.contains("🇫🇮") || text.contains("FI", ignoreCase = true) -> "Finland, Helsinki"
        text.contains("🇸🇪") || text.contains("SE", ignoreCase = true) -> "Sweden, Stockholm"
        text.contains("🇳🇱") || text.contains("NL", ignoreCase = true) -> "Netherlands, Haarlem"
        text.contains("🇵🇱") || text.contains("PL", ignoreCase = true) -> "Poland, Warsaw"
        text.contains("🇦🇹") || text.contains("AT", ignoreCase = true) -> "Austria, Vienna"
        else -> null
    }

    /**
     * Matches the lowercased host against a dotted or hyphenated country code or a city name,
     * taking the first branch that hits.
     */
    private fun countryNameFromServer(server: String): String? {
        val value = server.lowercase()
        return when {
            listOf(".de", "de-", "-de", "frankfurt").any(value::contains) -> "Germany, Frankfurt"
            listOf(".lv", "lv-", "-lv", "riga").any(value::contains) -> "Latvia, Riga"
            listOf(".fi", "fi-", "-fi", "helsinki").any(value::contains) -> "Finland, Helsinki"
            listOf(".se", "se-", "-se", "stockholm").any(value::contains) -> "Sweden, Stockholm"
            listOf(".nl", "nl-", "-nl", "haarlem").any(value::contains) -> "Netherlands, Haarlem"
            listOf(".pl", "pl-", "-pl", "warsaw").any(value::contains) -> "Poland, Warsaw"
            listOf(".at", "at-", "-at", "vienna").any(value::contains) -> "Austria, Vienna"
            else -> null
        }
    }

    /**
     * Builds the sing-box tls block shared by all parsers. ALPN comes from a comma list with
     * blanks dropped, otherwise h2 for grpc. uTLS is always enabled when requested, with a default
     * fingerprint if none is given. The reality block copies the public key and short id, which
     * are empty strings when absent.
     */
    private fun buildTls(
        query: Map<String, String>,
        host: String,
        reality: Boolean,
        utls: Boolean = true,
        network: String = "",
    ): JSONObject {
        return JSONObject().apply {
            put("enabled", true)
            // SNI is the first non-blank value of the alternative keys, else the server host.
            // Because the host is never blank here, server_name is always written.
            val sni = firstValue(query, "sni", "serverName", "servername", "peer", "host").ifBlank { host }
            if (sni.isNotBlank()) put("server_name", sni)
            if (reality || query["insecure"] == "1" || query["allowInsecure"] == "1") {
                put("insecure", true)
            }
            val alpnValue = query["alpn"].orEmpty()
            if (alpnValue.isNotBlank()) {
                // Splitting "h2, http/1.1" gives ["h2","http/1.1"]. A value of only commas gives
                // an empty array, which is still written.
                val alpn = alpnValue.split(",").map(String::trim).filter(String::isNotBlank)
                put("alpn", JSONArray(alpn))
            } else if (network == "grpc") {
                put("alpn", JSONArray().put("h2"))
            }
            if (utls) {
                val fingerprint = firstValue(query, "fp", "fingerprint", "clientFingerprint")
                put(
                    "utls",
                    JSONObject()
                        .put("enabled", true)
                        .put("fingerprint", fingerprint.ifBlank { "chrome" }),
                )
            }
            if (reality) {
                put(
                    "reality",
                    JSONObject().apply {
                        put("enabled", true)
                        put("public_key", firstValue(query, "pbk", "publicKey", "publickey"))
                        put("short_id", firstValue(query, "sid", "shortId", "shortid"))
                    },
                )
            }
        }
    }

    /**
     * Modes are matched exactly and case-sensitively. gvisor_1400 and mixed_1400 both give 1400,
     * and anything unlisted, including "standard", gives 1360.
     */
    private fun tunMtuForCompatibility(mode: String): Int = when (mode) {
        "gvisor_1200", "mixed_1200" -> 1200
        "gvisor_1280", "mixed_1280" -> COMPAT_TUN_MTU
        "gvisor_1400", "mixed_1400" -> 1400
        "gvisor_9000", "mixed_9000" -> SPEED_TUN_MTU
        else -> DEFAULT_TUN_MTU
    }

    /**
     * Only the stack order depends on this. Both stacks are still tried.
     */
    private fun preferGvisorForCompatibility(mode: String): Boolean =
        mode.startsWith("gvisor_", ignoreCase = true)

    private fun dnsAddressFor(ip: String): String {
        // Адреса DoH для этих серверов; сейчас не используются.
        val dnsIpMap = mapOf(
            "1.1.1.1" to "https://1.1.1.1/dns-query",
            "1.0.0.1" to "https://1.0.0.1/dns-query",
            "1.1.1.3" to "https://1.1.1.3/dns-query",
            "1.0.0.3" to "https://1.0.0.3/dns-query",
            "8.8.8.8" to "https://8.8.8.8/dns-query",
            "8.8.4.4" to "https://8.8.4.4/dns-query",
            "9.9.9.9" to "https://9.9.9.9/dns-query",
            "149.112.112.112" to "https://149.112.112.112/dns-query",
            "94.140.14.14" to "https://94.140.14.14/dns-query",
            "94.140.15.15" to "https://94.140.15.15/dns-query",
        )
        return when {
            plainDns -> "udp://$ip"
            fastDnsEnabled -> "udp://$ip"
            else -> "tcp://$ip"
        }
    }

    /**
     * The mode is matched after lowercasing. Unknown modes, including the default parameter value,
     * fall to the last pair.
     */
    private fun dnsPairForMode(mode: String): Pair<String, String> = when (mode.lowercase()) {
        "cloudflare_family" -> "1.1.1.3" to "1.0.0.3"
        "quad9" -> "9.9.9.9" to "149.112.112.112"
        "google" -> "8.8.8.8" to "8.8.4.4"
        "adguard" -> "94.140.14.14" to "94.140.15.15"
        "opendns" -> "208.67.222.222" to "208.67.220.220"
        "cleanbrowsing" -> "185.228.168.9" to "185.228.169.9"
        "yandex" -> "77.88.8.8" to "77.88.8.1"
        else -> "1.1.1.1" to "1.0.0.1"
    }

    // Возвращает первый конфиг, который принимает sing-box: сначала основной, затем всё более
    // мягкие варианты, каждый на обоих стеках. Если ни один не принят — бросает первую ошибку.
    private fun buildFirstValidConfig(
        selectedLinks: List<String>,
        outbounds: List<MagicOutbound>,
        adaptiveMode: Boolean,
        russianBypass: Boolean,
        adBlock: Boolean,
        compatibilityMode: String,
        dnsMode: String,
    ): String {
        // The MTU is fixed for all attempts, and only the stack and the relaxation flags vary.
        val mtu = tunMtuForCompatibility(compatibilityMode)
        // A gvisor_ mode tries gvisor first. Every other mode starts with mixed.
        val stacks = if (preferGvisorForCompatibility(compatibilityMode)) {
            listOf("gvisor", "mixed")
        } else {
            listOf("mixed", "gvisor")
        }
        // Лестница запасных вариантов: сначала как есть, затем по шагу ослабляем настройки.
        val attempts = buildList {
            // Relaxations are cumulative. relax() is never undone inside the loop, so each later
            // attempt keeps all earlier changes. At most 5 × 2 = 10 configs are built and checked.
            add("как есть" to { })
            add("без запоминания выбранного ключа" to { rememberSelected = false })
            add("автоподбор рвёт соединения (поле не принято)" to { keepConnectionsOnSwitch = false })
            add("без кэша DNS" to { dnsIndependentCache = false })
            add("DNS обычным запросом вместо защищённого" to { plainDns = true })
        }
        try {
            var firstError: Throwable? = null
            var firstStack = ""
            // The label is used only in the log line when a later attempt succeeds.
            for ((label, relax) in attempts) {
                relax()
                for (stack in stacks) {
                    // Any exception from building or from Libbox.checkConfig counts as a rejection
                    // of this stack and attempt.
                    val result = runCatching {
                        val config = buildSingBoxConfig(outbounds, adaptiveMode, russianBypass, adBlock, stack, mtu, dnsMode)
                        Libbox.checkConfig(config)
                        config
                    }
                    if (result.isSuccess) {
                        // A success after an earlier failure is logged with the winning step and
                        // the first error. A first-try success logs nothing.
                        if (firstError != null) {
                            MagicLog.i(
                                "vpn",
                                "Конфиг принят только после отступления: $label / $stack. " +
                                    "Первая ошибка: ${firstError.message.orEmpty()}",
                            )
                        }
                        // Returning from inside try still runs the finally block, so the flags are
                        // restored before the caller sees the config.
                        return result.getOrThrow()
                    }
                    // Only the very first failure is kept, normally the unrelaxed config on the
                    // preferred stack, because it says most about the subscription itself.
                    if (firstError == null) {
                        firstError = result.exceptionOrNull()
                        firstStack = stack
                    }
                }
            }
            MagicLog.e("vpn", "Ни один конфиг не принят. Основной ($firstStack): ${firstError?.message ?: "неизвестно"}")
            // Reached only when every attempt failed. firstError is then non-null, so the fallback
            // exception is never thrown in practice.
            throw firstError ?: IllegalStateException("Unable to build VPN config")
        } finally {
            // Сбрасываем флаги, изменённые попытками
            rememberSelected = false
            dnsIndependentCache = true
            plainDns = false
            keepConnectionsOnSwitch = true
        }
    }

    /**
     * Assembles the full sing-box JSON: DNS servers and rules, a tun inbound, the node outbounds
     * with chain hops and urltest groups, route rules, and the cache file. It reads the volatile
     * settings and relaxation flags at the moment it runs. It may remove a detour from an
     * outbound's JSON in place.
     */
    private fun buildSingBoxConfig(
        outbounds: List<MagicOutbound>,
        adaptiveMode: Boolean,
        russianBypass: Boolean,
        adBlock: Boolean,
        tunStack: String,
        tunMtu: Int,
        dnsMode: String,
    ): String {
        // Both addresses of the pair are sent through the auto outbound, as the main and backup
        // servers.
        val (proxyDns, backupDns) = dnsPairForMode(dnsMode)
        val outboundsJson = JSONArray()
        val proxyTags = JSONArray()
        val serverHosts = JSONArray()
        // Only the capped subset joins the urltest groups. Every node is still written as an
        // outbound, so the rest stay addressable by tag.
        val groupOutbounds = outboundsForUrltest(outbounds)
        val groupTags = groupOutbounds.map { it.tag }.toSet()
        outbounds.forEach {
            outboundsJson.put(it.json)
            if (it.tag in groupTags) proxyTags.put(it.tag)
            // Non-IP node hosts are collected so they resolve through direct-dns and connect
            // directly, outside the tunnel they serve.
            it.json.optString("server").takeIf { s -> s.isNotBlank() && !isIpLiteral(s) }?.let(serverHosts::put)
        }

        // Прыжки цепочек (detour) добавляем в outbounds; если прыжок не найден — detour убираем.
        val addedHops = HashSet<String>()
        outbounds.forEach { outbound ->
            val hopTag = outbound.json.optString("detour")
            // addedHops adds each hop only once when several nodes, such as a node and its
            // compatibility copies, share the same detour tag.
            if (hopTag.startsWith(CHAIN_HOP_PREFIX) && addedHops.add(hopTag)) {
                val hop = chainHops[hopTag]
                if (hop != null) {
                    outboundsJson.put(JSONObject(hop.toString()))
                } else {
                    // A detour naming a hop that is not in chainHops would point at a missing
                    // outbound, so it is removed from the node itself.
                    outbound.json.remove("detour")
                }
            }
        }

        // The group name avoids clashing with a node already tagged "MAGIC Auto". With a single
        // node no group is created, and every reference uses that node's tag directly.
        val autoTag = if (outbounds.size > 1) {
            if (outbounds.any { it.tag == "MAGIC Auto" }) "MAGIC Auto Selector" else "MAGIC Auto"
        } else {
            outbounds.first().tag
        }

        // Авто-выбор идёт по прямым нодам, остальные собраны в резервную группу.
        val stableTags = JSONArray()
        val geoTags = JSONArray()
        // Direct nodes are probed first-level. All others are gathered behind one reserve group.
        groupOutbounds.forEach { ob ->
            if (isDirectOutbound(ob)) stableTags.put(ob.tag) else geoTags.put(ob.tag)
        }
        // The reserve group is needed only when both kinds exist. With stable [A,B] and geo [C],
        // the reserve probes [C] and the auto group probes [A, B, "MAGIC Auto Reserve"].
        val needsReserveGroup = stableTags.length() > 0 && geoTags.length() > 0
        val autoTagList = if (needsReserveGroup) {
            val reserveGroup = JSONObject()
                .put("type", "urltest")
                .put("tag", "MAGIC Auto Reserve")
                .put("outbounds", geoTags)
                .put("url", HEALTHCHECK_URL)
                .put("interval", HEALTHCHECK_INTERVAL)
                .put("tolerance", 200)
            // Set only while keepConnectionsOnSwitch holds. The third fallback attempt drops the
            // key in case the core rejects it.
            if (keepConnectionsOnSwitch) reserveGroup.put("interrupt_exist_connections", false)
            outboundsJson.put(reserveGroup)
            JSONArray().apply {
                for (i in 0 until stableTags.length()) put(stableTags.getString(i))
                put("MAGIC Auto Reserve")
            }
        } else {
            // With only one kind present, the auto group lists that kind directly. When every node
            // is geo, stableTags is empty and proxyTags is used.
            if (stableTags.length() > 0) stableTags else proxyTags
        }

        // Общая группа автовыбора.
        if (outbounds.size > 1) {
            // Tolerance 200 means a node must beat the current one by more than 200 ms of probe
            // delay before the group switches.
            val auto = JSONObject()
                .put("type", "urltest")
                .put("tag", autoTag)
                .put("outbounds", autoTagList)
                .put("url", HEALTHCHECK_URL)
                .put("interval", HEALTHCHECK_INTERVAL)
                .put("tolerance", 200)
            if (keepConnectionsOnSwitch) {
                auto.put("interrupt_exist_connections", false)
            }
            outboundsJson.put(auto)
        }

        // The direct outbound resolves only to IPv4 addresses.
        outboundsJson.put(
            JSONObject()
                .put("type", "direct")
                .put("tag", "direct")
                .put("domain_strategy", "ipv4_only"),
        )

        // sing-box evaluates these rules in order, so the sequence built below is part of the
        // behaviour. Sniffing must come first for the domain rules to see host names from TLS or
        // HTTP.
        val routeRules = JSONArray()
        if (adaptiveMode || russianBypass) {
            routeRules.put(JSONObject().put("action", "sniff"))
        }
        // DNS packets entering the tun are answered by the DNS block below instead of being
        // routed.
        routeRules.put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))

        val dnsRules = JSONArray()
        // The SVCB/HTTPS rejection is added first, so it applies before any domain-based DNS rule.
        fillSvcbRejectRule(dnsRules)

        // Домены сервиса — через прокси и proxy-dns.
        fillMagicApiProxyRules(routeRules, dnsRules, autoTag)

        // Фрагментация TLS против DPI, если включена.
        if (tlsFragmentEnabled) {
            // route-options does not pick an outbound, so matching continues and fragmentation
            // applies to whatever rule matches afterwards.
            routeRules.put(
                JSONObject()
                    .put("action", "route-options")
                    .put("tls_fragment", true)
                    .put("tls_fragment_fallback_delay", "20ms"),
            )
        }

        // Заблокированные сервисы — через прокси.
        val unblockSuffixes = if (!unblockServicesEnabled) JSONArray() else
            JSONArray().apply {
                UNBLOCK_SERVICE_DOMAINS.forEach { put(it) }
            }
        // The empty-array check stands in for the flag. Disabled means no route or DNS rule at
        // all.
        if (unblockSuffixes.length() > 0) {
            // This comes before the Russian bypass and node-host rules, so these suffixes go
            // through the proxy even if a later rule would also match.
            routeRules.put(JSONObject().put("domain_suffix", unblockSuffixes).put("outbound", autoTag))
            dnsRules.put(JSONObject().put("domain_suffix", unblockSuffixes).put("server", "proxy-dns"))
        }

        // Ad-network direct rules are added whatever the settings. Ad-block DNS rules follow only
        // when adBlock is on.
        fillAdNetworkDirectRules(routeRules, dnsRules)
        fillAdBlockRules(dnsRules, adBlock)
        // Хосты самих нод — напрямую.
        if (serverHosts.length() > 0) {
            // Node hosts use exact domain matching. These rules sit after the service and unblock
            // rules, so those win for the same name.
            routeRules.put(JSONObject().put("domain", serverHosts).put("outbound", "direct"))
            dnsRules.put(JSONObject().put("domain", serverHosts).put("server", "direct-dns"))
        }

        // The inline keyword list has more entries than fillRussianBypassRules, so the two lists
        // differ.
        if (russianBypass) {
            // Российские домены — напрямую, мимо туннеля.
            val ruSuffixes = JSONArray().put(".ru").put("ru").put(".su").put("su").put("рф").put("xn--p1ai")
            // domain_keyword is a substring match, so short keywords such as "vk" or "o3" send any
            // domain containing them direct.
            val ruKeywords = JSONArray()
                .put("yandex").put("vk").put("vk.com").put("vk-cdn").put("userapi")
                .put("mail.ru").put("gosuslugi").put("sber").put("tbank").put("tinkoff")
                .put("ozon").put("ozonusercontent").put("o3")
                .put("dzen").put("zen.yandex").put("kinopoisk")
                .put("yastatic").put("yandexcdn")
                .put("wildberries").put("wb.ru")
                .put("avito").put("2gis")
                .put("rutube").put("rutube.ru").put("vkvideo").put("mycdn.me").put("okcdn").put("ok.ru")
                .put("mos.ru").put("max.ru")
                .put("sberbank").put("gazprombank").put("alfabank").put("beeline").put("megafon").put("tele2")
                .put("okko").put("smotrim").put("gismeteo").put("aliexpress.ru")
            routeRules.put(JSONObject().put("domain_suffix", ruSuffixes).put("outbound", "direct"))
            routeRules.put(JSONObject().put("domain_keyword", ruKeywords).put("outbound", "direct"))
            dnsRules.put(JSONObject().put("domain_suffix", ruSuffixes).put("server", "direct-dns"))
            dnsRules.put(JSONObject().put("domain_keyword", ruKeywords).put("server", "direct-dns"))
        }

        // QUIC is rejected last, so it only hits UDP 443 traffic that no earlier rule routed; for
        // example, a sniffed .ru host still goes direct.
        fillQuicRejectRule(routeRules)

        // direct-dns resolves locally through the direct outbound. proxy-dns is the final server,
        // so any name not matched by a DNS rule resolves through the tunnel.
        return JSONObject()
            .put("log", JSONObject().put("level", "warn").put("timestamp", false))
            .put(
                "dns",
                JSONObject()
                    .put(
                        "servers",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("tag", "direct-dns")
                                    .put("address", "local")
                                    .put("detour", "direct"),
                            )
                            // Основной резолв — через выбранную ноду.
                            .put(JSONObject().put("tag", "proxy-dns").put("address", dnsAddressFor(proxyDns)).put("detour", autoTag))
                            // Запасной DNS — тоже через туннель.
                            .put(JSONObject().put("tag", "backup").put("address", dnsAddressFor(backupDns)).put("detour", autoTag))
                            .apply {
                                // block-dns exists only with ad blocking on, matching the flag
                                // that fillAdBlockRules checks before referencing it.
                                if (adBlock) {
                                    put(JSONObject().put("tag", "block-dns").put("address", "rcode://success"))
                                }
                            },
                    )
                    .put("rules", dnsRules)
                    .put("final", "proxy-dns")
                    .put("strategy", "prefer_ipv4")
                    .apply { if (dnsIndependentCache) put("independent_cache", true) },
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("interface_name", "magic0")
                        .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                        .put("mtu", tunMtu)
                        .put("auto_route", true)
                        .put("strict_route", false)
                        .put("endpoint_independent_nat", true)
                        .put("stack", tunStack),
                ),
            )
            .put("outbounds", outboundsJson)
            .put(
                "route",
                JSONObject()
                    .put("rules", routeRules)
                    .put("auto_detect_interface", true)
                    .put("final", autoTag)
                    .apply { adBlockRouteRuleSet(adBlock)?.let { put("rule_set", it) } },
            )
            .put("experimental", cacheFileJson())
            .toString()
    }

    private fun buildProviderSingBoxConfig(
        selectedLinks: List<String>,
        profileName: String,
        adaptiveMode: Boolean,
        russianBypass: Boolean,
        adBlock: Boolean,
        tunStack: String,
        tunMtu: Int,
        dnsMode: String,
    ): String {
        check(selectedLinks.isNotEmpty()) { "Для выбранной локации нет ссылок подписки" }

        val (proxyDns, backupDns) = dnsPairForMode(dnsMode)

        val providerFile = File(
            System.getProperty("java.io.tmpdir")?.takeIf(String::isNotBlank) ?: ".",
            "magic-vpn-selected-subscription.txt",
        ).also {
            it.writeText(selectedLinks.joinToString(separator = "\n", postfix = "\n"), Charsets.UTF_8)
        }

        val routeRules = JSONArray()
        if (adaptiveMode || russianBypass) {
            routeRules.put(JSONObject().put("action", "sniff"))
        }
        routeRules.put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))

        val dnsRules = JSONArray()
        fillSvcbRejectRule(dnsRules)

        fillMagicApiProxyRules(routeRules, dnsRules, "proxy")
        if (tlsFragmentEnabled) {
            routeRules.put(
                JSONObject()
                    .put("action", "route-options")
                    .put("tls_fragment", true)
                    .put("tls_fragment_fallback_delay", "20ms"),
            )
        }
        val unblockSuffixes = if (!unblockServicesEnabled) JSONArray() else
            JSONArray().apply {
                UNBLOCK_SERVICE_DOMAINS.forEach { put(it) }
            }
        if (unblockSuffixes.length() > 0) {
            routeRules.put(JSONObject().put("domain_suffix", unblockSuffixes).put("outbound", "proxy"))
            dnsRules.put(JSONObject().put("domain_suffix", unblockSuffixes).put("server", "proxy-dns"))
        }

        fillAdNetworkDirectRules(routeRules, dnsRules)
        fillRussianBypassRules(routeRules, dnsRules, russianBypass)
        fillAdBlockRules(dnsRules, adBlock)
        fillQuicRejectRule(routeRules)

        return JSONObject()
            .put("log", JSONObject().put("level", "warn").put("timestamp", false))
            .put(
                "dns",
                JSONObject()
                    .put(
                        "servers",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("tag", "direct-dns")
                                    .put("address", "local")
                                    .put("detour", "direct"),
                            )
                            .put(JSONObject().put("tag", "proxy-dns").put("address", dnsAddressFor(proxyDns)).put("detour", "proxy"))
                            // Запасной DNS — тоже через туннель.
                            .put(JSONObject().put("tag", "backup").put("address", dnsAddressFor(backupDns)).put("detour", "proxy"))
                            .apply {
                                if (adBlock) {
                                    put(JSONObject().put("tag", "block-dns").put("address", "rcode://success"))
                                }
                            },
                    )
                    .put("rules", dnsRules)
                    .put("final", "proxy-dns")
                    .put("strategy", "prefer_ipv4")
                    .apply { if (dnsIndependentCache) put("independent_cache", true) },
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("interface_name", "magic0")
                        .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                        .put("mtu", tunMtu)
                        .put("auto_route", true)
                        .put("strict_route", false)
                        .put("endpoint_independent_nat", true)
                        .put("stack", tunStack),
                ),
            )
            .put(
                "outbound_providers",
                JSONArray().put(
                    JSONObject()
                        .put("type", "local")
                        .put("tag", "magic-sub")
                        .put("path", providerFile.absolutePath)
                        .put("healthcheck_url", HEALTHCHECK_URL)
                        .put("healthcheck_interval", HEALTHCHECK_INTERVAL),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("type", "selector")
                            .put("tag", "proxy")
                            .put("outbounds", JSONArray().put("magic-sub"))
                            .put("default", "magic-sub"),
                    )
                    .put(
                        JSONObject()
                            .put("type", "direct")
                            .put("tag", "direct")
                            .put("domain_strategy", "ipv4_only"),
                    ),
            )
            .put(
                "route",
                JSONObject()
                    .put("rules", routeRules)
                    .put("auto_detect_interface", true)
                    .put("final", "proxy")
                    .apply { adBlockRouteRuleSet(adBlock)?.let { put("rule_set", it) } },
            )
            .put("experimental", cacheFileJson())
            .toString()
    }

    /**
     * Adds nothing when disabled. Otherwise it adds suffix and keyword rules that route and
     * resolve directly.
     */
    private fun fillRussianBypassRules(routeRules: JSONArray, dnsRules: JSONArray, enabled: Boolean) {
        if (!enabled) return
        val ruSuffixes = JSONArray().put(".ru").put("ru").put(".su").put("su").put("рф").put("xn--p1ai")
        val ruKeywords = JSONArray()
            .put("yandex").put("vk").put("vk.com").put("vk-cdn").put("userapi")
            .put("mail.ru").put("gosuslugi").put("sber").put("tbank").put("tinkoff")
            .put("ozon").put("ozonusercontent").put("o3")
            .put("dzen").put("zen.yandex").put("kinopoisk")
            .put("yastatic").put("yandexcdn")
            .put("wildberries").put("wb.ru")
            .put("avito").put("2gis")
            .put("rutube").put("rutube.ru").put("vkvideo").put("mycdn.me").put("okcdn").put("ok.ru")
            .put("mos.ru").put("max.ru")

        routeRules.put(JSONObject().put("domain_suffix", ruSuffixes).put("outbound", "direct"))
        routeRules.put(JSONObject().put("domain_keyword", ruKeywords).put("outbound", "direct"))
        dnsRules.put(JSONObject().put("domain_suffix", ruSuffixes).put("server", "direct-dns"))
        dnsRules.put(JSONObject().put("domain_keyword", ruKeywords).put("server", "direct-dns"))
    }

    /**
     * Always applied. Both suffix and substring matches connect directly and resolve through
     * direct-dns.
     */
    private fun fillAdNetworkDirectRules(routeRules: JSONArray, dnsRules: JSONArray) {
        val suffixes = JSONArray()
            .put("my.com")
            .put("mail.ru")
            .put("imgsmail.ru")
            .put("mradar.com")
            .put("mycdn.me")
            .put("vk.com")
            .put("vk-cdn.net")
            .put("vkuser.net")
            .put("vkuservideo.net")
            .put("userapi.com")
        val keywords = JSONArray()
            .put("mytarget")
            .put("mradar")

        routeRules.put(JSONObject().put("domain_suffix", suffixes).put("outbound", "direct"))
        routeRules.put(JSONObject().put("domain_keyword", keywords).put("outbound", "direct"))
        dnsRules.put(JSONObject().put("domain_suffix", suffixes).put("server", "direct-dns"))
        dnsRules.put(JSONObject().put("domain_keyword", keywords).put("server", "direct-dns"))
    }

    // Домены сервиса идут через указанный прокси-выход и резолвятся через proxy-dns.
    private fun fillMagicApiProxyRules(routeRules: JSONArray, dnsRules: JSONArray, proxyOutboundTag: String) {
        val domains = JSONArray()
            .put("service-b.example")
            .put("d.service-b.example")
            .put("service-c.example")
            .put("d.service-c.example")
            .put("dl.service-c.example")
            .put("service-d.example")
            .put("pay.service-a.example")
            .put("service-a.example")
            .put("www.service-a.example")
        routeRules.put(JSONObject().put("domain", domains).put("outbound", proxyOutboundTag))
        dnsRules.put(JSONObject().put("domain", domains).put("server", "proxy-dns"))
    }

    /**
     * Adds nothing unless enabled. Answers from block-dns never reach the real resolver, which
     * blocks the names at DNS level only.
     */
    private fun fillAdBlockRules(dnsRules: JSONArray, enabled: Boolean) {
        if (!enabled) return
        // Известные рекламные/трекинговые домены резолвятся в «пустой» ответ.
        val blockedSuffixes = JSONArray()
            .put("doubleclick")
            .put("googlesyndication")
            .put("googleadservices")
            .put("google-analytics")
            .put("googletagmanager")
            .put("googletagservices")
            .put("adservice")
            .put("pagead")
            .put("adnxs")
            .put("adsrvr")
            .put("rubiconproject")
            .put("pubmatic")
            .put("criteo")
            .put("taboola")
            .put("outbrain")
            .put("scorecardresearch")
            .put("moatads")
            .put("adcolony")
            .put("applovin")
            .put("unityads")
            .put("vungle")
            .put("chartboost")
            .put("inmobi")
            .put("appsflyer")
            .put("appnexus")
            .put("smartadserver")
            .put("casalemedia")
            .put("openx")
            .put("adform")
            .put("bidswitch")
            .put("amazon-adsystem")
            .put("adsafeprotected")
        val blockedDomains = JSONArray()
            .put("adjust.com")
            .put("amplitude.com")
            .put("mixpanel.com")
            .put("flurry.com")
            .put("app-measurement.com")
            .put("ads.yahoo.com")
            .put("ads.tiktok.com")
            .put("analytics.tiktok.com")
        // Despite its name, the first list is matched as domain_keyword, so "adservice" blocks any
        // domain containing that text. The second list uses suffix matching.
        dnsRules.put(JSONObject().put("domain_keyword", blockedSuffixes).put("server", "block-dns"))
        dnsRules.put(JSONObject().put("domain_suffix", blockedDomains).put("server", "block-dns"))
        // Если задан файл правил — подключаем набор geosite-ads.
        if (!adBlockRuleSetPath.isNullOrBlank()) {
            // The tag refers to the rule_set that adBlockRouteRuleSet defines under route. Both
            // need a non-blank path and ad blocking on, so the reference normally has its
            // definition.
            dnsRules.put(JSONObject().put("rule_set", ADBLOCK_RULE_SET_TAG).put("server", "block-dns"))
        }
    }

    // Локальный файл правил sing-box как rule_set для маршрутизации.
    private fun localRuleSet(tag: String, path: String): JSONObject =
        JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", path)

    private fun allRouteRuleSetDefs(adBlock: Boolean, russianBypass: Boolean): JSONArray? {
        val arr = JSONArray()
        adBlockRouteRuleSet(adBlock)?.let { existing ->
            for (i in 0 until existing.length()) arr.put(existing.getJSONObject(i))
        }
        if (russianBypass) {
            gamesGeositeRuleSetPath?.takeIf { it.isNotBlank() }?.let { arr.put(localRuleSet(GAMES_TAG, it)) }
            ruGeositeRuleSetPath?.takeIf { it.isNotBlank() }?.let { arr.put(localRuleSet(RU_GEOSITE_TAG, it)) }
            ruGovGeositeRuleSetPath?.takeIf { it.isNotBlank() }?.let { arr.put(localRuleSet(RU_GOV_TAG, it)) }
            ruGeoipRuleSetPath?.takeIf { it.isNotBlank() }?.let { arr.put(localRuleSet(RU_GEOIP_TAG, it)) }
            byGeoipRuleSetPath?.takeIf { it.isNotBlank() }?.let { arr.put(localRuleSet(BY_GEOIP_TAG, it)) }
        }
        return if (arr.length() > 0) arr else null
    }

    // Авто-обход через точные списки: игры — через прокси-выход,
    // российское (геосайт+геоайпи) и белорусское — напрямую.
    private fun fillBypassRuleSetRouting(
        routeRules: JSONArray,
        dnsRules: JSONArray,
        proxyTag: String,
        russianBypass: Boolean,
    ) {
        if (!russianBypass) return
        if (!gamesGeositeRuleSetPath.isNullOrBlank()) {
            routeRules.put(JSONObject().put("rule_set", JSONArray().put(GAMES_TAG)).put("outbound", proxyTag))
            dnsRules.put(JSONObject().put("rule_set", JSONArray().put(GAMES_TAG)).put("server", "proxy-dns"))
        }
        val directSets = JSONArray()
        if (!ruGeositeRuleSetPath.isNullOrBlank()) directSets.put(RU_GEOSITE_TAG)
        if (!ruGovGeositeRuleSetPath.isNullOrBlank()) directSets.put(RU_GOV_TAG)
        if (!ruGeoipRuleSetPath.isNullOrBlank()) directSets.put(RU_GEOIP_TAG)
        if (!byGeoipRuleSetPath.isNullOrBlank()) directSets.put(BY_GEOIP_TAG)
        if (directSets.length() > 0) {
            routeRules.put(JSONObject().put("rule_set", directSets).put("outbound", "direct"))
        }
        val directDnsSets = JSONArray()
        if (!ruGeositeRuleSetPath.isNullOrBlank()) directDnsSets.put(RU_GEOSITE_TAG)
        if (!ruGovGeositeRuleSetPath.isNullOrBlank()) directDnsSets.put(RU_GOV_TAG)
        if (directDnsSets.length() > 0) {
            dnsRules.put(JSONObject().put("rule_set", directDnsSets).put("server", "direct-dns"))
        }
    }

    // Телеметрические домены Windows — отбрасываем в маршруте.
    private fun fillTelemetryBlockRule(routeRules: JSONArray) {
        routeRules.put(
            JSONObject().put(
                "domain_suffix",
                JSONArray()
                    .put("telemetry.microsoft.com")
                    .put("vortex.data.microsoft.com")
                    .put("vortex-win.data.microsoft.com")
                    .put("settings-win.data.microsoft.com")
                    .put("watson.telemetry.microsoft.com")
                    .put("telemetry.appex.bing.net")
                    .put("telemetry.urs.microsoft.com")
                    .put("functional.events.data.microsoft.com")
                    .put("browser.events.data.msn.com"),
            ).put("action", "reject"),
        )
    }

    private fun adBlockRouteRuleSet(adBlock: Boolean): JSONArray? {
        // The volatile field is read once into a local, so the blank check and the path written
        // into the JSON see the same value.
        val path = adBlockRuleSetPath
        if (!adBlock || path.isNullOrBlank()) return null
        return JSONArray().put(
            JSONObject()
                .put("type", "local")
                .put("tag", ADBLOCK_RULE_SET_TAG)
                .put("format", "binary")
                .put("path", path),
        )
    }

    // DNS-запросы SVCB (64) и HTTPS (65) отклоняем с NOTIMP.
    private fun fillSvcbRejectRule(dnsRules: JSONArray) {
        // Query types are given as numbers in a JSON array. The predefined action answers with the
        // given rcode instead of forwarding the query.
        dnsRules.put(
            JSONObject()
                .put("query_type", JSONArray().put(64).put(65))
                .put("action", "predefined")
                .put("rcode", "NOTIMP"),
        )
    }

    // QUIC (UDP 443) отбрасываем.
    private fun fillQuicRejectRule(routeRules: JSONArray) {
        // Matches only UDP to port 443. TCP 443 is unaffected.
        routeRules.put(
            JSONObject()
                .put("network", JSONArray().put("udp"))
                .put("port", JSONArray().put(443))
                .put("action", "reject"),
        )
    }

    /**
     * The cache path is relative. store_rdrc is always on, and store_selected is added only when
     * rememberSelected is set.
     */
    private fun cacheFileJson(): JSONObject {
        val cacheFile = JSONObject()
            .put("enabled", true)
            .put("path", "cache.db")
            .put("store_rdrc", true)
        if (rememberSelected) {
            cacheFile.put("store_selected", true)
        }
        return JSONObject().put("cache_file", cacheFile)
    }

    /**
     * Splits on "&" and percent-decodes keys and values, so "a&b=%2Fws" gives {b: "/ws"}. Tokens
     * without "=" have a blank key and are dropped. A repeated key keeps its last value, and "+"
     * decodes to a space.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        return rawQuery.split("&")
            .mapNotNull { token ->
                val key = decodeUrlSafe(token.substringBefore("=", ""))
                if (key.isBlank()) return@mapNotNull null
                key to decodeUrlSafe(token.substringAfter("=", ""))
            }
            .toMap()
    }

    /**
     * Returns the first non-blank value in the order the names are given, or "" when none has one.
     */
    private fun firstValue(query: Map<String, String>, vararg names: String): String {
        for (name in names) {
            query[name]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    private fun prioritizeOutbounds(
        outbounds: List<MagicOutbound>,
        preferredLocation: String?,
    ): List<MagicOutbound> {
        // A blank preference and a smart-location preference share the auto ordering.
        val preferred = preferredLocation.orEmpty().trim()
        // Order: the pinned smart node first, then lower transportPenalty, then the subscription
        // order. The sort is stable, and the index tie-break makes it fully deterministic.
        if (preferred.isBlank() || isSmartLocationText(preferred)) {
            // Авто: сначала закреплённая умная нода, затем по транспорту и исходному порядку.
            return outbounds.sortedWith(
                compareBy<MagicOutbound> { !isPinnedSmartLocationOutbound(it) }
                    .thenBy { transportPenalty(it) }
                    .thenBy { outbounds.indexOf(it) },
            )
        }

        // For "Germany", the nodes "Germany · TCP" (score 100, penalty 0), "Germany · WS" (100, 2)
        // and "Latvia · TCP" (0, 0) come out in exactly that order.
        return outbounds.sortedWith(
            compareByDescending<MagicOutbound> { locationScore(it.tag, preferred) }
                .thenBy { transportPenalty(it) }
                .thenBy { outbounds.indexOf(it) },
        )
    }

    /**
     * Reads "pin:host:port" with an optional "|..." tail; "pin:h:443|x" gives ("h", 443). The last
     * colon splits, so a host with colons keeps all but the final one. It returns null for a
     * missing prefix, an empty host or a non-numeric port.
     */
    private fun parsePinPreference(preference: String): Pair<String, Int>? {
        if (!preference.startsWith("pin:", ignoreCase = true)) return null
        val value = preference.substring("pin:".length).substringBefore("|")
        val idx = value.lastIndexOf(':')
        if (idx <= 0) return null
        val host = value.substring(0, idx).trim()
        val port = value.substring(idx + 1).trim().toIntOrNull() ?: return null
        if (host.isBlank()) return null
        return host to port
    }

    /**
     * Narrows the nodes to the user's choice and never returns an empty list for a non-empty
     * input. A pin matches exact server and port. If nothing matches, the raw pin string goes
     * through location matching like any other preference.
     */
    fun selectOutboundsForPreference(
        outbounds: List<MagicOutbound>,
        preferredLocation: String?,
    ): List<MagicOutbound> {
        val preferred = preferredLocation.orEmpty().trim()
        parsePinPreference(preferred)?.let { (host, port) ->
            val pinned = outbounds.filter {
                it.json.optString("server") == host && it.json.optInt("server_port", -1) == port
            }
            if (pinned.isNotEmpty()) return pinned
        }
        // Smart nodes are recognised by their tag text, as whole words after normalisation.
        val smartOutbounds = outbounds.filter { isSmartLocationText(it.tag) }
        if (preferred.isBlank() || isSmartLocationText(preferred)) {
            // Авто и «умная локация»: закреплённая нода, иначе умные ноды, иначе все.
            val pinned = outbounds.filter { isPinnedSmartLocationOutbound(it) }
            // Auto or smart: the pinned smart node, else all smart-tagged nodes, else everything.
            return pinned.ifEmpty { smartOutbounds.ifEmpty { outbounds } }
        }

        // Конкретная локация: обычные ноды, подходящие по названию.
        val nonSmart = outbounds.filterNot { isSmartLocationText(it.tag) }
        // A named location: non-smart nodes with a positive locationScore, else all non-smart
        // nodes, else all nodes.
        return nonSmart.filter { locationScore(it.tag, preferred) > 0 }
            .ifEmpty { nonSmart.ifEmpty { outbounds } }
    }

    /**
     * Applies the same choice as selectOutboundsForPreference to raw links. Names come from
     * linkDisplayName, and a link without a port counts as 443 when matching a pin.
     */
    fun selectLinksForPreference(
        links: List<String>,
        preferredLocation: String?,
    ): List<String> {
        val preferred = preferredLocation.orEmpty().trim()
        parsePinPreference(preferred)?.let { (host, port) ->
            val pinned = links.filter {
                // Links that URI cannot parse never match the pin.
                runCatching {
                    val uri = URI(it.substringBefore("#"))
                    uri.host == host && (if (uri.port > 0) uri.port else 443) == port
                }.getOrDefault(false)
            }
            if (pinned.isNotEmpty()) return pinned
        }
        val smartLinks = links.filter { isSmartLocationText(linkDisplayName(it)) }
        if (preferred.isBlank() || isSmartLocationText(preferred)) {
            // Авто и «умная локация»: закреплённая ссылка, иначе умные, иначе все.
            val pinned = links.filter { isPinnedSmartLocationLink(it) }
            return pinned.ifEmpty { smartLinks.ifEmpty { links } }
        }

        // Конкретная локация: обычные ссылки, подходящие по названию.
        val nonSmart = links.filterNot { isSmartLocationText(linkDisplayName(it)) }
        return nonSmart.filter { locationScore(linkDisplayName(it), preferred) > 0 }
            .ifEmpty { nonSmart.ifEmpty { links } }
    }

    /**
     * Uses the decoded fragment when present. Otherwise it uses a country derived from the host,
     * else the host itself, and "" when the link does not parse.
     */
    private fun linkDisplayName(link: String): String {
        val direct = decodeUrlSafe(link.substringAfter("#", ""))
        if (direct.isNotBlank()) return direct
        return runCatching {
            val uri = URI(link.substringBefore("#"))
            countryNameFromServer(uri.host.orEmpty()) ?: (uri.host.orEmpty())
        }.getOrDefault("")
    }

    /**
     * All three parts must match: the decoded user info (compared ignoring case), the exact host,
     * and the port, with 443 when absent.
     */
    private fun isPinnedSmartLocationLink(link: String): Boolean {
        val base = link.substringBefore("#")
        return runCatching {
            val uri = URI(base)
            val uuid = decodeUrlSafe(uri.rawUserInfo.orEmpty())
            uuid.equals(SMART_LOCATION_UUID, ignoreCase = true) &&
                uri.host.orEmpty() == SMART_LOCATION_HOST &&
                (if (uri.port > 0) uri.port else 443) == SMART_LOCATION_PORT
        }.getOrDefault(false)
    }

    /**
     * The outbound variant of the same check. The stored server_port is compared, so the node must
     * have been parsed from a link carrying that port.
     */
    fun isPinnedSmartLocationOutbound(outbound: MagicOutbound): Boolean =
        outbound.json.optString("uuid").equals(SMART_LOCATION_UUID, ignoreCase = true) &&
            outbound.json.optString("server") == SMART_LOCATION_HOST &&
            outbound.json.optInt("server_port", 443) == SMART_LOCATION_PORT

    /**
     * Picks the nodes for urltest. Chained nodes are left out unless every node is chained. Lists
     * of up to 8 are returned as they are. Longer lists keep the first node of each transport
     * bucket, then fill to 8 in list order.
     */
    fun outboundsForUrltest(allIn: List<MagicOutbound>): List<MagicOutbound> {
        // Ноды, идущие через прыжок цепочки, в urltest не включаем.
        val all = allIn.filterNot { it.json.optString("detour").startsWith(CHAIN_HOP_PREFIX) }
            .ifEmpty { allIn }
        if (all.size <= URLTEST_GROUP_MAX) return all

        // Keyed by tag and insertion-ordered. Tags are unique after uniquifyOutbounds, so no node
        // is lost here.
        val selected = LinkedHashMap<String, MagicOutbound>()
        val usedTransportBuckets = mutableSetOf<Int>()

        // Of nodes 1–4 TCP, 5 WS, 6–8 TCP, 9 gRPC and 10 HY2, the first pass picks 1, 5, 9 and 10.
        all.forEach { outbound ->
            val bucket = transportPenalty(outbound)
            if (usedTransportBuckets.add(bucket)) {
                selected[outbound.tag] = outbound
            }
        }
        // The second pass in the example adds 2, 3, 4 and 6, giving 1, 5, 9, 10, 2, 3, 4, 6.
        all.forEach { outbound ->
            if (selected.size < URLTEST_GROUP_MAX && outbound.tag !in selected) {
                selected[outbound.tag] = outbound
            }
        }
        return selected.values.toList()
    }

    /**
     * Decides whether a node is probed directly in the auto group or put into the reserve group.
     * Server prefixes such as auto., msk., ru., de., fi. and lv., or a smart tag, always mean
     * reserve. Otherwise the node is direct unless it uses ws or httpupgrade or its uppercased tag
     * contains one of the marker words.
     */
    private fun isDirectOutbound(outbound: MagicOutbound): Boolean {
        val server = outbound.json.optString("server").lowercase()
        val tag = outbound.tag.uppercase()
        val transport = outbound.json.optJSONObject("transport")?.optString("type").orEmpty().lowercase()

        if (server.startsWith("auto.") ||
            isSmartLocationText(outbound.tag) ||
            server.startsWith("msk.") ||
            server.startsWith("ru.") ||
            Regex("^(de|fi|lv)\\.").containsMatchIn(server)
        ) return false

        return !tag.contains("CDN") &&
            transport != "ws" &&
            transport != "httpupgrade" &&
            !tag.contains("ОБХОД") &&
            !tag.contains("EXTERNAL") &&
            !tag.contains("ВНЕШН")
    }

    /**
     * Lower is preferred: 0 for plain-TCP VLESS, 1 for hysteria2, 3 for gRPC, and 2 for everything
     * else, including ws, httpupgrade, trojan, tuic and ss without a transport.
     * outboundsForUrltest also uses the value as a bucket id, so there are at most 4 buckets.
     */
    fun transportPenalty(outbound: MagicOutbound): Int {
        val type = outbound.json.optString("type").lowercase()
        val transport = outbound.json.optJSONObject("transport")?.optString("type").orEmpty().lowercase()

        return when {
            type == "vless" && transport.isBlank() -> 0
            type == "hysteria2" -> 1
            transport == "ws" -> 2
            transport == "grpc" -> 3
            transport == "httpupgrade" -> 2
            else -> 2
        }
    }

    /**
     * Label shown in the node list. HYSTERIA2 shows as "HYSTERIA / TLS", and other protocols show
     * their uppercase type.
     */
    fun transportLabel(outbound: MagicOutbound): String {
        val type = outbound.json.optString("type").uppercase()
        val transport = outbound.json.optJSONObject("transport")?.optString("type").orEmpty().uppercase()
        return when {
            type == "VLESS" && transport.isBlank() -> "TCP / REALITY"
            type == "VLESS" -> "$transport / REALITY"
            type == "HYSTERIA2" -> "HYSTERIA / TLS"
            else -> type
        }
    }

    /**
     * Scores how well a node name fits a location choice. It returns 100 when either normalised
     * text contains the other, otherwise 10 for each alias word found as a whole word in the tag.
     * A flag "🇱🇻" matches "Latvia, Riga · TCP" with 100. "Germany, Frankfurt" against a tag "DE 1"
     * scores 10, through the alias "de".
     */
    fun locationScore(tag: String, preference: String): Int {
        val cleanTag = normalizeLocationText(tag)
        val cleanPreference = normalizeLocationText(preference)
        var score = 0

        // Both sides are space-padded, so containment works on whole words. An empty text
        // normalises to " ", which every tag contains, so an empty preference scores 100.
        if (cleanTag.contains(cleanPreference) || cleanPreference.contains(cleanTag)) return 100

        // Codes in the preference are recognised only with spaces around them, such as " de ".
        // Locations without a branch here score only through the containment check.
        val words = when {
            cleanPreference.contains("умная") || cleanPreference.contains("обход") || cleanPreference.contains("smart") ->
                listOf("умная", "обход", "smart")
            cleanPreference.contains("germany") ||
                cleanPreference.contains("deutschland") ||
                cleanPreference.contains("frankfurt") ||
                cleanPreference.contains(" de ") -> listOf("germany", "de", "frankfurt")
            cleanPreference.contains("latvia") ||
                cleanPreference.contains("riga") ||
                cleanPreference.contains(" lv ") -> listOf("latvia", "riga", "lv")
            cleanPreference.contains("finland") ||
                cleanPreference.contains("helsinki") ||
                cleanPreference.contains(" fi ") -> listOf("finland", "helsinki", "fi")
            cleanPreference.contains("sweden") ||
                cleanPreference.contains("stockholm") ||
                cleanPreference.contains(" se ") -> listOf("sweden", "stockholm", "se")
            cleanPreference.contains("netherlands") ||
                cleanPreference.contains("haarlem") ||
                cleanPreference.contains(" nl ") -> listOf("netherlands", "haarlem", "nl")
            cleanPreference.contains("poland") ||
                cleanPreference.contains("warsaw") ||
                cleanPreference.contains(" pl ") -> listOf("poland", "warsaw", "pl")
            else -> emptyList()
        }

        words.forEach { word ->
            if (cleanTag.contains(" $word ")) score += 10
        }

        return score
    }

    /**
     * Flag emoji are mapped to lowercase slugs. The map is insertion-ordered, so replacements run
     * in this sequence.
     */
    private val LOCATION_FLAGS = linkedMapOf(
        "🇩🇪" to "germany",
        "🇱🇻" to "latvia",
        "🇫🇮" to "finland",
        "🇸🇪" to "sweden",
        "🇳🇱" to "netherlands",
        "🇵🇱" to "poland",
        "🇦🇹" to "austria",
        "🇫🇷" to "france",
        "🇬🇧" to "uk",
        "🇺🇸" to "usa",
        "🇪🇪" to "estonia",
        "🇱🇹" to "lithuania",
        "🇨🇿" to "czech",
        "🇳🇴" to "norway",
        "🇩🇰" to "denmark",
        "🇨🇭" to "switzerland",
        "🇹🇷" to "turkey",
        "🇪🇸" to "spain",
        "🇮🇹" to "italy",
        "🇺🇦" to "ukraine",
        "🇰🇿" to "kazakhstan",
        "🇬🇪" to "georgia",
        "🇦🇲" to "armenia",
        "🇷🇺" to "russia",
        "🇯🇵" to "japan",
        "🇸🇬" to "singapore",
        "🇭🇰" to "hongkong",
        "🇮🇳" to "india",
        "🇨🇦" to "canada",
        "🇧🇷" to "brazil",
    )

    private fun normalizeLocationText(text: String): String {
        // Флаги-эмодзи разворачиваем в названия стран, затем оставляем только буквы и цифры,
        // обрамляя результат пробелами для поиска целых слов.
        val expanded = expandLocationFlags(text).lowercase()
        // Only Latin and Cyrillic letters in the a–z and а–я ranges and digits survive, and every
        // other run becomes one space; "🇩🇪 Frankfurt #2" becomes " germany frankfurt 2 ".
        val cleaned = expanded
            .replace(Regex("[^a-zа-я0-9]+"), " ")
            .trim()
        // Blank text becomes a single space rather than "", so contains-checks against it behave
        // the same way on both sides.
        if (cleaned.isBlank()) return " "
        return " $cleaned "
    }

    private fun expandLocationFlags(text: String): String {
        if (text.isEmpty()) return text
        var result = text
        // Each flag is replaced by its space-padded slug, so a flag stuck to a word still leaves
        // separate words.
        for ((flag, slug) in LOCATION_FLAGS) {
            if (result.contains(flag)) result = result.replace(flag, " $slug ")
        }
        return result
    }

    internal fun isSmartLocationText(text: String): Boolean {
        val clean = normalizeLocationText(text)
        // Whole-word checks on the normalised text. The third marker is a two-word phrase, so both
        // words must appear next to each other.
        return clean.contains(" умная ") || clean.contains(" smart ") || clean.contains(" обход белых ")
    }

    /**
     * URLDecoder turns "+" into a space. Malformed percent sequences return the input unchanged
     * instead of throwing.
     */
    private fun decodeUrlSafe(value: String): String =
        runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)

    /**
     * Four dot-separated groups of 1–3 digits count as IPv4, without a range check. Any text
     * containing a colon counts as an IPv6 literal.
     */
    private fun isIpLiteral(value: String): Boolean {
        return value.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || value.contains(":")
    }

}
