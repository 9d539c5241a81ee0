package com.briravan.sub.navigation

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import com.briravan.sub.vpn.MagicVpnService
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus
import com.briravan.sub.vpn.ShadowVpnServiceBuilder
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.site.SiteStandIn

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DevicesRouteTest {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val site = SiteStandIn.start().also {
        System.setProperty("magic.api.url", it.baseUrl)
        ShadowVpnService.setPrepareResult(null)
        MagicVpnState.disconnected()
        MagicVpnState.clearDeviceLimit()
    }
    /**
     * A balance of 60 covers exactly one +1 at price 50, leaving the 10 that two tests assert.
     */
    private val demo = site.createAccount("demo", 60.0)
    private var service: ServiceController<MagicVpnService>? = null

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()


    @After
    fun tearDown() {
        scenarios.forEach { it.close() }; service?.destroy()
        // The existing comment covers this reset.
        MagicVpnState.disconnected() // the VPN's state is process-wide: later tests start disconnected
        site.close()
    }

    // The test runs on the main thread: its looper runs the screens' coroutines while the test waits.
    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) { compose.waitForIdle(); condition() }

    private fun waitFor(text: String, clickable: Boolean = false) = await {
        // Scrolls any scrollable container toward the text first. A failure is ignored, because
        // nothing may scroll yet or the text may not exist yet.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }
        // With clickable set, the node must also be clickable and enabled, so tap waits until the
        // button can really be pressed.
        compose.onAllNodes(if (clickable) hasText(text, substring = true) and hasClickAction() and isEnabled() else hasText(text, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitFor(text, clickable = true)
        compose.onNode(hasText(text, substring = true) and hasClickAction() and isEnabled()).performClick()
    }

    // Another device takes a place on the subscription the way the VPN stand-in's fetch does: by x-hwid.
    private fun bind(key: String, hwid: String) =
        URL(key).openConnection().apply { setRequestProperty("x-hwid", hwid) }.getInputStream().use { it.readBytes() }

    // A signed-in start past the splash (as the nav tests start), then route from the bottom bar.
    private fun signInAndOpen(sub: SiteStandIn.Sub, route: Screen) {
        saveSignedInSession(demo, sub)
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // Bottom-bar items are found by their route string used as a content description. Waiting
        // for that item also waits out the splash.
        await { compose.onAllNodes(hasContentDescription(route.route)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(route.route)).performClick()
    }

    // Runs the service intent the app handed to Android, as Android would.
    private fun runStartedService() {
        // Takes the next intent the app passed to startService.
        val intent = shadowOf(app).nextStartedService
        // The service is built once per test and then reused, so a second connect sends a new
        // start command to the same instance.
        val controller = service ?: Robolectric.buildService(MagicVpnService::class.java, intent).create()
        service = controller.withIntent(intent).startCommand(0, 1)
    }

    @Test
    fun listsDevicesBuysOneMoreOrShowsTheServersErrorAndResetsAfterAsking() {
        val sub = site.addSubscription(demo.userId, deviceLimit = 3, upgradePrice = 50)
        // Another device takes one of the 3 places before the app signs in, so the list starts
        // with one entry.
        bind(sub.key, "phone-1")
        signInAndOpen(sub, Screen.DEVICES)
        waitFor("Привязано: 1 из 3")
        waitFor("phone-1")

        tap("+1 устройство за 50 ₽")
        waitFor("Лимит устройств: 4")
        // 60 − 50 = 10 remains after the first +1.
        assertEquals(10.0, demo.balance, 0.0)
        tap("+1 устройство за 50 ₽")
        // The second +1 needs 50 but only 10 remain, so the server's error is shown and the limit
        // stays at 4.
        waitFor("Недостаточно средств на балансе: нужно 50 ₽")
        assertEquals(4, sub.deviceLimit)

        tap("Сбросить привязки")
        waitFor("Сбросить привязки устройств?")
        // While the confirm dialog is open, the binding still exists. Only confirming removes it.
        assertEquals(listOf("phone-1"), site.devices(sub.dbId))
        // The exact text "Сбросить" with a click action matches the dialog's confirm button, not
        // the "Сбросить привязки" button.
        compose.onNode(hasText("Сбросить") and hasClickAction()).performClick()
        waitFor("Пока нет привязок")
        assertEquals(emptyList<String>(), site.devices(sub.dbId))
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun connectBeyondTheLimitShowsTheDeviceLimitDialogWhosePlusOneLetsTheNextConnectSucceed() {
        // other-phone fills the single place, so this device's connect goes over the limit.
        val sub = site.addSubscription(demo.userId, deviceLimit = 1, upgradePrice = 50)
        bind(sub.key, "other-phone")
        signInAndOpen(sub, Screen.HOME)
        tap("Подключить")
        runStartedService()
        waitFor("Достигнут лимит устройств (1)")
        tap("Поднять лимит +1 за 50 ₽")
        // deviceLimit returns to null once the purchase has cleared the limit state behind the
        // dialog.
        await { MagicVpnState.deviceLimit.value == null }
        assertEquals(2, sub.deviceLimit)
        assertEquals(10.0, demo.balance, 0.0)

        tap("Подключить")
        runStartedService()
        await { MagicVpnState.state.value.status == MagicVpnStatus.CONNECTED }
        // The connect bound this device: DEVICES counts what it lists.
        compose.onNode(hasContentDescription(Screen.DEVICES.route)).performClick()
        // The limit is now 2, held by other-phone and this device.
        waitFor("Привязано: 2 из 2")
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun aBalanceShortOfPlusOneOpensTheTariffsAndTheDevicesTabStaysOnDevices() {
        // 20 is less than the price of 50, so +1 fails. The 150 ₽ one-month tariff is added so the
        // tariffs screen has something to list.
        demo.balance = 20.0
        site.addTariff(1, 150)
        val sub = site.addSubscription(demo.userId, deviceLimit = 1, upgradePrice = 50)
        bind(sub.key, "other-phone")
        signInAndOpen(sub, Screen.HOME)
        tap("Подключить")
        // Switches to DEVICES before the service runs, so the limit dialog appears while that tab
        // is current.
        compose.onNode(hasContentDescription(Screen.DEVICES.route)).performClick()
        runStartedService()
        tap("Поднять лимит +1 за 50 ₽")
        waitFor("1 мес. — 150 ₽")
        // The shortfall message comes as a toast here, not as text on screen.
        assertEquals("Недостаточно средств на балансе: нужно 50 ₽", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasContentDescription(Screen.DEVICES.route)).performClick()
        // Going back to DEVICES shows the devices screen, with the limit still 1.
        waitFor("Лимит устройств: 1")
    }
}
