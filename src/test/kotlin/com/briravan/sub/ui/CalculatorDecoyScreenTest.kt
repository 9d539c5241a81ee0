package com.briravan.sub.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.my.target.ads.MyTargetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MagicApplication is not built yet
class CalculatorDecoyScreenTest {
    @get:Rule val rule = createComposeRule()
    private var unlocks = 0
    private lateinit var root: View

    private fun compose() = rule.setContent {
        root = LocalView.current
        CalculatorDecoyScreen(unlockPin = "1984", onUnlock = { unlocks++ })
    }

    private fun tap(vararg keys: String) = keys.forEach { rule.onNode(hasText(it) and hasClickAction()).performClick() }
    private fun shows(text: String) = rule.onNode(hasText(text) and !hasClickAction()).assertExists()

    @Test
    fun evaluatesRecoversFromErrorAndShowsTheInterstitial() {
        compose()
        tap("1", "2", "+", "3", "×", "4", "=")
        shows("24")
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("calc_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getLong("interstitial_last_shown", 0L) > 0L)
        tap("1", "÷", "0", "=")
        shows("Ошибка")
        tap("7", "−", "9", "=")
        shows("−2")
    }

    @Test
    fun skinChangeKeepsTheFiguresAndConverterConverts() {
        compose()
        tap("2", "=", "Графит")
        rule.onNode(hasText("Светлая") and hasClickAction()).assertExists()
        shows("2")
        tap("Конвертер", "Масса")
        shows("2 кг = 4.4092452437 фунт")
    }

    @Test
    fun pinThenEqualsUnlocksOtherNumbersDoNot() {
        compose()
        tap("1", "9", "8", "5", "=")
        shows("1985")
        tap("1", "9", "8", "4", "+", "0", "=", "=")
        assertEquals(0, unlocks)
        tap("1", "9", "8", "4", "=")
        assertEquals(1, unlocks)
    }

    @Test
    fun bannerGrowsAfterOnLoad() {
        rule.mainClock.autoAdvance = false
        compose()
        fun View.banner(): MyTargetView? =
            this as? MyTargetView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.banner() }
        val banner = root.banner()!!
        assertEquals(0, banner.height)
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertEquals((56 * banner.resources.displayMetrics.density).toInt(), banner.height)
    }
}
