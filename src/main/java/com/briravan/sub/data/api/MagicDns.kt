package com.briravan.sub.data.api

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Двухслойный DNS для хостов нашего домена.
 *
 * Слой 1 — системный DNS. Если он вернул адреса — отдаём их.
 *
 * Слой 2 — для своих хостов: свежий кеш, затем DoH-запрос к 1.1.1.1
 * (результат кешируется), а если и он не ответил — захардкоженные IP.
 */
internal object MagicDns : Dns {
    private val OUR_HOSTS = setOf(
        "pay.vpnservice.example", "bot.vpnservice.example", "www.vpnservice.example", "vpnservice.example",
        "files.vpnservice-files.example", "updates-a.example", "www.updates-a.example", "d.updates-a.example",
        "updates-b.example", "d.updates-b.example", "dl.updates-b.example", "updates-c.example", "www.updates-c.example",
    )

    // Хардкоженные fallback-IP — ТОЛЬКО если даже DoH не ответил.
    private val LAST_RESORT: Map<String, List<String>> = mapOf(
        "updates-a.example"         to listOf("203.0.113.10",   "203.0.113.11"),
        "www.updates-a.example"     to listOf("203.0.113.10",   "203.0.113.11"),
        "d.updates-a.example"       to listOf("203.0.113.20"),
        "updates-b.example"         to listOf("203.0.113.12",   "203.0.113.13"),
        "d.updates-b.example"       to listOf("203.0.113.20"),
        "dl.updates-b.example"      to listOf("203.0.113.21"),
        "updates-c.example"         to listOf("203.0.113.14",   "203.0.113.15"),
        "pay.vpnservice.example"    to listOf("203.0.113.16"),
        "bot.vpnservice.example"    to listOf("203.0.113.20"),
        "www.vpnservice.example"    to listOf("203.0.113.20"),
        "vpnservice.example"        to listOf("203.0.113.20"),
    )

    // host(lower) -> (ts, ips). TTL 5 мин.
    private val cache = HashMap<String, Pair<Long, List<InetAddress>>>()
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    /**
     * Lazy, so this client is built only when a DoH lookup first happens.
     */
    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // connect/read по 4с.
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // The cache and host lists use the lowercase name, but the system resolver still gets the
        // original.
        val key = hostname.lowercase()
        // 1) system DNS. Если ответил — отдаём.
        try {
            val ips = Dns.SYSTEM.lookup(hostname)
            // An empty system answer counts as a failure and falls through to the fallback steps.
            if (ips.isNotEmpty()) return ips
        } catch (_: Exception) {
            // Продолжаем к DoH-страховке.
        }
        // 2) свежий кеш.
        synchronized(cache) {
            val entry = cache[key]
            // An entry stays valid for 5 minutes: stored at t, it is served until t + 300000 ms.
            if (entry != null && System.currentTimeMillis() - entry.first < CACHE_TTL_MS && entry.second.isNotEmpty()) {
                return entry.second
            }
        }
        // 3) для своих хостов — DoH к 1.1.1.1. Успех кешируем;
        //    fallback-IP в кеш НЕ кладём.
        if (key in OUR_HOSTS) {
            val viaDoh = resolveOverHttps(key)
            if (viaDoh != null) {
                // Only DoH answers are cached, so a host on its last-resort IPs retries DoH on
                // each lookup.
                synchronized(cache) { cache[key] = System.currentTimeMillis() to viaDoh }
                return viaDoh
            }
            // These are IP literals, so getByName parses them without a DNS query.
            LAST_RESORT[key]?.let { ips ->
                return ips.map { InetAddress.getByName(it) }
            }
        }
        // Hosts outside OUR_HOSTS query the system resolver again, and its exception or empty list
        // reaches the caller.
        return Dns.SYSTEM.lookup(hostname)
    }

    /**
     * A-запрос к 1.1.1.1 по DNS JSON API. null — любая ошибка или пустой
     * ответ, тогда фоллбэк на хардкоженные LAST_RESORT.
     */
    private fun resolveOverHttps(host: String): List<InetAddress>? {
        return try {
            val req = Request.Builder()
                .url("https://1.1.1.1/dns-query?name=$host&type=A")
                .header("accept", "application/dns-json")
                .build()
            dohClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return null
                if (!resp.isSuccessful || body.isBlank()) return null
                val answers = JSONObject(body).optJSONArray("Answer") ?: return null
                val ips = mutableListOf<InetAddress>()
                for (i in 0 until answers.length()) {
                    val a = answers.getJSONObject(i)
                    // Only type 1 (A) records are kept; CNAME and other answers are skipped.
                    if (a.optInt("type") == 1) { // A
                        val ip = a.optString("data").trim()
                        // A malformed address is dropped without discarding the rest of the
                        // answer.
                        if (ip.isNotEmpty()) runCatching { ips.add(InetAddress.getByName(ip)) }
                    }
                }
                if (ips.isEmpty()) null else ips
            }
        } catch (_: Exception) {
            // Any network or JSON error gives null, so the caller moves on to LAST_RESORT.
            null
        }
    }
}
