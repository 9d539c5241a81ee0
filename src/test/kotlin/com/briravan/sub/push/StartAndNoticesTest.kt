package com.briravan.sub.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.briravan.sub.MagicApplication
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.MobileAuthRequest
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class StartAndNoticesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val site = SiteStandIn.start()
    private val account = site.createAccount("demo")

    @Before
    fun signIn() {
        System.setProperty("magic.api.url", site.baseUrl)
        val token = runBlocking { ApiFactory.create(NoticeWorker.API_BASE_URL).mobileAuth(MobileAuthRequest(account.loginCode)) }.session_token
        app.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE).edit().putString("site_token", token).commit()
    }

    @After
    fun stop() {
        site.close()
        System.clearProperty("magic.api.url")
    }

    @Test
    fun startExtractsRuleSetsLogsSchedulesAndRegistersPush() {
        // The application was created before the sign-in: start it again as a signed-in start.
        (app as MagicApplication).onCreate()
        listOf(
            MagicVpnConfigBuilder.adBlockRuleSetPath, MagicVpnConfigBuilder.ruGeositeRuleSetPath,
            MagicVpnConfigBuilder.ruGovGeositeRuleSetPath, MagicVpnConfigBuilder.ruGeoipRuleSetPath,
            MagicVpnConfigBuilder.byGeoipRuleSetPath, MagicVpnConfigBuilder.gamesGeositeRuleSetPath,
        ).forEach { path -> assertTrue("$path", path != null && File(path).parentFile == app.filesDir && File(path).exists()) }
        assertTrue(File(app.filesDir, "magic_app_log.txt").readText().contains("onCreate v2.1.66"))
        val poll = WorkManager.getInstance(app).getWorkInfosForUniqueWork("magic_notice_poll").get(10, TimeUnit.SECONDS)
        assertEquals(WorkInfo.State.ENQUEUED, poll.single().state)
        waitFor { site.pushTokens(account.userId).isNotEmpty() }
    }

    @Test
    fun eachNoticeIsPostedOnce() {
        site.addNotice("Скидка", "−20% на год")
        site.addNotice("Работы", "Сервер DE перезапускается")
        runWorker()
        val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(listOf("Скидка", "Работы"), shadow.allNotifications.map { it.extras.getString("android.title") })
        runWorker()
        assertEquals(2, shadow.allNotifications.size)
    }

    private fun runWorker() {
        val wm = WorkManager.getInstance(app)
        val req = OneTimeWorkRequestBuilder<NoticeWorker>().build()
        wm.enqueue(req).result.get(10, TimeUnit.SECONDS)
        waitFor { wm.getWorkInfoById(req.id).get(10, TimeUnit.SECONDS)?.state == WorkInfo.State.SUCCEEDED }
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        assertTrue("timed out", done())
    }
}
