package com.briravan.sub.navigation

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ProfileRouteTest {
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val site = SiteStandIn.start().also { System.setProperty("magic.api.url", it.baseUrl) }
    /**
     * Balance 500.0 underlies openProfile's default "500 ₽".
     */
    private val demo = site.createAccount("demo", balance = 500.0)
    /**
     * A 30-day subscription, whose expiresAt the tests compare before and after each renewal.
     */
    private val sub = site.addSubscription(demo.userId, days = 30)

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()


    @After
    fun tearDown() {
        scenarios.forEach { it.close() }; System.clearProperty("magic.api.url")
        site.close()
    }

    /**
     * Waits up to 20 s on the unmerged tree; substring is passed through to hasText.
     */
    private fun shown(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits first, then returns a single-node interaction that fails on use if more than one node
     * matches.
     */
    private fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        shown(text, substring)
        return rule.onNode(hasText(text, substring = substring), useUnmergedTree = true)
    }

    private fun openedUrl(): String? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Drains every started activity and keeps the data of the last VIEW intent, or null if
        // there was none; a second call only sees later starts.
        return generateSequence { app.nextStartedActivity }.toList().lastOrNull { it.action == Intent.ACTION_VIEW }?.dataString
    }

    private fun openProfile(balance: String = "500 ₽") {
        // Signed in (a session from the site), the app started on HOME.
        saveSignedInSession(demo, sub)
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // Waits for the PROFILE item before tapping, since the navigation is not there the moment
        // launch returns.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(Screen.PROFILE.route).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(Screen.PROFILE.route).performClick()
        shown("Баланс: $balance")
    }

    @Test
    fun tariffsInDisplayOrderArePaidFromTheBalanceOrByAPaymentPage() {
        // Added out of display order; the expected list puts the 1-month tariff before the 3-month
        // one although both have displayOrder 1 and it was added last.
        site.addTariff(12, 1200, displayOrder = 2)
        site.addTariff(3, 400, displayOrder = 1)
        site.addTariff(1, 150, displayOrder = 1)
        openProfile()
        text("Активных подписок: 1")
        val before = sub.expiresAt
        text("Тарифы и продление").performClick()
        shown("мес. —", substring = true)
        // Collects each matched node's text list, joined into one string per row, in on-screen
        // order.
        val titles = rule.onAllNodes(hasText("мес. —", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("1 мес. — 150 ₽", "3 мес. — 400 ₽", "12 мес. — 1200 ₽"), titles)

        // Renewing with 1 month at 150 ₽ is paid from the balance: 500 − 150 = 350.
        text("1 мес. — 150 ₽").performClick()
        text("Продлить текущую").performClick()
        shown("Баланс: 350 ₽")
        // The renewal must also have moved the subscription's expiry forward.
        assertTrue(sub.expiresAt > before)

        text("Тарифы и продление").performClick()
        // 1200 ₽ is more than the 350 ₽ left, so this renewal is expected to open a payment page
        // instead.
        text("12 мес. — 1200 ₽").performClick()
        text("Продлить текущую").performClick()
        shown("Оплатите на открывшейся странице", substring = true)
        assertUnpaidPageOpened()
        // Nothing is charged until the page is paid.
        assertEquals(350.0, demo.balance, 0.0)

        text("Кошелёк").performClick()
        // A 100 ₽ wallet top-up takes the same payment-page path and also leaves the balance at
        // 350.
        text("100 ₽").performClick()
        text("Оплатить").performClick()
        // Waits for the pay button to disappear, meaning the sheet closed before its result is
        // checked.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Оплатить")).fetchSemanticsNodes().isEmpty() }
        shown("Оплатите на открывшейся странице", substring = true)
        assertUnpaidPageOpened()
        assertEquals(350.0, demo.balance, 0.0)
    }

    // The browser was asked for the site's payment page, and the page still waits for the payment.
    private fun assertUnpaidPageOpened() {
        val url = openedUrl().orEmpty()
        assertTrue(url, url.startsWith(site.baseUrl + "pay/"))
        assertTrue(URL(url).readText().contains("ожидает оплаты"))
    }

    @Test
    fun theWalletShowsTheSitesBalanceWithKopecks() {
        // Set before launch, so the first load already shows kopecks.
        demo.balance = 120.75
        openProfile("120.75 ₽")
        text("Кошелёк").performClick()
        shown("Баланс: 120.75 ₽")
    }

    @Test
    fun theSitesFlashOfferCountsDownAndTheReferralSplashOpensTheReferralSheet() {
        // Deadline 5 h 30 min ahead: (5·3600 + 1800)·1000 = 19,800,000 ms, so the hour field reads
        // "05".
        site.setFlashOffer("Скидка 30%", "Только сегодня", System.currentTimeMillis() + (5 * 3600 + 1800) * 1000L)
        site.setReferralCampaign(100, 10, "100 ₽ за друга", "", "")
        openProfile()
        text("Скидка 30%")
        text("05").assertExists()
        text("час").assertExists()
        // "Далее" moves from the flash offer to the referral splash.
        text("Далее").performClick()
        text("100 ₽ за друга")
        text("Взять ссылку").performClick()
        shown(site.baseUrl + "r/" + demo.userId)
    }

    @Test
    fun promoCodeCreditsOnceAndEmptyCodeIsRefused() {
        site.addPromo("GIFT", 100)
        openProfile()
        val apply = text("Применить промокод")
        // With the field still empty, the first tap must only bring up the prompt.
        apply.performClick()
        shown("Введите промокод")
        // Entered in lower case, yet the GIFT promo is expected to credit: 500 + 100 = 600.
        rule.onNode(hasSetTextAction() and hasText("Промокод")).performTextReplacement("gift")
        apply.performClick()
        shown("Баланс: 600 ₽")
        // The same code is still in the field, so the second tap must be refused and the balance
        // must stay at 600.
        apply.performClick()
        shown("Промокод уже использован")
        assertEquals(600.0, demo.balance, 0.0)
    }

    @Test
    fun referralShowsTheLinkAndSavesANick() {
        openProfile()
        text("Пригласить друзей").performClick()
        shown(site.baseUrl + "r/" + demo.userId)
        // Targets the text field inside the dialog, not any other field on the route.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("demo_nick")
        text("Занять имя").performClick()
        // After the nick is saved, the link uses the nick in place of the user id.
        shown(site.baseUrl + "r/demo_nick")
    }

    @Test
    fun rewardAddsMinutesUntilTheDailyLimit() {
        openProfile()
        // Each of three rewards adds 10 minutes, 600,000 ms, to expiresAt.
        repeat(3) {
            val before = sub.expiresAt
            text("Смотреть рекламу", substring = true).performClick()
            text("+10 мин подписки").assertExists()
            assertEquals(10 * 60_000L, sub.expiresAt - before)
            text("Понятно").performClick()
        }
        // The fourth request hits the daily limit.
        text("Смотреть рекламу", substring = true).performClick()
        shown("Лимит наград на сегодня исчерпан")
    }

    @Test
    fun bannerShowsAndItsActionOpensTheLink() {
        site.addBanner("b1", "Новые локации", "Уже в приложении", buttonText = "Открыть", buttonUrl = "https://example.org/news")
        openProfile()
        text("Новые локации")
        text("Открыть").performClick()
        // The banner button must open exactly its configured URL as the last VIEW intent.
        assertEquals("https://example.org/news", openedUrl())
    }
}
