package com.briravan.sub.data.api

// ── Покупка подписки через API ───

data class SiteBuySubscriptionRequest(
    val tariff_id: Int
)
