/*
 * Holds a tariffs reply, where the tariff list and flash offer default to null when absent.
 */
package com.briravan.sub.data.api

data class SiteTariffsResponse(
    val success: Boolean,
    val tariffs: List<SiteTariff>? = null,
    val flash_offer: SiteFlashOffer? = null,
    val error: String? = null
)
