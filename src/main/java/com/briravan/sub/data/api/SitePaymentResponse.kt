/*
 * Carries a success flag with an optional payment URL, method, label and error text.
 */
package com.briravan.sub.data.api

data class SitePaymentResponse(
    val success: Boolean,
    val payment_url: String? = null,
    val payment_method: Int? = null,
    val payment_method_label: String? = null,
    val error: String? = null,
)
