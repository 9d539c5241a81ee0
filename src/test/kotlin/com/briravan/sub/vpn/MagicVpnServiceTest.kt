package com.briravan.sub.vpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnServiceBuilder::class])
class MagicVpnServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var site: SiteStandIn
    private var service: ServiceController<MagicVpnService>? = null

    @Before
    fun setUp() {
        site = SiteStandIn.start()
        // The user's VPN consent: the host's part.
        ShadowVpnService.setPrepareResult(null)
        MagicVpnState.disconnected()
        MagicVpnState.clearDeviceLimit()
    }

    @After
    fun tearDown() {
        service?.destroy()
        site.close()
    }

    // Runs the service intent the app handed to Android, as Android would.
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        val controller = service ?: Robolectric.buildService(MagicVpnService::class.java, intent).create()
        service = controller.withIntent(intent).startCommand(0, 1)
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${MagicVpnState.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun startConnectsWithSubscriptionNodesAndStopDisconnects() {
        val sub = site.addSubscription(site.createAccount("alice", 0.0).userId, 30, 3, 50)

        MagicVpnService.start(app, sub.key)
        runStartedService()
        val shadow = shadowOf(service!!.get())
        await { shadow.lastForegroundNotification?.extras?.getCharSequence("android.subText")?.toString() == "Подключен" }
        assertEquals(MagicVpnStatus.CONNECTED, MagicVpnState.state.value.status)
        assertEquals(5, MagicVpnState.state.value.nodesCount)
        assertEquals(1, site.devices(sub.dbId).size)

        MagicVpnService.stop(app)
        val stopAction = shadow.lastForegroundNotification.actions.single { it.title == "Остановить" }
        assertEquals(shadowOf(app).peekNextStartedService().action, shadowOf(stopAction.actionIntent).savedIntent.action)
        runStartedService()
        await { MagicVpnState.state.value.status == MagicVpnStatus.DISCONNECTED }
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun subscriptionAtItsDeviceLimitEndsInDeviceLimitState() {
        val sub = site.addSubscription(site.createAccount("bob", 0.0).userId, 30, 1, 50)
        // Another phone already holds the only place.
        URL(sub.key).openConnection().apply { setRequestProperty("x-hwid", "other-phone") }.getInputStream().use { it.readBytes() }

        MagicVpnService.start(app, sub.key)
        runStartedService()
        await { MagicVpnState.deviceLimit.value == 1 && MagicVpnState.state.value.status == MagicVpnStatus.ERROR }
        assertEquals("Лимит устройств", MagicVpnState.state.value.title)
        assertEquals(listOf("other-phone"), site.devices(sub.dbId))
    }

    @Test
    fun linkPasswordsKeepTheirPlusSigns() {
        val password = { outbound: MagicOutbound -> outbound.json.getString("password") }
        assertEquals("pa+ss%", password(MagicVpnConfigBuilder.parseTrojan("trojan://pa+ss%25@example.com:443#t", 0)))
        assertEquals("pa+ss", password(MagicVpnConfigBuilder.parseHysteria2("hysteria2://pa+ss@example.com:443#h", 0)))
        assertEquals("pa+ss", password(MagicVpnConfigBuilder.parseTuic("tuic://id:pa+ss@example.com:443#u", 0)))
        assertEquals("pa+ss", password(MagicVpnConfigBuilder.parseShadowsocks("ss://aes-256-gcm:pa+ss@example.com:8388#s", 0)))
    }

    @Test
    fun emptySubscriptionEndsInErrorWithUserMessage() {
        // An expired subscription serves an empty body.
        val sub = site.addSubscription(site.createAccount("carol", 0.0).userId, -1, 3, 50)

        MagicVpnService.start(app, sub.key)
        runStartedService()
        await { MagicVpnState.state.value.status == MagicVpnStatus.ERROR }
        assertEquals("Подписка пуста: в ней нет ни одного ключа", MagicVpnState.state.value.message)
    }
}
