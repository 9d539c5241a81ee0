package com.briravan.sub.navigation

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.ApiFactory
import com.briravan.sub.push.NoticeWorker
import com.briravan.sub.vpn.MagicVpnState
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp") // the whole route on one screen
class SupportRouteTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("magic_vpn", Context.MODE_PRIVATE)
    private val site = SiteStandIn.start().also { System.setProperty("magic.api.url", it.baseUrl) }
    private val account = site.createAccount("demo")
    private val sub = site.addSubscription(account.userId)

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()


    @After
    fun stop() {
        // MagicVpnState outlives the test, and the tests set error and device-limit states on it,
        // so both are reset here.
        scenarios.forEach { it.close() }; MagicVpnState.disconnected(); MagicVpnState.clearDeviceLimit()
        site.close()
        System.clearProperty("magic.api.url")
    }

    /**
     * Default 30 s; the connection checks pass 40 s.
     */
    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 30_000) =
        rule.waitUntil(ms) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun openSupport() {
        // Signed in (a session from the site), the app started on HOME.
        saveSignedInSession(account, sub)
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // The support entry is found by its content description.
        waitFor(hasContentDescription("support"))
        rule.onNodeWithContentDescription("support").performClick()
    }

    /**
     * Ticket number 1 fetched with the current session token, the only ticket each of these tests
     * creates.
     */
    private fun ticket() = runBlocking { ApiFactory.create(NoticeWorker.API_BASE_URL).supportRequest(prefs.getString("site_token", "")!!, 1) }.request!!

    @Test
    fun reportBecomesATicketWithChatReplyAndCloseAndA401SignsOut() {
        MagicLog.init(app)
        // A marker written to the app log, which must later appear in the ticket to show the
        // report carries the log.
        MagicLog.i("test", "log-mark-42")
        openSupport()
        waitFor(hasText("Обращений нет"))
        rule.onNodeWithText("Отправить отчёт").performClick()
        waitFor(hasText("номер обращения: 1", substring = true))
        waitFor(hasText("#1 ·", substring = true))
        rule.onNodeWithText("#1 ·", substring = true).performClick()
        waitFor(hasText("log-mark-42", substring = true))
        // An empty reply must be refused with a prompt.
        rule.onNodeWithText("Отправить").performClick()
        waitFor(hasText("Напишите текст ответа"))
        rule.onNode(hasSetTextAction()).performTextInput("Спасибо, проверю")
        rule.onNodeWithText("Отправить").performClick()
        // Excluding text fields means the match is the chat message itself, not the input that
        // still holds the text.
        waitFor(hasText("Спасибо, проверю") and !hasSetTextAction())
        assertTrue(ticket().message_text!!.endsWith("Спасибо, проверю"))
        rule.onNodeWithText("Закрыть обращение").performClick()
        waitFor(hasText("Обращение #1 · closed"))
        assertEquals("closed", ticket().status)
        // Expired sessions make the next request fail, and the app is expected to sign out and
        // drop site_token.
        site.expireSessions()
        rule.onNodeWithText("← К обращениям").performClick()
        rule.onNodeWithText("Отправить отчёт").performClick()
        waitFor(hasText("Войти"))
        assertEquals(null, prefs.getString("site_token", null))
        // The next account sees its own tickets, none.
        rule.onNode(hasSetTextAction()).performTextInput(site.createAccount("next").loginCode)
        rule.onNodeWithText("Войти").performClick()
        waitFor(hasContentDescription("support"))
        rule.onNodeWithContentDescription("support").performClick()
        waitFor(hasText("Обращений нет"))
    }

    @Test
    fun checkAfterADeviceLimitStopReportsTheLimitAndNoMode() {
        // Fetches the subscription with three different x-hwid values, so it has been used from
        // three devices.
        repeat(3) { n -> URL(sub.key).openConnection().apply { setRequestProperty("x-hwid", "phone-$n") }.getInputStream().close() }
        openSupport()
        // Marks the VPN as stopped by the device limit before the check runs.
        MagicVpnState.deviceLimitReached(3)
        rule.onNodeWithText("Проверить связь").performClick()
        waitFor(hasText("✗ Подписка: Достигнут лимит устройств"), 40_000)
        // In this case no compatibility mode may be offered.
        rule.onNodeWithText("Применить режим совместимости", substring = true).assertDoesNotExist()
    }

    @Test
    fun checkReportsProbesSuggestsAModeAndSpeedTestMeasures() {
        openSupport()
        // An error state makes the check suggest a compatibility mode.
        MagicVpnState.error("Туннель не поднялся")
        rule.onNodeWithText("Проверить связь").performClick()
        waitFor(hasText("✓ Сайт MAGIC VPN: 127.0.0.1 — открывается"), 40_000)
        rule.onNodeWithText("✓ Подписка: Загружена, ключей:", substring = true).assertExists()
        // YouTube is expected to be unreachable under the test setup, giving the failing probe.
        rule.onNodeWithText("✗ YouTube: www.youtube.com — не открывается").assertExists()
        // Applying the suggestion saves its mode name to compatibility_mode.
        rule.onNodeWithText("Применить режим совместимости (gvisor_1280)").performClick()
        assertEquals("gvisor_1280", prefs.getString("compatibility_mode", null))
        rule.onNodeWithText("Тест скорости").performClick()
        // Whole-number ping and speed with exactly one decimal.
        val figures = Regex("Пинг: \\d+ мс · Скорость: \\d+\\.\\d Мбит/с")
        rule.waitUntil(15_000) {
            // Matches a node when any of its text entries fits the pattern as a whole.
            rule.onAllNodes(SemanticsMatcher("measured") { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { figures.matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
