/*
 * Describes a pending payment of either kind, where amount and tariff default to null, mode
 * defaults to "purchase" and subscriptionDbId defaults to 0.
 */
package com.briravan.sub.navigation

import com.briravan.sub.data.api.SiteTariff

data class PendingPaymentAction(
    val kind: PaymentActionKind,
    val title: String,
    val amount: Int? = null,
    val tariff: SiteTariff? = null,
    val mode: String = "purchase",
    val subscriptionDbId: Long = 0L,
    val needsModeChoice: Boolean = false,
)
