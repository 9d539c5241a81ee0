package com.briravan.sub.navigation

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravan.sub.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.site.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class HelpRouteTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val site = SiteStandIn.start()
    private val demo = site.createAccount("demo", 150.0)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun pointAtStandIn() { System.setProperty("magic.api.url", site.baseUrl) }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()


    @After fun closeStandIn() { scenarios.forEach { it.close() }; site.close() }

    /**
     * Polls for up to 20 seconds. It matches the exact text unless substring is set, and it does
     * not scroll first.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // A signed-in start on HOME, past the splash.
    private fun signedInStart(onboardingDone: Boolean): ActivityScenario<MainActivity> {
        val sub = site.addSubscription(demo.userId)
        // onboardingDone decides whether the five-step onboarding appears at launch.
        saveSignedInSession(demo, sub, onboardingDone)
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    @Test
    fun onboardingShowsOnAFreshStartStepsAndHelpOpensItAgain() {
        val scenario = signedInStart(onboardingDone = false)
        // The onboarding opens at step 1 of 5. Далее moves forward a step and Назад moves back.
        waitFor("1 / 5")
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("2 / 5").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("1 / 5").assertExists()
        compose.onNodeWithText("Пропустить").performClick()
        compose.onNodeWithText("1 / 5").assertDoesNotExist()

        // Recreating the activity does not bring the onboarding back, so skipping it is remembered
        // across recreation.
        scenario.recreate()
        waitFor("Подключить")
        compose.onNodeWithText("1 / 5").assertDoesNotExist()

        compose.onNodeWithContentDescription(Screen.HELP.route).performClick()
        // The help list scrolls, so the button is brought into view before it is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Показать обучение снова"))
        compose.onNodeWithText("Показать обучение снова").performClick()
        compose.onNodeWithText("1 / 5").assertExists()
    }

    @Test
    fun helpsWayToSupportLeavesTheHelpTabOnHelp() {
        signedInStart(onboardingDone = true)
        compose.onNodeWithContentDescription(Screen.HELP.route).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Написать в поддержку"))
        // The support entry opens a screen containing "Проверить связь" inside the help tab.
        compose.onNodeWithText("Написать в поддержку").performClick()
        waitFor("Проверить связь")
        compose.onNodeWithContentDescription(Screen.HOME.route).performClick()
        // Going to HOME and back to HELP shows the help list again rather than the support screen.
        compose.onNodeWithContentDescription(Screen.HELP.route).performClick()
        compose.onNodeWithText("Написать в поддержку").assertExists()
        compose.onNodeWithText("Проверить связь").assertDoesNotExist()
    }

    private fun openUpdateBanner(url: String) {
        // An update banner for version 2.1.70 whose "Скачать обновление" button points at url.
        site.addBanner("update-2.1.70", "Новая версия", "Обновите приложение", "Скачать обновление", url, "update", "2.1.70")
        signedInStart(onboardingDone = true)
        compose.onNodeWithContentDescription(Screen.PROFILE.route).performClick()
        waitFor("Скачать обновление")
        compose.onNodeWithText("Скачать обновление").performClick()
    }

    @Test
    fun anUpdateBannerDownloadsTheFileAndOffersItsInstall() {
        // A 300 000-byte repeating pattern, so a truncated or reordered file fails
        // assertArrayEquals.
        val bytes = ByteArray(300_000) { it.toByte() }
        openUpdateBanner(site.addFile("magic-2.1.70.apk", bytes))
        // Waits for the progress to reach 100 %.
        waitFor("100 %")
        compose.onNodeWithText("ВЕРСИЯ 2.1.70").assertExists()
        compose.onNodeWithText("Установить").performClick()

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install is offered through the app's FileProvider, pointing at update.apk in
        // filesDir.
        assertEquals("content://com.briravan.sub.fileprovider/files/update.apk", install.data.toString())
        // The read grant lets the installer open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(bytes, File(app.filesDir, "update.apk").readBytes())
    }

    @Test
    fun aTooSlowDownloadEndsInTheSlowMessage() {
        // At 2 000 bytes per second, 200 000 bytes would take 100 seconds. The test expects the
        // slow message within its 20-second wait.
        openUpdateBanner(site.addFile("slow.apk", ByteArray(200_000), bytesPerSecond = 2_000))
        waitFor("Слишком медленная загрузка", substring = true)
        compose.onNodeWithText("Загрузка не удалась").assertExists()
    }
}
