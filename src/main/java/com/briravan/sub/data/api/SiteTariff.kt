/*
 * A tariff needs id, months and price, while discount, ordering and offer fields may stay null.
 */
package com.briravan.sub.data.api

data class SiteTariff(
    val id: Int,
    val months: Int,
    val price: Int,
    val discount: Int? = null,
    val display_order: Int? = null,
    val offer_price: Int? = null,
    val offer_saving: Int? = null,
    val offer_bonus_days: Int? = null,
)
