/*
 * Carries a success flag along with an optional notice list or error text.
 */
package com.briravan.sub.data.api

data class SiteNoticesResponse(
    val success: Boolean,
    val notices: List<SiteNotice>? = null,
    val error: String? = null,
)
