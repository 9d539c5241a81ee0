package com.briravan.sub.ui.components

/**
 * UI-модель реферальной карточки.
 */
data class ReferralUi(
    val link: String = "",
    val nick: String = "",
    val nickLink: String = "",
    val nickError: String = "",
    val clicks: Int = 0,
    val invited: Int = 0,
    val paid: Int = 0,
    val earnings: Int = 0,
    val percent: Int = 0,
    val inviteBonusRub: Int = 0,
    val minPaymentRub: Int = 0,
    val bonusLine: String = "",
    val termsText: String = "",
)
