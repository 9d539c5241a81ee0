/*
 * Flash offer data in which every field, active included, is nullable and defaults to null.
 */
package com.briravan.sub.data.api

data class SiteFlashOffer(
    val active: Boolean? = null,
    val title: String? = null,
    val description: String? = null,
    val remaining_seconds: Long? = null,
    val offer_type: String? = null
)
