package com.briravan.sub.data

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * Device headers of the subscription request: a stable per-install id as x-hwid, plus the device
 * OS, OS version and model the site lists for each bound device.
 */
object DeviceId {
    private const val PREFS = "magic_device"
    private const val KEY = "hwid"

    private fun hwid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, fresh).apply()
        return fresh
    }

    fun headers(context: Context): Map<String, String> = mapOf(
        "x-hwid" to hwid(context),
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE.orEmpty(),
        "x-device-model" to listOf(Build.MANUFACTURER, Build.MODEL).filterNot { it.isNullOrBlank() }.joinToString(" "),
    )
}
