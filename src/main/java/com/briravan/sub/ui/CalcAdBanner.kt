/*
 * Shows a 320×50 myTarget banner that takes up no height until an ad arrives. The MyTargetView is
 * built once inside AndroidView: it is given its size and slot, wired to a listener and told to
 * load. The listener's callbacks flip the remembered loaded flag, which animates the height
 * between 0 and 56 dp. The view is destroyed when the AndroidView is released.
 */
package com.briravan.sub.ui

import android.util.Log
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

private const val CALC_AD_SLOT_ID = 2026188 // 320x50 slot
/**
 * myTarget banner (320×50) for the calculator.
 * Collapses to zero height until loaded — same pattern as
 * [AdBanner].
 */
@Composable
fun CalcAdBanner(modifier: Modifier = Modifier) {
    // The ad callbacks write this flag, so a later onNoAd sets it back to false and collapses a
    // banner that was already showing.
    var loaded by remember { mutableStateOf(false) }
    // 56 dp leaves 6 dp above the 50 dp creative, and the resize is animated instead of jumping.
    val height by animateDpAsState(
        targetValue = if (loaded) 56.dp else 0.dp,
        label = "calcAdBannerHeight",
    )

    // factory runs once when the node is created, so the listener and load() are set up a single
    // time and not on each recomposition.
    AndroidView(
        factory = { ctx ->
            MyTargetView(ctx).apply {
                setAdSize(MyTargetView.AdSize.ADSIZE_320x50)
                setSlotId(CALC_AD_SLOT_ID)
                setRefreshAd(true)
                setListener(object : MyTargetView.MyTargetViewListener {
                    override fun onLoad(view: MyTargetView) {
                        Log.i("CalcAdBanner", "onLoad: ad ready")
                        loaded = true
                    }

                    override fun onNoAd(error: IAdLoadingError, view: MyTargetView) {
                        Log.w("CalcAdBanner", "onNoAd: code=${error.code} msg=${error.message}")
                        loaded = false
                    }

                    override fun onShow(view: MyTargetView) {
                        Log.i("CalcAdBanner", "onShow: impression")
                        loaded = true
                    }

                    override fun onClick(view: MyTargetView) {
                        Log.i("CalcAdBanner", "onClick")
                    }
                })
                load()
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        onRelease = { it.destroy() },
    )
}
