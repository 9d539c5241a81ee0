package com.briravan.sub.up

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Typeface
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpPiecesTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun install(pkg: String, label: String, game: Boolean) {
        val pm = shadowOf(ctx.packageManager)
        val ai = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label
            if (game) category = ApplicationInfo.CATEGORY_GAME
        }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun gamesGridTogglesBoostAndPickerHandsOverThePackage() {
        install("org.example.racer", "Racer", game = true)
        install("org.example.notes", "Notes", game = false)
        val apps = runBlocking { LaunchableAppsLoader(ctx).load() }
        val games = apps.filter { it.isGame }
        assertEquals(listOf("org.example.racer"), games.map { it.pkg })

        var boost by mutableStateOf(emptySet<String>())
        val handed = mutableListOf<Set<String>>()
        val picked = mutableListOf<String>()
        val fonts = mutableSetOf<Any>()
        compose.setContent {
            val type = rememberUpType()
            val resolver = LocalFontFamilyResolver.current
            listOf(type.display to FontWeight.Bold, type.sans to FontWeight.Normal, type.mono to FontWeight.Medium)
                .forEach { (family, weight) -> fonts += resolver.resolve(family, weight).value }
            LazyVerticalGrid(GridCells.Fixed(2)) {
                val grid = GameGridItem(games, boost, type, { handed += it; boost = it }, {})
                items(games.size) { i -> with(grid) { Item(i) } }
                val picker = AppPickerItem(apps, { picked += it }, type)
                items(apps.size) { i -> picker(this, i) }
            }
        }
        compose.onNode(isToggleable()).performClick()
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf(setOf("org.example.racer"), emptySet<String>()), handed)

        compose.onNodeWithText("Notes").performClick()
        assertEquals(listOf("org.example.notes"), picked)
        // each family resolves to a typeface built from a font file that the assets hold
        assertEquals(3, fonts.size)
        fonts.forEach { ctx.assets.open(shadowOf(it as Typeface).fontDescription.familyName).close() }
    }
}
