package com.briravan.sub

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

/**
 * Stealth = decoy launcher + kalkulator ukrywa app za fałszywym kalkulatorem.
 * Używa PackageManager.setComponentEnabledSetting żeby przełączać icon między
 * LauncherDefault i LauncherCalc.
 */
object StealthManager {

    private const val PREFS = "magic_vpn"
    private const val KEY_ENABLED = "stealth_enabled"
    private const val KEY_PIN = "stealth_pin"
    const val DEFAULT_PIN = "1984"

    private const val ALIAS_DEFAULT =
        "com.briravan.sub.LauncherDefault"
    private const val ALIAS_CALC =
        "com.briravan.sub.LauncherCalc"

    /** Whether this build forces stealth mode on; it does not. */
    val isForced: Boolean = false

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With isForced false, only the saved flag decides.
     */
    fun isEnabled(c: Context): Boolean =
        isForced || prefs(c).getBoolean(KEY_ENABLED, false)

    /**
     * A stored null, empty or whitespace-only value yields DEFAULT_PIN, so this never returns
     * blank.
     */
    fun pin(c: Context): String =
        prefs(c).getString(KEY_PIN, DEFAULT_PIN)?.trim().orEmpty()
            .ifBlank { DEFAULT_PIN }

    fun setPin(c: Context, value: String) {
        // A blank value is stored as an empty string, which pin() reads back as DEFAULT_PIN.
        prefs(c).edit().putString(KEY_PIN, value.trim()).apply()
    }

    fun setEnabled(c: Context, enabled: Boolean) {
        prefs(c).edit().putBoolean(KEY_ENABLED, enabled).apply()
        // The flag is written with apply() before the aliases switch, and reads in this process
        // see it at once.
        applyDisguise(c, enabled)
    }

    /**
     * Turns stealth off (restoring the default launcher alias) when the build
     * does not force it but the saved flag says it is on.
     */
    fun normalizeForNonStealthBuild(c: Context) {
        if (!isForced && prefs(c).getBoolean(KEY_ENABLED, false)) {
            setEnabled(c, false)
        }
    }

    fun applyDisguise(c: Context, hidden: Boolean) {
        val pm = c.packageManager
        val defaultCn = ComponentName(c, ALIAS_DEFAULT)
        val calcCn = ComponentName(c, ALIAS_CALC)
        // hidden=true  → kalkulator aktywny, root-logo wyłączony
        // hidden=false → root-logo aktywny, kalkulator wyłączony
        val activate = if (hidden) calcCn else defaultCn
        val deactivate = if (hidden) defaultCn else calcCn
        // The new alias is enabled before the old one is disabled, so some launcher entry stays
        // enabled in between. DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(
            activate,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        pm.setComponentEnabledSetting(
            deactivate,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
