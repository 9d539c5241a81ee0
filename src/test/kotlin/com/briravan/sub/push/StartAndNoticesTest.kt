package com.briravan.sub.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.briravan.sub.MagicApplication
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.data.api.MobileAuthRequest
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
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

    @Test
    fun eachNoticeIsPostedOnce() {
        site.addNotice("Скидка", "−20% на год")
        site.addNotice("Работы", "Сервер DE перезапускается")
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(listOf("Скидка", "Работы"), shadow.allNotifications.map { it.extras.getString("android.title") })
        runWorker()
        assertEquals(2, shadow.allNotifications.size)
    }

    /** Runs the worker as WorkManager would, without the process-wide WorkManager that earlier tests leave behind. */
    private fun runWorker(): ListenableWorker.Result {
        val direct = Executor { it.run() }
        val tasks = object : TaskExecutor {
            override fun getMainThreadExecutor() = direct
            override fun getSerialTaskExecutor() = SerialExecutorImpl(direct)
        }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
            tasks, object : WorkerFactory() { override fun createWorker(c: Context, name: String, p: WorkerParameters) = null },
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
        )
        return runBlocking { NoticeWorker(app, params).doWork() }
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
