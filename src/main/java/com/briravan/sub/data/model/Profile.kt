/*
 * Immutable holder of account balance, referral stats, active subscription count, nearest expiry
 * and referral link.
 */
package com.briravan.sub.data.model

data class Profile(
    val balance: Double,
    val invited: Int,
    val earned: Double,
    val activeSubscriptions: Int,
    val nearestExpiry: String,
    val referralLink: String
)
