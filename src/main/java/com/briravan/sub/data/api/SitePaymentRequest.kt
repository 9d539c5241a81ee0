/*
 * Describes a payment request in which only type is required and every other field defaults to
 * null.
 */
package com.briravan.sub.data.api

data class SitePaymentRequest(
    val amount: Int? = null,
    val type: String,
    val tariff_id: Int? = null,
    val mode: String? = null,
    val subscription_db_id: Long? = null,
    val pay_shortfall_only: Boolean? = null,
    val payment_method: Int? = null,
)
