package com.briravan.sub.navigation

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import com.briravan.sub.StealthManager
import com.briravan.sub.vpn.AutoProtect
import com.briravan.sub.vpn.MagicVpnService
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus
import com.briravan.sub.vpn.ShadowVpnServiceBuilder
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class SettingsRouteTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val site = SiteStandIn.start().also {
        System.setProperty("magic.api.url", it.baseUrl)
        ShadowVpnService.setPrepareResult(null)
        MagicVpnState.disconnected()
    }
    private val account = site.createAccount("sam")
    private val sub = site.addSubscription(account.userId)
    // The app's own switch for the splash, which would take the first tap.
    private val prefs = app.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE).also { saveSignedInSession(account, sub) }
    /**
     * Set only by the connect test, which lets tearDown destroy the service it built.
     */
    private var service: ServiceController<MagicVpnService>? = null

    // As on a device, the screens' coroutines resume on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @After
    fun tearDown() {
        // Destroyed only when a test built a service; the other tests never start one by hand.
        service?.destroy()
        site.close()
    }

    private fun waitText(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        // HOME's connect button appearing means the activity is up and signed in before the
        // settings tap.
        waitText("Подключить")
        rule.onNodeWithContentDescription(Screen.SETTINGS.route).performClick()
    }

    /**
     * Scrolls the single scrollable container to the matched node; fails if the screen has no such
     * container or more than one.
     */
    private fun show(matcher: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    private fun flip(title: String) {
        show(hasText(title))
        // The switch is found as a toggleable node whose parent holds the title, so the row must
        // keep the title and switch under one parent.
        rule.onNode(isToggleable() and hasParent(hasText(title))).performClick()
    }

    private fun vpnStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == MagicVpnService::class.java.name }.toList()

    @Test
    fun optionsSurviveRestartAndReachTheNextConnectConfig() {
        openSettings()
        listOf("Kill switch", "Блокировка рекламы", "Быстрый DNS", "Фрагментация TLS").forEach(::flip)
        show(hasText("gVisor · MTU 1280"))
        // Selects the engine option with MTU 1280, checked later as the tun inbound's mtu.
        rule.onNodeWithText("gVisor · MTU 1280").performClick()
        // Nine steps walk all eight modes in order, wrap to the first and land on the second.
        val walked = (1..9).map {
            show(hasText("Сменить"))
            rule.onNodeWithText("Сменить").performClick()
            // Records the saved DNS mode after each tap, so the sequence shows the exact order of
            // the cycle.
            prefs.getString("vpn_dns_mode", null)
        }
        // Options two to eight by their mode names, then the first and second again: 7 + 2 = 9
        // steps, ending on cloudflare_family.
        assertEquals(vpnDnsOptions.drop(1).map { it.mode } + "cloudflare" + "cloudflare_family", walked)
        waitText("DNS: Cloudflare Family (1.1.1.3)")

        // Recreation rebuilds the activity, so everything checked below must come from saved
        // preferences, not screen state.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription(Screen.HOME.route).performClick()
        // Reset here so the closing assertFalse reflects only this connect.
        ShadowVpnServiceBuilder.bypassAllowed = false // the shadow's record is process-wide
        rule.onNodeWithText("Подключить").performClick()
        // single() fails if the connect tap caused no VPN start or more than one.
        val start = vpnStarts().single()
        service = Robolectric.buildService(MagicVpnService::class.java, start).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 20_000
        // A hand-written loop: each pass idles the main looper so posted work runs, then sleeps 50
        // ms for background work; after 20 s check fails and prints the current state.
        while (MagicVpnState.state.value.status != MagicVpnStatus.CONNECTED) {
            check(System.currentTimeMillis() < deadline) { "${MagicVpnState.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The config the engine stand-in was started with.
        val server = MagicVpnService::class.java.getDeclaredField("commandServer").apply { isAccessible = true }.get(service!!.get())
        val config = server.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(server) as JSONObject
        val dns = config.getJSONObject("dns")
        // Collects the address of each DNS server entry.
        val servers = dns.getJSONArray("servers").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("address") } }
        assertTrue(servers.toString(), "udp://1.1.1.3" in servers)
        // The DNS rules and the route section are checked as JSON text for the block-dns server
        // and for tls_fragment enabled.
        assertTrue(dns.getJSONArray("rules").toString().contains("\"server\":\"block-dns\""))
        assertTrue(config.getJSONObject("route").toString().contains("\"tls_fragment\":true"))
        // There must be exactly one tun inbound, and its MTU must match the engine option.
        val tun = config.getJSONArray("inbounds").let { a -> (0 until a.length()).map(a::getJSONObject).single { it.getString("type") == "tun" } }
        assertEquals(1280, tun.getInt("mtu"))
        assertFalse(ShadowVpnServiceBuilder.bypassAllowed)
    }

    @Test
    fun stealthSwitchesLauncherAliasesAndRefusesBlankPin() {
        openSettings()
        // Turning stealth on must enable the calculator alias and disable the default launcher
        // alias.
        flip("Режим калькулятора")
        val pm = app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.briravan.sub.LauncherCalc")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.briravan.sub.LauncherDefault")))
        show(hasText("Сохранить код"))
        // Saving with an empty field must be refused.
        rule.onNodeWithText("Сохранить код").performClick()
        waitText("Введите код из цифр — пустой код не сохраняется")
        // The stored PIN stays as it was after the refused save.
        assertEquals("1984", StealthManager.pin(app))
        // "12a3" must be saved as "123", with non-digits dropped.
        rule.onNode(hasSetTextAction() and hasText("Секретный код (только цифры)")).performTextInput("12a3")
        rule.onNodeWithText("Сохранить код").performClick()
        assertEquals("123", StealthManager.pin(app))
    }

    @Test
    fun trustedNetworkIsNotProtectedAndForgottenOneIs() {
        openSettings()
        show(hasText("Свои сети: 0"))
        // Without location permission, the first tap only asks for access to network names, and
        // that prompt is closed.
        rule.onNodeWithText("Свои сети: 0").performClick()
        waitText("Разрешить видеть имена сетей")
        rule.onNodeWithText("Закрыть").performClick()
        // Once location is granted, the app can read the SSID set next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home_5G") }
        // The Wi-Fi manager now reports a connection to "Home_5G".
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        flip("Автозащита в Wi-Fi")
        rule.onNodeWithText("Свои сети: 0").performClick()
        // Saves the current SSID as trusted, which trustedNetworks must then return.
        rule.onNodeWithText("Считать эту сеть своей").performClick()
        assertEquals(setOf("Home_5G"), AutoProtect.trustedNetworks(app))

        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Calls every registered network callback with a validated Wi-Fi network, as a network
        // coming up would.
        val wifiReady = { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) } }
        wifiReady()
        // A trusted network must not start the VPN.
        assertTrue(vpnStarts().isEmpty())
        rule.onNodeWithText("Забыть").performClick()
        wifiReady()
        // Once the network is forgotten, the same event must start exactly one VPN service
        // carrying the saved subscription URL.
        assertEquals(prefs.getString("subscription_url", null), vpnStarts().single().getStringExtra("subscription_url"))
    }
}
