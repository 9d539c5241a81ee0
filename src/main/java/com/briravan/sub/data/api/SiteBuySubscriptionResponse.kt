/*
 * Result of buying a subscription: a success flag, plus error and need_payment, which default to
 * null.
 */
package com.briravan.sub.data.api

data class SiteBuySubscriptionResponse(
    val success: Boolean,
    val error: String? = null,
    val need_payment: Boolean? = null
)
