/*
 * Sets up the app when it starts: it clears any saved stealth flag, asks for notification
 * permission on Android 13 and later, queues a one-off notice poll, then builds the Compose UI.
 * The UI shows either the main navigation graph or a calculator decoy whose onUnlock callback sets
 * the unlocked state. A splash overlay is drawn above both until its onDone fires. Both flags come
 * from the "magic_vpn" shared preferences that StealthManager also uses.
 */
package com.briravan.sub

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.briravan.sub.navigation.MagicNavGraph
import com.briravan.sub.push.NoticeWorker
import com.briravan.sub.ui.CalculatorDecoyScreen
import com.briravan.sub.ui.MagicSplash
import com.briravan.sub.ui.theme.BriraVanSubTheme

class MainActivity : ComponentActivity() {
    companion object {
        private const val NOTIFICATION_PERMISSION_REQUEST = 4108
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before the stealth flag is read below. With isForced false, a stored true flag is
        // cleared and the default launcher alias is re-enabled first.
        StealthManager.normalizeForNonStealthBuild(this)
        requestNotificationPermissionIfNeeded()
        pollNoticesNow()
        setContent {
            BriraVanSubTheme(true) {
                // Starts unlocked when stealth is off, and remember keeps the value across
                // recompositions so a redraw does not undo an unlock.
                var unlocked by remember { mutableStateOf(!StealthManager.isEnabled(this)) }
                var splashDone by remember {
                    // Flaga "show_splash" w prefs; domyślnie true (pokazuj splash).
                    mutableStateOf(!getSharedPreferences("magic_vpn", MODE_PRIVATE)
                        .getBoolean("show_splash", true))
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    if (unlocked) {
                        MagicNavGraph()
                    } else {
                        // Falls back to DEFAULT_PIN when the stored value is missing or blank
                        // after trimming.
                        val pin = StealthManager.pin(this@MainActivity)
                        CalculatorDecoyScreen(
                            unlockPin = pin,
                            onUnlock = { unlocked = true },
                        )
                    }
                    // Splash zawsze nad calculator-decoy / main. Po zakończeniu znika
                    // i odsłania to co pod spodem (calc gdy stealth ON, lub main).
                    if (!splashDone) {
                        MagicSplash(onDone = { splashDone = true })
                    }
                }
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST,
        )
    }

    private fun pollNoticesNow() {
        // Any failure to get WorkManager or to enqueue is swallowed so it cannot stop onCreate.
        // The worker waits until a network connection exists.
        runCatching {
            WorkManager.getInstance(this).enqueue(
                OneTimeWorkRequestBuilder<NoticeWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
            )
        }
    }
}
