/*
 * Turns the VPN on automatically when the phone joins a Wi-Fi network with internet that the user
 * has not marked as trusted. The on/off flag and the trusted names are stored in the "magic_vpn"
 * preferences, which also hold the subscription and tunnel settings. The registered callback and
 * the time of the last auto start are kept only in memory. setEnabled writes the flag before
 * calling start, because start does nothing unless isEnabled already returns true.
 */
package com.briravan.sub.vpn

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.briravan.sub.MagicLog

/**
 * Автозащита по подключению к Wi-Fi: мы следим за сетями и, как только телефон
 * подключается к Wi-Fi, которую не отметили своей, включаем туннель. В своих
 * сетях не вмешиваемся.
 *
 * Названия сетей доступны только с разрешением на точную геолокацию.
 */
object AutoProtect {
    const val PREF_ENABLED = "auto_protect_enabled"
    const val PREF_TRUSTED = "auto_protect_trusted"

    private const val TAG = "AutoProtect"

    /**
     * A non-null value means a callback is registered. start checks it to avoid registering twice,
     * and stop clears it.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Time of the last auto-start attempt in milliseconds. The value 0 means none has happened yet
     * in this process.
     */
    private var lastAutoStartAt = 0L
    /**
     * Example: an attempt at 1_000_000 blocks a second one at 1_030_000, since the gap of 30_000
     * is below 60_000.
     */
    private const val AUTO_START_COOLDOWN_MS = 60_000L

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(PREF_ENABLED, false)

    /**
     * apply() updates the in-memory preferences right away, so the isEnabled check inside start
     * already sees the new value.
     */
    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(PREF_ENABLED, on).apply()
        if (on) start(context) else stop(context)
    }

    fun trustedNetworks(context: Context): Set<String> =
        prefs(context).getStringSet(PREF_TRUSTED, emptySet()) ?: emptySet()

    /** Отметить текущую Wi-Fi как «мою». Возвращает SSID либо null, если не удалось прочитать. */
    fun trustCurrentNetwork(context: Context): String? {
        val ssid = currentSsid(context) ?: return null
        // The set from getStringSet is copied and never changed in place. Adding a name that is
        // already present leaves the stored set unchanged.
        val set = trustedNetworks(context).toMutableSet().apply { add(ssid) }
        prefs(context).edit().putStringSet(PREF_TRUSTED, set).apply()
        return ssid
    }

    /**
     * Matches the exact stored name, not the band-stripped form, so forgetting "Home" does not
     * remove "Home_5G".
     */
    fun forgetNetwork(context: Context, ssid: String) {
        val set = trustedNetworks(context).toMutableSet().apply { remove(ssid) }
        prefs(context).edit().putStringSet(PREF_TRUSTED, set).apply()
    }

    fun canSeeNetworkNames(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns null without the location permission, without a WifiManager, or when reading
     * connectionInfo throws. It also returns null for a blank name, the unknown-SSID marker
     * (compared ignoring case) or "0x".
     */
    fun currentSsid(context: Context): String? {
        if (!canSeeNetworkNames(context)) return null
        @Suppress("DEPRECATION")
        val info = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.runCatching { connectionInfo }?.getOrNull() ?: return null
        // Strips quote characters at both ends, so a reported "\"Cafe\"" becomes Cafe.
        val raw = info.ssid?.trim('"').orEmpty()
        return raw.takeIf { it.isNotBlank() && !it.equals(WifiManager.UNKNOWN_SSID, true) && it != "0x" }
    }

    /** Убираем суффикс диапазона: «-5G» и «-2G» одной сети считаются одной сетью. */
    private fun stripBand(ssid: String): String {
        var s = ssid.trim()
        for (suf in listOf("_5G", "-5G", " 5G", "_5GHz", "-5GHz", "_2G", "-2G", " 2G", "_2.4G", "-2.4G", " 2.4G", "_2.4GHz", "-2.4GHz", "_2_4G")) {
            // Only the first matching suffix is removed, checked in list order and ignoring case.
            // "Home-5GHz" becomes "Home", while "Home_5G_5G" becomes "Home_5G".
            if (s.endsWith(suf, ignoreCase = true)) { s = s.substring(0, s.length - suf.length); break }
        }
        return s.trim()
    }

    /** Включить слежение, если фича включена. */
    fun start(context: Context) {
        val app = context.applicationContext
        // A second start while a callback is registered, or while the feature is off, returns
        // without doing anything.
        if (!isEnabled(app) || callback != null) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        val cb = object : ConnectivityManager.NetworkCallback() {
            // This can fire many times for the same network, which is why onWifiReady checks the
            // status and the cooldown.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Реагируем только на Wi-Fi с подтверждённым (validated) соединением.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
                onWifiReady(app)
            }
        }
        // Берём только Wi-Fi-сети с выходом в интернет.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // callback is set only after registration succeeds, so after a failure a later start call
        // tries again.
        runCatching { cm.registerNetworkCallback(request, cb) }
            .onSuccess {
                callback = cb
                MagicLog.i(TAG, "автозащита включена, следим за сетями Wi-Fi")
            }.onFailure { MagicLog.i(TAG, "не удалось подписаться на сети: ${it.message}") }
    }

    fun stop(context: Context) {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Errors from unregistering are swallowed, and the field is cleared in every case.
        callback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        callback = null
    }

    /**
     * The checks run in this order: tunnel status, subscription, VPN consent, trusted network,
     * cooldown. The cooldown is stamped only after every earlier check passes, so visits to
     * trusted networks do not use it up.
     */
    private fun onWifiReady(app: Context) {
        // Уже защищены — повторно не стартуем.
        val cur = MagicVpnState.state.value.status
        if (cur == MagicVpnStatus.CONNECTED || cur == MagicVpnStatus.CONNECTING) return

        val p = prefs(app)
        val subscription = p.getString("subscription_url", "").orEmpty().trim()
        if (subscription.isBlank()) return

        // Без разрешения на VPN автоподключить нельзя — выходим.
        if (runCatching { VpnService.prepare(app) }.getOrNull() != null) {
            // A non-null Intent from prepare means the user must still grant VPN consent through
            // the UI.
            MagicLog.i(TAG, "чужая сеть, но разрешение на VPN не выдано — пропускаем")
            return
        }

        // When the name can't be read, the trusted check is skipped and protection goes ahead.
        val ssid = currentSsid(app)
        if (ssid != null) {
            val base = stripBand(ssid)
            // A trusted "Home_5G" matches a current "home-2G", since both reduce to "home"
            // ignoring case.
            if (trustedNetworks(app).any { stripBand(it).equals(base, ignoreCase = true) }) {
                MagicLog.i(TAG, "сеть «$ssid» отмечена своей — не вмешиваемся")
                return
            }
        }

        val now = System.currentTimeMillis()
        if (now - lastAutoStartAt < AUTO_START_COOLDOWN_MS) return
        lastAutoStartAt = now

        MagicLog.i(TAG, "включаем защиту в сети ${ssid ?: "без имени"}")
        runCatching {
            // The settings are read with these defaults: adaptive mode and Russian bypass on, kill
            // switch and ad block off, and "standard" even when a blank value is stored. If the
            // start fails, the cooldown timestamp is already set.
            MagicVpnService.start(
                app,
                subscription,
                p.getString("selected_location", "") ?: "",
                p.getBoolean("kill_switch", false),
                p.getBoolean("adaptive_mode", true),
                p.getBoolean("russian_bypass", true),
                p.getBoolean("ad_block", false),
                (p.getString("compatibility_mode", "standard") ?: "").ifBlank { "standard" },
            )
        }.onFailure { MagicLog.i(TAG, "старт из фона не разрешён: ${it.message}") }
    }
}
