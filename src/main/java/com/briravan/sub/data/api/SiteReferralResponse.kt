/*
 * Groups a referral link, nickname, click, invite and payment counts, earnings, rates and display
 * texts into one immutable value.
 */
package com.briravan.sub.data.api

/**
 * Every property has a default, so success starts false and the rest null until given.
 */
data class SiteReferralResponse(
    val success: Boolean = false,
    val link: String? = null,
    val nick: String? = null,
    val nick_link: String? = null,
    val nick_error: String? = null,
    val clicks: Int? = null,
    val invited: Int? = null,
    val paid: Int? = null,
    val earnings: Double? = null,
    val percent: Int? = null,
    val invite_bonus_rub: Int? = null,
    val min_payment_rub: Int? = null,
    val bonus_line: String? = null,
    val terms_text: String? = null,
    val error: String? = null,
)
