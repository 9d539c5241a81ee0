/*
 * Carries two banner toggles that default to true, an optional banner list and one optional custom
 * banner.
 */
package com.briravan.sub.data.api

data class AppBannerResponse(
    val awg_banner: Boolean = true,
    val zapret_banner: Boolean = true,
    val banners: List<AppBanner>? = null,
    val custom: AppBanner? = null
)
