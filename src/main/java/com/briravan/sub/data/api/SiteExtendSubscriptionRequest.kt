package com.briravan.sub.data.api

// ── Продление подписки через API ──

data class SiteExtendSubscriptionRequest(
    val subscription_db_id: Long,
    val tariff_id: Int
)
