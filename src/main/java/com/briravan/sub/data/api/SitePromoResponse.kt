/*
 * Holds a promo reply; only success is required, and the other fields default to null.
 */
package com.briravan.sub.data.api

data class SitePromoResponse(
    val success: Boolean,
    val amount: Int? = null,
    val balance: Double? = null,
    val message: String? = null,
    val error: String? = null,
)
