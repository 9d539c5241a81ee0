/*
 * Holds the result of a reward ad claim; every field except success is nullable and defaults to
 * null.
 */
package com.briravan.sub.data.api

data class RewardAdResponse(
    val success: Boolean,
    val minutes_added: Int? = null,
    val new_expiry: String? = null,
    val claims_today: Int? = null,
    val daily_limit: Int? = null,
    val claims_remaining: Int? = null,
    val code: String? = null,
    val error: String? = null
)
