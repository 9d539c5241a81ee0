/*
 * Every field has a default, so ProfileUi() gives a profile with no subscriptions, zero counters
 * and a one-device limit.
 */
package com.briravan.sub.navigation

import com.briravan.sub.data.model.Subscription

/**
 * Balance, referralEarned and nearestExpiry hold ready-to-show strings, not numbers.
 * deviceUsedKnown is kept apart from deviceUsed because a zero count alone cannot tell "unknown"
 * from "none".
 */
internal data class ProfileUi(
    val userId: Long = 0L,
    val username: String = "",
    val balance: String = "0 ₽",
    val activeSubscriptions: Int = 0,
    val nearestExpiry: String = "Нет активной подписки",
    val subscriptionDbId: Long = 0L,
    val subscriptionKey: String = "",
    val deviceLimit: Int = 1,
    val deviceUsed: Int = 0,
    val deviceUsedKnown: Boolean = false,
    val deviceUpgradePrice: Int = 50,
    val referrals: Int = 0,
    val referralEarned: String = "0 ₽",
    val referralLink: String = "",
    val referralCampaignOn: Boolean = false,
    val referralInviteBonus: Int = 0,
    val referralPercent: Int = 0,
    val referralBonusTitle: String = "",
    val referralBonusLine: String = "",
    val referralTermsText: String = "",
    val daysLeft: Int = 0,
    val expiresAt: Long = 0L,
    val subscriptions: List<Subscription> = emptyList(),
)
