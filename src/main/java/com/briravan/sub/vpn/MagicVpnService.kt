/*
 * Runs the VPN as an Android foreground service that drives the libbox engine and acts as its
 * platform layer. Intents enter through onStartCommand. A start builds the engine config on an IO
 * coroutine through MagicVpnConfigBuilder, then launches a CommandServer that calls back into
 * openTun, getInterfaces, localDNSTransport and serviceStop. A tunnel watchdog, a wake receiver, a
 * network callback and AlarmManager ticks feed failures into scheduleReconnect, whose backoff ends
 * in a resume alarm. These paths all share the flags requestedStop, startGeneration and
 * ignoreEngineStopUntil, and status goes out through MagicVpnState.
 */
package com.briravan.sub.vpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.briravan.sub.MagicLog
import com.briravan.sub.MainActivity
import com.briravan.sub.R
import com.briravan.sub.data.DeviceId

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Оборачивает любую ошибку в короткое понятное сообщение для пользователя
private fun Throwable.toUserMessage(): String {
    // A null message becomes empty and so ends up in the blank-message branch.
    val msg = message.orEmpty()
    // Branches are tested in order, so a message holding both "timeout" and "HTTP" gets the
    // timeout text. Any other message over 160 characters, say 200, is cut to its first 157 plus
    // "..." for exactly 160.
    return when {
        msg.contains("Job was cancelled", ignoreCase = true) -> {
            "Подключение было прервано. Нажмите «Переподключить» еще раз."
        }
        msg.contains("Illegal character", ignoreCase = true) -> {
            "Не удалось прочитать один из ключей подписки. Обновите подписку или попробуйте другую локацию."
        }
        msg.contains("timeout", ignoreCase = true) -> {
            "Сервер подписки не ответил вовремя. Проверьте интернет и попробуйте еще раз."
        }
        // Messages mentioning HTTP are shown verbatim at any length and are not truncated.
        msg.contains("HTTP", ignoreCase = true) -> msg
        msg.isBlank() -> "Не удалось запустить VPN. Проверьте URL подписки и попробуйте снова."
        // длинные сообщения обрезаются до 160 символов
        else -> if (msg.length <= 160) msg else msg.take(157) + "..."
    }
}

/**
 * The service passes itself to Libbox.newCommandServer as both handler and platform interface. The
 * overrides below are therefore what the engine calls to open the TUN, list interfaces, resolve
 * names and report its own stop.
 */
class MagicVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    private var commandServer: CommandServer? = null
    private var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Last non-blank subscription URL; reconnects and null-intent restarts fall back to it.
     */
    private var lastSubscriptionUrl: String = ""
    private var lastPreferredLocation: String = ""
    /**
     * Counts reconnects scheduled since the last successful start and selects the backoff delay in
     * scheduleReconnect; a successful startVpn puts it back to 0.
     */
    private var reconnectAttempts: Int = 0
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The single reconnect pending on mainHandler; cancelScheduledReconnect removes it, so at most
     * one is queued.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Last network passed to setUnderlyingNetworks, kept so repeated callbacks with the same
     * network do nothing.
     */
    private var lastUnderlyingNetwork: Network? = null
    private var adaptiveModeEnabled = true
    private var russianBypassEnabled = true
    private var adBlockEnabled = false
    /**
     * When true, openTun does not call allowBypass.
     */
    private var killSwitchEnabled = false
    // Профиль совместимости, по умолчанию standard.
    private var compatibilityMode: String = "standard"
    // Пакеты из настройки «Разгон» — маршрутизируем ТОЛЬКО их (addAllowedApplication). Пусто — обычный режим.
    private var boostPackages: List<String> = emptyList()
    /**
     * Read from preferences on every start command and passed to the config builder.
     */
    private var dnsMode: String = "cloudflare"
    /**
     * Name of the last interface reported to the engine; a change from one non-blank name to
     * another triggers a reconnect.
     */
    private var lastDefaultInterfaceName: String = ""
    /**
     * Status, log and group clients opened after a successful start and disconnected in
     * cleanupVpn.
     */
    private var statusClient: CommandClient? = null
    private var logClient: CommandClient? = null
    private var groupClient: CommandClient? = null
    private var tunnelWatchdog: Runnable? = null
    /**
     * Consecutive failed watchdog checks; reaching WATCHDOG_FAILURES_TO_RECONNECT triggers a
     * reconnect.
     */
    private var watchdogFailures: Int = 0
    private var wakeReceiver: BroadcastReceiver? = null
    /**
     * Time the tunnel last came up, 0 while not connected. It sets the notification time and
     * starts the 90-second grace period in engineSaysTunnelDead.
     */
    private var connectedSinceMillis: Long = 0L
    /**
     * Time of the last non-empty key-health report; engineSaysTunnelDead ignores health data older
     * than two minutes.
     */
    private var lastKeyHealthAt: Long = 0L
    /**
     * Set when the last usable network disappears while the engine runs. A non-zero value makes
     * onAvailable rebuild the tunnel once a network returns.
     */
    private var lastNetworkLostAt: Long = 0L
    /**
     * Remembered so the notification can be shown again unchanged after a swipe, a task removal or
     * a restart command.
     */
    private var lastNotificationTitle: String = "Подключение"
    private var lastNotificationBody: String = "Активная сессия"
    private val maxReconnectAttempts = 6
    /**
     * Non-null while the connectivity callback is registered, which makes
     * startUnderlyingNetworkMonitor a no-op on repeat calls.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Listener handed over by the engine; updateDefaultInterface reports the current uplink to it.
     */
    private var defaultInterfaceListener: InterfaceUpdateListener? = null
    /**
     * True after a deliberate stop and briefly during the teardown inside startVpn. Reconnects,
     * watchdog ticks and engine stops check it to tell a wanted stop from a failure.
     */
    private var requestedStop = false
    /**
     * Bumped by every startVpn and stopVpn. A start coroutine that finds a different value after
     * building its config has been superseded and exits.
     */
    private var startGeneration = 0
    /**
     * Wall-clock deadline before which serviceStop callbacks are ignored, so the engine stop
     * caused by a planned teardown is not taken for a dropped connection.
     */
    private var ignoreEngineStopUntil = 0L
    /**
     * Same preferences file that resumeIfWanted reads for subscription_url and selected_location.
     */
    private val prefs by lazy { getSharedPreferences("magic_vpn", MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After startForegroundService the service must call startForeground quickly. The
        // notification is therefore posted with the last text before any action is handled.
        showForegroundNotification(lastNotificationTitle, lastNotificationBody)

        // KEEPALIVE — периодический сторож, RESUME — попытка вернуть связь после обрыва.
        when (intent?.action) {
            ACTION_STOP -> {
                // Осознанная остановка пользователем — сторожа не возвращают туннель.
                runCatching { prefs.edit().putBoolean(PREF_AUTO_RESUME, false).apply() }
                // Both the keepalive and the resume alarm are cancelled before stopping, so
                // neither brings the tunnel back.
                cancelAlarms()
                stopVpn("VPN остановлен")
                return START_STICKY
            }
            ACTION_RESTORE_NOTIFICATION -> {
                restoreForegroundNotification()
                return START_STICKY
            }
            ACTION_KEEPALIVE -> {
                handleKeepaliveTick()
                return START_STICKY
            }
            ACTION_RESUME -> {
                showForegroundNotification(
                    "MAGIC VPN восстанавливает связь",
                    "Проверяем сеть"
                )
                resumeIfWanted("Связь вернулась")
                return START_STICKY
            }
        }

        // A null intent, as after a sticky restart, or a blank extra falls back to the URL and
        // location of the previous start in this process.
        val subscriptionUrl = intent?.getStringExtra(EXTRA_SUBSCRIPTION_URL)?.takeIf { it.isNotBlank() }
            ?: lastSubscriptionUrl
        val preferredLocation = intent?.getStringExtra(EXTRA_PREFERRED_LOCATION)?.takeIf { it.isNotBlank() }
            ?: lastPreferredLocation

        // Missing extras take defaults: kill switch and ad block off, adaptive mode and local
        // bypass on.
        killSwitchEnabled = intent?.getBooleanExtra(EXTRA_KILL_SWITCH, false) == true
        adaptiveModeEnabled = intent?.getBooleanExtra(EXTRA_ADAPTIVE_MODE, true) ?: true
        russianBypassEnabled = intent?.getBooleanExtra(EXTRA_RUSSIAN_BYPASS, true) ?: true
        adBlockEnabled = intent?.getBooleanExtra(EXTRA_AD_BLOCK, false) == true
        compatibilityMode = intent?.getStringExtra(EXTRA_COMPATIBILITY_MODE)?.takeIf { it.isNotBlank() } ?: "standard"
        // A missing boost extra keeps the previous list. start() omits the extra for an empty
        // list, so passing an empty list there does not clear it.
        boostPackages = intent?.getStringArrayListExtra(EXTRA_BOOST_PACKAGES)?.filter { it.isNotBlank() } ?: boostPackages
        // A missing or blank stored DNS mode falls back to the default mode.
        dnsMode = prefs.getString("vpn_dns_mode", "cloudflare")?.takeIf { it.isNotBlank() } ?: "cloudflare"
        // Only a non-blank URL replaces the remembered values, so a blank start does not erase
        // them.
        if (subscriptionUrl.isNotBlank()) {
            lastSubscriptionUrl = subscriptionUrl
            lastPreferredLocation = preferredLocation
        }

        showForegroundNotification(
            "Подключение",
            "Запускаем MAGIC VPN"
        )

        startVpn(subscriptionUrl, preferredLocation)
        return START_STICKY
    }

    override fun onDestroy() {
        // The pending reconnect is removed first so it cannot fire after teardown; the scope is
        // cancelled only after cleanup.
        cancelScheduledReconnect()
        cleanupVpn()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Swiping the app from recents keeps the VPN. A 500 ms reconnect is scheduled only when
        // the engine is not running.
        if (!requestedStop && lastSubscriptionUrl.isNotBlank()) {
            showForegroundNotification(lastNotificationTitle, lastNotificationBody)
            if (commandServer == null) {
                scheduleReconnect("Приложение закрыто из списка задач, сохраняем VPN", 500L)
            }
        }
    }

    override fun onRevoke() {
        // stopVpn marks the stop as requested, so the resulting serviceStop ends the service
        // instead of reconnecting.
        stopVpn("VPN permission revoked")
        super.onRevoke()
    }

    private fun startVpn(subscriptionUrl: String, preferredLocation: String) {
        // The coroutine compares this captured generation with startGeneration after the slow
        // config build.
        val generation = ++startGeneration
        requestedStop = false
        cancelScheduledReconnect()
        // A blank URL reports an error and stops the service without launching anything.
        if (subscriptionUrl.isBlank()) {
            MagicVpnState.error("URL подписки пустой")
            stopSelf()
            return
        }

        lastSubscriptionUrl = subscriptionUrl
        lastPreferredLocation = preferredLocation
        serviceScope.launch {
            try {
                val t0 = System.currentTimeMillis()
                MagicVpnState.connecting("Загружаем подписку")
                // The 5-second window hides the engine stop that cleanupVpn causes. requestedStop
                // stays true during the teardown, so the watchdog and reconnect paths stand down
                // while the old session closes.
                ignoreEngineStopUntil = System.currentTimeMillis() + 5000L
                requestedStop = true
                cleanupVpn()
                requestedStop = false
                // A body younger than six hours only sets preferCachedSubscription. The body
                // actually passed is the emergency copy of up to 30 days.
                val cachedBody = cachedSubscriptionBody(subscriptionUrl)
                // Сохранённое тело подписки (до 30 дней) на случай, если загрузить её не удастся.
                val emergencyBody = emergencySubscriptionBody(subscriptionUrl)
                val config = MagicVpnConfigBuilder.buildFromSubscriptionUrl(
                    subscriptionUrl = subscriptionUrl,
                    preferredLocation = preferredLocation,
                    adaptiveMode = adaptiveModeEnabled,
                    russianBypass = russianBypassEnabled,
                    adBlock = adBlockEnabled,
                    compatibilityMode = compatibilityMode,
                    dnsMode = dnsMode,
                    cachedSubscriptionBody = emergencyBody,
                    preferCachedSubscription = cachedBody.isNotBlank(),
                    onSubscriptionBodyLoaded = { body -> saveSubscriptionBodyCache(subscriptionUrl, body) },
                    deviceHeaders = DeviceId.headers(this@MagicVpnService),
                )
                // A stop or newer start during the download makes this run exit before the engine
                // is touched.
                if (generation != startGeneration) return@launch
                val t1 = System.currentTimeMillis()
                MagicVpnState.connecting("Запускаем VPN-движок")
                // The network monitor is registered again because cleanupVpn unregistered it.
                startUnderlyingNetworkMonitor()
                commandServer?.close()

                // The service is both platform interface and command handler for the new server.
                val server = Libbox.newCommandServer(this@MagicVpnService, this@MagicVpnService)
                server.start()
                server.startOrReloadService(config.configJson, OverrideOptions())
                commandServer = server
                val t2 = System.currentTimeMillis()

                MagicLog.i("vpn", "Подключение: подписка и конфиг ${t1 - t0} мс, движок ${t2 - t1} мс, всего ${t2 - t0} мс, ключей всего ${config.nodesCount}, в опросе ${config.probeCount}")

                // The watchdog and wake paths return early while commandServer is null, so they
                // are started only after the server is stored.
                startStatusClient()
                startTunnelWatchdog()
                startWakeMonitor()
                // Связь поднята — взвести периодический сторож и сбросить авто-возврат.
                scheduleAlarm(ACTION_KEEPALIVE, KEEPALIVE_INTERVAL_MS)
                // Success clears auto-resume and its attempt counter, so a later give-up starts
                // the resume delay at one minute again.
                runCatching { prefs.edit().putBoolean(PREF_AUTO_RESUME, false).putInt(PREF_RESUME_ATTEMPTS, 0).apply() }
                MagicVpnState.connected(config.name, config.nodesCount)
                reconnectAttempts = 0
                // A shorter 2.5-second window still masks a late stop from the teardown.
                // connectedSinceMillis starts the grace period used by engineSaysTunnelDead.
                ignoreEngineStopUntil = System.currentTimeMillis() + 2500L
                connectedSinceMillis = System.currentTimeMillis()
                showForegroundNotification("MAGIC VPN подключен", config.name)
            } catch (cancelled: CancellationException) {
                // Rethrown so the coroutine ends as cancelled, for example when onDestroy cancels
                // serviceScope.
                Log.d(TAG, "start vpn cancelled", cancelled)
                throw cancelled
            } catch (limit: DeviceLimitException) {
                // A superseded run exits quietly. The current run publishes the device-limit state
                // and stops without scheduling a reconnect.
                if (generation != startGeneration) return@launch
                // Лимит устройств — переподключение не планируем.
                Log.w(TAG, "device limit reached", limit)
                ignoreEngineStopUntil = 0L
                MagicVpnState.deviceLimitReached(limit.limit)
                stopVpn("Достигнут лимит устройств", updateState = false)
            } catch (failure: Throwable) {
                if (generation != startGeneration) return@launch
                Log.e(TAG, "start vpn failed", failure)
                ignoreEngineStopUntil = 0L
                // updateState = false keeps this specific error in MagicVpnState instead of the
                // generic disconnected text.
                val message = failure.toUserMessage()
                MagicVpnState.error(message)
                stopVpn(message, updateState = false)
                // Переподключение здесь не планируется.
            }
        }
    }

    private fun stopVpn(message: String, updateState: Boolean = true) {
        // Bumping the generation makes any start coroutine still loading the subscription exit at
        // its generation check.
        startGeneration++
        ignoreEngineStopUntil = 0L
        // Set before cleanupVpn so the engine stop it causes ends in stopSelf rather than a
        // reconnect.
        requestedStop = true
        connectedSinceMillis = 0L
        cancelScheduledReconnect()
        cleanupVpn()
        if (updateState) {
            MagicVpnState.disconnected(message)
        }
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // Тело подписки из кеша не старше SUBSCRIPTION_BODY_CACHE_MAX_AGE_MS — только при активных подписках.
    private fun cachedSubscriptionBody(subscriptionUrl: String): String {
        // Nothing is cached or read unless the stored active-subscription count is positive. For
        // example, a body saved 5 hours ago passes here and in the emergency reader, while one
        // saved 2 days ago passes only the emergency reader.
        if (prefs.getInt("profile_active_subscriptions", 0) <= 0) return ""
        val key = subscriptionBodyCachePrefix(subscriptionUrl)
        // A missing timestamp reads as 0 and counts as no cache.
        val ts = prefs.getLong("${key}_ts", 0L)
        return if (ts > 0L && System.currentTimeMillis() - ts <= SUBSCRIPTION_BODY_CACHE_MAX_AGE_MS) {
            prefs.getString("${key}_body", "").orEmpty()
        } else ""
    }

    // Аварийное тело подписки из кеша не старше SUBSCRIPTION_BODY_EMERGENCY_MAX_AGE_MS.
    private fun emergencySubscriptionBody(subscriptionUrl: String): String {
        // Same key and guard as cachedSubscriptionBody; only the maximum age differs.
        if (prefs.getInt("profile_active_subscriptions", 0) <= 0) return ""
        val key = subscriptionBodyCachePrefix(subscriptionUrl)
        val ts = prefs.getLong("${key}_ts", 0L)
        return if (ts > 0L && System.currentTimeMillis() - ts <= SUBSCRIPTION_BODY_EMERGENCY_MAX_AGE_MS) {
            prefs.getString("${key}_body", "").orEmpty()
        } else ""
    }

    private fun saveSubscriptionBodyCache(subscriptionUrl: String, body: String) {
        if (prefs.getInt("profile_active_subscriptions", 0) <= 0) return
        val trimmed = body.trim()
        // Bodies that contain none of the four link schemes, in any case, are not stored, so such
        // a body never replaces a stored copy.
        if (!trimmed.contains("vless://", ignoreCase = true) &&
            !trimmed.contains("hysteria2://", ignoreCase = true) &&
            !trimmed.contains("hy2://", ignoreCase = true) &&
            !trimmed.contains("ss://", ignoreCase = true)
        ) return
        val key = subscriptionBodyCachePrefix(subscriptionUrl)
        // Body and timestamp are written in one edit, so the age always belongs to the stored
        // body.
        prefs.edit()
            .putString("${key}_body", trimmed)
            .putLong("${key}_ts", System.currentTimeMillis())
            .apply()
    }

    private fun subscriptionBodyCachePrefix(subscriptionUrl: String): String {
        // The key is the SHA-256 of the trimmed URL as 64 lowercase hex digits. URLs that differ
        // only in surrounding spaces share one entry, and the URL itself never appears in a key.
        val digest = MessageDigest.getInstance("SHA-256").digest(subscriptionUrl.trim().toByteArray(Charsets.UTF_8))
        return "subscription_body_cache_" + digest.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
    }

    private fun startStatusClient() {
        // Команда 1 — статус (скорость и трафик).
        runCatching {
            // Each client starts in its own runCatching, so one failure leaves the others running.
            // All three share StatusClientHandler, which routes their data to MagicVpnState and
            // MagicLog.
            val options = CommandClientOptions().apply {
                addCommand(1)
                statusInterval = 1_000_000_000L
            }
            statusClient = Libbox.newCommandClient(StatusClientHandler(), options).also { it.connect() }
        }.onFailure {
            Log.w(TAG, "status client failed to start", it)
        }
        // Команда 0 — логи движка.
        runCatching {
            val options = CommandClientOptions().apply {
                addCommand(0)
            }
            logClient = Libbox.newCommandClient(StatusClientHandler(), options).also { it.connect() }
        }.onFailure {
            Log.w(TAG, "log client failed to start", it)
        }
        // Команда 2 — группы исходящих: задержки ключей для оценки их здоровья.
        runCatching {
            val options = CommandClientOptions().apply {
                addCommand(2)
                // The group client is polled at five times the status client's interval.
                statusInterval = 5_000_000_000L
            }
            groupClient = Libbox.newCommandClient(StatusClientHandler(), options).also { it.connect() }
        }.onFailure {
            Log.w(TAG, "group client failed to start", it)
        }
    }

    private fun cleanupVpn() {
        // Clients disconnect before the server closes. Every step is wrapped so one failure does
        // not skip the rest, and each reference is nulled even if closing failed.
        runCatching { statusClient?.disconnect() }
        statusClient = null
        runCatching { logClient?.disconnect() }
        logClient = null
        runCatching { groupClient?.disconnect() }
        groupClient = null
        // Speed and key health are cleared so the UI and engineSaysTunnelDead see nothing from the
        // old session.
        MagicVpnState.resetKeyHealth()
        MagicVpnState.resetSpeed()
        // closeService stops the running engine service before close shuts down the server itself.
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
        // Clearing the name keeps the first interface report of the next session from counting as
        // a change.
        lastDefaultInterfaceName = ""
        lastUnderlyingNetwork = null
        // Watchdog, network and wake monitors are stopped here; startVpn starts them again on
        // success.
        stopTunnelWatchdog()
        stopUnderlyingNetworkMonitor()
        stopWakeMonitor()
    }

    private fun cancelScheduledReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    private fun scheduleReconnect(reason: String, delayOverrideMs: Long? = null) {
        val subscriptionUrl = lastSubscriptionUrl
        // Nothing is scheduled after a deliberate stop or without a known URL.
        if (requestedStop || subscriptionUrl.isBlank()) {
            return
        }

        cancelScheduledReconnect()
        // With the limit of 6, the delays run 1, 2.5, 5, 10, 15 and 15 seconds. The next failure
        // gives up and hands over to the resume alarm.
        if (reconnectAttempts >= maxReconnectAttempts) {
            // Попытки исчерпаны — останавливаем VPN и ждём возврата сети.
            Log.w(TAG, "giving up after $reconnectAttempts reconnect attempts; stopping to free DNS")
            giveUpAndWaitForNetwork()
            return
        }

        reconnectAttempts = (reconnectAttempts + 1).coerceAtMost(maxReconnectAttempts)
        // An override replaces the backoff delay but still counts as an attempt.
        val delayMs = delayOverrideMs ?: when (reconnectAttempts) {
            1 -> 1_000L
            2 -> 2_500L
            3 -> 5_000L
            4 -> 10_000L
            else -> 15_000L
        }

        MagicVpnState.connecting("Переподключаемся к серверу")
        connectedSinceMillis = 0L
        showForegroundNotification("MAGIC VPN переподключается", reason)
        // The URL is captured now, while the location is read when the Runnable fires. It checks
        // requestedStop again because a stop may happen during the delay.
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            if (requestedStop) {
                return@Runnable
            }
            startVpn(subscriptionUrl, lastPreferredLocation)
        }
        mainHandler.postDelayed(reconnectRunnable!!, delayMs)
    }

    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null intent when the user has not granted VPN consent, so the
        // engine gets an exception instead of a descriptor.
        if (prepare(this) != null) {
            throw IllegalStateException("Нет разрешения Android VPN")
        }

        // MTU example: 0 becomes 1400, 1500 becomes 1400, 1300 stays 1300, and 1000 becomes 1280.
        val builder = Builder()
            .setSession("MAGIC VPN")
            .setMtu((options.mtu.takeIf { it > 0 } ?: 1400).coerceIn(1280, 1400))

        // setMetered exists from Android Q; the tunnel is marked unmetered there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        if (!killSwitchEnabled) {
            runCatching { builder.allowBypass() }
        }

        // «Разгон»: туннель только для выбранных приложений (AllowedApplication). Пусто — обычный режим.
        val boostActive = boostPackages.isNotEmpty()
        // Android rejects mixing allowed and disallowed apps in one builder, so boost mode only
        // allows apps and skips addPackages. addAllowedApplication throws for unknown packages. If
        // every listed package fails, the service's own package is allowed instead, because an
        // empty allow list would send every app through the tunnel.
        if (boostActive) {
            var applied = false
            for (pkg in boostPackages) {
                runCatching { builder.addAllowedApplication(pkg); applied = true }
            }
            if (!applied) runCatching { builder.addAllowedApplication(packageName) }
        } else {
            // Outside boost mode the service's own package is excluded, so its connections, such
            // as the watchdog probe, use the underlying network.
            runCatching { builder.addDisallowedApplication(packageName) }
            if (russianBypassEnabled) {
                addRussianBypassApplications(builder)
            }
        }

        // The current physical uplink is declared as the tunnel's underlying network; a failure
        // here is ignored.
        findUnderlyingNetwork()?.let { network ->
            runCatching { builder.setUnderlyingNetworks(arrayOf(network)) }
        }

        addAddresses(builder, options)
        // Routes and package lists are applied only when the engine asks for automatic routing.
        if (options.autoRoute) {
            addRoutes(builder, options)
            if (!boostActive) addPackages(builder, options)
        }

        // establish returns null when the app is not prepared or the VPN was revoked, and that is
        // turned into an error here.
        val descriptor = builder.establish() ?: error("Android не создал VPN TUN интерфейс")
        // The descriptor is kept so cleanupVpn can close it; only the raw fd goes to the engine.
        tunDescriptor = descriptor
        return descriptor.fd
    }

    private fun addAddresses(builder: Builder, options: TunOptions) {
        // Each engine-supplied IPv4 and then IPv6 prefix becomes an address of the TUN.
        val inet4 = options.inet4Address
        while (inet4.hasNext()) {
            val prefix = inet4.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val prefix = inet6.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
    }

    private fun addRoutes(builder: Builder, options: TunOptions) {
        addDnsServers(builder, options)
        // excludeRoute exists from Android 13, so there the engine's plain routes and exclusions
        // are applied. Older versions get the engine's precomputed route ranges instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            var hasIpv4 = false
            val inet4Routes = options.inet4RouteAddress
            while (inet4Routes.hasNext()) {
                val prefix = inet4Routes.next()
                builder.addRoute(prefix.address(), prefix.prefix())
                hasIpv4 = true
            }
            if (!hasIpv4 && options.inet4Address.hasNext()) {
                builder.addRoute("0.0.0.0", 0)
            }

            var hasIpv6 = false
            val inet6Routes = options.inet6RouteAddress
            while (inet6Routes.hasNext()) {
                val prefix = inet6Routes.next()
                // IPv6 route errors are swallowed so they cannot fail the TUN, while an IPv4 route
                // error propagates out of openTun.
                runCatching { builder.addRoute(prefix.address(), prefix.prefix()) }
                hasIpv6 = true
            }
            if (!hasIpv6 && options.inet6Address.hasNext()) {
                runCatching { builder.addRoute("::", 0) }
            }

            val inet4Excludes = options.inet4RouteExcludeAddress
            while (inet4Excludes.hasNext()) {
                // next() sits inside runCatching, so a prefix that cannot be parsed or excluded is
                // skipped.
                runCatching {
                    val prefix = inet4Excludes.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()))
                }
            }

            val inet6Excludes = options.inet6RouteExcludeAddress
            while (inet6Excludes.hasNext()) {
                runCatching {
                    val prefix = inet6Excludes.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()))
                }
            }
        } else {
            val inet4Routes = options.inet4RouteRange
            while (inet4Routes.hasNext()) {
                val prefix = inet4Routes.next()
                builder.addRoute(prefix.address(), prefix.prefix())
            }
            val inet6Routes = options.inet6RouteRange
            while (inet6Routes.hasNext()) {
                val prefix = inet6Routes.next()
                runCatching { builder.addRoute(prefix.address(), prefix.prefix()) }
            }
        }
    }

    private fun addDnsServers(builder: Builder, options: TunOptions) {
        var dnsAdded = false
        // The engine's DNS address is used when present. Otherwise two fixed public resolvers are
        // added, each attempt independent of the other.
        runCatching {
            val dnsServer = options.dnsServerAddress.value
            if (dnsServer.isNotBlank()) {
                builder.addDnsServer(dnsServer)
                dnsAdded = true
            }
        }
        if (!dnsAdded) {
            runCatching { builder.addDnsServer("1.1.1.1") }
            runCatching { builder.addDnsServer("8.8.8.8") }
        }
    }

    private fun addPackages(builder: Builder, options: TunOptions) {
        // Each include or exclude entry is applied separately; entries the builder rejects are
        // skipped.
        val include = options.includePackage
        while (include.hasNext()) {
            runCatching { builder.addAllowedApplication(include.next()) }
        }

        val exclude = options.excludePackage
        while (exclude.hasNext()) {
            runCatching { builder.addDisallowedApplication(exclude.next()) }
        }
    }

    private fun addRussianBypassApplications(builder: Builder) {
        // Missing packages make addDisallowedApplication throw and are skipped, so the list can
        // name apps the device does not have.
        for (packageName in RUSSIAN_BYPASS_PACKAGES) {
            runCatching { builder.addDisallowedApplication(packageName) }
        }
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect exempts the engine's socket from the VPN, so its outbound traffic does not loop
        // back into the tunnel.
        protect(fd)
    }

    /**
     * The procfs lookup is used only below Android Q.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        // No owner lookup is done; every connection reports user -1 and empty names.
        return ConnectionOwner().apply {
            userId = -1
            userName = ""
            processPath = ""
        }
    }

    private val localDnsTransport = object : LocalDNSTransport {
        // Raw exchanges are answered with NXDOMAIN (rcode 3); name lookups are handled by lookup
        // below.
        override fun raw(): Boolean = false

        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            ctx.errorCode(DNS_RCODE_NXDOMAIN)
        }

        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            // Resolution goes through the physical network, not the tunnel, and throws when there
            // is none. A network string ending in 4 or 6 keeps one family, so "ip4" keeps only
            // IPv4 and anything else keeps both.
            val underlyingNetwork = findUnderlyingNetwork() ?: error("missing default network")
            val addresses = underlyingNetwork.getAllByName(domain)
                .filter { address ->
                    when {
                        network.endsWith("4", ignoreCase = true) -> address is Inet4Address
                        network.endsWith("6", ignoreCase = true) -> address is Inet6Address
                        else -> true
                    }
                }
            // An empty result after filtering becomes NXDOMAIN; otherwise addresses are returned
            // one per line.
            if (addresses.isEmpty()) {
                ctx.errorCode(DNS_RCODE_NXDOMAIN)
            } else {
                ctx.success(addresses.joinToString("\n") { it.hostAddress.orEmpty() })
            }
        }
    }

    override fun localDNSTransport(): LocalDNSTransport = localDnsTransport

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The monitor start is a no-op if already registered, and the current uplink is reported
        // at once so the engine does not wait for a callback.
        defaultInterfaceListener = listener
        startUnderlyingNetworkMonitor()
        updateDefaultInterface(findUnderlyingNetwork())
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Only the listener currently held is cleared, so closing a stale listener does not drop a
        // newer one.
        if (defaultInterfaceListener == listener) {
            defaultInterfaceListener = null
        }
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Each system network is matched by interface name to a java.net interface. VPN transports
        // and names starting with tun or magic are skipped so the engine never sees its own
        // tunnel. Networks lacking link properties, capabilities, a name or a matching interface
        // are dropped.
        val javaInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val interfaces = connectivity.allNetworks.mapNotNull { network ->
            val linkProperties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val networkCapabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            val name = linkProperties.interfaceName ?: return@mapNotNull null
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                name.startsWith("tun", ignoreCase = true) ||
                name.startsWith("magic", ignoreCase = true)
            ) {
                return@mapNotNull null
            }

            val networkInterface = javaInterfaces.firstOrNull { it.name == name } ?: return@mapNotNull null
            io.nekohasekai.libbox.NetworkInterface().apply {
                setName(name)
                setIndex(networkInterface.index)
                // An unreadable MTU defaults to 1500.
                mtu = runCatching { networkInterface.mtu }.getOrDefault(1500)
                dnsServer = StringArray(linkProperties.dnsServers.mapNotNull { it.hostAddress })
                setAddresses(
                    StringArray(
                        networkInterface.interfaceAddresses
                            .map { address -> address.toPrefix() }
                    )
                )
                // Тип интерфейса libbox: 0 — Wi-Fi, 1 — сотовая, 2 — Ethernet, 3 — прочее.
                type = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // Metered unless the network has NOT_METERED; every listed interface is reported
                // as up and running.
                metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
        }

        return InterfaceArray(interfaces.iterator())
    }

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    /**
     * Pairs with autoDetectInterfaceControl above, which protects each socket the engine hands
     * over.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        // Each CA in the Android store becomes PEM text with single-line Base64. A failure keeps
        // whatever was read before it.
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement())
                certificates += "-----BEGIN CERTIFICATE-----\n" +
                    Base64.encodeToString(certificate.encoded, Base64.NO_WRAP) +
                    "\n-----END CERTIFICATE-----"
            }
        }
        return StringArray(certificates)
    }

    override fun underNetworkExtension(): Boolean = false

    /**
     * The system proxy is reported as unavailable and disabled, and enabling it does nothing.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        available = false
        enabled = false
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

    override fun serviceReload() = Unit

    override fun serviceStop() {
        // Callbacks inside the ignore window are dropped. For example, startVpn sets the deadline
        // to now plus 5000 ms before its teardown, so the stop from cleanupVpn 200 ms later is
        // ignored.
        if (System.currentTimeMillis() < ignoreEngineStopUntil) {
            return
        }
        // The flag is read before cleanupVpn, and the outcome depends on it.
        val wasRequested = requestedStop
        cleanupVpn()
        if (!wasRequested) {
            // Движок остановился сам — переподключаемся с полной пересборкой.
            scheduleReconnect("Соединение было потеряно, восстанавливаем туннель")
            return
        }
        // A requested stop ends the foreground state and the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun writeDebugMessage(message: String?) {
        Log.d(TAG, message.orEmpty())
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {
        if (notification == null) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = notification.title
        val body = notification.body
        val systemNotification = buildServiceNotification(title, body)
        // Engine notifications use their type ID, or 4108 (NOTIFICATION_ID + 1) when it is 0 or
        // less, so they never replace the foreground notification.
        val id = notification.typeID.takeIf { it > 0 } ?: NOTIFICATION_ID + 1
        manager.notify(id, systemNotification)
    }

    private fun showForegroundNotification(title: String, body: String) {
        // Blank input is replaced before storing, so later restores never show empty text.
        // Repeating startForeground with the same ID updates the existing notification.
        lastNotificationTitle = title.ifBlank { "Статус" }
        lastNotificationBody = body.ifBlank { "Активная сессия" }
        val publicNotification = buildServiceNotification(lastNotificationTitle, lastNotificationBody)
        startForeground(NOTIFICATION_ID, publicNotification)
    }

    private fun restoreForegroundNotification() {
        // After a deliberate stop, a swiped notification is not brought back.
        if (requestedStop) return
        showForegroundNotification(lastNotificationTitle, lastNotificationBody)
    }

    private fun buildServiceNotification(title: String, body: String): Notification {
        val lowerTitle = title.lowercase()
        // Order matters: "подключен" is a prefix of "подключение", so the connecting check must
        // come first. Titles containing "переподключ" are caught before both.
        val statusLabel = when {
            lowerTitle.contains("переподключ") -> "Переподключение"
            lowerTitle.contains("подключение") -> "Подключение"
            lowerTitle.contains("подключен") -> "Подключен"
            lowerTitle.contains("останов") -> "Остановлен"
            else -> "Статус"
        }
        val primary = body.ifBlank { "Активная сессия" }
        val shortText = "$statusLabel • $primary"
        val detail = buildString {
            append("Состояние: ")
            append(statusLabel)
            append('\n')
            append(primary)
            // Detail lines reflect the flags from the latest start command.
            if (russianBypassEnabled) append("\nЛокальные маршруты: включены")
            if (adaptiveModeEnabled) append("\nАвтопрофиль: включен")
            if (compatibilityMode != "standard") {
                append("\nСовместимость: ${compatibilityModeLabel(compatibilityMode)}")
            }
        }
        val stopIntent = Intent(this, MagicVpnService::class.java).setAction(ACTION_STOP)
        // Request codes 1, 2 and 0 keep the stop, restore and launch intents apart; the alarms use
        // 71 and 72.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val restoreIntent = Intent(this, MagicVpnService::class.java).setAction(ACTION_RESTORE_NOTIFICATION)
        val restorePendingIntent = PendingIntent.getService(
            this, 2, restoreIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val launchPendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_shield)
            .setContentTitle("MAGICVPN")
            .setContentText(shortText)
            .setSubText(statusLabel)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setTicker(shortText)
            .setColor(0xFF5DA9FF.toInt())
            .setShowWhen(true)
            .setLocalOnly(true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            // Смахнули уведомление — показываем его снова.
            .setDeleteIntent(restorePendingIntent)
            .setContentIntent(launchPendingIntent)
            .addAction(R.drawable.ic_key, "Остановить", stopPendingIntent)

        // Connected titles show the time the tunnel came up. The test also matches "подключение",
        // and the time falls back to now while connectedSinceMillis is 0.
        if (lowerTitle.contains("подключен")) {
            builder.setWhen(if (connectedSinceMillis > 0L) connectedSinceMillis else System.currentTimeMillis())
        } else {
            builder.setWhen(System.currentTimeMillis())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S this shows the notification without the system's usual foreground
            // deferral.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        val n = builder.build()
        // ONGOING_EVENT and NO_CLEAR are added to the built object on top of the builder's ongoing
        // setting.
        n.flags = n.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        return n
    }

    private fun ensureNotificationChannel() {
        // Channels exist only from Android O. This one has low importance and no badge, vibration
        // or sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MAGICVPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Постоянный статус VPN-подключения"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun InterfaceAddress.toPrefix(): String {
        return if (address is Inet6Address) {
            Inet6Address.getByAddress(address.address).hostAddress + "/" + networkPrefixLength.toInt()
        } else {
            address.hostAddress + "/" + networkPrefixLength.toInt()
        }
    }

    /**
     * Adapts a Kotlin iterator to the engine's interface iterator.
     */
    private class InterfaceArray(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    /**
     * len always reports the full list size, however far iteration has gone.
     */
    private class StringArray(private val values: List<String>) : StringIterator {
        private val iterator = values.iterator()
        override fun len(): Int = values.size
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    /**
     * Shared by the status, log and group clients. Only speed, error logs and key delays are acted
     * on; the other callbacks do nothing.
     */
    private inner class StatusClientHandler : CommandClientHandler {
        override fun connected() = Unit
        override fun disconnected(message: String?) = Unit
        override fun setDefaultLogLevel(level: Int) = Unit
        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) = Unit
        override fun updateClashMode(newMode: String?) = Unit
        override fun writeStatus(message: StatusMessage?) {
            if (message == null) return
            MagicVpnState.updateSpeed(message.uplink, message.downlink, message.uplinkTotal, message.downlinkTotal)
        }
        override fun writeLogs(messageList: LogIterator?) {
            if (messageList == null) return
            // A failure while reading entries ends the batch without throwing into the engine.
            runCatching {
                while (messageList.hasNext()) {
                    val entry = messageList.next()
                    val msg = entry?.toString()?.trim().orEmpty()
                    if (msg.isEmpty()) continue
                    // В журнал приложения пишем только ошибки движка.
                    val lower = msg.lowercase()
                    // A line is kept when "error", "fatal" or "panic" appears anywhere in it, in
                    // any case.
                    val isError = lower.contains("error") || lower.contains("fatal") || lower.contains("panic")
                    if (isError) MagicLog.log("ENG", "singbox", msg)
                }
            }
        }
        override fun clearLogs() = Unit
        override fun writeGroups(message: OutboundGroupIterator?) {
            if (message == null) return
            runCatching {
                // Maps each tag to its url-test delay across all groups; a tag in several groups
                // keeps the last delay seen. Null groups, items and tags are skipped, and an empty
                // map leaves the timestamp alone, just as updateKeyHealth ignores it.
                val fresh = mutableMapOf<String, Int>()
                while (message.hasNext()) {
                    val group = message.next() ?: continue
                    val items = group.items ?: continue
                    while (items.hasNext()) {
                        val item = items.next() ?: continue
                        val tag = item.tag ?: continue
                        fresh[tag] = item.urlTestDelay
                    }
                }
                MagicVpnState.updateKeyHealth(fresh)
                // Отметка времени последних данных о здоровье ключей.
                if (fresh.isNotEmpty()) lastKeyHealthAt = System.currentTimeMillis()
            }
        }
        override fun writeConnectionEvents(events: ConnectionEvents?) = Unit
    }

    companion object {
        private const val TAG = "MagicVpnService"
        /**
         * Channel ID used by ensureNotificationChannel and every notification built here.
         */
        private const val CHANNEL_ID = "magicvpn_status_v4"
        private const val NOTIFICATION_ID = 4107
        private const val ACTION_START = "com.briravan.sub.vpn.START"
        private const val ACTION_STOP = "com.briravan.sub.vpn.STOP"
        private const val ACTION_RESTORE_NOTIFICATION = "com.briravan.sub.vpn.RESTORE_NOTIFICATION"
        private const val EXTRA_SUBSCRIPTION_URL = "subscription_url"
        private const val EXTRA_PREFERRED_LOCATION = "preferred_location"
        private const val EXTRA_KILL_SWITCH = "kill_switch"
        private const val EXTRA_ADAPTIVE_MODE = "adaptive_mode"
        private const val EXTRA_RUSSIAN_BYPASS = "russian_bypass"
        private const val EXTRA_AD_BLOCK = "ad_block"
        private const val EXTRA_COMPATIBILITY_MODE = "compatibility_mode"
        private const val EXTRA_BOOST_PACKAGES = "boost_packages"
        // Периодический сторож и повтор после обрыва через AlarmManager.
        private const val ACTION_KEEPALIVE = "com.briravan.sub.vpn.KEEPALIVE"
        private const val ACTION_RESUME = "com.briravan.sub.vpn.RESUME"
        /**
         * Keepalive alarms fire every 9 minutes.
         */
        private const val KEEPALIVE_INTERVAL_MS = 9L * 60_000L
        /**
         * Base delay for the resume alarm, doubled per give-up in giveUpAndWaitForNetwork.
         */
        private const val RESUME_DELAY_MS = 60_000L
        private const val PREF_AUTO_RESUME = "vpn_auto_resume"
        private const val PREF_RESUME_ATTEMPTS = "vpn_resume_attempts"
        // Сторож туннеля: адрес проверки, период и число неудач подряд до переподключения.
        private const val WATCHDOG_URL = "https://cp.cloudflare.com/generate_204"
        private const val WATCHDOG_INTERVAL_MS = 45_000L
        /**
         * Two consecutive failed checks, about two intervals apart, trigger a reconnect.
         */
        private const val WATCHDOG_FAILURES_TO_RECONNECT = 2
        // Предельный возраст кэша тела подписки.
        private const val SUBSCRIPTION_BODY_CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L
        // Предельный возраст аварийного кэша тела подписки.
        private const val SUBSCRIPTION_BODY_EMERGENCY_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L
        /**
         * The DNS response code for a nonexistent name.
         */
        private const val DNS_RCODE_NXDOMAIN = 3
        /**
         * Excluded from the tunnel when local bypass is on and boost mode is off.
         */
        private val RUSSIAN_BYPASS_PACKAGES = listOf(
            // VK / OK / Ozon / WB
            "com.vkontakte.android",
            "ru.ok.android",
            "ru.ozon.app.android",
            "com.wildberries.ru",

            // Яндекс
            "ru.yandex.searchplugin",
            "ru.yandex.browser",
            "ru.yandex.yandexmaps",
            "ru.yandex.taxi",
            "ru.beru.android",

            // Авито и объявления
            "ru.avito.android",

            // Сбер / Т-Банк / ВТБ
            "ru.sberbankmobile",
            "com.idamob.tinkoff.android",
            "ru.tinkoff.mb",
            "ru.vtb24.mobilebanking.android",

            // Гос / телеком / сервисы
            "ru.gosuslugi",
            "ru.rostel",
            "ru.dublgis.dgismobile",

            // Почта Mail.ru
            "ru.mail.mailapp",
            "ru.mail",
            "ru.mail.my",

            // MAX (ru.oneme.app)
            "ru.oneme.app"
        )

        fun start(
            context: Context,
            subscriptionUrl: String,
            preferredLocation: String = "",
            killSwitch: Boolean = false,
            adaptiveMode: Boolean = true,
            russianBypass: Boolean = true,
            adBlock: Boolean = false,
            compatibilityMode: String = "standard",
            boostPackages: List<String> = emptyList()
        ) {
            // onStartCommand has no case for ACTION_START, so this intent takes the default start
            // path.
            val intent = Intent(context, MagicVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_SUBSCRIPTION_URL, subscriptionUrl)
                .putExtra(EXTRA_PREFERRED_LOCATION, preferredLocation)
                .putExtra(EXTRA_KILL_SWITCH, killSwitch)
                .putExtra(EXTRA_ADAPTIVE_MODE, adaptiveMode)
                .putExtra(EXTRA_RUSSIAN_BYPASS, russianBypass)
                .putExtra(EXTRA_AD_BLOCK, adBlock)
                .putExtra(EXTRA_COMPATIBILITY_MODE, compatibilityMode)
            // The list is sent only when non-empty.
            if (boostPackages.isNotEmpty()) intent.putStringArrayListExtra(EXTRA_BOOST_PACKAGES, ArrayList(boostPackages))
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, MagicVpnService::class.java)
                .setAction(ACTION_STOP)
            // A plain service start; onStartCommand still posts the foreground notification before
            // handling the stop.
            context.startService(intent)
        }

        private fun compatibilityModeLabel(mode: String): String {
            // Unknown modes, including "standard", get the standard label.
            return when (mode) {
                "gvisor_1400" -> "gVisor / MTU 1400"
                "gvisor_1360" -> "gVisor / MTU 1360"
                "gvisor_1280" -> "gVisor / MTU 1280"
                "mixed_1400" -> "Mixed / MTU 1400"
                "mixed_1360" -> "Mixed / MTU 1360"
                "mixed_1280" -> "Mixed / MTU 1280"
                else -> "Стандарт"
            }
        }
    }

    // Сторож туннеля: раз в WATCHDOG_INTERVAL_MS проверяем HTTP-запросом и по здоровью ключей,
    // жив ли канал; после WATCHDOG_FAILURES_TO_RECONNECT неудач подряд переподключаемся.
    private fun startTunnelWatchdog() {
        // Any pending tick is removed and failures reset, so a new session starts counting from
        // zero.
        stopTunnelWatchdog()
        watchdogFailures = 0
        scheduleWatchdogTick()
    }

    private fun scheduleWatchdogTick() {
        // No tick is queued after a deliberate stop. The Runnable is stored so stopTunnelWatchdog
        // can remove it.
        if (requestedStop) return
        val task = Runnable { runWatchdogCheck() }
        tunnelWatchdog = task
        mainHandler.postDelayed(task, WATCHDOG_INTERVAL_MS)
    }

    private fun runWatchdogCheck() {
        // The blocking HTTP probe runs on IO. Reconnects and the next tick are posted back to the
        // main handler.
        if (requestedStop || commandServer == null) return
        serviceScope.launch {
            // engineSaysTunnelDead runs only when the probe passed. A failed check with no
            // underlying network neither counts nor resets the failure count.
            val alive = probeTunnelAlive() && !engineSaysTunnelDead()
            if (requestedStop || commandServer == null) return@launch
            if (alive) {
                watchdogFailures = 0
            } else if (findUnderlyingNetwork() != null) {
                watchdogFailures += 1
                if (watchdogFailures >= WATCHDOG_FAILURES_TO_RECONNECT) {
                    watchdogFailures = 0
                    Log.w(TAG, "tunnel looks dead, reconnecting")
                    // Закреплённый ключ (pin:) не работает в этой сети — снимаем закрепление
                    // вместо повторного подключения к тому же ключу.
                    mainHandler.post {
                        // A location starting with "pin:" names a fixed key, so the pin is dropped
                        // rather than retried.
                        if (lastPreferredLocation.startsWith("pin:", ignoreCase = true)) {
                            dropPinAndReconnect()
                        } else {
                            scheduleReconnect("Соединение молчит — переподключаемся", 500L)
                        }
                    }
                    return@launch
                }
            }
            // The next tick is queued only after this check finishes, so checks never overlap. The
            // reconnect branch returns before this, and a successful startVpn restarts the
            // watchdog.
            mainHandler.post { scheduleWatchdogTick() }
        }
    }

    private fun dropPinAndReconnect() {
        // "pin:…|Node A" yields "Node A"; without a "|" the generic label is used.
        val pinnedName = lastPreferredLocation.substringAfter("|", "").ifBlank { "выбранный ключ" }
        // The stored selected_location is overwritten too, so resumeIfWanted cannot read the pin
        // back.
        lastPreferredLocation = ""
        runCatching {
            getSharedPreferences("magic_vpn", MODE_PRIVATE)
                .edit().putString("selected_location", "Обход белых списков").apply()
        }
        showForegroundNotification(
            "MAGIC VPN меняет ключ",
            "«$pinnedName» не пропускает трафик в этой сети — подбираем рабочий"
        )
        scheduleReconnect("Ключ не работает в этой сети — подбираем другой", 500L)
    }

    private fun stopTunnelWatchdog() {
        // Removes the queued tick; a check already running finishes but sees requestedStop or a
        // null server.
        tunnelWatchdog?.let { mainHandler.removeCallbacks(it) }
        tunnelWatchdog = null
    }

    // Монитор пробуждения: экран включился, пользователь разблокировал телефон или сменился
    // режим Doze — проверяем туннель и при необходимости переподключаемся.
    private fun startWakeMonitor() {
        // A second call while registered does nothing.
        if (wakeReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT,
                    PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> onDeviceAwake()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        wakeReceiver = receiver
        // RECEIVER_NOT_EXPORTED still delivers system broadcasts but not those from other apps.
        runCatching { ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED) }
            .onFailure {
                // Clearing the field lets a later call retry and keeps stopWakeMonitor from
                // unregistering a receiver that was never registered.
                wakeReceiver = null
                Log.w(TAG, "wake monitor registration failed", it)
            }
    }

    private fun stopWakeMonitor() {
        val receiver = wakeReceiver ?: return
        wakeReceiver = null
        runCatching { unregisterReceiver(receiver) }
    }

    private fun onDeviceAwake() {
        if (requestedStop) return
        // The uplink is refreshed first, so a network change during sleep is handled by
        // updateDefaultInterface.
        updateDefaultInterface(findUnderlyingNetwork())
        // Движок работает — проверяем туннель; движка нет — пробуем вернуть связь.
        if (commandServer != null) {
            checkTunnelAndHeal("Восстанавливаем связь после сна")
        } else if (findUnderlyingNetwork() != null) {
            resumeIfWanted("Телефон проснулся")
        }
    }

    // Быстрая проверка туннеля без ожидания сторожа: при неудаче повторная проба через 1,5 с,
    // затем переподключение.
    private fun checkTunnelAndHeal(reason: String) {
        serviceScope.launch {
            // If the engine already reports every key dead, the tunnel is rebuilt at once.
            // Otherwise the probe runs twice, 1.5 seconds apart, and reconnects only if both fail
            // while a network exists. Resetting the attempt count makes recovery after sleep start
            // the backoff fresh.
            if (engineSaysTunnelDead() && findUnderlyingNetwork() != null) {
                mainHandler.post {
                    if (requestedStop) return@post
                    reconnectAttempts = 0
                    scheduleReconnect(reason, 300L)
                }
                return@launch
            }
            if (probeTunnelAlive()) return@launch
            delay(1500L)
            if (requestedStop || commandServer == null) return@launch
            if (probeTunnelAlive()) return@launch
            // With no network, reconnecting is left to the network callback.
            if (findUnderlyingNetwork() == null) return@launch // сети ещё нет
            Log.w(TAG, "tunnel is dead after idle, reconnecting")
            mainHandler.post {
                if (requestedStop) return@post
                reconnectAttempts = 0
                scheduleReconnect(reason, 300L)
            }
        }
    }

    // Будильники AlarmManager для сторожа и авто-возврата.

    private fun alarmPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, MagicVpnService::class.java).setAction(action)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Code 72 for resume and 71 for everything else keep the two alarms separate, so re-arming
        // one replaces only itself.
        val code = if (action == ACTION_RESUME) 72 else 71
        return PendingIntent.getService(this, code, intent, flags)
    }

    private fun scheduleAlarm(action: String, delayMs: Long) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val triggerAt = System.currentTimeMillis() + delayMs
        // RTC_WAKEUP with setAndAllowWhileIdle lets the alarm fire during Doze. Arming the same
        // PendingIntent again replaces the earlier alarm.
        runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPendingIntent(action)) }
            .onFailure { Log.w(TAG, "alarm scheduling failed", it) }
    }

    private fun cancelAlarms() {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { am.cancel(alarmPendingIntent(ACTION_KEEPALIVE)) }
        runCatching { am.cancel(alarmPendingIntent(ACTION_RESUME)) }
    }

    // Периодический сторож: перевзводит будильник и проверяет туннель под коротким wake lock.
    private fun handleKeepaliveTick() {
        // With auto-resume on, alarms keep running even after a stop.
        if (requestedStop && !prefs.getBoolean(PREF_AUTO_RESUME, false)) {
            cancelAlarms()
            return
        }
        // The alarm is re-armed before anything else, so the chain goes on whatever the check
        // finds.
        scheduleAlarm(ACTION_KEEPALIVE, KEEPALIVE_INTERVAL_MS)
        if (commandServer == null) {
            // Сервис жив, а подключения нет — пробуем вернуть связь.
            if (findUnderlyingNetwork() != null) resumeIfWanted("Пробуем подключиться снова")
            return
        }
        // The 20-second timeout releases the wake lock even if the coroutine never reaches its
        // finally block.
        val wakeLock = runCatching {
            (getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "magicvpn:keepalive")
                ?.also { it.acquire(20_000L) }
        }.getOrNull()
        serviceScope.launch {
            try {
                if (probeTunnelAlive()) return@launch
                delay(1500L)
                if (requestedStop || commandServer == null) return@launch
                // Like checkTunnelAndHeal: two probes 1.5 seconds apart, and a reconnect only
                // while a network exists.
                if (!probeTunnelAlive() && findUnderlyingNetwork() != null) {
                    Log.w(TAG, "keepalive: tunnel is dead, reconnecting")
                    mainHandler.post {
                        if (requestedStop) return@post
                        reconnectAttempts = 0
                        scheduleReconnect("Соединение потерялось во сне — восстанавливаем", 300L)
                    }
                }
            } finally {
                runCatching { if (wakeLock != null && wakeLock.isHeld) wakeLock.release() }
            }
        }
    }

    // Попытки переподключения исчерпаны: включаем авто-возврат, ставим будильник и останавливаем VPN.
    private fun giveUpAndWaitForNetwork() {
        // Resume delay by stored attempts: 0 gives 1 minute, 1 gives 2, 2 gives 4, 3 gives 8, and
        // 4 or more give 16 minutes, capped at 15.
        val attempts = prefs.getInt(PREF_RESUME_ATTEMPTS, 0)
        runCatching { prefs.edit().putBoolean(PREF_AUTO_RESUME, true).putInt(PREF_RESUME_ATTEMPTS, attempts + 1).apply() }
        // Задержка растёт с числом попыток: от минуты до 15 минут.
        scheduleAlarm(ACTION_RESUME, (RESUME_DELAY_MS shl attempts.coerceIn(0, 4)).coerceAtMost(15 * 60_000L))
        // stopVpn sets requestedStop, but the stored auto-resume flag lets the keepalive and
        // resume alarms act after the service is stopped.
        stopVpn("Сеть недоступна. Подключимся сами, как только связь вернётся.")
    }

    // Вернуть связь, если включён авто-возврат.
    private fun resumeIfWanted(reason: String) {
        if (!prefs.getBoolean(PREF_AUTO_RESUME, false)) return
        // After an alarm recreates the service the in-memory URL is empty, so the stored
        // subscription_url is used.
        val url = lastSubscriptionUrl.ifBlank { prefs.getString("subscription_url", "") ?: "" }
        if (url.isBlank()) return
        if (findUnderlyingNetwork() == null) {
            // Сети пока нет — проверим на следующем срабатывании будильника.
            scheduleAlarm(ACTION_RESUME, RESUME_DELAY_MS)
            return
        }
        lastSubscriptionUrl = url
        // A blank location is restored the same way, from selected_location.
        if (lastPreferredLocation.isBlank()) lastPreferredLocation = prefs.getString("selected_location", "") ?: ""
        reconnectAttempts = 0
        // Clearing the stop flag lets startVpn and later reconnects proceed.
        requestedStop = false
        showForegroundNotification("MAGIC VPN восстанавливает связь", reason)
        startVpn(url, lastPreferredLocation)
    }

    // Туннель считается мёртвым, если после 90 с работы свежие (не старше 2 мин) данные
    // о здоровье ключей показывают, что ни один ключ не отвечает.
    private fun engineSaysTunnelDead(): Boolean {
        val now = System.currentTimeMillis()
        val since = connectedSinceMillis
        // Example: connected 100 seconds ago, last health report 30 seconds ago, every delay 0,
        // gives true. Connected 60 seconds ago always gives false.
        if (since == 0L || now - since < 90_000L) return false
        if (now - lastKeyHealthAt > 120_000L) return false
        val health = MagicVpnState.keyHealth.value
        if (health.isEmpty()) return false
        // A delay of 0 or less counts as a failed key; one positive delay keeps the tunnel alive.
        return health.values.all { it <= 0 }
    }

    // Проверка канала реальным HTTP-запросом: любой ответ 2xx/3xx — канал жив.
    private fun probeTunnelAlive(): Boolean = runCatching {
        // Takes up to 7 seconds to connect plus 7 to read. Redirects are not followed, so a 3xx
        // counts as alive, and any exception gives false.
        val connection = URL(WATCHDOG_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 7000
        connection.readTimeout = 7000
        connection.requestMethod = "GET"
        connection.useCaches = false
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Connection", "close")
        try {
            connection.responseCode in 200..399
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun startUnderlyingNetworkMonitor() {
        if (networkCallback != null) return
        // The request is used only below Android O. From O the default network is tracked, with
        // callbacks on the main handler.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The current uplink is preferred; the callback's own network is used only if it
                // is usable.
                val current = findUnderlyingNetwork() ?: network.takeIf { isUsableUnderlyingNetwork(it) }
                updateDefaultInterface(current)
                // Сеть вернулась после потери — обновляем маршрут туннеля.
                if (lastNetworkLostAt > 0L && current != null) {
                    lastNetworkLostAt = 0L
                    if (!requestedStop && commandServer != null) {
                        scheduleReconnect("Сеть вернулась, обновляем VPN-маршрут", 800L)
                    }
                }
            }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                updateDefaultInterface(findUnderlyingNetwork())
            }
            override fun onLost(network: Network) {
                val current = findUnderlyingNetwork()
                updateDefaultInterface(current)
                // The loss time is recorded only while the engine runs, so onAvailable reconnects
                // only for a live session.
                if (current == null && !requestedStop && commandServer != null) {
                    lastNetworkLostAt = System.currentTimeMillis()
                    MagicVpnState.connecting("Ожидаем сеть")
                }
            }
        }
        networkCallback = callback
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivity.registerDefaultNetworkCallback(callback, mainHandler)
            } else {
                connectivity.registerNetworkCallback(request, callback)
            }
        }.onFailure {
            Log.w(TAG, "network monitor registration failed", it)
            // With no callback, the current network is still reported once.
            updateDefaultInterface(findUnderlyingNetwork())
        }
    }

    private fun stopUnderlyingNetworkMonitor() {
        val callback = networkCallback ?: return
        networkCallback = null
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }

    private fun applyUnderlyingNetwork(network: Network?) {
        // Unchanged networks are skipped; null tells the system there is no underlying network.
        if (network == lastUnderlyingNetwork) return
        lastUnderlyingNetwork = network
        runCatching { setUnderlyingNetworks(if (network != null) arrayOf(network) else null) }
            .onFailure { Log.w(TAG, "underlying network update failed", it) }
    }

    private fun updateDefaultInterface(network: Network?) {
        // The underlying network is applied even when the engine has no listener.
        applyUnderlyingNetwork(network)
        val listener = defaultInterfaceListener ?: return
        if (network == null) {
            lastDefaultInterfaceName = ""
            // No uplink is reported as an empty name and index -1.
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        val linkProperties = connectivity.getLinkProperties(network) ?: return
        val name = linkProperties.interfaceName ?: return
        // The service's own tunnel is never reported as the uplink.
        if (name.startsWith("tun", ignoreCase = true) ||
            name.startsWith("magic", ignoreCase = true)
        ) {
            return
        }
        val index = runCatching { NetworkInterface.getByName(name).index }.getOrDefault(-1)
        val previous = lastDefaultInterfaceName
        lastDefaultInterfaceName = name
        listener.updateDefaultInterface(name, index, false, false)
        // Сменился сетевой интерфейс — пересобираем туннель под новую сеть.
        if (previous.isNotBlank() && previous != name && !requestedStop && commandServer != null) {
            reconnectAttempts = 0
            scheduleReconnect("Сеть изменилась, обновляем VPN-маршрут", 800L)
        }
    }

    // Сначала активная сеть, затем любая другая пригодная.
    private fun findUnderlyingNetwork(): Network? {
        // The active network can be the VPN itself, which isUsableUnderlyingNetwork filters out.
        connectivity.activeNetwork?.takeIf { isUsableUnderlyingNetwork(it) }?.let { return it }
        return connectivity.allNetworks.firstOrNull { isUsableUnderlyingNetwork(it) }
    }

    private fun isUsableUnderlyingNetwork(network: Network): Boolean {
        // Requires the INTERNET capability and a non-VPN transport; validation is not checked.
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
