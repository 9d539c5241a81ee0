package com.briravan.sub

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
import com.briravan.sub.navigation.MagicNavGraph
import com.briravan.sub.ui.theme.BriraVanSubTheme

class MainActivity : ComponentActivity() {
    companion object {
        private const val NOTIFICATION_PERMISSION_REQUEST = 4108
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent reads isEnabled. Because isForced is false, a saved stealth flag
        // is cleared and the default launcher alias restored here, so the decoy screen is skipped
        // and the app opens unlocked.
        StealthManager.normalizeForNonStealthBuild(this)
        requestNotificationPermissionIfNeeded()
        pollNoticesNow()
        setContent {
            BriraVanSubTheme(true) {
                // Unlocking only flips this composition state. The saved stealth flag is left
                // unchanged.
                var unlocked by remember { mutableStateOf(!StealthManager.isEnabled(this)) }
                // When show_splash is false, splashDone starts true and the splash is never
                // composed.
                var splashDone by remember {
                    // Flaga "show_splash" w prefs; domyślnie true (pokazuj splash).
                    mutableStateOf(!getSharedPreferences("magic_vpn", MODE_PRIVATE)
                        .getBoolean("show_splash", true))
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    if (unlocked) {
                        MagicNavGraph()
                    } else {
                        // Never blank, because pin() falls back to DEFAULT_PIN.
                        val pin = StealthManager.pin(this@MainActivity)
                        com.briravan.sub.ui.CalculatorDecoyScreen(
                            unlockPin = pin,
                            onUnlock = { unlocked = true },
                        )
                    }
                    // Splash zawsze nad calculator-decoy / main. Po zakończeniu znika
                    // i odsłania to co pod spodem (calc gdy stealth ON, lub main).
                    if (!splashDone) {
                        com.briravan.sub.ui.MagicSplash(onDone = { splashDone = true })
                    }
                }
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that there is nothing
        // to request.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        androidx.core.app.ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST,
        )
    }

    private fun pollNoticesNow() {
        // Any exception from WorkManager is swallowed, so a failed enqueue never stops onCreate.
        runCatching {
            // This is a plain, non-unique enqueue. Each onCreate, including recreation after a
            // configuration change, adds another one-time NoticeWorker run.
            androidx.work.WorkManager.getInstance(this).enqueue(
                androidx.work.OneTimeWorkRequestBuilder<com.briravan.sub.push.NoticeWorker>()
                    .setConstraints(
                        androidx.work.Constraints.Builder()
                            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
            )
        }
    }
}
