/*
 * Application startup brings up the app's process-wide services in a fixed order. File logging and
 * the crash handler come first, then the libbox core, then VPN settings and rule-set file paths
 * stored in MagicVpnConfigBuilder's static fields. Push token registration, periodic notice
 * polling and AutoProtect follow. Each step after the logger is wrapped in runCatching or catches
 * its own errors, so a failing service does not stop onCreate or the steps after it.
 */
package com.briravan.sub

import android.app.Application
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.briravan.sub.push.NoticeWorker
import com.briravan.sub.push.PushRegistrar
import com.briravan.sub.vpn.AutoProtect
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import com.my.target.common.MyTargetManager
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import ru.rustore.sdk.pushclient.RuStorePushClient
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

class MagicApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other step, so the lateinit companion field is already set if
        // anything started below reads it.
        instance = this
        MagicLog.init(this)
        // Installed right after init, so an uncaught exception from any remaining startup step is
        // also written to the log file.
        MagicLog.installCrashHandler()
        MagicLog.i("App", "onCreate v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        setupLibbox()
        // Geodata .srs (реклама + RU + BY + Games): извлекаем из assets и передаём пути в конфиг VPN.
        extractRuleSets()
        // RuStore Push: инициализация и получение токена.
        initPush()
        // Периодический опрос уведомлений через WorkManager (раз в 15 минут при наличии сети).
        scheduleNoticePolling()
        runCatching { AutoProtect.start(this) }
        // MyTarget: отключаем режим отладки.
        runCatching { MyTargetManager.setDebugMode(false) }
    }

    private fun scheduleNoticePolling() {
        runCatching {
            // 15 minutes is the shortest period WorkManager allows for periodic work, and the
            // network constraint keeps NoticeWorker from running while offline.
            val request = PeriodicWorkRequest.Builder(NoticeWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // The fixed unique name with KEEP makes repeated app starts leave an already scheduled
            // request and its timing untouched instead of enqueuing a duplicate.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "magic_notice_poll",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }.onFailure { Log.w("MagicApplication", "notice polling schedule failed: ${it.message}") }
    }

    private fun initPush() {
        runCatching {
            RuStorePushClient.init(this, "YOUR_RUSTORE_PROJECT_ID")
            // The token arrives asynchronously through the listeners, while exceptions thrown
            // synchronously by init or getToken reach the outer onFailure instead.
            RuStorePushClient.getToken()
                .addOnSuccessListener { token ->
                    Log.i("MagicPush", "token=$token")
                    PushRegistrar.register(this, token)
                }
                .addOnFailureListener { Log.w("MagicPush", "token error: ${it.message}") }
        }.onFailure { Log.e("MagicApplication", "push init failed", it) }
    }

    private fun extractRuleSets() {
        runCatching {
            // The toggles are read in their own runCatching, so a preferences error leaves the
            // builder's current values and still lets the asset extraction below run. Defaults are
            // fast DNS off, TLS fragmentation off and service unblocking on.
            val vpnPrefs = getSharedPreferences("magic_vpn", MODE_PRIVATE)
            MagicVpnConfigBuilder.fastDnsEnabled = vpnPrefs.getBoolean("fast_dns_enabled", false)
            MagicVpnConfigBuilder.tlsFragmentEnabled = vpnPrefs.getBoolean("tls_fragment_enabled", false)
            MagicVpnConfigBuilder.unblockServicesEnabled = vpnPrefs.getBoolean("unblock_services_enabled", true)
        }
        // Each field gets null when copying its file fails, and every asset is extracted
        // independently of the others.
        MagicVpnConfigBuilder.adBlockRuleSetPath = extractAsset(ADBLOCK_SRS_NAME)
        MagicVpnConfigBuilder.ruGeositeRuleSetPath = extractAsset("geosite-category-ru.srs")
        MagicVpnConfigBuilder.ruGovGeositeRuleSetPath = extractAsset("geosite-category-gov-ru.srs")
        MagicVpnConfigBuilder.ruGeoipRuleSetPath = extractAsset("geoip-ru.srs")
        MagicVpnConfigBuilder.byGeoipRuleSetPath = extractAsset("geoip-by.srs")
        MagicVpnConfigBuilder.gamesGeositeRuleSetPath = extractAsset("geosite-category-games.srs")
    }

    /**
     * Один asset → filesDir; вернуть путь ИЛИ null при ошибке. Файл переизвлекаем при изменении содержимого.
     */
    private fun extractAsset(name: String): String? =
        runCatching {
            // The copy keeps the asset's own name directly under filesDir.
            val out = File(filesDir, name)
            assets.open(name).use { input ->
                val bytes = input.readBytes()
                // The contents are compared, so a changed asset of the same length is written too.
                // The whole asset is still read into memory on every start.
                if (!out.exists() || !out.readBytes().contentEquals(bytes)) {
                    out.writeBytes(bytes)
                }
            }
            // The path is returned whether or not the file had to be rewritten.
            out.absolutePath
        }.onFailure { Log.e("MagicApplication", "ruleset extract failed: $name", it) }.getOrNull()

    private fun setupLibbox() {
        runCatching {
            // Приводим тег локали к формату с подчёркиванием ("ru-RU" → "ru_RU").
            val tag = Locale.getDefault().toLanguageTag().replace("-", "_")
            Libbox.setLocale(tag)

            val baseDir = filesDir
            // getExternalFilesDir can return null when external storage is unavailable, and then
            // the working path falls back to filesDir, the same directory as basePath.
            val workingDir = getExternalFilesDir(null) ?: filesDir
            val tempDir = cacheDir
            // Creates whichever of the three directories do not exist yet, and existing ones are
            // left as they are.
            listOf(baseDir, workingDir, tempDir).forEach { it.mkdirs() }

            val options = SetupOptions().apply {
                basePath = baseDir.path
                workingPath = workingDir.path
                tempPath = tempDir.path
                fixAndroidStack = true
                logMaxLines = 2000
                debug = false
            }
            // Ошибка настройки только логируется, чтобы процесс не падал на старте.
            Libbox.setup(options)
        }.onFailure { Log.e("MagicApplication", "libbox setup failed", it) }
    }

    companion object {
        /**
         * The private setter means only this class assigns the instance, which happens in
         * onCreate.
         */
        lateinit var instance: MagicApplication
            private set

        /** Набор правил блокировки рекламы. */
        private const val ADBLOCK_SRS_NAME = "geosite-category-ads-all.srs"
    }
}
