package com.briravan.sub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.site.SiteStandIn

// The start (README): the site stand-in with a demo account, the app opened as a user opens it,
// the screen after the splash printed and saved as target/start.png. Run: mvn -B test -Dtest=StartApp
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val site = SiteStandIn.start()
        val demo = site.createAccount("demo", 150.0)
        site.addSubscription(demo.userId)
        println("Site stand-in: ${site.baseUrl}  demo login code: ${demo.loginCode}")
        System.setProperty("magic.api.url", site.baseUrl)

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash ends by itself (its own timer), as for a user.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Защищённое соединение").fetchSemanticsNodes().isEmpty() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screen:\n" + texts.joinToString("\n") { "  $it" })
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png (${bmp.width}x${bmp.height})")
        }
        site.close()
    }
}
