/*
 * Carries one optional nick for a referral request, null by default.
 */
package com.briravan.sub.data.api

data class SiteReferralRequest(
    val nick: String? = null,
)
