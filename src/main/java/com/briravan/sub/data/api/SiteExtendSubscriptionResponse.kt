/*
 * Result of extending a subscription; error, message, need_payment and new_expiry_date are
 * nullable and default to null.
 */
package com.briravan.sub.data.api

data class SiteExtendSubscriptionResponse(
    val success: Boolean,
    val error: String? = null,
    val message: String? = null,
    val need_payment: Boolean? = null,
    val new_expiry_date: String? = null
)
