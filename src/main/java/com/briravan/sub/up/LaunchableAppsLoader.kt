package com.briravan.sub.up

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Загружает список запускаемых приложений через [loadLaunchableApps].
 */
internal class LaunchableAppsLoader(
    private val context: Context,
) {
    /**
     * Suspends, so call it from a coroutine. It uses the context given at construction.
     */
    suspend fun load(): List<GameApp> = loadLaunchableApps(context)
}

// Приложения с ярлыком в лаунчере, по одному на пакет; игрой считается то, что Android помечает как игру.
internal suspend fun loadLaunchableApps(context: Context): List<GameApp> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    pm.queryIntentActivities(launcher, 0).map { it.activityInfo.applicationInfo }.distinctBy { it.packageName }.map { ai ->
        GameApp(
            pkg = ai.packageName,
            label = pm.getApplicationLabel(ai).toString(),
            // An icon that cannot be drawn to a bitmap (no intrinsic size) is left out.
            icon = runCatching { pm.getApplicationIcon(ai).toBitmap().asImageBitmap() }.getOrNull(),
            // category exists from API 26; older versions mark games with the manifest's isGame flag.
            isGame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ai.category == ApplicationInfo.CATEGORY_GAME
                else ai.flags and ApplicationInfo.FLAG_IS_GAME != 0,
        )
    }
}
