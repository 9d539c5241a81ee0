/*
 * Reports an upgrade outcome; only success is required, while error, price, balance and limit
 * details default to null.
 */
package com.briravan.sub.data.api

data class UpgradeDeviceLimitResponse(
    val success: Boolean,
    val error: String? = null,
    val code: String? = null,
    val price: Double? = null,
    val balance: Double? = null,
    val old_limit: Int? = null,
    val new_limit: Int? = null,
    val increment: Int? = null,
    val required: Double? = null
)
