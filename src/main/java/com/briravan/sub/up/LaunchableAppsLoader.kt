package com.briravan.sub.up

import android.content.Context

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
