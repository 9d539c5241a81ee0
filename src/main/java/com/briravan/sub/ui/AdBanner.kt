package com.briravan.sub.ui

import android.util.Log
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

/**
 * Passed to setSlotId below; it must name a slot that serves the 300x250 size set in the factory.
 */
private const val AD_SLOT_ID = 2025638 // 300x250 slot
/**
 * 300x250 MRC banner.
 *
 * The whole composable collapses to zero height while the ad is
 * loading or unavailable, and grows to 254 dp once onLoad or
 * onShow has fired.
 */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    // Starts false, so the banner takes no space before the first callback arrives.
    var loaded by remember { mutableStateOf(false) }
    // Animated so the layout below eases in or out instead of jumping when an ad appears or
    // disappears.
    val height by animateDpAsState(
        targetValue = if (loaded) 254.dp else 0.dp,
        label = "adBannerHeight",
    )

    // Once loaded, the item stays composed in a lazy list (pinned), so the grown banner is not released past the
    // list's end and is there when the user scrolls to it.
    val pinnable = LocalPinnableContainer.current
    DisposableEffect(loaded) {
        val pin = if (loaded) pinnable?.pin() else null
        onDispose { pin?.release() }
    }

    AndroidView(
        factory = { ctx ->
            MyTargetView(ctx).apply {
                setAdSize(MyTargetView.AdSize.ADSIZE_300x250)
                setSlotId(AD_SLOT_ID)
                // With refresh on, later rotations can fire onLoad or onNoAd again, and the height
                // follows the latest result.
                setRefreshAd(true)
                setListener(object : MyTargetView.MyTargetViewListener {
                    override fun onLoad(view: MyTargetView) {
                        Log.i("AdBanner", "onLoad: ad ready")
                        loaded = true
                    }

                    override fun onNoAd(error: IAdLoadingError, view: MyTargetView) {
                        Log.w("AdBanner", "onNoAd: code=${error.code} msg=${error.message}")
                        loaded = false
                    }

                    override fun onShow(view: MyTargetView) {
                        Log.i("AdBanner", "onShow: impression")
                        loaded = true
                    }

                    override fun onClick(view: MyTargetView) {
                        Log.i("AdBanner", "onClick")
                    }
                })
                // Called after setListener so the first onLoad or onNoAd is not missed.
                load()
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        onRelease = { it.destroy() },
    )
}
