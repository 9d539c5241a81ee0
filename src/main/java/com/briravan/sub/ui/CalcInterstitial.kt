/*
 * Loads and shows a fullscreen interstitial, gated by a show timestamp in private
 * SharedPreferences and by an in-memory flag that blocks a second request while one is pending.
 * maybeShow finds an Activity, checks both gates, sets the flag and loads the ad. The listener
 * records the time on load, and it clears the flag and destroys the ad on dismiss, no-ad or failed
 * show.
 */
package com.briravan.sub.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError

/**
 * Fullscreen interstitial ad.
 *
 * Cooldown is kept in SharedPreferences: at most one show per [MIN_INTERVAL_MS],
 * and only one request at a time.
 */
object CalcInterstitial {
    private const val SLOT_ID = 2026191
    private const val PREFS = "calc_prefs"
    private const val KEY_LAST_SHOWN = "interstitial_last_shown"
    // 2 min cooldown between shows.
    private const val MIN_INTERVAL_MS = 2 * 60_000L

    @Volatile private var inFlight = false

    private fun findActivity(ctx: Context): Activity? {
        var c = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    fun maybeShow(context: Context) {
        val activity = findActivity(context) ?: run {
            Log.w("CalcInterstitial", "no Activity in context; skip fullscreen ad")
            return
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SHOWN, 0L)
        // Example: last shown at 100000 ms and now at 190000 ms gives 90000 < 120000, so it
        // returns. A missing key reads as 0, so the first call passes.
        if (inFlight || (now - last) < MIN_INTERVAL_MS) return
        inFlight = true

        val ad = InterstitialAd(SLOT_ID, activity)
        ad.listener = object : InterstitialAd.InterstitialAdListener {
            override fun onLoad(ad: InterstitialAd) {
                // The time is stamped before show, so a failed show still starts the cooldown.
                prefs.edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply()
                ad.show()
            }
            override fun onNoAd(error: IAdLoadingError, ad: InterstitialAd) {
                Log.w("CalcInterstitial", "onNoAd: code=${error.code} msg=${error.message}")
                inFlight = false
                ad.destroy()
            }
            override fun onDisplay(ad: InterstitialAd) {}
            override fun onDismiss(ad: InterstitialAd) {
                inFlight = false
                ad.destroy()
            }
            override fun onVideoCompleted(ad: InterstitialAd) {}
            override fun onClick(ad: InterstitialAd) {}
            override fun onFailedToShow(ad: InterstitialAd) {
                Log.w("CalcInterstitial", "onFailedToShow")
                inFlight = false
                ad.destroy()
            }
        }
        ad.load()
    }
}
