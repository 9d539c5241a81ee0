package com.briravan.sub.data.api

// Модель баннера
data class AppBanner(
    val enabled: Boolean = false,
    val id: String = "",
    val show_always: Boolean = true,

    val badge: String? = null,
    val title: String? = null,
    val text: String? = null,

    val button_text: String? = null,
    val button_action: String? = null,
    val button_url: String? = null,
    val dismiss_text: String? = null,

    val accent: String? = null,
    val glow: String? = null,

    val pulse: Boolean = true
)
