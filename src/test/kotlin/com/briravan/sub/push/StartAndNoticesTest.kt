package com.briravan.sub.push

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.briravan.sub.MagicApplication
import com.briravan.sub.MagicLog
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
import org.robolectric.Robolectric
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
        // The host's part: Android creates the manifest's providers (WorkManager's initializer) at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.briravan.sub.androidx-startup")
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
        // The log is process-wide: it stays in the file of the first start in this JVM.
        assertTrue(MagicLog.read().contains("onCreate v2.1.66"))
        val poll = WorkManager.getInstance(app).getWorkInfosForUniqueWork("magic_notice_poll").get(10, TimeUnit.SECONDS)
        assertEquals(WorkInfo.State.ENQUEUED, poll.single().state)
        waitFor { site.pushTokens(account.userId).isNotEmpty() }
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(2400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        assertTrue("timed out", done())
    }
}
