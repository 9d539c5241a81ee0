package com.briravan.sub.navigation

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import com.briravan.sub.vpn.MagicVpnConfigBuilder
import com.briravan.sub.vpn.MagicVpnState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.site.SiteStandIn

// AmneziaWG first: after the "connected" state the first test leaves, the next test's compose never idles (not yet found why).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class LocationsRouteTest {
    /**
     * An empty rule launches no activity itself, so it only finds nodes in whatever activity the
     * test has started through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file saveSignedInSession writes, and the one the assertions read
     * selected_location and subscription_url from.
     */
    private val prefs = app.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE)
    private lateinit var site: SiteStandIn

    @Before
    fun setUp() {
        site = SiteStandIn.start()
        System.setProperty("magic.api.url", site.baseUrl)
        // A null prepare result makes VpnService.prepare report that no consent is needed, so a
        // connect tap goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        // MagicVpnState is process-wide and the other test ends connected, so each test resets it
        // before launching.
        MagicVpnState.disconnected()
    }

    /**
     * Every launched scenario is kept so tearDown can close them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()


    @After
    fun tearDown() {
        scenarios.forEach { it.close() }; site.close()
    }

    /**
     * Polls the semantics tree for up to 20 s and throws a timeout if the text never appears; with
     * substring a fragment such as "мс" is enough.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    // The demo account signed in (its session saved as LOGIN saves it); the app opens on HOME, then LOCATIONS.
    private fun openLocations(shown: String) {
        // Balance 150.0 for the demo account.
        val demo = site.createAccount("demo", 150.0)
        val sub = site.addSubscription(demo.userId)
        saveSignedInSession(demo, sub)
        // Launched only after the session is saved, so the app opens past login.
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // Route items are found by a content description equal to the route string.
        rule.onNodeWithContentDescription(Screen.LOCATIONS.route).performClick()
        // Blocks until the given entry is shown, so the caller's assertions never run against a
        // list that is still empty.
        await(shown)
    }

    // The connect the app handed to Android carries the location, and the builder's config for it holds only that key.
    private fun nextConnectBuilds(profile: String) {
        // nextStartedService consumes one recorded start each call, so the second call in the test
        // reads the reconnect rather than the first connect.
        val location = shadowOf(app).nextStartedService.getStringExtra("preferred_location")
        val url = prefs.getString("subscription_url", "").orEmpty()
        // The suspend builder runs under runBlocking; its config name must equal the expected
        // profile, e.g. FI for the Finland entry.
        assertEquals(profile, runBlocking { MagicVpnConfigBuilder.buildFromSubscriptionUrl(url, location) }.name)
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // the whole list on one screen
    fun listsPingsSearchesFavouritesAndConnectsWithTheChosenNode() {
        openLocations(FI)
        await("мс", substring = true) // a TCP ping to the stand-in's address
        rule.onNodeWithText("Обход белых списков").assertExists()

        // A search for "Finland" keeps the Finnish entry and hides the German one.
        rule.onNode(hasSetTextAction()).performTextInput("Finland")
        rule.onNodeWithText(FI).assertExists()
        rule.onNodeWithText(DE).assertDoesNotExist()
        // A word that matches nothing brings up the empty-result message.
        rule.onNode(hasSetTextAction()).performTextReplacement("Атлантида")
        rule.onNodeWithText("Ничего не найдено").assertExists()
        // Clearing the query restores the full list before the favourites step.
        rule.onNode(hasSetTextAction()).performTextReplacement("")

        // The favourite toggle's content description carries the location name.
        rule.onNodeWithContentDescription("В избранное: $FI").performClick()
        rule.onNodeWithText("Избранное").performClick()
        rule.onNodeWithText(FI).assertExists()
        rule.onNodeWithText(DE).assertDoesNotExist()

        // Tapping an entry saves it as selected_location, checked right after.
        rule.onNodeWithText(FI).performClick()
        assertEquals(FI, prefs.getString("selected_location", ""))
        rule.onNodeWithContentDescription(Screen.HOME.route).performClick()
        rule.onNodeWithText("Подключить").performClick()
        nextConnectBuilds(FI)

        // Connected: another choice reconnects with it.
        MagicVpnState.connected(FI, 1)
        rule.onNodeWithContentDescription(Screen.LOCATIONS.route).performClick()
        // With the state connected, tapping NL on this screen is expected to start a service by
        // itself, with no trip back to HOME.
        await(NL)
        rule.onNodeWithText(NL).performClick()
        nextConnectBuilds(NL)
        // Country words match whole words only: "de" is not found inside "sweden".
        assertEquals(0, MagicVpnConfigBuilder.locationScore("🇸🇪 Sweden, Stockholm", DE))
    }

    @Test
    fun amneziaModeListsTheSiteCountries() {
        // With this flag on, the screen lists the site's AmneziaWG countries instead of
        // subscription nodes.
        prefs.edit().putBoolean("amnezia_wg_enabled", true).apply()
        site.addAwgLocation("de", "Германия AWG")
        // available = false is expected to show as a disabled entry.
        site.addAwgLocation("us", "США AWG", available = false)
        // Waits for the last-added entry, so both AWG rows are loaded before the checks.
        openLocations("США AWG")
        rule.onNodeWithText("Страны AmneziaWG").assertExists()
        rule.onNodeWithText("Германия AWG").assertExists()
        rule.onNodeWithText("США AWG").assertIsNotEnabled()
        // No subscription node appears in this mode.
        rule.onNodeWithText(DE).assertDoesNotExist()
    }

    private companion object {
        /**
         * Profile names the list shows and the built config must carry.
         */
        const val FI = "🇫🇮 Finland, Helsinki HY2"
        const val DE = "🇩🇪 Germany, Frankfurt VLESS"
        const val NL = "🇳🇱 Netherlands, Haarlem SS"
    }
}
