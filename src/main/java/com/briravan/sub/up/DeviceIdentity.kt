package com.briravan.sub.up

import android.content.Context
import java.util.UUID

/**
 * A stable per-install device id. Generated once and persisted locally in
 * SharedPreferences.
 */
object DeviceIdentity {
    private const val PREFS = "magic_up_id"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value counts as absent and is replaced with a new id.
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = "up-" + UUID.randomUUID().toString()
        // Best-effort persist; if it fails we still return a usable (uncached) id.
        runCatching { prefs.edit().putString(KEY, fresh).apply() }
        // If persisting failed, the next call generates a different id.
        return fresh
    }
}
