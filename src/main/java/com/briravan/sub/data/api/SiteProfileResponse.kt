/*
 * Holds one profile reply: a required success flag with user, balance, referral, subscription and
 * error fields.
 */
package com.briravan.sub.data.api

/**
 * Every field except success is nullable and defaults to null, so callers must handle any of them
 * being absent, such as on a failed reply.
 */
data class SiteProfileResponse(
    val success: Boolean,
    val user_id: Long? = null,
    val username: String? = null,
    val balance: Double? = null,
    val referrals: Int? = null,
    val ref_earned: Double? = null,
    val ref_link: String? = null,
    val subscriptions: List<SiteSubscription>? = null,
    val referral_campaign_enabled: Boolean? = null,
    val referral_invite_bonus_rub: Int? = null,
    val referral_percent: Int? = null,
    val referral_promo_enabled: Boolean? = null,
    val referral_bonus_title: String? = null,
    val referral_bonus_line: String? = null,
    val referral_terms_text: String? = null,
    val error: String? = null
)
