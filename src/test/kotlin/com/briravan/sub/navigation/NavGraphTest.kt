package com.briravan.sub.navigation

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import com.briravan.sub.vpn.MagicVpnService
import com.briravan.sub.vpn.MagicVpnState
import com.briravan.sub.vpn.MagicVpnStatus
import com.briravan.sub.vpn.ShadowVpnServiceBuilder
import com.my.target.ads.MyTargetView
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class NavGraphTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val site = SiteStandIn.start()
    private val demo = site.createAccount("demo", 150.0)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE)

    @Before fun pointAtStandIn() { System.setProperty("magic.api.url", site.baseUrl) }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun closeStandIn() {
        scenarios.forEach { it.close() }
        site.close()
    }

    /**
     * A 60 s budget, longer than the other route tests use, for flows that include the splash and
     * sign-in.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clears first so a rejected code does not prefix the next one; the field is found as the only
     * node accepting text.
     */
    private fun submit(code: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun fromTheSplashTheDemoCodeSignsIn() {
        site.addSubscription(demo.userId)
        // Committed synchronously before launch; onboarding is done but there is no session, so
        // the splash leads to login.
        prefs.edit().putBoolean("onboarding_done", true).commit()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        // Waits for the splash text to go away rather than for login to appear.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Защищённое соединение").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Код входа, URL подписки или ключ").assertExists()

        // An empty submit must show the prompt instead of calling the site.
        compose.onNodeWithText("Войти").performClick()
        compose.onNodeWithText("Введите код входа, URL подписки или ключ").assertExists()

        submit("000000")
        waitFor("Код недействителен или истек")

        submit(demo.loginCode)
        // 150 ₽ is the balance createAccount gave demo.
        waitFor("Баланс: 150 ₽")
        // The push token kept at start reaches the site with the first sign-in.
        compose.waitUntil(10_000) { site.pushTokens(demo.userId).isNotEmpty() }
        // Keeps retrying the scroll until a node containing "Frankfurt" exists; runCatching turns
        // each failed attempt while the list is still filling into another try.
        compose.waitUntil(60_000) {
            runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Frankfurt", substring = true)) }.isSuccess
        }
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun connectReachesConnectedAndDisconnectStops() {
        val sub = site.addSubscription(demo.userId)
        saveSignedInSession(demo, sub)
        // Skips the VPN consent dialog, so the connect tap starts the service at once.
        ShadowVpnService.setPrepareResult(null)
        scenarios += ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("Подключить").performClick()
        // Builds the service from the start the app requested and runs onStartCommand with startId
        // 1, as Android would.
        val service = Robolectric.buildService(MagicVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The connected status comes from the service's own work, so the wait covers the whole
        // start.
        compose.waitUntil(60_000) { MagicVpnState.state.value.status == MagicVpnStatus.CONNECTED }
        waitFor("Подключено")

        compose.onNodeWithText("Отключить").performClick()
        // Disconnect reaches the same service as another start intent, delivered with startId 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        compose.waitUntil(60_000) { MagicVpnState.state.value.status == MagicVpnStatus.DISCONNECTED }
    }

    // The 300x250 banner's view when it stands whole inside the scrolled list.
    private fun shownBanner(scenario: ActivityScenario<MainActivity>): MyTargetView? {
        // Window bounds of the first scrollable node, taken as the list the banner must fit into.
        val list = compose.onAllNodes(hasScrollAction()).onFirst().fetchSemanticsNode().boundsInWindow
        var shown: MyTargetView? = null
        scenario.onActivity { activity ->
            fun walk(v: View): List<View> = listOf(v) + (v as? ViewGroup)?.children?.toList()?.flatMap(::walk).orEmpty()
            // singleOrNull gives null both when no banner fits and when more than one does.
            shown = walk(activity.window.decorView).filterIsInstance<MyTargetView>().singleOrNull { v ->
                val at = IntArray(2).also(v::getLocationInWindow)
                // 250 dp converted to pixels with the display density; the +1 px allows for
                // rounding at the list's bottom edge.
                v.isShown && v.height >= 250 * v.resources.displayMetrics.density && at[1] >= list.top && at[1] + v.height <= list.bottom + 1
            }
        }
        return shown
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theBannerAtTheEndOfEachListShowsOnceScrolledToAndStays() {
        saveSignedInSession(demo, site.addSubscription(demo.userId))
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // Swipes the first scrollable node and waits for idle, so the next check sees a settled
        // layout.
        val swipe = { compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeUp() }; compose.waitForIdle() }
        for (route in listOf(Screen.LOCATIONS, Screen.SETTINGS, Screen.PROFILE, Screen.DEVICES)) {
            compose.onNodeWithContentDescription(route.route).performClick()
            compose.waitForIdle()
            var banner = shownBanner(scenario)
            // Up to 20 swipes to reach the end of the list, stopping once a banner fits.
            repeat(20) { if (banner == null) { swipe(); banner = shownBanner(scenario) } }
            assertNotNull(route.route, banner)
            // Three more swipes must keep the very same view instance in place, so the banner is
            // neither rebuilt nor scrolled away.
            repeat(3) { swipe(); assertSame(route.route, banner, shownBanner(scenario)) }
        }
    }

    @Test
    fun anExpiredSiteSessionGoesBackToLogin() {
        prefs.edit().putString("site_token", "expired-session").putBoolean("show_splash", false).putBoolean("onboarding_done", true).commit()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        waitFor("Сессия истекла — войдите снова")
        compose.onNodeWithText("Код входа, URL подписки или ключ").assertExists()
    }
}
